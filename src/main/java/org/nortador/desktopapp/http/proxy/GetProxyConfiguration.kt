/*
 * Decides which HTTP proxy, if any, to use for a URL by trying three sources in turn: an
 * environment override, the native detector, and then the JVM's default ProxySelector. The first
 * two sources give raw strings, which parseProxyString turns into a proxy, a direct connection, or
 * Fallback, and Fallback moves on to the next source. A null result from detectProxyForUrl means
 * connect directly. Only HTTP-type proxies are ever returned; SOCKS entries are only mentioned in
 * a log message.
 */
package org.nortador.desktopapp.http.proxy

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import mu.KotlinLogging
import org.nortador.desktopapp.os.HostOS

class GetProxyConfiguration(
    private val nativeProxyDetector: NativeProxyDetector,
    private val getProxyOverrideConfig: () -> String? = { System.getenv("nortador_httpOverrideProxy") }
) {
    companion object {
        /**
         * This sets the property only on macOS, but detectProxyForUrl sets it on every OS before
         * it queries ProxySelector.
         */
        fun enableProxyDetectionConditionally() {
            if (HostOS.hostOs.isMacOS()) {
                // Let the JVM use the system proxy settings on macOS.
                System.setProperty("java.net.useSystemProxies", "true")
            }
        }
    }

    private val logger = KotlinLogging.logger {}

    @Suppress("ReturnCount")
    fun detectProxyForUrl(urlGlob: String): HttpProxyConfiguration? {
        // An explicit override from the environment takes precedence
        getProxyOverrideConfig()?.let {
            when (val result = parseProxyString(it, "OVERRIDE")) {
                is ProxyDetectionResult.Proxy -> return result.httpProxyConfiguration
                ProxyDetectionResult.DirectConnection -> return null
                ProxyDetectionResult.Fallback -> {} // Fall through to other methods
            }
        }

        // Try native proxy detection (Windows only)
        nativeProxyDetector.detectProxy(urlGlob)?.let {
            // The native detector reports DIRECT as "", which maps to DirectConnection here. A
            // null from the detector skips this block entirely.
            when (val result = parseProxyString(it, "from NATIVE")) {
                is ProxyDetectionResult.Proxy -> return result.httpProxyConfiguration
                ProxyDetectionResult.DirectConnection -> return null
                ProxyDetectionResult.Fallback -> {} // Fall through to other methods
            }
        }

        // Fallback to Java ProxySelector detection
        System.setProperty("java.net.useSystemProxies", "true")

        // The selector may return entries of mixed types for the URI, so they are split by type
        // below.
        val proxiesForUri = ProxySelector.getDefault()
            .select(URI(urlGlob))

        val httpProxies = proxiesForUri?.filter { it.type() == Proxy.Type.HTTP }
        val socksProxies = proxiesForUri?.filter { it.type() == Proxy.Type.SOCKS }
        val directProxies = proxiesForUri?.filter { it.type() == Proxy.Type.DIRECT }

        // This is true when the HTTP list is non-empty and also when the selector returned null.
        // In the null case nothing matches inside, and control reaches the log at the end.
        if (httpProxies?.isEmpty() != true) {
            httpProxies?.firstOrNull()?.let {
                val address = it.address()

                // Only an InetSocketAddress gives a host and port. hostString avoids a reverse DNS
                // lookup.
                when (address) {
                    is InetSocketAddress -> {
                        logger.debug {
                            "Found proxy with host: ${address.hostString} port: ${address.port}"
                        }
                        return HttpProxyConfiguration(address.hostString, address.port)
                    }
                    else -> {}
                }
            }
        } else {
            // With no HTTP proxy, DIRECT entries are logged at debug level and their absence at
            // error level. Both paths return null.
            if (directProxies.isNullOrEmpty()) {
                logger.error {
                    "No HTTP proxy nor direct connection available. " +
                        (if (socksProxies?.isEmpty() == true) {
                            "No socks proxy/ies are available, but they will not be supported."
                        } else {
                            "Socks proxy/ies are available but they are not supported."
                        })
                }
            } else {
                logger.debug { "Direct connection detected (no HTTP nor socks proxy found)" }
            }
            return null
        }

        // This is reached when the first HTTP proxy's address is not an InetSocketAddress, or when
        // the selector returned null.
        logger.debug {
            "Unexpected. Found proxy, but address format was unexpected. Returning direct connection."
        }

        return null // no proxy
    }

    data class HttpProxyConfiguration(val host: String, val port: Int)

    // The three-way result lets a caller tell "no proxy" apart from "this source was unusable, try
    // the next one".
    sealed interface ProxyDetectionResult {
        data class Proxy(val httpProxyConfiguration: HttpProxyConfiguration) : ProxyDetectionResult
        data object DirectConnection : ProxyDetectionResult
        data object Fallback : ProxyDetectionResult // Use alternative detection methods
    }

    // The type label is used only in log messages. A blank string means a direct connection, a
    // valid host:port means a proxy, and anything else means Fallback.
    private fun parseProxyString(proxy: String, type: String): ProxyDetectionResult {
        if (proxy.isBlank()) {
            logger.debug {
                "Direct connection $type detected"
            }
            return ProxyDetectionResult.DirectConnection
        }

        val parsed = parseProxyString(proxy)
        if (parsed != null) {
            logger.debug {
                "Found proxy $type with host: ${parsed.host} port: ${parsed.port}"
            }
            return ProxyDetectionResult.Proxy(parsed)
        }

        logger.error { "Invalid proxy $type detected $proxy, falling back to automatic detection" }
        return ProxyDetectionResult.Fallback
    }

    private fun parseProxyString(proxy: String): HttpProxyConfiguration? {
        // input format:
        // host:port, optionally prefixed with http:// or https://
        // Any other protocol or extra information is not supported.

        val cleanProxy = when {
            proxy.startsWith("http://") -> { proxy.substringAfter("http://") }
            proxy.startsWith("https://") -> { proxy.substringAfter("https://") }
            else -> { proxy }
        }

        val segments = cleanProxy.split(':')

        return if (segments.size == 2 && segments[0].isNotEmpty() && segments[1].toIntOrNull() != null) {
            val result = HttpProxyConfiguration(
                segments[0],
                segments[1].toInt()
            )

            // validate port
            if (result.port < 65536) result else null
        } else {
            null
        }
    }
}
