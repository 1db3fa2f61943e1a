/*
 * Lists the deployment stages that the desktop app can be configured for.
 */
package org.nortador.desktopapp.config

enum class AppEnvironment {
    DEV,
    PRE,
    PROD,
    LOCAL
}
