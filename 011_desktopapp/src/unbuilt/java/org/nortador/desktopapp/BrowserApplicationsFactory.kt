/*
 * Builds the BrowserApplications collection for Koin, with one Chrome, one Chromium and one Edge
 * application, each given the scope's AppDirs and the host OS.
 */
package org.nortador.desktopapp

import net.harawata.appdirs.AppDirs
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication

private object BrowserApplicationsFactory : Function2<Scope, ParametersHolder, BrowserApplications> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BrowserApplications {
        // The list keeps the array order: Chrome, Chromium, Edge. Typing arrayOf as
        // BaseBrowserApplication makes toList yield a list of the base type.
        return BrowserApplications(
            arrayOf<BaseBrowserApplication>(
                ChromeBrowserApplication(scope.get<AppDirs>(), HostOS.hostOs),
                ChromiumBrowserApplication(scope.get<AppDirs>(), HostOS.hostOs),
                EdgeBrowserApplication(scope.get<AppDirs>(), HostOS.hostOs)
            ).toList()
        )
    }
}
