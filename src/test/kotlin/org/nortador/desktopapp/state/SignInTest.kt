package org.nortador.desktopapp.state

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.headersOf
import io.ktor.http.parseQueryString
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.http.proxy.NativeProxyDetector
import org.nortador.desktopapp.http.proxy.NullProxyAuthenticator
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.storage.credentials.MockProxyCredentialsStore
import org.nortador.desktopapp.storage.credentials.MockTokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.ProxyCredentialsDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoImpl
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.LoggedIn
import org.nortador.sharedui.viewmodels.usecases.LoggedOut
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Sign-in through the app's own OAuth2 helper, state handler, token storage and refresh, against an
 * in-test sign-in server that checks the PKCE verifier and issues JWTs.
 */
class SignInTest {
    private val config = StageConfig(1.minutes, Region.USA)
    private val tokenDao = TokenDataDaoImpl(MockTokenCredentialsStore(), PreferencesFileStorage(Files.createTempDirectory("prefs").toString()))
    private val grants = mutableListOf<String>()
    private var tokenLifetimeSeconds = 2.hours.inWholeSeconds
    private var challenge = ""

    private val signInServer = MockEngine { request ->
        val form = parseQueryString(String(request.body.toByteArray()))
        val grant = form["grant_type"]!!
        grants += grant
        val accepted = when (grant) {
            "authorization_code" -> form["code"] == "code-1" && sha256(form["code_verifier"]!!) == challenge
            else -> form["refresh_token"] == "refresh-1"
        }
        if (!accepted) respond("""{"error":"invalid_grant"}""", HttpStatusCode.BadRequest)
        else respond(
            """{"access_token":"${jwt(tokenLifetimeSeconds)}","refresh_token":"refresh-1","id_token":"${jwt(tokenLifetimeSeconds)}"}""",
            headers = headersOf("Content-Type", "application/json")
        )
    }

    private val helper = OAuth2Helper(config, HttpClient(signInServer) { httpClientConfig(10_000, null, NullProxyAuthenticator())(this) })
    private val internalStateHandler = RecordingStateHandler()
    private val stateHandler: StateHandler
    private val refreshTokenProvider: RefreshTokenProviderImpl

    init {
        startKoin { modules(module { single<InternalStateHandler> { internalStateHandler } }) }
        stateHandler = StateHandler(
            helper, tokenDao, LogbackService(), GetProxyConfiguration(NativeProxyDetector(".")) { null },
            ProxyCredentialsDataDaoImpl(MockProxyCredentialsStore())
        )
        refreshTokenProvider = RefreshTokenProviderImpl(tokenDao, helper, stateHandler, InstantHelper(config))
        challenge = Url(helper.loginUrl).parameters["code_challenge"]!!
    }

    @AfterEach
    fun stop() = stopKoin()

    @Test
    fun `the login code is exchanged for tokens, the user shows as logged in and logs out`() = runBlocking {
        val loginState = ObserveLoginStateUseCaseImpl(tokenDao, lazy { refreshTokenProvider }, CoroutineScope(Dispatchers.Default))

        stateHandler.onAuthCodeReceived("code-1")

        assertEquals(
            LoggedIn(hasValidLicense = false, email = "teacher@school.example"),
            withTimeout(5000) { loginState.loginState.first { it is LoggedIn } }
        )
        assertEquals("refresh-1", tokenDao.get().refreshToken)
        assertEquals(tokenDao.get().accessToken, internalStateHandler.loggedIn?.accessToken)

        stateHandler.onLoggedOut()
        assertEquals(LoggedOut, withTimeout(5000) { loginState.loginState.first { it == LoggedOut } })
        assertTrue(internalStateHandler.loggedOut)
    }

    @Test
    fun `a token near its expiry is refreshed, a fresh one is kept`() = runBlocking {
        stateHandler.onAuthCodeReceived("code-1")
        refreshTokenProvider.refresh(false)
        refreshTokenProvider.refresh(false)
        assertEquals(listOf("authorization_code", "refresh_token"), grants)

        val expiring = jwt(10.minutes.inWholeSeconds)
        tokenDao.updateTokens(expiring, "refresh-1", null, false)
        refreshTokenProvider.refresh(false)
        assertEquals(3, grants.size)
        assertTrue(tokenDao.get().accessToken != expiring)
    }

    @Test
    fun `a refused refresh token logs the user out`() = runBlocking {
        tokenDao.updateTokens(jwt(10.minutes.inWholeSeconds), "revoked", null, false)

        refreshTokenProvider.refresh(false)

        assertNull(tokenDao.get().accessToken)
        assertNull(tokenDao.get().refreshToken)
        assertTrue(internalStateHandler.loggedOut)
    }

    private class RecordingStateHandler : InternalStateHandler {
        var loggedIn: TokenData? = null
        var loggedOut = false
        override suspend fun onLoggedIn(loginData: TokenData) { loggedIn = loginData }
        override suspend fun onLoggedOut() { loggedOut = true }
        override suspend fun beforeSwitch() {}
        override suspend fun afterSwitch() {}
    }

    private companion object {
        val encoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

        fun sha256(text: String): String = encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

        fun jwt(lifetimeSeconds: Long): String {
            val claims = """{"sub":"teacher-1","email":"teacher@school.example","exp":${Instant.now().epochSecond + lifetimeSeconds},"origin_jti":"${System.nanoTime()}"}"""
            return listOf("""{"alg":"none"}""", claims, "sig").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        }
    }
}
