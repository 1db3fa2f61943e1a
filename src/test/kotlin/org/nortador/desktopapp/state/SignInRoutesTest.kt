package org.nortador.desktopapp.state

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.headersOf
import io.ktor.http.parseQueryString
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.desktopAppModule
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.http.proxy.NullProxyAuthenticator
import org.nortador.desktopapp.startupModule
import org.nortador.desktopapp.storage.TokenDataDao
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Sign-in through the app's own server as the desktop module joins it; the sign-in host answers
 * through a mock engine, the cloud side is recorded.
 */
class SignInRoutesTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private var challenge = ""
    private val loggedIn = mutableListOf<TokenData>()
    private var loggedOut = false

    private val signIn = MockEngine { request ->
        when (request.url.encodedPath) {
            "/pairing/init" -> respond("""{"pair_token":"pair-1"}""")
            else -> {
                val form = parseQueryString(String(request.body.toByteArray()))
                val verifier = MessageDigest.getInstance("SHA-256").digest(form["code_verifier"]!!.toByteArray())
                if (form["code"] != "code-1" || encoder.encodeToString(verifier) != challenge) respond("", HttpStatusCode.BadRequest)
                else respond("""{"access_token":"${jwt()}","refresh_token":"refresh-1","id_token":"${jwt()}"}""", headers = headersOf("Content-Type", "application/json"))
            }
        }
    }

    private val cloudSide = object : InternalStateHandler {
        override suspend fun onLoggedIn(loginData: TokenData) { loggedIn += loginData }
        override suspend fun onLoggedOut() { loggedOut = true }
        override suspend fun beforeSwitch() {}
        override suspend fun afterSwitch() {}
    }

    @AfterEach
    fun stop() {
        listOf("serverPort", "authRedirectUrl").forEach { System.clearProperty("config.override.$it") }
        stopKoin()
    }

    @Test
    fun `login goes to the sign-in, the returned code stores the tokens, logout clears them`() = runBlocking {
        System.setProperty("config.override.serverPort", "$port")
        System.setProperty("config.override.authRedirectUrl", "http://localhost:$port/authcompleted")
        val dataDir = Files.createTempDirectory("data").toFile()
        File(dataDir, "mm-desktop-preferences.json").writeText("""{"region":"USA","locale":"en-US"}""")
        startKoin {
            properties(mapOf("datadir" to dataDir.path, "appname" to "desktopapp-test"))
            modules(startupModule, desktopAppModule, module {
                single { HttpClient(signIn) { httpClientConfig(10_000, null, NullProxyAuthenticator())(this) } }
                single<InternalStateHandler> { cloudSide }
            })
        }
        val server = getKoin().get<HttpServer>().start()
        try {
            val login = Url(get("/login").headers().firstValue("location").get())
            assertEquals("/oauth2/authorize", login.encodedPath)
            assertEquals("http://localhost:$port/authcompleted", login.parameters["redirect_uri"])
            challenge = login.parameters["code_challenge"]!!

            assertEquals("https://localhost:8092/login/web/ott?code=pair-1", get("/authcompleted?code=code-1").headers().firstValue("location").get())
            val tokens = getKoin().get<TokenDataDao>().get()
            assertEquals("refresh-1", tokens.refreshToken)
            assertEquals(listOf(tokens.accessToken), loggedIn.map { it.accessToken })

            assertEquals(403, get("/authcompleted").statusCode())
            get("/logoutcompleted")
            assertNull(getKoin().get<TokenDataDao>().get().accessToken)
            assertTrue(loggedOut)
        } finally {
            server.stop(100, 500)
        }
    }

    private fun get(path: String) = java.net.http.HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI("http://localhost:$port$path")).build(), HttpResponse.BodyHandlers.discarding())

    private fun jwt(): String {
        val claims = """{"sub":"teacher-1","email":"teacher@school.example","exp":${Instant.now().epochSecond + 7200}}"""
        return listOf("""{"alg":"none"}""", claims, "sig").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    }
}
