/*
 * Turns widget and avatar state flows into a throttled stream of reasons to take focus, and brings
 * a stage forward depending on the operating system. getFocusObservable merges three boolean
 * projections, and each one emits its reason only when its condition turns true.
 * activateAndRequestFocus and activate either call the macOS helper or look up a Windows handle by
 * the stage title, and do nothing on Linux.
 */
package org.nortador.sharedui.fxviews.utils

import javafx.scene.Node
import javafx.stage.Stage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.sample
import mu.KotlinLogging
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState.*
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.utils.targetOs
import org.nortador.sharedui.utils.win32.WindowHandle
import org.nortador.sharedui.utils.win32.WindowsWindowManager

private val logger = KotlinLogging.logger {}

fun Node.requestFocusOnHover() {
    setOnMouseEntered {
        this.requestFocus()
    }
}

/**
 * Emits the reason once per transition into true, because distinctUntilChanged drops repeats
 * before the filter: for example, true, true, false, true yields two events, not three.
 */
private fun <T> Flow<T>.mapToEvent(reason: StealFocusReason, block: (T) -> Boolean) =
    this.map { block.invoke(it) }
        .distinctUntilChanged()
        .filter { it == true }
        .map { reason }

/**
 * sample(500) keeps at most the latest reason in each 500 ms window, so triggers that arrive close
 * together collapse into one.
 */
fun getFocusObservable(avatarFlow: Flow<AvatarStateData>, widgetFlow: Flow<WidgetState>): Flow<StealFocusReason> {
    return merge(
        // Listener on the state changes on the widget state
        widgetFlow.mapToEvent(StealFocusReason.ToolbarVisible) { it.isToolbarVisible },
        widgetFlow.mapToEvent(StealFocusReason.TimerVisible) { it.isTimerVisible },

        // Listener on the state changes on the avatar
        avatarFlow.mapToEvent(StealFocusReason.Disambiguation) {
            // This when has no else branch, so each avatar state must be listed here. Only the two
            // disambiguation states take focus.
            when (it.baseAvatarStateData.avatarState) {
                AvatarHidden, AvatarIdle, AvatarListening, AvatarUserTranscript -> false
                AvatarCloudNotification, AvatarContextualSuggestion, AvatarCloudResponse -> false
                AvatarCloudResponseDisambiguation -> true
                AvatarContextualSuggestionDisambiguation -> true
                AvatarErrorNotification, AvatarErrorResponse -> false
                AvatarRecommendation -> false
            }
        }
    ).sample(500)
}

fun activateAndRequestFocus(stage: Stage, soloUIHelper: UIHelper) {
    when (targetOs) {
        SystemOs.MACOS -> soloUIHelper.activateWindow()
        SystemOs.WINDOWS -> stage.executeSafelyInWindowsManager {
            it.setForeground()
        }
        SystemOs.LINUX -> {}
    }
}

/**
 * Unlike activateAndRequestFocus, the Windows path raises the window without taking focus, and
 * macOS calls show instead of activateWindow.
 */
fun activate(stage: Stage, soloUIHelper: UIHelper) {
    when (targetOs) {
        SystemOs.MACOS -> soloUIHelper.show()
        SystemOs.WINDOWS -> stage.executeSafelyInWindowsManager {
            it.moveToTopWithoutRequestingFocus()
        }
        SystemOs.LINUX -> {}
    }
}

/**
 * Finds the native window by the stage's title. A null result makes the !! throw, and any
 * exception from the lookup or the block is logged rather than propagated.
 */
private fun Stage.executeSafelyInWindowsManager(block: (WindowHandle) -> Unit) {
    kotlin.runCatching { WindowsWindowManager.find(this.title) }
        .mapCatching {
            block(it!!)
        }
        .onFailure {
            logger
                .error(it) { "Failed to focus stage $title" }
        }
}
