/*
 * Runs a PKCE authorization-code flow against the configured auth domain: it builds the authorize
 * and logout URLs and posts form requests to the token endpoint to redeem a code or a refresh
 * token. One verifier is created per instance and feeds both the challenge in the login URL and
 * every token request, so the login URL and the code exchange must come from the same instance.
 * Query strings and form bodies are built by joining map entries with &.
 */
package org.nortador.desktopapp.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig

class OAuth2Helper(
    private val config: StageConfig,
    private val client: HttpClient
) {
    private val charset = Charsets.UTF_8
    private val contentType = "content-type"
    private val logger: KLogger = KotlinLogging.logger {}
    /**
     * Fixed for this instance's lifetime; a new instance yields a new verifier that will not match
     * challenges sent earlier.
     */
    private val verifier = createVerifier()

    fun getLoginUrl(): String {
        logger.debug { "Building login url" }
        val challenge = createChallenge(verifier)

        // Only the redirect URI and scope are percent-encoded; the other values go in as they are.
        val encodedRedirectUri = URLEncoder.encode(config.applicationConfig.authRedirectUrl, charset)
        val encodedScope = URLEncoder.encode(config.applicationConfig.authScopes, charset)

        val query = mapOf(
            "response_type" to "code",
            "access_type" to "offline",
            "protocol" to "oauth2",
            "code_challenge_method" to "S256",
            "code_challenge" to challenge,
            "client_id" to config.environmentConfig.authClientId,
            "redirect_uri" to encodedRedirectUri,
            "scope" to encodedScope
        )

        // Each entry renders as key=value, e.g. response_type=code.
        val url = "https://${config.environmentConfig.authDomain}/oauth2/authorize?${query.entries.joinToString("&")}"
        logger.debug { "Login url: $url" }
        return url
    }

    fun getLogoutUrl(changeRegion: Boolean): String {
        logger.debug { "Building logout url" }
        val encodedRedirectUri = URLEncoder.encode(config.applicationConfig.authLogoutRedirectUrl, charset)
        // The Boolean renders as change_region=true or change_region=false.
        val query = mapOf(
            "client_id" to config.environmentConfig.authClientId,
            "response_type" to "code",
            "logout_uri" to encodedRedirectUri,
            "change_region" to changeRegion
        )
        val url = "https://${config.environmentConfig.authDomain}/logout?${query.entries.joinToString("&")}"
        logger.debug { "Logout url: $url" }
        return url
    }

    suspend fun retrieveDataFromCode(code: String): TokenData {
        val query = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to config.environmentConfig.authClientId,
            "code_verifier" to verifier,
            "code" to code,
            "redirect_uri" to URLEncoder.encode(config.applicationConfig.authRedirectUrl, charset)
        )
        return getToken(query).let { TokenData(it.accessToken, it.refreshToken, it.idToken) }
    }

    suspend fun retrieveDataFromRefreshToken(refreshToken: String): TokenData {
        val query = mapOf(
            "grant_type" to "refresh_token",
            "client_id" to config.environmentConfig.authClientId,
            "code_verifier" to verifier,
            "refresh_token" to refreshToken
        )
        // Keep the current refresh token when the server does not issue a new one
        return getToken(query).let { TokenData(it.accessToken, it.refreshToken ?: refreshToken, it.idToken) }
    }

    /**
     * Posts the given pairs as an x-www-form-urlencoded body and decodes the response into
     * TokenResponse.
     */
    private suspend fun getToken(query: Map<String, String>): TokenResponse {
        return client.post {
            url("https://${config.environmentConfig.authDomain}/oauth2/token")
            header(contentType, "application/x-www-form-urlencoded")
            setBody(query.entries.joinToString("&"))
        }.body()
    }

    // PKCE code verifier: 32 random bytes, base64url without padding
    private fun createVerifier(): String {
        val sr = SecureRandom()
        // 32 bytes encode to 43 base64url characters.
        val code = ByteArray(32)
        sr.nextBytes(code)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(code)
    }

    // PKCE S256 challenge: base64url of the SHA-256 digest of the verifier
    private fun createChallenge(verifier: String): String {
        // The verifier is base64url text, so ASCII encoding keeps it byte-for-byte.
        val bytes = verifier.toByteArray(Charsets.US_ASCII)
        val md = MessageDigest.getInstance("SHA-256")
        md.update(bytes, 0, bytes.size)
        val digest = md.digest()
        // The 32-byte digest becomes 43 URL-safe characters with no padding, matching the S256
        // method named in the login URL.
        return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(digest)
    }
}
