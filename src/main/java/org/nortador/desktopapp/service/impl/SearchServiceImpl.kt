/*
 * Sends search requests to the browser endpoints of the REST service reached through the injected
 * client and unwraps their JSON replies. Each method builds a relative URL with URL-encoded query
 * values and gets a request builder for it from the client. It then sets GET or POST and runs the
 * request as an HttpStatement on the client's HttpClient. The reply body is read as text and
 * decoded into StringSearchResult or IdArraySearchResult, and that result's value is returned. The
 * client is the only state the methods share, and they can be called in any order.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.SearchService
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Implementation of the SearchService.
 */
class SearchServiceImpl(private val nortadorRestServicesClient: NortadorRestServicesClient) : SearchService {

    override suspend fun openUrl(term: String): String {
        // Only the text parameter varies and locale is fixed, so the term "a b" gives
        // browser/open-url?text=a+b&locale=default.
        var url = "browser/open-url?text=${encode(term)}&locale=default"
        val httpRequest = nortadorRestServicesClient.getRequestBuilder(url).apply { method = HttpMethod.Get }
        val httpStatement = HttpStatement(httpRequest, nortadorRestServicesClient.client)
        val httpResponse: HttpResponse = httpStatement.execute()
        // The body is read as a String and decoded with the default Json instance, so a reply that
        // doesn't match the expected result shape makes decoding throw.
        val httpResponseText: String = httpResponse.body()
        
        val searchResult: StringSearchResult = Json.decodeFromString(httpResponseText)
        return searchResult.value
    }

    override suspend fun searchUrl(term: String, site: String?, type: String?): String {
        var url = "browser/search-url?text=${encode(term)}&locale=default"
        // A null or blank site or type is left out of the query, so " " adds nothing while "news"
        // adds &site=news.
        if (!site.isNullOrBlank()) url += "&site=${encode(site)}"
        if (!type.isNullOrBlank()) url += "&type=${encode(type)}"

        val httpRequest = nortadorRestServicesClient.getRequestBuilder(url).apply { method = HttpMethod.Get }
        val httpStatement = HttpStatement(httpRequest, nortadorRestServicesClient.client)
        val httpResponse: HttpResponse = httpStatement.execute()
        val httpResponseText: String = httpResponse.body()
        
        val searchResult: StringSearchResult = Json.decodeFromString(httpResponseText)
        return searchResult.value
    }

    override suspend fun searchTab(term: String, data: String): List<Int> {
        val url = "browser/tab-id?text=${encode(term)}"
        val httpRequest = nortadorRestServicesClient.getRequestBuilder(url).apply {
            // The caller's data string is sent unchanged as the POST body, and only the term goes
            // in the query.
            setBody(data)
            method = HttpMethod.Post
        }
        val httpStatement = HttpStatement(httpRequest, nortadorRestServicesClient.client)
        val httpResponse: HttpResponse = httpStatement.execute()
        val httpResponseText: String = httpResponse.body()

        val searchResult: IdArraySearchResult = Json.decodeFromString(httpResponseText)
        // A reply whose value is null gives an empty list, so callers never receive null.
        return searchResult.value ?: emptyList()
    }

    override suspend fun searchBookmark(term: String, data: String): List<Int> {
        val url = "browser/bookmark-id?text=${encode(term)}"
        val httpRequest = nortadorRestServicesClient.getRequestBuilder(url).apply {
            setBody(data)
            method = HttpMethod.Post
        }
        val httpStatement = HttpStatement(httpRequest, nortadorRestServicesClient.client)
        val httpResponse: HttpResponse = httpStatement.execute()
        val httpResponseText: String = httpResponse.body()

        val searchResult: IdArraySearchResult = Json.decodeFromString(httpResponseText)
        // A null value becomes an empty list, as in searchTab.
        return searchResult.value ?: emptyList()
    }

    override suspend fun searchWeather(location: String?, day: String?): String {
        var url = "browser/weather-url?locale=default"
        // Only null is skipped here, so an empty location still appends &location= with no value.
        if (location != null) url += "&location=${encode(location)}"
        if (day != null) url += "&day=${encode(day)}"

        val httpRequest = nortadorRestServicesClient.getRequestBuilder(url).apply { method = HttpMethod.Get }
        val httpStatement = HttpStatement(httpRequest, nortadorRestServicesClient.client)
        val httpResponse: HttpResponse = httpStatement.execute()
        val httpResponseText: String = httpResponse.body()

        val searchResult: StringSearchResult = Json.decodeFromString(httpResponseText)
        return searchResult.value
    }

    /**
     * Form-encodes with UTF-8, so spaces become + and reserved characters become percent escapes;
     * for example "a&b c" gives a%26b+c.
     */
    private fun encode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
    }

}
