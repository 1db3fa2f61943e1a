/*
 * Works out whether the app runs as an MSIX package on Windows and whether that package updates
 * itself. It runs two PowerShell queries and turns their output into an InstallationType. The
 * first query finds the package's full name, and the second finds that package's AppInstallerUri.
 * Output is split into blank-line-separated records and read as "key : value" lines. The result is
 * cached after the first lookup.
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

    private val logger = KotlinLogging.logger { }

    /**
     * Set only after installationType holds a computed value, so later calls skip the PowerShell
     * queries.
     */
    private var installationTypeInitialized = false

    private var installationType: InstallationType = InstallationType.NotInstalled

    override suspend fun getInstallationType(): InstallationType {
        if (installationTypeInitialized) return installationType

        installationType = getInstallationTypeInternal()
        installationTypeInitialized = true

        logger.debug {
            "MSIX Installation Type: $installationType (will ${if (installationType == InstallationType.InstalledNotAutoUpdatable) "FORCE" else "NOT force"} updates)"
        }

        return installationType
    }

    private suspend fun getInstallationTypeInternal(): InstallationType {
        // Every other OS returns before any PowerShell process is started.
        if (HostOS.hostOs != OS.Windows) return InstallationType.WrongOs

        val packageFullName = getPackageFullName()
        logger.debug { "MSIX packageFullName: $packageFullName" }

        // A failed query or a missing package both give NotInstalled.
        if (packageFullName.isNullOrBlank()) return InstallationType.NotInstalled
        val appInstallerUri = getAppInstallerUri(packageFullName)

        // A blank AppInstallerUri, or no record matching the package, counts as not
        // auto-updatable.
        return if (appInstallerUri.isNullOrBlank()) {
            InstallationType.InstalledNotAutoUpdatable
        } else {
            InstallationType.InstalledAutoUpdatable
        }
    }

    private suspend fun getPackageFullName(): String? {
        val publisher = "CN=Sample Vendor, O=Sample Vendor, S=Sample State, C=US"
        val command = listOf(
            getPowerShellPath(),
            "-command",
            "\"Get-AppxPackage -Publisher '$publisher'\""
        )
        // A null result is passed on, and extractPackageFullName turns it into null.
        val packages = runCommand(command)
        return extractPackageFullName(packages)
    }

    private fun extractPackageFullName(packages: List<String>?): String? {
        if (packages == null) return null

        var groupNumber = 0
        // PowerShell lists one record per block, blocks separated by blank lines
        val groups = packages
            .groupBy {
                // Each blank line opens the next group, and the blank line itself falls into that
                // group. For the lines "", "A : 1", "", "B : 2", the groups are 1 = ["", "A : 1"]
                // and 2 = ["", "B : 2"]. Blanks are filtered out next.
                if (it.isBlank()) groupNumber++
                groupNumber
            }
            .map { (_, lines) -> lines.filter { it.isNotBlank() } }
            .filter { it.isNotEmpty() }

        if (groups.isEmpty()) return null

        // If several packages match the publisher, only the first record is used.
        val list = groups.first()

        return list.findKey("PackageFullName")
    }

    private suspend fun getAppInstallerUri(packageFullName: String): String? {
        val command = listOf(
            getPowerShellPath(),
            "-command",
            "\"Get-AppxPackageAutoUpdateSettings\"",
        )
        val lines = runCommand(command)

        return extractAppInstallerUri(lines, packageFullName)
    }

    private fun extractAppInstallerUri(lines: List<String>?, packageFullName: String): String? {
        if (lines == null) return null

        var groupNumber = 0
        // PowerShell lists one record per block, blocks separated by blank lines
        val groups = lines.groupBy {
            if (it.isBlank()) groupNumber++
            groupNumber
        }.map { (_, value) -> value.filter { it.isNotBlank() } }
            .filter { it.isNotEmpty() }

        if (groups.isEmpty()) return null

        for (group in groups) {
            val candidatePackageFullName = group.findKey("PackageFullName")
            // The match is exact against the trimmed value, so a differently formatted name finds
            // nothing.
            if (candidatePackageFullName == packageFullName) {
                return group.findKey("AppInstallerUri")
            }
        }

        return null
    }

    private fun List<String>.findKey(key: String): String? {
        for (line in this) {
            if (line.isNotBlank() && line.contains(':')) {
                // limit = 2 splits only at the first colon, so "K : a:b" gives key "K" and value
                // "a:b".
                val (k, v) = line.split(':', limit = 2).map(String::trim)
                // The first matching key wins. An empty value returns "", which callers treat as
                // blank.
                if (k == key) return v
            }
        }
        return null
    }

    private suspend fun runCommand(command: List<String>): List<String>? {
        return try {
            withContext(Dispatchers.IO) {
                val process = ProcessBuilder(command).start()
                // Only standard output is read, on the IO dispatcher.
                process.inputStream.bufferedReader().use { it.readLines() }
            }
        } catch (e: IOException) {
            // A process that cannot start yields null rather than an exception.
            null
        }
    }
}
