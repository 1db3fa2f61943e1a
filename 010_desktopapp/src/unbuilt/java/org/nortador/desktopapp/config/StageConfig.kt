/*
 * Maps a stage and region to a bundled properties resource. LOCAL shares the DEV file, and only
 * Region.UK selects the eu variants for PRE and PROD.
 */
package org.nortador.desktopapp.config

import org.nortador.sharedui.regionselection.Region

const val URL_LOCAL = "ws://localhost:3000"

fun AppEnvironment.getFile(region: Region): String {
    return when (this) {
        AppEnvironment.LOCAL, AppEnvironment.DEV -> "/dev.properties"
        AppEnvironment.PRE -> if (region == Region.UK) "/pre.eu.properties" else "/pre.properties"
        AppEnvironment.PROD -> if (region == Region.UK) "/prod.eu.properties" else "/prod.properties"
    }
}
