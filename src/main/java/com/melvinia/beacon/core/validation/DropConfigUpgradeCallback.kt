/*
 * An upgrade callback that logs at debug level, then discards the stored Beacon config by
 * overwriting it with invalidBeacon.
 */
package com.melvinia.beacon.core.validation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.invalidBeacon
import timber.log.Timber

class DropConfigUpgradeCallback : SdkUpgradeCallback {
    override fun onUpgrade(datastore: BeaconDatastore) {
        Timber.d("Dropping current Beacon config")
        datastore.setRawConfig(invalidBeacon)
    }
}
