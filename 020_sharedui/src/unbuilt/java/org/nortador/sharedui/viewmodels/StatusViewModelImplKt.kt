/*
 * Maps the use case's web-server status to the avatar-side WebServerStatus. It then maps that
 * status to the text shown to the user.
 */
@file:JvmName("StatusViewModelImplKt")

package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

/**
 * Each use-case case maps to the WebServerStatus of the same name. The when has no else branch, so
 * any new case must be added here.
 */
internal fun ObserveWebServerStartedUseCase.Status.toWebServerStatus() = when (this) {
    ObserveWebServerStartedUseCase.Status.Started -> WebServerStatus.Started
    ObserveWebServerStartedUseCase.Status.FailedOtherSCApp -> WebServerStatus.FailedOtherSCApp
    ObserveWebServerStartedUseCase.Status.FailedUnknown -> WebServerStatus.FailedUnknown
}

/**
 * Public, unlike the mapping above; WebServerStatusCollector uses it to fill the event's
 * errorMessage.
 */
fun WebServerStatus.toUserMessage() = when (this) {
    WebServerStatus.Started -> ""
    WebServerStatus.FailedOtherSCApp -> "Nortador Symphony Classroom app is preventing Nortador Origin app from fully starting. Please quit both apps and start Nortador Origin app again."
    WebServerStatus.FailedUnknown -> "Internal error: web server failed to start. Please restart the app or contact your IT admin for further assistance."
}
