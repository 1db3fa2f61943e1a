package org.nortador.desktopapp.service

interface SearchService {
    /**
     * Ids of the tabs, given as a JSON list, that match [keyword].
     */
    suspend fun searchTab(keyword: String, tabs: String): List<Int>

    /**
     * URL of the site named by [key], or null when none is known.
     */
    suspend fun openUrl(key: String): String?
}
