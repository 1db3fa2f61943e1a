package org.nortador.desktopapp.diagnostics

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.S3UploadRollingPolicy
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.ApplicationEngine
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Instant
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.nortador.desktopapp.RestStandIn
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.desktopAppModule
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion
import org.nortador.desktopapp.startupModule
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.diagnostics.models.CheckResult
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.slf4j.LoggerFactory

/**
 * The desktop Koin modules on a fresh data directory (region stored), with stand-ins for the cloud
 * connection state and the USB dongle (its library needs Java 23).
 */
internal fun startDesktopKoin(dataDir: File): Koin {
    File(dataDir, "mm-desktop-preferences.json").writeText("""{"region":"USA","locale":"en-US"}""")
    val specs = DeviceSpecs(HardwareVersion("1.0"), FirmwareVersion("2.3"))
    val standIns = module {
        single<ObserveConnectionStateUseCase> { object : ObserveConnectionStateUseCase { override val isConnected = MutableStateFlow(false) } }
        single<USBRemoteInfoProvider> {
            object : USBRemoteInfoProvider {
                override suspend fun getDongleSpecs() = specs
                override suspend fun getRemoteSpecs() = specs
                override suspend fun getDongleMacAddress() = "aa:bb"
                override suspend fun getRemoteMacAddress() = "cc:dd"
                override suspend fun getRemoteBatteryLevel() = 80
            }
        }
    }
    return startKoin { modules(startupModule, desktopAppModule, soloAppUiModule, standIns) }.koin.apply {
        setProperty("datadir", dataDir.path)
        setProperty("appname", "desktopapp-test")
    }
}

/** A signed-in user's access token (claims only, as the sign-in stand-in's are read). */
internal fun accessToken(sub: String): String =
    listOf("""{"alg":"none"}""", """{"sub":"$sub","exp":${Instant.now().epochSecond + 3600}}""", "sig")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

/** Diagnostics routes, checkers and log upload of the started desktop modules, against the REST stand-in. */
class DiagnosticsJobsTest {
    private val rest = RestStandIn(emptyMap())
    private val restUrl = System.getProperty("config.override.nortadorRestServicesUrl")
    private val dataDir = Files.createTempDirectory("data").toFile()
    private val port = ServerSocket(0).use { it.localPort }
    private val client = HttpClient(CIO)
    private lateinit var koin: Koin
    private lateinit var server: ApplicationEngine

    @BeforeTest
    fun start() {
        System.setProperty("config.override.serverPort", "$port")
        System.setProperty("config.override.uploadDiagnosticsWhenUnauthorisedUrl", "$restUrl/logging/unauthorised")
        File(dataDir, "logs").mkdirs()
        File(dataDir, "logs/app.log").writeText("started\n")
        koin = startDesktopKoin(dataDir)
        server = koin.get<HttpServer>().start()
    }

    @AfterTest
    fun stop() {
        server.stop(0, 1000)
        stopKoin()
        rest.close()
        listOf("serverPort", "uploadDiagnosticsWhenUnauthorisedUrl").forEach { System.clearProperty("config.override.$it") }
        dataDir.deleteRecursively()
    }

    private suspend fun get(path: String) = client.get("http://localhost:$port$path").bodyAsText()

    @Test
    fun `diagnostics answer from the app's state and checkers, and the zipped logs are uploaded`() = runBlocking {
        val diagnostic = Json.parseToJsonElement(get("/diagnostic")).jsonObject
        assertFalse(diagnostic.getValue("isUserLoggedIn").jsonPrimitive.boolean)
        assertTrue("<p>8 checks</p>" in get("/diagnostics"))

        val results = (0..7).map { Json.decodeFromString<CheckResult>(get("/diagnostics/$it")) }
        assertTrue(results[0].isOk && "App version: 1.0.0" in results[0].message, "${results[0]}")
        assertTrue(results[4].isOk, "the REST stand-in answers in time: ${results[4]}")
        assertEquals("Is user logged in: no", results[5].message[1])
        assertEquals(listOf("Dongle is connected: no", "Dongle MAC: aa:bb", "Dongle firmware version: 2.3", "Dongle hardware version: 1.0"), results[6].message)
        assertTrue(results[7].isOk)

        val key = get("/diagnostics/logs")
        assertTrue(key.startsWith("logs-") && File(rest.dataDir, "uploads/unauthorised/$key").length() > 0, key)
    }

    @Test
    fun `a checker id that is not a number is not found`() = runBlocking {
        assertEquals(HttpStatusCode.NotFound, client.get("http://localhost:$port/diagnostics/abc").status)
    }

    @Test
    fun `a rolled log file that cannot be uploaded yet is queued and sent after the next token refresh`() = runBlocking {
        // A log file written in an earlier hour rolls over at the next event, as at a start.
        File(dataDir, "logs/metrics.log").apply { writeText("old metric\n"); setLastModified(System.currentTimeMillis() - 7_200_000) }
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        val appender = RollingFileAppender<ILoggingEvent>().apply {
            this.context = context
            file = "$dataDir/logs/metrics.log"
            encoder = PatternLayoutEncoder().apply { this.context = context; pattern = "%msg%n"; start() }
        }
        appender.rollingPolicy = S3UploadRollingPolicy<ILoggingEvent>().apply {
            this.context = context
            fileNamePattern = "$dataDir/logs/metrics.%d{yyyy-MM-dd-HH}.log.zip"
            fileType = "metrics"
            setParent(appender)
            start()
        }
        appender.start()
        appender.doAppend(LoggingEvent("test", context.getLogger("metrics"), Level.INFO, "new metric", null, null))

        // Logged out: the upload gives up waiting for a token and the file is queued.
        withTimeout(20_000) { while (koin.get<LoggingEventDatabaseDao>().queryAll(1).isEmpty()) delay(200) }
        val rolled = File(dataDir, "logs").listFiles { f -> f.name.startsWith("metrics.") && f.name.endsWith(".zip") }!!.single()
        assertEquals(listOf("metrics" to rolled.path), koin.get<LoggingEventDatabaseDao>().queryAll(5).map { it.second to it.third })

        koin.get<TokenDataDao>().updateTokens(accessToken("user-1"), null, null, false)
        koin.get<LogbackService>().onTokenRefresh()
        val uploaded = File(rest.dataDir, "uploads/metrics/${koin.get<GetDeviceId>()()}_${rolled.name}")
        withTimeout(10_000) { while (!uploaded.exists() || rolled.exists()) delay(200) }
        appender.stop()
    }
}
