/*
 * Koin factory that builds AccessibilityPermissions for the host operating system.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.permissions.AccessibilityPermissions

/**
 * Ignores scope and parameters and reads HostOS.hostOs each time it is invoked.
 */
val AccessibilityPermissionsFactory: (Scope, ParametersHolder) -> AccessibilityPermissions = { _, _ ->
    AccessibilityPermissions(HostOS.hostOs)
}
