package org.nortador.desktopapp.service.browser.applications

import net.harawata.appdirs.AppDirs
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.BrowserType

class ChromeBrowserApplication(appDirs: AppDirs, os: OS) : BaseBrowserApplication(
    appDirs, os, BrowserType.CHROME,
    userDataDirs = mapOf(OS.Windows to "Google\\Chrome\\User Data", OS.MacOS to "Google/Chrome", OS.Linux to "google-chrome"),
    executables = mapOf(OS.Windows to "chrome.exe", OS.MacOS to "Google Chrome", OS.Linux to "chrome"),
    linuxLauncher = "google-chrome",
)
