package org.nortador.diagnostics

import org.nortador.diagnostics.models.CheckResult

/** Holds the checkers in display order; a checker's id is its index. */
class DiagnosticsRunner(private val checkers: List<Checker>) {
    fun all(): List<Checker> = checkers

    suspend fun check(checkerId: Int): CheckResult = checkers[checkerId].check()
}
