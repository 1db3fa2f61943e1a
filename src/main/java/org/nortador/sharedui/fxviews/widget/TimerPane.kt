/*
 * Shows a timer bar: a time label followed by play/pause, hide and close buttons in one centered
 * row. Button clicks and the Escape key are forwarded to the optional timer listener. Each time
 * the localization context emits, the button texts are set again. Callers push timer snapshots
 * through setTimerState, which updates the label and switches the play/pause icon and text
 * together.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.avatar.XioBarPane
import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

class TimerPane(
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope
) : XioBarPane() {

    private val label = Label()
    private val hBox = HBox()

    internal val iconPlay = Image(ImageResources.icTimerPlay, 17.0, 17.0, true, true)
    private val iconPause = Image(ImageResources.icTimerPause, 15.0, 17.0, true, true)

    private val iconHide = Image(ImageResources.icTimerMinimize, 19.0, 20.0, true, true)
    private val iconClose = Image(ImageResources.icTimerClose, 17.0, 17.0, true, true)

    /**
     * The click lambdas read timerListener only when clicked, so buttons can be built before a
     * listener is assigned, and clicks do nothing while it is null.
     */
    internal val playPauseButton = buildToolbarButton(Strings.TIMER_PAUSE, iconPause) { timerListener?.onTimerPlayPauseClicked() }
    internal val hideButton = buildToolbarButton(Strings.TIMER_HIDE, iconHide) { timerListener?.onTimerMinimizeClicked() }
    internal val closeButton = buildToolbarButton(Strings.TIMER_CANCEL, iconClose) { timerListener?.onTimerCloseClicked() }

    init {
        label.styleClass.add("timer-time-label")
        hBox.children.addAll(
            label,
            playPauseButton,
            hideButton,
            closeButton
        )

        AnchorPane.setTopAnchor(hBox, 0.0)
        AnchorPane.setBottomAnchor(hBox, 0.0)
        AnchorPane.setLeftAnchor(hBox, 18.0)
        AnchorPane.setRightAnchor(hBox, 12.0)

        hBox.alignment = Pos.CENTER
        children.add(hBox)
        prefHeight = 72.0

        onEscapeClick(this) { timerListener?.onTimerEscapeClicked() }

        // On each localization emission, the play/pause text is chosen from the icon the button
        // currently shows: its URL is compared with the play icon's URL. The label then stays
        // consistent with the last state passed to setTimerState.
        viewModelScope.launch {
            localizationContextFlow.collectLatest {
                playPauseButton.setText(
                    if (playPauseButton.getImageResource().url == iconPlay.url) Strings.TIMER_PLAY
                    else Strings.TIMER_PAUSE
                )
                hideButton.setText(Strings.TIMER_HIDE)
                closeButton.setText(Strings.TIMER_CANCEL)
            }
        }
    }

    /**
     * This stays null until a container assigns it, and every callback here uses a null-safe call.
     */
    var timerListener: TimerListener? = null

    fun setTimerState(timerViewState: TimerViewState) {
        // A blank time is replaced by a run of spaces, so the label keeps some width instead of
        // collapsing to empty.
        label.text = timerViewState.time.takeIf { it.isNotBlank() } ?: "        "
        timerViewState.run {
            playPauseButton.setImageResource(getPlayPauseIcon(this@run))
            playPauseButton.setText(getPlayPauseText(this@run))
        }
    }

    private fun getPlayPauseText(timerViewState: TimerViewState): String {
        // A paused timer and a finished timer both offer Play. Only a running timer offers Pause.
        return if (timerViewState.isPaused || timerViewState.isFinished) Strings.TIMER_PLAY
        else Strings.TIMER_PAUSE
    }

    private fun getPlayPauseIcon(timerViewState: TimerViewState): Image {
        return if (timerViewState.isPaused || timerViewState.isFinished) iconPlay
        else iconPause
    }

    private fun buildToolbarButton(text: String, icon: Image, listener: () -> Unit): ToolbarButton {
        return ToolbarButton(icon, text).apply {
            prefWidth = 50.0
            onClick(this) { listener() }
        }
    }
}
