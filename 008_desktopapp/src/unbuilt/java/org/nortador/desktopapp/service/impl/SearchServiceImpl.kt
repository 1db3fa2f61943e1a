/*
 * Turns browser-related lookups into query paths and sends them through the REST client, returning
 * the result's value field. Every user value is URL-encoded before it goes into a path. The open,
 * search and weather lookups use GET and return a string. The tab and bookmark lookups POST the
 * caller's data and turn a null id list into an empty list.
 */
package org.nortador.desktopapp.service.impl

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.SearchService

class SearchServiceImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient
) : SearchService {

    override suspend fun openUrl(term: String): String {
        val encoded = encode(term)
        return nortadorRestServicesClient.makeGetRequest<StringSearchResult>("browser/open-url?text=$encoded&locale=default").value
    }

    override suspend fun searchUrl(term: String, site: String?, type: String?): String {
        var url = "browser/search-url?text=${encode(term)}&locale=default"
        // Null or blank site and type values are left out, so site "  " adds no site parameter.
        if (!site.isNullOrBlank()) {
            url += "&site=${encode(site)}"
        }
        if (!type.isNullOrBlank()) {
            url += "&type=${encode(type)}"
        }
        return nortadorRestServicesClient.makeGetRequest<StringSearchResult>(url).value
    }

    override suspend fun searchTab(term: String, data: String): List<Int> {
        val encoded = encode(term)
        return nortadorRestServicesClient
            .makePostRequest<IdArraySearchResult, String>("browser/tab-id?text=$encoded", data)
            .value ?: emptyList()
    }

    override suspend fun searchBookmark(term: String, data: String): List<Int> {
        val encoded = encode(term)
        return nortadorRestServicesClient
            .makePostRequest<IdArraySearchResult, String>("browser/bookmark-id?text=$encoded", data)
            .value ?: emptyList()
    }

    override suspend fun searchWeather(location: String?, day: String?): String {
        var url = "browser/weather-url?locale=default"
        // Only null is skipped here, so an empty location still adds "&location=" with no value.
        if (location != null) {
            url += "&location=${encode(location)}"
        }
        if (day != null) {
            url += "&day=${encode(day)}"
        }
        return nortadorRestServicesClient.makeGetRequest<StringSearchResult>(url).value
    }

    /**
     * Form encoding turns a space into "+", so "new york" becomes "new+york".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
}
