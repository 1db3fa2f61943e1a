package org.nortador.diagnostics.checkers

data class SystemData(
    val appVersion: String?,
    val environment: String?,
    val operatingSystem: String?,
    val locale: String?,
    val deviceId: String?,
)

interface SystemProvider {
    suspend fun provide(): SystemData
}
