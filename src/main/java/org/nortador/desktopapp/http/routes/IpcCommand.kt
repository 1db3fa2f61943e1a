/*
 * IPC commands, each mapped to a snake_case serial name for JSON.
 */
package org.nortador.desktopapp.http.routes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IpcCommand {
	/**
	 * Decoding matches these serial names, not the Kotlin constant names.
	 */
	@SerialName("show_da")
	SHOW_DA,

	@SerialName("hide_da")
	HIDE_DA,

	@SerialName("quit_da")
	QUIT_DA,

	@SerialName("logout_da")
	LOGOUT_DA,

	@SerialName("open_about_da")
	OPEN_ABOUT_DA,
}
