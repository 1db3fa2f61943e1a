@file:JvmName("StatusViewModelImplKt")

package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

/**
 * One-to-one mapping; the exhaustive when stops compiling if a new Status value is added.
 */
internal fun ObserveWebServerStartedUseCase.Status.toWebServerStatus(): WebServerStatus {
    return when (this) {
        ObserveWebServerStartedUseCase.Status.Started -> WebServerStatus.Started
        ObserveWebServerStartedUseCase.Status.FailedOtherSCApp -> WebServerStatus.FailedOtherSCApp
        ObserveWebServerStartedUseCase.Status.FailedUnknown -> WebServerStatus.FailedUnknown
        ObserveWebServerStartedUseCase.Status.NotStarted -> WebServerStatus.NotStarted
    }
}

/**
 * Only failure states produce text; Started and NotStarted return an empty string, meaning nothing
 * to show.
 */
fun WebServerStatus.toUserMessage(): String {
    return when (this) {
        WebServerStatus.Started -> ""
        WebServerStatus.FailedOtherSCApp -> "Nortador Symphony Classroom app is preventing Nortador Origin app from fully starting. Please quit both apps and start Nortador Origin app again."
        WebServerStatus.FailedUnknown -> "Internal error: web server failed to start. Please restart the app or contact your IT admin for further assistance."
        WebServerStatus.NotStarted -> ""
    }
}
