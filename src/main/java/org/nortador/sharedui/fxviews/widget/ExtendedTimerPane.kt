/*
 * Builds a draggable timer bar with two layouts. The expanded layout has a tag, a style image, the
 * remaining-time text and four labelled buttons; the compact layout fits on a single row. Each
 * button forwards its click to the matching TimerListener callback. Every setTimerState call
 * compares the new ExtendedTimer with the previously stored one to decide whether to swap layouts.
 * It then pushes style, visibility, tag, play/pause state and remaining time into the controls of
 * both layouts, so either one is current when shown. A coroutine in viewModelScope reassigns the
 * button label texts each time the localization flow emits.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.avatar.DraggableXioBarPane
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick
import org.nortador.timers.domain.ExtendedTimer

/**
 * Extended timer XioBar
 */
class ExtendedTimerPane(
    private val timerListener: TimerListener,
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope,
) : DraggableXioBarPane(viewModelScope) {

    private val expandedTag = Label().apply {
        maxWidth = Double.MAX_VALUE
        styleClass.add("timer-tag-label")
    }
    private val compactTag = Label().apply {
        maxWidth = Double.MAX_VALUE
        styleClass.add("timer-tag-label-compact")
    }
    private val remainingTime = Label().apply {
        padding = Insets(0.0, 0.0, 0.0, 0.0)
        maxWidth = Double.MAX_VALUE
        styleClass.add("timer-time-text")
    }


    private val compactRemainingTime = Label().apply {
        padding = Insets(0.0, 0.0, 0.0, 0.0)
        maxWidth = Double.MAX_VALUE
        styleClass.add("timer-time-text-compact")
    }
    private val image = ImageView()

    private val compactProgresBar = ProgressBar().apply {
        maxWidth = Double.MAX_VALUE
    }

    private val remainingProgressBarTime = ProgressBar().apply {
        maxWidth = Double.MAX_VALUE
    }
    /**
     * Last timer passed to setTimerState, or null before the first call; it drives the
     * expand/compact decisions and the play/pause label chosen on localization changes.
     */
    private var currentExtendedTimer: ExtendedTimer? = null

    private val headerBox = HBox().apply {
        HBox.setHgrow(expandedTag, Priority.ALWAYS)
        HBox.setHgrow(image, Priority.NEVER)
        alignment = Pos.CENTER_LEFT
        padding = Insets(8.0, 8.0, 8.0, 8.0)
    }

    private val timerBox = HBox().apply {
        alignment = Pos.CENTER_LEFT
        HBox.setHgrow(remainingTime, Priority.ALWAYS)
        padding = Insets(0.0, 8.0, 0.0, 8.0)
    }

    private val actionsBox = HBox(8.0).apply {
        padding = Insets(8.0, 8.0, 8.0, 8.0)
    }

    private val compactActionBox = HBox(4.0).apply {
        alignment = Pos.CENTER_RIGHT
        padding = Insets(2.0, 2.0, 2.0, 2.0)
    }

    private val expandedBox = VBox().apply {
        VBox.setVgrow(headerBox, Priority.ALWAYS)
        VBox.setVgrow(timerBox, Priority.ALWAYS)
        VBox.setVgrow(actionsBox, Priority.NEVER)
        padding = Insets(0.0, 0.0, 0.0, 10.0)
    }

    private val compactBox = HBox(16.0).apply {
        padding = Insets(0.0, 8.0, 0.0, 16.0)
        alignment = Pos.CENTER_LEFT
    }


    /**
     * Each Image is requested at 24x24 with aspect ratio preserved and smooth scaling; the three
     * style images below use 70x70 instead.
     */
    private val iconPlay = Image(ImageResources.icTimerPlay, 24.0, 24.0, true, true)
    private val iconPause = Image(ImageResources.icTimerPause, 24.0, 24.0, true, true)
    private val iconHide = Image(ImageResources.icTimerHide, 24.0, 24.0, true, true)
    private val iconExpand = Image(ImageResources.icTimerExpand, 24.0, 24.0, true, true)
    private val iconCompact = Image(ImageResources.icTimerCompact, 24.0, 24.0, true, true)
    private val iconClose = Image(ImageResources.icTimerClose, 24.0, 24.0, true, true)
    private val iconSnack = Image(ImageResources.icTimerSnack, 70.0, 70.0, true, true)
    private val iconFocus = Image(ImageResources.icTimerFocus, 70.0, 70.0, true, true)
    private val iconBath = Image(ImageResources.icTimerBath, 70.0, 70.0, true, true)


    /**
     * Button to manage the playing / pausing of the timer
     */
    private val playPauseButton = buildExtendedTimerButton(
        text = Strings.TIMER_PAUSE,
        icon = iconPause,
        listener = timerListener::onTimerPlayPauseClicked
    ).also {
        // buildExtendedTimerButton always adds "timer-button", so it is swapped here for the
        // left-edge variant rather than stacked with it.
        it.styleClass.add("timer-button-left")
        it.styleClass.remove("timer-button")
    }

    /**
     * Button to manage hiding the extended timer.
     */
    private val hideButton = buildExtendedTimerButton(
        text = Strings.TIMER_HIDE,
        icon = iconHide,
        listener = timerListener::onTimerHideClicked
    )

    /**
     * Button to manage compacting the extended timer window
     */
    private val compactButton = buildExtendedTimerButton(
        text = Strings.TIMER_COMPACT,
        icon = iconCompact,
        listener = timerListener::onTimerCompactClicked
    ).also {
        (it.children[0] as? Label)?.styleClass?.add("timer-button-label-compact")
    }

    /**
     * Button to manage to close the extended timer.
     */
    private val closeButton = buildExtendedTimerButton(
        text = Strings.TIMER_CANCEL,
        icon = iconClose,
        listener = timerListener::onTimerCloseClicked
    ).also {
        it.styleClass.add("timer-button-right")
        it.styleClass.remove("timer-button")
    }

    /**
     * Compact buttons hold only an ImageView at child index 0, which setPLayPauseIcon relies on
     * when swapping the play/pause icon.
     */
    private val playPauseCompactButton = buildCompactExtendedTimerButton(
        icon = iconPause,
        listener = timerListener::onTimerPlayPauseClicked
    )


    private val hideCompactButton = buildCompactExtendedTimerButton(
        icon = iconHide,
        listener = timerListener::onTimerHideClicked
    )

    private val expandCompactButton = buildCompactExtendedTimerButton(
        icon = iconExpand,
        listener = timerListener::onTimerExpandClicked
    )

    private val closeCompactButton = buildCompactExtendedTimerButton(
        icon = iconClose,
        listener = timerListener::onTimerCloseClicked
    )

    /**
     * The initial preferred height equals the expanded height, but no layout is attached here; the
     * first setTimerState call adds either compactBox or expandedBox.
     */
    init {
        prefHeight = 224.0
        prefWidth = 504.0

        compactActionBox.children.addAll(
            playPauseCompactButton,
            hideCompactButton,
            expandCompactButton,
            closeCompactButton
        )

        compactBox.children.addAll(
            compactTag,
            compactRemainingTime,
            compactActionBox
        )

        // Letting compactRemainingTime grow absorbs spare width so the action box stays at its
        // preferred size on the right.
        HBox.setHgrow(compactActionBox, Priority.NEVER)
        HBox.setHgrow(compactProgresBar, Priority.ALWAYS)
        HBox.setHgrow(compactRemainingTime, Priority.ALWAYS)

        // Zero anchors on all four sides stretch the box to the parent's bounds when an AnchorPane
        // lays it out.
        AnchorPane.setLeftAnchor(compactBox, 0.0)
        AnchorPane.setRightAnchor(compactBox, 0.0)
        AnchorPane.setTopAnchor(compactBox, 0.0)
        AnchorPane.setBottomAnchor(compactBox, 0.0)

        headerBox.children.addAll(
            expandedTag,
            image
        )

        actionsBox.children.addAll(
            playPauseButton,
            hideButton,
            compactButton,
            closeButton
        )

        timerBox.children.addAll(
            remainingTime
        )

        expandedBox.children.addAll(
            headerBox,
            timerBox,
            actionsBox
        )

        AnchorPane.setLeftAnchor(expandedBox, 0.0)
        AnchorPane.setRightAnchor(expandedBox, 0.0)
        AnchorPane.setTopAnchor(expandedBox, 0.0)
        AnchorPane.setBottomAnchor(expandedBox, 0.0)

        // Refresh the button texts whenever the localization changes
        viewModelScope.launch {
            // The emitted context value is not read; every emission simply reassigns the labels
            // from Strings, and before any timer arrives the play/pause label falls back to
            // TIMER_PAUSE.
            localizationContextFlow.collect {
                (playPauseButton.children[0] as? Label)?.text =
                    currentExtendedTimer?.let { timer -> getPlayPauseText(timer.state) } ?: Strings.TIMER_PAUSE
                (hideButton.children[0] as? Label)?.text = Strings.TIMER_HIDE
                (compactButton.children[0] as? Label)?.text = Strings.TIMER_COMPACT
                (closeButton.children[0] as? Label)?.text = Strings.TIMER_CANCEL
            }
        }
    }

    /**
     * Set the state of [ExtendedTimer ]
     *
     * This method manage state, compact and expand based on [ExtendedTimer] state attributes
     */
    fun setTimerState(extendedTimer: ExtendedTimer, hide: () -> Unit, show: () -> Unit) {
        // Compacts when the first timer arrives compact, or when going from expanded to compact. A
        // repeated compact state leaves the children as they are.
        if (!extendedTimer.expanded && currentExtendedTimer?.expanded != false) {
            compact()
        }

        // Expands for the first timer, or when the previous timer was compact; a repeated expanded
        // state keeps the current children untouched.
        if (extendedTimer.expanded) {
            if (currentExtendedTimer != null) {
                if (currentExtendedTimer?.expanded == false) {
                    expand()
                }
            } else {
                expand()
            }
        }
        // Must be stored only after the layout checks above, since they compare the new timer
        // against the previous one.
        currentExtendedTimer = extendedTimer

        setTimerStyle(extendedTimer.style)
        // The caller's hide or show callback runs on every call, even when the visibility has not
        // changed.
        setVisibility(extendedTimer.visibility, hide = hide, show = show)
        setTag(extendedTimer.tag)
        setPLayPauseIcon(extendedTimer.state)
        setRemainingTime(extendedTimer.remaining, extendedTimer.remainingDuration, extendedTimer.initialDuration)
    }

    private fun compact() {
        // Clearing first keeps exactly one layout attached; the 32.0 height fits the single
        // compact row, versus 224.0 for expanded.
        children.clear()
        children.add(compactBox)
        this.prefHeight = 32.0
    }

    private fun expand() {
        children.clear()
        children.add(expandedBox)
        this.prefHeight = 224.0
    }

    private fun setTag(tag: String) {
        expandedTag.text = tag
        compactTag.text = tag
    }

    private fun setPLayPauseIcon(state: ExtendedTimer.State) {
        (playPauseButton.children[1] as? ImageView)?.image = getPlayPauseIcon(state)
        (playPauseButton.children[0] as? Label)?.text = getPlayPauseText(state)
        (playPauseCompactButton.children[0] as? ImageView)?.image = getPlayPauseIcon(state)
    }

    private fun setRemainingTime(
        remainingText: String,
        remainingDuration: Duration,
        initialDuration: Duration
    ) {
        remainingTime.text = remainingText
        compactRemainingTime.text = remainingText

        // A remaining time of 30s with an initial 120s gives 30000 / 120000 = 0.25; any zero or
        // negative remaining time pins the progress at 0.0.
        val progress = if (remainingDuration.inWholeMilliseconds <= 0) {
            0.0
        } else {
            remainingDuration.inWholeMilliseconds.toDouble() / initialDuration.inWholeMilliseconds
        }

        remainingProgressBarTime.progress = progress
        compactProgresBar.progress = progress
    }

    private fun setVisibility(visibility: ExtendedTimer.Visibility, hide: () -> Unit, show: () -> Unit) {
        when (visibility) {
            ExtendedTimer.Visibility.Hidden -> hide()
            ExtendedTimer.Visibility.Visible -> show()
        }
    }

    private fun setTimerStyle(style: ExtendedTimer.Style) {
        // All four style classes are removed first so the pane carries only the class for the
        // current style.
        styleClass.removeAll("timer-bathroom", "timer-focus", "timer-snack", "timer-default")
        when (style) {
            ExtendedTimer.Style.Bathroom -> {
                styleClass.add("timer-bathroom")
                image.image = iconBath
            }

            ExtendedTimer.Style.Focus -> {
                styleClass.add("timer-focus")
                image.image = iconFocus
            }

            ExtendedTimer.Style.Snack -> {
                styleClass.add("timer-snack")
                image.image = iconSnack
            }

            else -> {
                styleClass.add("timer-default")
            }
        }
    }

    /**
     * Paused maps to TIMER_RESUME, Finished to TIMER_RESTART, and any other state to TIMER_PAUSE.
     */
    private fun getPlayPauseText(state: ExtendedTimer.State) : String {
       return when (state) {
            is ExtendedTimer.State.Paused -> Strings.TIMER_RESUME
            is ExtendedTimer.State.Finished -> Strings.TIMER_RESTART
            else -> Strings.TIMER_PAUSE
        }
    }

    /**
     * Mirrors getPlayPauseText: Paused and Finished show the play icon, and every other state
     * shows the pause icon.
     */
    private fun getPlayPauseIcon(state: ExtendedTimer.State) : Image {
        return when (state) {
            is ExtendedTimer.State.Paused -> iconPlay
            is ExtendedTimer.State.Finished -> iconPlay
            else -> iconPause
        }
    }

    /**
     * Builds a clickable row with a stretching label followed by a fixed-size icon. Callers depend
     * on that child order, and on the "timer-button" class that the left and right buttons
     * replace.
     */
    private fun buildExtendedTimerButton(
        text: String,
        icon: Image?,
        listener: () -> Unit
    ): HBox {
        val timerLabel = Label(text).apply {
            styleClass.add("timer-button-label")
            maxWidth = Double.MAX_VALUE
        }

        val timerIcon = ImageView(icon)

        val box = HBox(12.0).apply {
            prefWidth = 130.0
            prefHeight = 60.0
            alignment = Pos.CENTER_RIGHT
            HBox.setHgrow(timerLabel, Priority.ALWAYS)
            HBox.setHgrow(timerIcon, Priority.NEVER)
            onClick { listener() }
            children.addAll(timerLabel, timerIcon)
            styleClass.add("timer-button")
        }

        return box
    }

    /**
     * Builds an icon-only 20x20 button whose single ImageView is child 0; the click is forwarded
     * to the listener just like in the expanded buttons.
     */
    private fun buildCompactExtendedTimerButton(
        icon: Image,
        listener: () -> Unit
    ): HBox {
        val timerIcon = ImageView(icon).apply {
            styleClass.add("timer-button-icon")
        }

        val box = HBox(8.0).apply {
            prefWidth = 20.0
            prefHeight = 20.0
            onClick { listener() }
            children.add(timerIcon)
            styleClass.add("timer-button-compact")
        }

        return box
    }

}
