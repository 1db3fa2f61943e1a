package org.nortador.desktopapp.http.impl

import com.nfeld.jsonpathkt.JsonPath
import com.nfeld.jsonpathkt.extension.read

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.TokenDataDao

/**
 * Client used to make calls to Nortador Rest Services using Ktor
 */
class NortadorRestServicesClient(
    val client: HttpClient,
    val config: StageConfig,
    private val tokenDataDao: TokenDataDao,
) {
    /**
     * Makes a GET call and returns the result
     */
    suspend inline fun <reified T> makeGetRequest(path: String): T {
        val requestBuilder = getRequestBuilder(path)
        requestBuilder.method = HttpMethod.Get
        val httpStatement = HttpStatement(requestBuilder, client)
        // The body is read as text and decoded here, so T must be @Serializable.
        return Json.decodeFromString<T>(httpStatement.execute().body<String>())
    }

    /**
     * Makes a GET call and returns the result, decoded with a relaxed [Json] configuration
     */
    suspend inline fun <reified T> makeGetRequestRelaxed(path: String): T {
        val requestBuilder = getRequestBuilder(path)
        // Fields in the response that T doesn't declare are skipped. The strict Json used by the
        // plain variants throws on them instead.
        val relaxedJson = Json { ignoreUnknownKeys = true }
        requestBuilder.method = HttpMethod.Get
        val httpStatement = HttpStatement(requestBuilder, client)
        return relaxedJson.decodeFromString<T>(httpStatement.execute().body<String>())
    }

    /**
     * Makes a POST call and returns the result
     */
    suspend inline fun <reified T> makePostRequest(path: String, data: String): T {
        val requestBuilder = getRequestBuilder(path)
        // Sent as-is under the JSON content type, so data must already be JSON text.
        requestBuilder.setBody(data)

        requestBuilder.method = HttpMethod.Post
        val httpStatement = HttpStatement(requestBuilder, client)
        return Json.decodeFromString<T>(httpStatement.execute().body<String>())
    }

    /**
     * Makes a POST call and returns the result, decoded with a relaxed [Json] configuration
     */
    suspend inline fun <reified T> makePostRequestRelaxed(path: String, data: String): T {
        val requestBuilder = getRequestBuilder(path)
        requestBuilder.setBody(data)

        val relaxedJson = Json { ignoreUnknownKeys = true }
        requestBuilder.method = HttpMethod.Post
        val httpStatement = HttpStatement(requestBuilder, client)
        return relaxedJson.decodeFromString<T>(httpStatement.execute().body<String>())
    }

    /**
     * Makes a PATCH call and returns the result
     */
    suspend inline fun <reified T> makePatchRequest(path: String, data: String): T {
        val requestBuilder = getRequestBuilder(path)
        requestBuilder.setBody(data)

        requestBuilder.method = HttpMethod.Patch
        val httpStatement = HttpStatement(requestBuilder, client)
        return Json.decodeFromString<T>(httpStatement.execute().body<String>())
    }

    /**
     * Makes a PATCH call and returns the result, decoded with a relaxed [Json] configuration
     */
    suspend inline fun <reified T> makePatchRequestRelaxed(path: String, data: String): T {
        val requestBuilder = getRequestBuilder(path)
        requestBuilder.setBody(data)

        val relaxedJson = Json { ignoreUnknownKeys = true }
        requestBuilder.method = HttpMethod.Patch
        val httpStatement = HttpStatement(requestBuilder, client)
        return relaxedJson.decodeFromString<T>(httpStatement.execute().body<String>())
    }

    suspend fun getPairingUri(redirectUri: String): String {
        // The redirect URI is percent-encoded so that its own "?", "&" and "=" stay inside the
        // redirect_uri value instead of splitting this query string.
        val requestBuilder: HttpRequestBuilder = getRequestBuilderFromUrl("https://${config.environmentConfig.authDomain}/pairing/init?redirect_uri=${URLEncoder.encode(redirectUri, Charsets.UTF_8)}")
        requestBuilder.method = HttpMethod.Get
        val httpStatement = HttpStatement(requestBuilder, client)
        val response = httpStatement.execute().body<String>()
        // Reads the top-level pair_token field of the JSON response. Its value becomes the
        // one-time code in the login URL returned below.
        val pairingToken = JsonPath.parse(response)?.read<String>(PAIR_TOKEN_JSON_QUERY)
            ?: error("Pairing response has no pair_token")
        return "https://${config.environmentConfig.authDomain}/login/web/ott?code=${pairingToken}"
    }

    companion object {
        const val PAIR_TOKEN_JSON_QUERY = "$.pair_token"
    }

    /**
     * Creates a preconfigured [HttpRequestBuilder] with the returned object being used by Ktor to
     * populate details about the HTTP request, such as headers, the path and the data
     */
    fun getRequestBuilder(path: String): HttpRequestBuilder {
        return getRequestBuilderFromUrl(config.environmentConfig.nortadorRestServicesUrl + "/" + path)
    }

    private fun getRequestBuilderFromUrl(url: String): HttpRequestBuilder {
        val requestBuilder = HttpRequestBuilder()
        requestBuilder.url(url)
        requestBuilder.headers {
            set("content-type", "application/json")
            set("authorization", "Bearer ${tokenDataDao.get().accessToken}")
        }
        return requestBuilder
    }
}
