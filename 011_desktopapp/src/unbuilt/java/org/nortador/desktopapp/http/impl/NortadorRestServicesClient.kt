/*
 * Performs JSON REST calls against the configured service base URL. Both request methods start
 * from getRequestBuilder, set the HTTP method, execute through the shared client, read the
 * response body as text and decode it into the reified type T. Each request carries a bearer token
 * read from tokenDataDao when the builder is made.
 */
package org.nortador.desktopapp.http.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.TokenDataDao

class NortadorRestServicesClient(val client: HttpClient, val config: StageConfig, val tokenDataDao: TokenDataDao) {
    /**
     * The function is inline with a reified T so that decodeFromString can resolve the serializer
     * for T, and a public inline function may only use public members, which is why client and
     * getRequestBuilder are public.
     */
    suspend inline fun <reified T> makeGetRequest(urlSubfolder: String): T {
        val httpRequest = getRequestBuilder(urlSubfolder).apply {
            method = HttpMethod.Get
        }.let {
            HttpStatement(it, client).execute()
        }.body<String>()
        return Json.decodeFromString(httpRequest)
    }

    suspend inline fun <reified T> makePostRequest(urlSubfolder: String, data: String): T {
        return getRequestBuilder(urlSubfolder).apply {
            this.apply {
                setBody(data)
            }
            method = HttpMethod.Post
        }.let {
            HttpStatement(it, client).execute().body<String>()
        }.let {
            Json.decodeFromString(it)
        }
    }

    fun getRequestBuilder(urlSubfolder: String) = HttpRequestBuilder().apply {
        // For a subfolder "agents" the URL becomes the configured base URL followed by "/agents".
        url("""${config.environmentConfig.nortadorRestServicesUrl}/$urlSubfolder""")
        headers {
            set("content-type", "application/json")
            set(
                "authorization", "Bearer ${tokenDataDao.get().accessToken}"
            )
        }
    }
}
