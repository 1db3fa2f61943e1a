package org.nortador.desktopapp

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javafx.scene.control.Button
import javafx.scene.control.DialogPane
import javafx.stage.Window
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.AppEnvironment
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.sharedui.Fx
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StartupModuleTest {
    private val port = ServerSocket(0).use { it.localPort }

    @AfterEach
    fun stop() {
        System.clearProperty("config.override.serverPort")
        stopKoin()
    }

    private fun start() {
        System.setProperty("config.override.serverPort", port.toString())
        startKoin { modules(startupModule) }
    }

    @Test
    fun `the local settings point every host at this machine`() {
        start()
        val appConfig = getKoin().get<AppConfig>(named("static"))
        assertEquals(AppEnvironment.LOCAL, appConfig.appEnv)
        assertEquals(port, appConfig.serverPort)

        val environment = StageConfig(1.minutes, Region.UK).environmentConfig
        assertEquals("ws://localhost:3000", environment.cloudUrl)
        assertTrue(environment.nortadorRestServicesUrl.startsWith("http://localhost:"))
        assertEquals("eu-west-1", environment.region)
    }

    @Test
    fun `the data directory is made under the user's home`() {
        start()
        val home = Files.createTempDirectory("home").toFile()
        val previousHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            AppDataDirectory.init(getKoin().get<AppConfig>(named("static")))
            val dataDir = File(AppDataDirectory.appDataDirectory)
            assertTrue(dataDir.isDirectory)
            assertTrue(dataDir.path.startsWith(home.path))
        } finally {
            System.setProperty("user.home", previousHome)
            home.deleteRecursively()
        }
    }

    @Test
    fun `another instance is found only when something answers on the app's port`() = runBlocking {
        start()
        val service = getKoin().get<OtherDARunningService>()
        assertFalse(service.isAnotherOriginInstance())

        val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/health") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        try {
            assertTrue(service.isAnotherOriginInstance())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `an uncaught exception shows the crash dialog, and its button exits`() {
        // The crash path ends the process, so it runs in a JVM of its own.
        val java = ProcessHandle.current().info().command().get()
        val properties = listOf("glass.platform", "monocle.platform", "prism.order").map { "-D$it=${System.getProperty(it)}" }
        val output = File.createTempFile("crash", ".txt").apply { deleteOnExit() }
        val process = ProcessBuilder(listOf(java) + properties + listOf("-cp", System.getProperty("java.class.path"), Crashing::class.java.name))
            .redirectErrorStream(true).redirectOutput(output).start()
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        val text = output.readText()
        assertTrue("dialog: " + String.format(Strings.DIALOG_CRASH_MESSAGE, "disk on fire") in text, text)
        assertEquals(ExitStatus.UnhandledException.status, process.exitValue(), text)
    }
}

/** Installs the crash reporter as the program does, crashes a thread and presses the dialog's button. */
object Crashing {
    private fun dialog() = Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { it.scene?.root as? DialogPane }

    @JvmStatic
    fun main(args: Array<String>) {
        startKoin { modules(startupModule) }
        initOrUpdateCrashReporter(getKoin().get<AppConfig>(named("static")), Region.USA)
        Fx.run {}
        Thread { error("disk on fire") }.start()
        Fx.waitUntil("the crash dialog") { dialog() != null }
        val pane = Fx.run { dialog()!! }
        println("dialog: " + Fx.run { pane.contentText })
        Fx.run { (pane.lookupButton(pane.buttonTypes.single()) as Button).fire() }
        Thread.sleep(20_000)
    }
}
