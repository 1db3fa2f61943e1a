/*
 * Holds a locale and a timezone as plain strings so they serialize directly.
 */
package org.nortador.core.spacecontextservice.model

import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
class LocalizationContext(
    val locale: String,
    val timezone: String
) {
    /**
     * Captures the JVM defaults when constructed, for example "en_US" and the system zone id.
     */
    constructor() : this(Locale.getDefault().toString(), ZoneId.systemDefault().id)
}
