package org.nortador.desktopapp.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig

/**
 * Builds PKCE login and logout URLs and redeems authorization codes or refresh tokens at the
 * configured auth domain; one verifier is created per instance, so the instance that produced the
 * login URL must also redeem the resulting code.
 */
class OAuth2Helper(private val config: StageConfig, private val client: HttpClient) {
    private val charset = Charsets.UTF_8
    private val contentType = "content-type"
    private val logger: KLogger = KotlinLogging.logger {}

    // PKCE code verifier shared by the login URL and the token requests
    private val verifier = createVerifier()

    // Utility functions
    val loginUrl: String get() {
        logger.debug { "Handling get login url function" }
        // The challenge is recomputed on every read, but it is derived from the fixed verifier, so
        // it is identical each time.
        val cc = createChallenge(verifier)
        // The values are encoded here because the map below is joined raw; the challenge needs no
        // encoding since it is URL-safe Base64.
        val encodedUrl = URLEncoder.encode(config.applicationConfig.authRedirectUrl, charset)
        val encodedScope = URLEncoder.encode(config.applicationConfig.authScopes, charset)
        val encodedAudience = URLEncoder.encode(config.environmentConfig.authAudience, charset)
        // Each map entry prints as key=value, and mapOf keeps insertion order, so for example
        // response_type and code become "response_type=code&access_type=offline&..." in the order
        // written.
        val url = "https://${config.environmentConfig.authDomain}/oauth2/authorize?" +
                mapOf("response_type" to "code",
                    "access_type" to "offline",
                    "protocol" to "oauth2",
                    "code_challenge_method" to "S256",
                    "code_challenge" to cc,
                    "client_id" to config.environmentConfig.authClientId,
                    "redirect_uri" to encodedUrl,
                    "scope" to encodedScope,
                    "audience" to encodedAudience).entries.joinToString("&")
        logger.debug { "Generated the following URL for auth: $url" }
        return url
    }

    val logoutUrl: String get() {
        logger.debug { "Handling get logout url function" }
        val encodedUrl = URLEncoder.encode(config.applicationConfig.authLogoutRedirectUrl, charset)
        val url = "https://${config.environmentConfig.authDomain}/logout?" +
                mapOf("client_id" to config.environmentConfig.authClientId,
                    "response_type" to "code",
                    "logout_uri" to encodedUrl).entries.joinToString("&")
        logger.debug { "Generated the following URL for logout auth: $url" }
        return url
    }

    // Api calls
    suspend fun retrieveDataFromCode(code: String): TokenData {
        // The token endpoint checks that this verifier hashes to the challenge sent in the login
        // URL, and redirect_uri must repeat the login URL's value.
        val query = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to config.environmentConfig.authClientId,
            "code_verifier" to verifier,
            "code" to code,
            "redirect_uri" to URLEncoder.encode(config.applicationConfig.authRedirectUrl, charset))
        val tokenResponse = getToken(query)
        return TokenData(tokenResponse.accessToken, tokenResponse.refreshToken, tokenResponse.idToken)
    }

    suspend fun retrieveDataFromRefreshToken(refreshToken: String): TokenData {
        val query = mapOf(
            "grant_type" to "refresh_token",
            "client_id" to config.environmentConfig.authClientId,
            "code_verifier" to verifier,
            "refresh_token" to refreshToken)
        val tokenResponse = getToken(query)
        // When the response carries no new refresh token, the caller's one is kept so later
        // refreshes still work.
        return TokenData(tokenResponse.accessToken, tokenResponse.refreshToken ?: refreshToken, tokenResponse.idToken)
    }

    // Internal functions
    private suspend fun getToken(query: Map<String, String>): TokenResponse {
        return try {
            // The form body is the same raw key=value join, so it relies on values being encoded
            // beforehand, and the JSON reply is read into TokenResponse.
            client.post {
                url("https://${config.environmentConfig.authDomain}/oauth2/token")
                header(contentType, "application/x-www-form-urlencoded")
                setBody(query.entries.joinToString("&"))
            }.body()
        } catch (e: ClientRequestException) {
            // A 4xx answer means the server refused the code or refresh token itself.
            throw UnauthenticatedTokenRefreshException(e)
        }
    }

    private fun createVerifier(): String {
        val sr = SecureRandom()
        // 32 random bytes encode to 43 unpadded Base64url characters, which is the minimum
        // verifier length PKCE accepts.
        val code = ByteArray(32)
        sr.nextBytes(code)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(code)
    }

    private fun createChallenge(verifier: String): String {
        // ASCII is sufficient because the verifier contains only Base64url characters.
        val bytes = verifier.toByteArray(Charsets.US_ASCII)
        val md = MessageDigest.getInstance("SHA-256")
        md.update(bytes, 0, bytes.size)
        val digest = md.digest()
        // The 32-byte SHA-256 digest becomes a 43-character URL-safe string without padding, which
        // is the form the S256 challenge method expects.
        return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(digest)
    }
}
