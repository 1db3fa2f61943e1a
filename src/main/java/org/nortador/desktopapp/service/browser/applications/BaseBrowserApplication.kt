package org.nortador.desktopapp.service.browser.applications

import java.nio.file.Path
import java.nio.file.Paths
import net.harawata.appdirs.AppDirs
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.BrowserType

/**
 * A Chromium-based browser: how its processes are named, where it keeps the state of its profiles,
 * and how it is started on this host.
 *
 * @param userDataDirs the browser's user data folder on each host (Linux: under the user's config folder).
 * @param executables the browser's executable on each host (macOS: the application's name).
 * @param linuxLauncher the command that starts the browser on Linux.
 */
abstract class BaseBrowserApplication(
    protected val appDirs: AppDirs,
    protected val os: OS,
    val type: BrowserType,
    private val userDataDirs: Map<OS, String>,
    private val executables: Map<OS, String>,
    private val linuxLauncher: String,
) {
    /**
     * The browser's "Local State" file, which names its last active profiles.
     */
    val profileFileLocation: Path?
        get() = userDataDirs[os]?.let {
            Paths.get(if (os.isLinux) appDirs.getUserConfigDir(it, null, null) else appDirs.getUserDataDir(it, null, null), "Local State")
        }

    fun isSupportedCommand(cmd: String): Boolean = cmd.substringAfterLast('/').substringAfterLast('\\') in executables.values

    /**
     * Starts the browser with the profile, at the url when one is given.
     */
    fun open(profile: String?, url: String?) {
        val launcher = when (os) {
            OS.Windows -> listOf("cmd", "/c", "start", "", executables.getValue(os))
            OS.MacOS -> listOf("open", "-na", executables.getValue(os), "--args")
            OS.Linux -> listOf(linuxLauncher)
        }
        val target = if (os == OS.Windows) url?.let { "\"$it\"" } else url
        ProcessBuilder(launcher + listOfNotNull(profile?.let { "--profile-directory=$it" }, target)).start()
    }
}
