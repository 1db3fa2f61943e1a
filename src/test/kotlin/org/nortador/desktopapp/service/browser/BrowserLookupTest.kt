package org.nortador.desktopapp.service.browser

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import net.harawata.appdirs.AppDirsFactory
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl
import org.nortador.desktopapp.service.browser.impl.DefaultProcessParser
import org.nortador.desktopapp.service.browser.impl.WindowsProcessParser
import org.nortador.desktopapp.storage.BrowserType

/** Which browser holds the extension's connection to the app's port, from the host's connection listing. */
class BrowserLookupTest {
    private val browsers = AppDirsFactory.getInstance().let { BrowserApplications(listOf(ChromeBrowserApplication(it, OS.Linux), ChromiumBrowserApplication(it, OS.Linux), EdgeBrowserApplication(it, OS.Linux))) }

    @Test
    fun `the connected process is found in lsof and netstat listings, this program's own end left out`() {
        val own = ProcessHandle.current().pid()
        val lsof = """
            COMMAND   PID USER   FD   TYPE DEVICE SIZE/OFF NODE NAME
            java    $own root  197u  IPv6  12345      0t0  TCP localhost:3513 (LISTEN)
            chrome   4242 root   30u  IPv4  12346      0t0  TCP localhost:50123->localhost:3513 (ESTABLISHED)
        """.trimIndent().lines().toTypedArray()
        assertEquals("4242", DefaultProcessParser().process(lsof))
        val netstat = """
            Active Connections

              Proto  Local Address          Foreign Address        State           PID
              TCP    127.0.0.1:3513         0.0.0.0:0              LISTENING       $own
              TCP    127.0.0.1:3513         127.0.0.1:50123        ESTABLISHED     $own
              TCP    127.0.0.1:50123        127.0.0.1:3513         ESTABLISHED     5151
        """.trimIndent().lines().toTypedArray()
        assertEquals("5151", WindowsProcessParser().process(netstat))
    }

    @Test
    fun `with nothing on the app's port the browser is undefined`() = runBlocking {
        assertEquals(BrowserType.UNDEFINED, BrowserLookupImpl(browsers, OS.Linux).lookupType())
    }

    @Test
    fun `a browser is known by its executable on every host`() {
        assertEquals(BrowserType.CHROME, browsers.getBrowserFromCmd("/opt/google/chrome/chrome")?.type)
        assertEquals(BrowserType.EDGE, browsers.getBrowserFromCmd("""C:\Program Files (x86)\Microsoft\Edge\Application\msedge.exe""")?.type)
        assertEquals(BrowserType.CHROMIUM, browsers.getBrowserFromCmd("/Applications/Chromium.app/Contents/MacOS/Chromium")?.type)
        assertEquals(null, browsers.getBrowserFromCmd("/usr/bin/python3"))
        assertEquals(false, browsers.isSupportedCommand(BrowserType.EDGE, "/opt/google/chrome/chrome"))
    }
}
