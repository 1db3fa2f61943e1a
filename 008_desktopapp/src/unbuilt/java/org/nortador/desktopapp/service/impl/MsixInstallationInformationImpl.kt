/*
 * Works out whether the app runs from an installed Windows package and whether that package can
 * update itself, by running two PowerShell commands and parsing their text output.
 * getInstallationType computes the answer once and caches it in two fields; on a non-Windows host
 * it returns WrongOs without running any command. The first command lists packages for one fixed
 * publisher and yields the first block's PackageFullName. The second lists auto-update settings,
 * and the block whose PackageFullName matches supplies the AppInstallerUri. Both outputs are split
 * into blank-line-separated blocks of "Key : Value" lines.
 */
package org.nortador.desktopapp.service.impl

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.sharedui.utils.getPowerShellPath

class MsixInstallationInformationImpl : MsixInstallationInformation {

    private val logger = KotlinLogging.logger {}

    /**
     * Set only after the first computation, so later calls return the cached installationType
     * without running PowerShell again.
     */
    private var installationTypeInitialized = false

    private var installationType = InstallationType.NotInstalled

    override suspend fun getInstallationType(): InstallationType {
        if (installationTypeInitialized) {
            return installationType
        }
        val installationType = getInstallationTypeInternal()
        this.installationType = installationType
        installationTypeInitialized = true
        // Only InstalledNotAutoUpdatable is reported as forcing updates.
        logger.debug {
            "MSIX Installation Type: $installationType (will ${if (installationType == InstallationType.InstalledNotAutoUpdatable) "FORCE" else "NOT force"} updates)"
        }
        return installationType
    }

    /**
     * Determines how the application is (or isn't) installed.
     *
     * Returns [InstallationType.WrongOs] if the Host OS is not [OS.Windows].
     */
    private suspend fun getInstallationTypeInternal(): InstallationType {
        if (HostOS.hostOs != OS.Windows) {
            return InstallationType.WrongOs
        }
        val packageFullName = getPackageFullName()
        logger.debug { "MSIX packageFullName: $packageFullName" }
        // No package found for the publisher
        if (packageFullName.isNullOrBlank()) {
            return InstallationType.NotInstalled
        }
        // Determines whether the current installation has an AppInstaller URI or not.
        val appUri = getAppInstallerUri(packageFullName)
        return when {
            // A null URI, which also results when the settings command fails or no block matches,
            // counts as not auto-updatable.
            appUri.isNullOrBlank() -> InstallationType.InstalledNotAutoUpdatable
            else -> InstallationType.InstalledAutoUpdatable
        }
    }

    // Step 1. Determine the application's 'PackageFullName'
    private suspend fun getPackageFullName(): String? {
        val cn = "CN=Example Corp, O=Example Corp, S=Example State, C=US"
        val packages = runCommand(
            listOf(
                getPowerShellPath(),
                "-command",
                "\"Get-AppxPackage -Publisher '${cn}'\""
            )
        )
        return extractPackageFullName(packages)
    }

    private fun extractPackageFullName(packages: List<String>?): String? {
        if (packages == null) {
            return null
        }
        var groupNumber = 0
        // Each blank line starts a new key, e.g. ["", "Name : A", "PackageFullName : A_1", "",
        // "Name : B"] gives blocks 1 and 2; dropping blanks leaves [Name A, PackageFullName A_1]
        // and [Name B], so the result is "A_1". Only the first non-empty block is read, even when
        // several packages match.
        return packages.groupBy { if (it.isBlank()) ++groupNumber else groupNumber }.values
            .map { it.filter { line -> line.isNotBlank() } }
            .filter { it.isNotEmpty() }
            .let { if (it.isEmpty()) null else it.first() }
            ?.let { group -> findKey(group, "PackageFullName") }
    }

    // Step 2. Determine if that [PackageFullName] has been setup with an AppUri
    private suspend fun getAppInstallerUri(packageFullName: String): String? {
        val lines = runCommand(listOf(getPowerShellPath(), "-command", "\"Get-AppxPackageAutoUpdateSettings\""))
        return extractAppInstallerUri(lines, packageFullName)
    }

    private fun extractAppInstallerUri(lines: List<String>?, packageFullName: String): String? {
        if (lines == null) {
            return null
        }
        var groupNumber = 0
        val groups = lines.groupBy { if (it.isBlank()) ++groupNumber else groupNumber }.values
            .map { it.filter { line -> line.isNotBlank() } }
            .filter { it.isNotEmpty() }

        if (groups.isEmpty()) {
            return null
        }
        // Returns from the first block whose PackageFullName equals the argument; a block lacking
        // that key yields null, which never equals the non-null argument.
        groups.forEach { group ->
            findKey(group, "PackageFullName").let { candidatePackageFullName ->
                if (candidatePackageFullName == packageFullName) {
                    return findKey(group, "AppInstallerUri")
                }
            }
        }
        return null
    }

    private fun findKey(lines: List<String>, needle: String): String? {
        lines.forEach { line ->
            if (line.isNotBlank() && ':' in line) {
                // With limit 2, colons after the first stay in the value: "K : a:b" gives key "K"
                // and value "a:b". The ':' check guarantees two parts, so destructuring always
                // succeeds.
                line.split(':', limit = 2).map { it.trim() }.let { (key, value) ->
                    if (key == needle) {
                        return value
                    }
                }
            }
        }
        return null
    }

    private suspend fun runCommand(command: List<String>): List<String>? {
        return try {
            withContext(Dispatchers.IO) {
                val process = ProcessBuilder(command).start()
                val input =
                    process.inputStream.bufferedReader().readLines()
                // Causes the 'process' to hang if the output is not immediately processed
                // so 'readLines' MUST happen before this 'waitFor' is called
                val result = process.waitFor()
                // A non-zero exit logs stderr and yields null, as does an IOException, so callers
                // see a failed command the same as missing output.
                if (result != 0) {
                    val errors = process.errorStream.bufferedReader().readLines()
                    logger.error { "Error code = $result\n${errors.joinToString("\n")}" }
                    null
                } else {
                    input
                }
            }
        } catch (e: IOException) {
            null
        }
    }
}
