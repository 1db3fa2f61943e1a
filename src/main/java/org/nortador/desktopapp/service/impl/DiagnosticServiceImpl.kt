package org.nortador.desktopapp.service.impl

import org.nortador.desktopapp.coresdk.state.organization
import org.nortador.desktopapp.coresdk.state.userSub
import org.nortador.desktopapp.http.Diagnostic
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.getEmail
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class DiagnosticServiceImpl(
    private val observeConnectionStateUseCase: ObserveConnectionStateUseCase,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val observeBrowserExtensionUseCase: ObserveBrowserExtensionConnectionStateUseCase,
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    private val observeMicrophonePermissionsUseCase: ObserveMicrophonePermissionsStateUseCase,
) : DiagnosticService {
    /**
     * A snapshot of the current states; the user's subject and organization come from the access token.
     */
    override fun getDiagnostic(): Diagnostic {
        val loginState = observeLoginStateUseCase.loginState.value
        val token = observeLoginStateUseCase.accessToken.value
        return Diagnostic(
            isCloudConnected = observeConnectionStateUseCase.isConnected.value,
            isBrowserConnected = observeBrowserExtensionUseCase.isBrowserExtensionConnected.value,
            isUsbDongleAttached = observeDongleConnectionStateUseCase.isDongleConnected.value,
            isUserLoggedIn = loginState.isLoggedIn(),
            isUserSubscriptionValid = loginState.getHasValidLicense(),
            userSub = token?.userSub,
            userEmail = loginState.getEmail(),
            organization = token.organization,
            areAccessibilityPermissionsEnabled = observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.value,
            areMicrophonePermissionsEnabled = observeMicrophonePermissionsUseCase.hasRecordPermissions.value,
            isWebServerStarted = observeWebServerStartedUseCase.webServerStatus.value == ObserveWebServerStartedUseCase.Status.Started,
        )
    }
}
