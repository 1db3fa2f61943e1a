package org.nortador.desktopapp.service

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.stopKoin
import org.nortador.desktopapp.RestStandIn
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.diagnostics.startDesktopKoin
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.regionselection.Region

/** The update check of the desktop module against the repository metadata served by the REST stand-in. */
class UpdateCheckTest {
    private val dataDir = Files.createTempDirectory("data").toFile()

    @AfterTest
    fun stop() {
        stopKoin()
        listOf("appRepositoryUrl", "appVersion").forEach { System.clearProperty("config.override.$it") }
        dataDir.deleteRecursively()
    }

    @Test
    fun `a newer version in the repository metadata makes the update hook notify the user`() = runBlocking {
        RestStandIn(emptyMap()).use { rest ->
            File(rest.dataDir, "app-repository").mkdirs()
            File(rest.dataDir, "app-repository/metadata.properties").writeText("app.version=1.0.1\n")
            System.setProperty("config.override.appRepositoryUrl", System.getProperty("config.override.nortadorRestServicesUrl") + "/app-repository")
            val koin = startDesktopKoin(dataDir)
            val updates = koin.get<UpdateService>()
            updates.saveApplicationUpdateData(ApplicationVersionMetaData("1.0.0", userNotified = true))

            koin.get<CheckForUpdatesHook>().run()
            withTimeout(10_000) { updates.notifyUserOfUpdateAvailable.first { it == 1 } }
            assertEquals("1.0.1", updates.latestVersion)
        }
    }

    @Test
    fun `only a strictly newer version in maven order counts as an update`() = runBlocking {
        System.setProperty("config.override.appVersion", "1.0.9")
        val expected = mapOf("app.version=1.0.10" to true, "app.version=1.0.9" to false, "app.version=1.0.9-rc1" to false, "version=2.0" to false)
        val found = expected.keys.associateWith { metadata ->
            val client = HttpClient(MockEngine { respond(metadata) })
            val dao = ApplicationVersionMetaDataDaoImpl(PreferencesFileStorage(dataDir.path))
            val restart = object : RestartFunction { override fun execute() {} }
            UpdateServiceImpl(StageConfig(1.minutes, Region.USA), client, restart, dao, UpdateServiceCompanionDummyImpl()).checkForUpdate()
        }
        assertEquals(expected, found)
    }
}
