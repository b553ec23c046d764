package com.paypal.heresdk.verifone.searchers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.paypal.heresdk.verifone.common.VerifoneConstants

/**
 * Checks if given [BluetoothDevice] is Verifone.
 * Determined as verifone if UUID is matching with BlueTooth Specifications.
 */
fun BluetoothDevice.isVerifone() = uuids?.any{
    // A match on any one of the device's service UUIDs is enough; if uuids is null, the whole
    // check yields false.
    VerifoneConstants.BT_UUID.contains(it.uuid)
} ?: false

/**
 * Returns a list of Verifone Bluetooth devices that are current bonded to the system.
 * @return List of Verifone devices from the Bluetooth bonded list.
 */
fun BluetoothAdapter.getBondedVerifoneList() =
    bondedDevices.filter { it.isVerifone() }
