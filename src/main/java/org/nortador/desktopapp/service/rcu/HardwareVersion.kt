/*
 * Wraps a raw version string inline and converts it through Version.of on every call.
 */
package org.nortador.desktopapp.service.rcu

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class HardwareVersion(val version: String) {
    fun version(): Version = Version.of(version)
}
