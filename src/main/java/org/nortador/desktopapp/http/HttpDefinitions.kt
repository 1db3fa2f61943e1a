/*
 * Path constants for login and logout callbacks, health and diagnostics, window and process
 * commands, and the IPC WebSocket.
 */
package org.nortador.desktopapp.http

internal const val INTERNAL_LOGIN_URL_ROUTE = "/login"
internal const val LOGIN_COMPLETED_ROUTE = "/authcompleted"
internal const val LOGOUT_COMPLETED_ROUTE = "/logoutcompleted"

internal const val HEALTH_ROUTE = "/health"
internal const val DIAGNOSTIC_ROUTE = "/diagnostic"

/**
 * Each path is an exact literal, so any side that requests or serves it must use the same text.
 */
internal const val WORKFLOWS_ROUTE = "/workflows"
internal const val BRING_TO_FRONT = "/bringtofront"
internal const val BRING_DA_TO_FRONT = "/bringdatofront"
internal const val HIDE_DA = "/hideda"
internal const val QUIT_DA = "/quitda"
internal const val LOGOUT_DA = "/logoutda"
internal const val GET_DA_PID = "/getdapid"
internal const val OPEN_ABOUT_DA = "/openaboutda"

internal const val IPC_WEBSOCKET_PATH = "/ipc"
