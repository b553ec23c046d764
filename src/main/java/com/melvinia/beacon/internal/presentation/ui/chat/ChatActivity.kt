package com.melvinia.beacon.internal.presentation.ui.chat

import com.melvinia.beacon.internal.presentation.common.BeaconActivity2

/** The live chat screen; its layout holds chatMotionLayout with the rating views. */
internal class ChatActivity : BeaconActivity2()
