/*
 * Assembles the fixed set of supported browsers for Koin: Chrome, Chromium and Edge, in that
 * order. Each one gets the app directories from the scope and the current host OS.
 */
package org.nortador.desktopapp

import net.harawata.appdirs.AppDirs
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication

internal object BrowserApplicationsFactory : (Scope, ParametersHolder) -> BrowserApplications {
    /**
     * Supporting another browser means adding an entry to this list. A new list is built on every
     * call, and the parameters are never read.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserApplications =
        BrowserApplications(
            listOf(
                ChromeBrowserApplication(
                    scope.get<AppDirs>(),
                    HostOS.hostOs,
                ),
                ChromiumBrowserApplication(
                    scope.get<AppDirs>(),
                    HostOS.hostOs,
                ),
                EdgeBrowserApplication(
                    scope.get<AppDirs>(),
                    HostOS.hostOs,
                ),
            ),
        )
}
