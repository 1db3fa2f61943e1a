package org.nortador.diagnostics

import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig

interface Checker {
    suspend fun check(): CheckResult

    fun configuration(): CheckerConfig
}
