package org.nortador.desktopapp.service

import org.nortador.desktopapp.http.Diagnostic

interface DiagnosticService {
    fun getDiagnostic(): Diagnostic
}
