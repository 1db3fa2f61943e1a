package org.nortador.diagnostics.checkers

data class DongleData(
    val connected: Boolean,
    val macAddress: String?,
    val firmwareVersion: String?,
    val hardwareVersion: String?,
)

interface DongleProvider {
    suspend fun provide(): DongleData
}
