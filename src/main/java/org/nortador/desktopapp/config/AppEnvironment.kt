/*
 * Maps each environment to a classpath properties resource, and LOCAL reuses the DEV file.
 */
package org.nortador.desktopapp.config

enum class AppEnvironment(val resource: String) {
    DEV("/dev.properties"),
    STG("/stg.properties"),
    PRE("/pre.properties"),
    PROD("/prod.properties"),
    LOCAL("/dev.properties")
}
