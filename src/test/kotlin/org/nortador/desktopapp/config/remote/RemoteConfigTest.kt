package org.nortador.desktopapp.config.remote

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.nortador.desktopapp.RestStandIn
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.storage.modernimpl.EncryptedFeatureFlagsDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class RemoteConfigTest {
    private val flags = """{"desktop-app": {"enableDice": true, "enableFirmwareUpdate": false}, "other-app": {"enableMinecraft": true}}"""

    @Test
    fun `the desktop app's flags are fetched and read back encrypted after a restart`() = runBlocking {
        val dir = Files.createTempDirectory("prefs").toString()
        RestStandIn(mapOf("features.json" to flags)).use { rest ->
            val storage = PreferencesFileStorage(dir)
            val remoteConfig = RemoteConfig(FeatureFlagsServiceImpl(rest.client("teacher-1")), EncryptedFeatureFlagsDaoImpl(storage))
            remoteConfig.fetch()
            storage.waitForSync()

            val fetched = remoteConfig.get()!!
            assertEquals(listOf(true, false, false, false), with(fetched) { listOf(enableDice, enableFirmwareUpdate, enableMinecraft, enableAnnotations) })
            assertFalse(File(dir, PreferencesFileStorage.PREFERENCES_FILE_NAME).readText().contains("enableDice"))

            val restarted = RemoteConfig(FeatureFlagsServiceImpl(rest.client("teacher-1")), EncryptedFeatureFlagsDaoImpl(PreferencesFileStorage(dir)))
            assertEquals(fetched, restarted.get())
        }
    }
}
