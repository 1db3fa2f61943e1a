/*
 * Serializable pairing of a browser type with a nullable profile string.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class BrowserApplicationConfig(val browserType: BrowserType, val browserProfile: String?)
