/*
 * Maps any configuration load failure to an unknown version and unknown environment pair.
 */
package org.nortador.desktopapp

import com.sksamuel.hoplite.ConfigFailure

internal object CrashReporterFallbackFailure : (ConfigFailure) -> Pair<String, String> {
    override fun invoke(failure: ConfigFailure): Pair<String, String> {
        return "unknown" to "unknown"
    }
}
