/*
 * Builds a draggable timer card with a header (tag label and ball), the remaining time beside a
 * style image, and a row of three action buttons. setTimerState pushes a whole ExtendedTimer
 * snapshot into the view: it stores the listener and state, swaps the style class and image, calls
 * the hide or show callback, and updates the texts and the play/pause icon. A coroutine on
 * viewModelScope re-applies the button texts on every localization change, using the stored state.
 * Button clicks read the lateinit timerListener, so setTimerState must run before any click, or
 * the access throws.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.avatar.DraggableXioBarPane
import org.nortador.sharedui.fxviews.avatar.XioBall
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimer

class ExtendedTimerPane(
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope
) : DraggableXioBarPane(viewModelScope) {

    private val tag = Label().apply {
        this.maxWidth = Double.MAX_VALUE
        this.styleClass.add("timer-tag-label")
    }

    private val image = ImageView()

    private val xioBall = XioBall().apply {
        this.isRingVisible = false
        this.ringSize = 40.0
    }

    private val remainingTime = Label().apply {
        padding = Insets(0.0, 0.0, 0.0, 0.0)
        maxWidth = Double.MAX_VALUE
        this.styleClass.add("timer-time-text")
    }

    /**
     * The tag takes all spare width and the ball keeps its own size, which pushes the ball to the
     * right edge.
     */
    private val headerBox = HBox().apply {
        children.addAll(tag, xioBall)
        HBox.setHgrow(tag, Priority.ALWAYS)
        HBox.setHgrow(xioBall, Priority.NEVER)
        this.alignment = Pos.CENTER_LEFT
        this.padding = Insets(10.0, 16.0, 0.0, 16.0)
    }

    /**
     * Grow and margin constraints are stored on the nodes themselves, so setting them before init
     * adds remainingTime and image to this box still takes effect.
     */
    private val timerBox = HBox().apply {
        this.alignment = Pos.CENTER_LEFT
        HBox.setHgrow(
            remainingTime,
            Priority.ALWAYS
        )
        HBox.setHgrow(
            image,
            Priority.NEVER
        )
        HBox.setMargin(image, Insets(0.0, 20.0, 0.0, 0.0))
        this.padding = Insets(0.0, 0.0, 0.0, 16.0)
    }

    private val actionsBox = HBox(10.0).apply {
        padding = Insets(10.0, 8.0, 10.0, 8.0)
    }

    /**
     * As with timerBox, the constraints are set before init adds these boxes as children.
     */
    private val vBox = VBox().apply {
        VBox.setVgrow(
            headerBox,
            Priority.ALWAYS
        )
        VBox.setVgrow(timerBox, Priority.ALWAYS)
        VBox.setVgrow(actionsBox, Priority.NEVER)
        this.padding = Insets(0.0, 0.0, 0.0, 10.0)
    }

    /**
     * Assigned only by setTimerState; the button listeners read it when clicked.
     */
    private lateinit var timerListener: TimerListener

    /**
     * Null until the first setTimerState; the localization collector then falls back to checking
     * the icon.
     */
    private var lastTimerState: ExtendedTimer.State? = null

    /**
     * Also used by the localization collector, which compares image URLs against this one.
     */
    internal val iconPlay = Image(
        ImageResources.icTimerPlay,
        17.0,
        17.0,
        true,
        true
    )
    private val iconPause = Image(
        ImageResources.icTimerPause,
        15.0,
        17.0,
        true,
        true
    )
    private val iconHide = Image(
        ImageResources.icTimerMinimize,
        19.0,
        20.0,
        true,
        true
    )
    private val iconClose = Image(
        ImageResources.icTimerClose,
        17.0,
        17.0,
        true,
        true
    )
    /**
     * The three 70×70 images are picked by setTimerStyle for the Bathroom, Focus and Snack styles.
     */
    private val iconSnack = Image(
        ImageResources.icTimerSnack,
        70.0,
        70.0,
        true,
        true
    )
    private val iconFocus = Image(
        ImageResources.icTimerFocus,
        70.0,
        70.0,
        true,
        true
    )
    private val iconBath = Image(
        ImageResources.icTimerBath,
        70.0,
        70.0,
        true,
        true
    )

    /**
     * Starts out as Pause with the pause icon. The apply block runs after the builder has added
     * "timer-button", so the remove finds that class and swaps it for the left variant.
     */
    internal val playPauseButton = buildExtendedTimerButton(
        text = Strings.TIMER_PAUSE,
        icon = iconPause,
        listener = {
            timerListener.onTimerPlayPauseClicked()
        }).apply {
        this.styleClass.add("timer-button-left")
        this.styleClass.remove("timer-button")
    }

    internal val hideButton =
        buildExtendedTimerButton(text = Strings.TIMER_HIDE, icon = iconHide, listener = {
            timerListener.onTimerMinimizeClicked()
        })

    internal val closeButton =
        buildExtendedTimerButton(text = Strings.TIMER_CANCEL, icon = iconClose, listener = {
            timerListener.onTimerCloseClicked()
        }).apply {
        this.styleClass.add("timer-button-right")
        this.styleClass.remove("timer-button")
    }

    init {
        prefHeight = 236.0
        prefWidth = 448.0
        actionsBox.children.addAll(playPauseButton, hideButton, closeButton)
        timerBox.children.addAll(remainingTime, image)
        vBox.children.addAll(headerBox, timerBox, actionsBox)

        // Anchoring all four sides at zero makes vBox fill the whole pane.
        AnchorPane.setLeftAnchor(vBox, 0.0)
        AnchorPane.setRightAnchor(vBox, 0.0)
        AnchorPane.setTopAnchor(vBox, 0.0)
        AnchorPane.setBottomAnchor(vBox, 0.0)
        children.add(vBox)

        // Re-apply the button texts whenever the localization changes
        viewModelScope.launch {
            // Slot 0 of each button is its label, as set by buildExtendedTimerButton; the `as?`
            // casts skip an update instead of throwing if that slot holds something else.
            localizationContextFlow.collectLatest {
                (playPauseButton.children[0] as? Label)?.apply {
                    // The last state from setTimerState decides; before the first call the icon in
                    // slot 1 does: the play icon means Resume, anything else Pause.
                    text = lastTimerState?.let { getPlayPauseText(it) } ?: (playPauseButton.children[1] as? ImageView).let {
                        // With no stored state, setTimerState has never run, so slot 1 still holds
                        // the ImageView built with iconPause and this yields Pause.
                        if (it?.image?.url == iconPlay.url) {
                            Strings.TIMER_RESUME
                        } else {
                            Strings.TIMER_PAUSE
                        }
                    }
                }
                (hideButton.children[0] as? Label)?.text = Strings.TIMER_HIDE
                (closeButton.children[0] as? Label)?.text = Strings.TIMER_CANCEL
            }
        }
    }

    /**
     * Sets the listener and state first, so clicks and localization updates that follow see the
     * current values. For example, a Paused state ends with the play icon and Resume, and Finished
     * ends with the play icon and Restart.
     */
    fun setTimerState(
        extendedTimer: ExtendedTimer,
        timerListener: TimerListener,
        hide: () -> Unit,
        show: () -> Unit
    ) {
        this.timerListener = timerListener
        this.lastTimerState = extendedTimer.state

        setTimerStyle(
            extendedTimer.style
        )
        setVisibility(
            extendedTimer.visibility,
            hide,
            show
        )
        setTag(extendedTimer.tag)
        setRemainingTime(extendedTimer.remaining)

        // Each call puts a new ImageView in slot 1, built from iconPlay or iconPause, which is
        // what the localization fallback compares against.
        playPauseButton.children[1] = ImageView(
            getPlayPauseIcon(
                extendedTimer.state
            )
        )
        (playPauseButton.children[0] as Label).text = getPlayPauseText(extendedTimer.state)
    }

    private fun setTag(tag: String) {
        this.tag.text = tag
    }

    private fun setRemainingTime(remaining: String) {
        this.remainingTime.text = remaining
    }

    private fun setVisibility(visibility: ExtendedTimer.Visibility, hide: () -> Unit, show: () -> Unit) {
        when (visibility) {
            ExtendedTimer.Visibility.Hidden -> hide()
            ExtendedTimer.Visibility.Visible -> show()
        }
    }

    private fun setTimerStyle(style: ExtendedTimer.Style) {
        // Clearing all four classes first leaves exactly one style class on the pane. The else
        // branch assigns no image, so the image keeps whatever the previous style set.
        this.styleClass.removeAll("timer-bathroom", "timer-focus", "timer-snack", "timer-default")
        when (style) {
            ExtendedTimer.Style.Bathroom -> {
                this.styleClass.add("timer-bathroom")
                image.image = iconBath
            }

            ExtendedTimer.Style.Focus -> {
                this.styleClass.add("timer-focus")
                image.image = iconFocus
            }

            ExtendedTimer.Style.Snack -> {
                this.styleClass.add("timer-snack")
                image.image = iconSnack
            }

            else -> this.styleClass.add("timer-default")
        }
    }

    /**
     * Paused gives Resume, Finished gives Restart, and every other state gives Pause.
     */
    private fun getPlayPauseText(state: ExtendedTimer.State) = when (state) {
        is ExtendedTimer.State.Paused -> Strings.TIMER_RESUME
        is ExtendedTimer.State.Finished -> Strings.TIMER_RESTART
        else -> Strings.TIMER_PAUSE
    }

    /**
     * Paused and Finished both show play, since either can be resumed or restarted.
     */
    private fun getPlayPauseIcon(state: ExtendedTimer.State) = when (state) {
        is ExtendedTimer.State.Paused, is ExtendedTimer.State.Finished -> iconPlay
        else -> iconPause
    }

    /**
     * Returns an HBox with the label in slot 0 and the icon in slot 1; setTimerState and the
     * localization collector index into those slots.
     */
    private fun buildExtendedTimerButton(
        text: String,
        icon: Image,
        listener: () -> Unit,
    ) = HBox(12.0).apply {
        val timerLabel = Label(text).apply {
            this.styleClass.add("timer-button-label")
        }
        val timerIcon = ImageView(icon).apply {
            this.styleClass.add("timer-button-icon")
        }

        this.prefWidth = 130.0
        this.prefHeight = 60.0
        this.alignment = Pos.CENTER_LEFT
        HBox.setHgrow(
            timerLabel,
            Priority.ALWAYS
        )
        HBox.setHgrow(
            timerIcon,
            Priority.NEVER
        )

        // A click calls the passed lambda, and that lambda reads timerListener only at click time.
        onClick(this) {
            listener()
        }

        children.addAll(timerLabel, timerIcon)
        this.styleClass.add("timer-button")
    }
}
