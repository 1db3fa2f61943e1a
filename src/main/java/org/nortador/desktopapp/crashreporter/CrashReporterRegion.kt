package org.nortador.desktopapp.crashreporter

import org.koin.java.KoinJavaComponent
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.regionselection.Region

/**
 * The crash reporter stores reports by data region: US, or EU for UK users.
 */
fun mapToCrashReporterRegion(region: Region): String =
    when (region) {
        Region.USA -> "US"
        Region.UK -> "EU"
    }

/**
 * Reads the stored region when the crash reporter asks for it; null while no region is stored or the
 * storage is not available yet.
 */
class LoadCrashReporterRegionEagerly : () -> String? {
    override fun invoke(): String? =
        runCatching { KoinJavaComponent.getKoin().get<RegionDao>().get() }
            .getOrNull()
            ?.let { mapToCrashReporterRegion(it) }
}
