package org.nortador.desktopapp.startup

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.RestStandIn
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.desktopAppModule
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.desktopapp.startupModule
import org.nortador.desktopapp.storage.TokenDataDao
import kotlin.test.assertEquals
import kotlin.test.assertNull

class StartHooksTest {
    @AfterEach
    fun stop() = stopKoin()

    @Test
    fun `the remote config hook fetches the flags once the user logs in`() = runBlocking {
        RestStandIn(mapOf("features.json" to """{"desktop-app": {"enableDice": true}}""")).use {
            val dataDir = Files.createTempDirectory("data").toFile()
            File(dataDir, "mm-desktop-preferences.json").writeText("""{"region":"USA","locale":"en-US"}""")
            startKoin {
                properties(mapOf("datadir" to dataDir.path, "appname" to "desktopapp-test"))
                modules(startupModule, desktopAppModule)
            }
            val remoteConfig = getKoin().get<RemoteConfig>()
            getKoin().get<FetchRemoteConfigHook>().apply { initialize(); run() }
            delay(500)
            assertNull(remoteConfig.get())

            val claims = """{"sub":"teacher-1","exp":${Instant.now().epochSecond + 3600}}"""
            val token = listOf("""{"alg":"none"}""", claims, "sig").joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
            getKoin().get<TokenDataDao>().updateTokens(token, "refresh-1", null, false)

            withTimeout(5000) { while (remoteConfig.get() == null) delay(100) }
            assertEquals(true, remoteConfig.get()!!.enableDice)
        }
    }
}
