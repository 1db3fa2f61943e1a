/*
 * Wraps a hardware version string, serialized as the bare string, and converts it through
 * Version.of on each call.
 */
package org.nortador.desktopapp.service.rcu

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class HardwareVersion(val version: String) {
    fun version(): Version {
        return Version.of(version)
    }
}
