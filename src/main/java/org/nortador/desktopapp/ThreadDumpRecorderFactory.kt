/*
 * Gives Koin a new ThreadDumpRecorder each time it is invoked, ignoring scope and parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder

val ThreadDumpRecorderFactory: (Scope, ParametersHolder) -> ThreadDumpRecorder = { _, _ ->
    ThreadDumpRecorder()
}
