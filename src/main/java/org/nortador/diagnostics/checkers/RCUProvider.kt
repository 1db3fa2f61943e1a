package org.nortador.diagnostics.checkers

data class RCUData(val firmwareVersion: String?, val hardwareVersion: String?)

interface RCUProvider {
    suspend fun provide(): RCUData
}
