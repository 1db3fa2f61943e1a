/*
 * Lists the Wi-Fi error states, where NoError means no error.
 */
package org.nortador.sharedui.avatarmanager.statedata

enum class WifiConnectionErrorStatus {
    Disconnected,
    RequireProxyCredentials,
    NoError,
}
