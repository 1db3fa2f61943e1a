package org.nortador.desktopapp.http.proxy

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.credentials.MockProxyCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.ProxyCredentialsDataDaoImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveProxyRequestCredentialsStateUseCaseImpl
import org.nortador.sharedui.regionselection.Region
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes

class ProxyTest {
    private val detector = NativeProxyDetector(Files.createTempDirectory("data").toString())
    private val defaultSelector = ProxySelector.getDefault()
    private val seenCredentials = mutableListOf<String?>()

    /** A proxy that answers 407 until it gets the Basic credentials of ann/secret. */
    private val proxy = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val credentials = exchange.requestHeaders.getFirst("Proxy-Authorization")
            seenCredentials += credentials
            if (credentials == "Basic " + Base64.getEncoder().encodeToString("ann:secret".toByteArray())) {
                exchange.sendResponseHeaders(200, 4)
                exchange.responseBody.use { it.write("pong".toByteArray()) }
            } else {
                exchange.responseHeaders.add("Proxy-Authenticate", "Basic realm=\"proxy\"")
                exchange.sendResponseHeaders(407, -1)
                exchange.close()
            }
        }
        start()
    }
    private val proxyAddress = "localhost:${proxy.address.port}"

    @AfterEach
    fun stop() {
        proxy.stop(0)
        ProxySelector.setDefault(defaultSelector)
    }

    @Test
    fun `the override variable wins over the system proxy, which is used without it`() {
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("system.proxy", 8080)))
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })

        assertEquals(
            GetProxyConfiguration.HttpProxyConfiguration("override.proxy", 3128),
            GetProxyConfiguration(detector) { "http://override.proxy:3128" }.detectProxyForUrl("https://*.service.example")
        )
        assertEquals(
            GetProxyConfiguration.HttpProxyConfiguration("system.proxy", 8080),
            GetProxyConfiguration(detector) { null }.detectProxyForUrl("https://*.service.example")
        )
    }

    @Test
    fun `stored credentials answer the proxy's Basic challenge`() {
        val dao = ProxyCredentialsDataDaoImpl(MockProxyCredentialsStore())
        dao.updateCredentials(proxyAddress, "ann", "secret")

        val response = client(dao).newCall(Request.Builder().url("http://target.example/ping").build()).execute()

        assertEquals(200, response.code)
        assertEquals("pong", response.body!!.string())
    }

    @Test
    fun `refused credentials make the app ask the user for new ones`() {
        val dao = ProxyCredentialsDataDaoImpl(MockProxyCredentialsStore())
        dao.updateCredentials(proxyAddress, "ann", "wrong")

        val response = client(dao).newCall(Request.Builder().url("http://target.example/ping").build()).execute()

        assertEquals(407, response.code)
        assertEquals(listOf(proxyAddress), ObserveProxyRequestCredentialsStateUseCaseImpl(dao).requestCredentials.value)
    }

    private fun client(dao: ProxyCredentialsDataDaoImpl): OkHttpClient {
        val getProxyConfiguration = GetProxyConfiguration(detector) { proxyAddress }
        val authenticator = StandardProxyAuthenticator(
            getProxyConfiguration.detectProxyForUrl("https://*.service.example")!!, dao, CoroutineScope(Dispatchers.Default)
        )
        return OriginProxyAwareHttpClientBuilder(StageConfig(1.minutes, Region.USA), getProxyConfiguration, authenticator).getClient()
    }
}
