package org.nortador.desktopapp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Instant
import java.util.Base64
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.http.proxy.NullProxyAuthenticator
import org.nortador.desktopapp.storage.credentials.MockTokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoImpl
import org.nortador.sharedui.regionselection.Region
import kotlin.time.Duration.Companion.minutes

/**
 * Runs the REST stand-in (stubs/rest) on a free port with the given data files, and builds the app's
 * REST client for a user signed in as [sub].
 */
class RestStandIn(dataFiles: Map<String, String>) : AutoCloseable {
    val dataDir: File = Files.createTempDirectory("rest-data").toFile()
    private val port = ServerSocket(0).use { it.localPort }
    private val process: Process

    init {
        dataFiles.forEach { (name, text) -> File(dataDir, name).writeText(text) }
        process = ProcessBuilder("python3", "stubs/rest/rest_server.py", port.toString(), dataDir.path)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        for (attempt in 1..50) if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) else break
        System.setProperty("config.override.nortadorRestServicesUrl", "http://localhost:$port")
    }

    /**
     * An access token of [sub], in the form the sign-in stand-in gives (its signature is not checked here).
     */
    fun token(sub: String): String {
        val claims = """{"sub":"$sub","exp":${Instant.now().epochSecond + 3600}}"""
        return listOf("""{"alg":"none"}""", claims, "sig").joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
    }

    fun client(sub: String): NortadorRestServicesClient {
        val tokenDao = TokenDataDaoImpl(MockTokenCredentialsStore(), PreferencesFileStorage(Files.createTempDirectory("tokens").toString()))
        tokenDao.updateTokens(token(sub), null, null, false)
        val http = HttpClient(CIO) { httpClientConfig(10_000, null, NullProxyAuthenticator())(this) }
        return NortadorRestServicesClient(http, StageConfig(1.minutes, Region.USA), tokenDao)
    }

    override fun close() {
        process.destroy()
        System.clearProperty("config.override.nortadorRestServicesUrl")
        dataDir.deleteRecursively()
    }
}
