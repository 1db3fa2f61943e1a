package org.nortador.desktopapp.service

/**
 * Asks the REST services which URL, tab or bookmark fits what the user said.
 */
interface SearchService {
    suspend fun openUrl(term: String): String
    suspend fun searchUrl(term: String, site: String?, type: String?): String
    suspend fun searchTab(term: String, data: String): List<Int>
    suspend fun searchBookmark(term: String, data: String): List<Int>
    suspend fun searchWeather(location: String?, day: String?): String
}
