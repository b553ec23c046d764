// Stands in for the Koin 2 `org.koin.core.inject` the SDK imports; hands on to Koin 3's KoinComponent.inject.
package org.koin.core

import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier
import org.koin.core.component.inject as koinInject

inline fun <reified T : Any> KoinComponent.inject(qualifier: Qualifier? = null): Lazy<T> = koinInject(qualifier)
