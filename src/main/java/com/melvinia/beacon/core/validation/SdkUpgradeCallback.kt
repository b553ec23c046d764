/*
 * Receives the datastore in onUpgrade so that an implementation can adjust what is stored.
 */
package com.melvinia.beacon.core.validation

import com.melvinia.beacon.BeaconDatastore

interface SdkUpgradeCallback {
    fun onUpgrade(datastore: BeaconDatastore)
}
