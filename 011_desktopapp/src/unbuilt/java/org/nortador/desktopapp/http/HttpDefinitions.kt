/*
 * Declares the route paths of the local HTTP server: login and logout completion, health,
 * workflows, window and quit commands, a process-id query and the IPC WebSocket endpoint.
 */
package org.nortador.desktopapp.http

// HTTP
const val INTERNAL_LOGIN_URL_ROUTE = "/login"
const val LOGIN_COMPLETED_ROUTE = "/authcompleted"
const val LOGOUT_COMPLETED_ROUTE = "/logoutcompleted"
const val HEALTH_ROUTE = "/health"
const val WORKFLOWS_ROUTE = "/workflows"

const val BRING_TO_FRONT = "/bringtofront"
const val BRING_DA_TO_FRONT = "/bringdatofront"
const val HIDE_DA = "/hideda"
const val QUIT_DA = "/quitda"
const val LOGOUT_DA = "/logoutda"

const val GET_DA_PID = "/getdapid"
const val OPEN_ABOUT_DA = "/openaboutda"

const val IPC_WEBSOCKET_PATH = "/ipc"
