package org.nortador.desktopapp.service.browser.applications

import net.harawata.appdirs.AppDirs
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.BrowserType

class ChromiumBrowserApplication(appDirs: AppDirs, os: OS) : BaseBrowserApplication(
    appDirs, os, BrowserType.CHROMIUM,
    userDataDirs = mapOf(OS.Windows to "Chromium\\User Data", OS.MacOS to "Chromium", OS.Linux to "chromium"),
    executables = mapOf(OS.Windows to "chromium.exe", OS.MacOS to "Chromium", OS.Linux to "chromium"),
    linuxLauncher = "chromium",
)
