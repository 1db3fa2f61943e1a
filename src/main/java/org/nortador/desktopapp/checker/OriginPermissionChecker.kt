/*
 * Runs a diagnostic check that passes only when both the accessibility and the microphone
 * permissions are granted, reading each from the current state of its own use case. check reports
 * each permission on a separate line, so a failed result shows which one is missing. configuration
 * supplies the progress, success and failure texts. Its one helper is plain text with a title and
 * no link.
 */
package org.nortador.desktopapp.checker

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

class OriginPermissionChecker(
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val observeMicrophonePermissionsStateUseCase: ObserveMicrophonePermissionsStateUseCase
) : Checker {
    override suspend fun check(): CheckResult {
        val hasAccessibilityState = observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted
        val hasMicrophoneState = observeMicrophonePermissionsStateUseCase.hasRecordPermissions

        // Both must hold: for example, accessibility granted but microphone denied gives isOk
        // false.
        val isGranted = hasAccessibilityState.value && hasMicrophoneState.value

        return CheckResult(
            isOk = isGranted,
            message = listOf(
                "Accessibility permission granted: ${if (hasAccessibilityState.value) "yes" else "no"}",
                "Microphone permission granted: ${if (hasMicrophoneState.value) "yes" else "no"}",
            )
        )
    }

    override fun configuration(): CheckerConfig = CheckerConfig(
        messages = CheckerMessages(
            success = "Permissions have been granted for Origin",
            failure = "Some permissions have not been granted for Origin",
            processing = "Checking system permissions are granted for Origin"
        ),
        helpers = listOf(
            Help(
                type = "text",
                content = buildJsonObject {
                    // Unlike the extension check's link helper, this text helper carries only a
                    // title.
                    put("title", "Provide the relevant permissions to the Desktop App")
                }
            )
        )
    )
}
