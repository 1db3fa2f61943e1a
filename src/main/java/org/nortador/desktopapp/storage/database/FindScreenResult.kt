/*
 * Holds a matched screens row id and its active screen; NotFound uses -1 for both.
 */
package org.nortador.desktopapp.storage.database

data class FindScreenResult(
    val id: Long,

    val activeScreen: Long
) {

    companion object {

        val NotFound = FindScreenResult(-1, -1)

    }

}
