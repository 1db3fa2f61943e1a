package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

/**
 * Answer to a command that carried a requestId.
 */
@Serializable
data class CallbackResponse(val requestId: String, val status: Boolean, val errorReason: String?)
