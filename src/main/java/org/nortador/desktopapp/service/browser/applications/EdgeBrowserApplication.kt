package org.nortador.desktopapp.service.browser.applications

import net.harawata.appdirs.AppDirs
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.BrowserType

class EdgeBrowserApplication(appDirs: AppDirs, os: OS) : BaseBrowserApplication(
    appDirs, os, BrowserType.EDGE,
    userDataDirs = mapOf(OS.Windows to "Microsoft\\Edge\\User Data", OS.MacOS to "Microsoft Edge", OS.Linux to "microsoft-edge"),
    executables = mapOf(OS.Windows to "msedge.exe", OS.MacOS to "Microsoft Edge", OS.Linux to "msedge"),
    linuxLauncher = "microsoft-edge",
)
