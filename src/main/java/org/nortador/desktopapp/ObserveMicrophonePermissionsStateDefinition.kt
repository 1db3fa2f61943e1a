/*
 * Chooses the microphone-permission use case by host platform each time Koin invokes this
 * definition. On macOS it builds MacMicrophoneAccessUseCase from the scope's DesktopWrapper plus
 * permission helpers created here. Every other host gets GrantedMicrophoneAccessUseCase, which
 * needs nothing from the scope. The parameters holder is unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

internal object ObserveMicrophonePermissionsStateDefinition :
    Function2<Scope, ParametersHolder, ObserveMicrophonePermissionsStateUseCase> {

    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ): ObserveMicrophonePermissionsStateUseCase {

        return if (HostOS.hostOs == OS.MacOS) {

            // Only DesktopWrapper is resolved from the scope; the status, request and version
            // helpers are constructed fresh on every call.
            MacMicrophoneAccessUseCase(
                scope.get<DesktopWrapper>(),
                GetPermissionStatus(),
                RequestAccessForPermissionType(),
                GetMacOSVersion()
            )
        } else {

            GrantedMicrophoneAccessUseCase()
        }
    }
}
