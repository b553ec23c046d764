/*
 * Runs the callback only when newVersion.compareTo(oldVersion) returns exactly 1; in any other
 * case nothing happens.
 */
package com.melvinia.beacon.core.validation

import com.melvinia.beacon.internal.core.model.SdkVersion

object SdkVersionUpgrader {

  fun upgradeIfNewer(
    oldVersion: SdkVersion,
    newVersion: SdkVersion,
    onUpgrade: () -> Unit
  ) {
    if (newVersion.compareTo(oldVersion) == 1) {
      onUpgrade.invoke()
    }
  }
}
