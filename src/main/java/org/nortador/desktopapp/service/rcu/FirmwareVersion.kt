/*
 * Holds a firmware version as a serializable string and converts it through Version.of on each
 * call.
 */
package org.nortador.desktopapp.service.rcu

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class FirmwareVersion(val version: String) {
    fun version() = Version.of(version)
}
