package com.torrovik.manager;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's dialogs.
 */
public class BaseDialog extends DialogFragment {
}
