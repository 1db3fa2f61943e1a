/*
 * Serializable parameters holding only the title for a set-foreground call.
 */
package org.nortador.desktopapp.service.browser

import kotlinx.serialization.Serializable

@Serializable
data class SetForegroundParams(val title: String)
