/*
 * An AnchorPane that stacks five overlapping child views in its top-right corner and shows, styles
 * and fills them from each SoloAvatarStateData passed to changeState. changeState stores the new
 * base state and updates the error pane. It then restyles and refills the other views, hands the
 * old and new state to AvatarTransitionManager to animate, and reports the height from
 * calculateAvatarPaneHeight through willContainerHeightChange. When the transition manager asks
 * for a resize, or the transcript or error pane changes width, relayout lays the pane out and
 * passes its computed width and height to onResizeRequest. Those sizes are the largest child size
 * plus a 16.0 margin, and the height also considers stacked sizes that depend on the current
 * state.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.beans.value.ChangeListener
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.fxviews.anims.AvatarTransitionManager
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick
import kotlin.math.max

class AvatarViewPane(
    private val onResizeRequest: (Double, Double) -> Unit,
    private val willContainerHeightChange: (Double) -> Unit,
    screenWidthProvider: () -> Double
) : AnchorPane(), SoloMeasurable {

    /**
     * Starts as AvatarHidden, so the first changeState animates from the hidden state.
     * calculateHeightBasedOnState also reads it on every height query.
     */
    private var avatarState: BaseAvatarState = BaseAvatarState.AvatarHidden

    private val xioBall: XioBall = XioBall()
    private val transcript: Transcript = Transcript()
    private val userTranscript: UserTranscript = UserTranscript(screenWidthProvider)
    private val disambiguationPane: DisambiguationPane = DisambiguationPane()
    /**
     * ErrorPane receives relayout as a callback, so it can trigger the same measure-and-report
     * path as the width listeners.
     */
    private val errorPane: ErrorPane = ErrorPane { relayout() }
    private val avatarTransitionManager: AvatarTransitionManager

    /**
     * Receives the ball, escape and error-close events. While it is null, the safe calls drop
     * those events.
     */
    var listener: AvatarListener? = null

    init {
        xioBall.onClick { listener?.onXioBallClick() }
        // All five children are anchored 16.0 from the top and right, so they overlap in the same
        // corner. The 16.0 margin added by calculateWidthInternal and calculateHeightInternal
        // accounts for this offset.
        AnchorPane.setTopAnchor(xioBall, 16.0)
        AnchorPane.setRightAnchor(xioBall, 16.0)

        AnchorPane.setTopAnchor(errorPane, 16.0)
        AnchorPane.setRightAnchor(errorPane, 16.0)

        AnchorPane.setTopAnchor(transcript, 16.0)
        AnchorPane.setRightAnchor(transcript, 16.0)

        AnchorPane.setTopAnchor(userTranscript, 16.0)
        AnchorPane.setRightAnchor(userTranscript, 16.0)

        AnchorPane.setTopAnchor(disambiguationPane, 16.0)
        AnchorPane.setRightAnchor(disambiguationPane, 16.0)

        background = Background.EMPTY

        // Only these three start hidden. errorPane visibility is set on every changeState, and the
        // ball's visibility is left to its own defaults and the transition manager.
        with(transcript) { isVisible = false }
        userTranscript.isVisible = false
        disambiguationPane.isVisible = false

        // JavaFX paints later children on top, so errorPane is drawn above everything and
        // disambiguationPane below everything.
        children.addAll(disambiguationPane, transcript, xioBall, userTranscript, errorPane)
        // The manager is not given errorPane; changeState toggles errorPane visibility directly
        // instead.
        avatarTransitionManager = AvatarTransitionManager(xioBall, transcript, userTranscript, disambiguationPane)
        avatarTransitionManager.resizeRequestListener = { relayout() }
        // Width changes of the transcript or error pane alter the pane's measured size, so each
        // one re-runs relayout.
        transcript.widthProperty().addListener(ChangeListener { _, _, _ -> relayout() })
        errorPane.widthProperty().addListener(ChangeListener { _, _, _ -> relayout() })
        disambiguationPane.onEscapeClick { listener?.onDisambiguationEscapeClick() }
        errorPane.onCloseErrorClicked = { id ->
            listener?.onErrorCloseClicked(id)
        }
    }

    /**
     * layout() runs first so child sizes are current before calculatedWidth and calculatedHeight
     * measure them.
     */
    private fun relayout() {
        layout()
        onResizeRequest.invoke(calculatedWidth, calculatedHeight)
    }

    override val calculatedWidth: Double
        get() = calculateWidthInternal()

    override val calculatedHeight: Double
        get() = calculateHeightInternal()

    private fun calculateWidthInternal(): Double {
        // Children overlap rather than sit side by side, so the widest child decides the width.
        // For example, a ball of 64 and a transcript of 300 give 300 + 16 = 316.
        val max = max(xioBall.calculateWidth(), transcript.calculateWidth())
            .let { max(it, userTranscript.calculateWidth()) }
            .let { max(it, disambiguationPane.calculateWidth()) }
            .let { max(it, errorPane.calculateWidth()) }

        // The margin is added only when some child has width. If every child measures 0.0, the
        // pane reports 0.0.
        val top = if (max == 0.0) 0.0 else 16.0

        return max + top
    }

    private fun calculateHeightInternal(): Double {
        // The result is whichever is larger: the tallest single view or view pair, or the stacked
        // height required by the current state.
        val max = max(calculateHeightBasedOnView(), calculateHeightBasedOnState())
        val top = if (max == 0.0) 0.0 else 16.0

        return max + top
    }

    private fun calculateHeightBasedOnView(): Double {
        val xioBallHeight = xioBall.calculateHeight()
        val disambiguationPaneHeight = disambiguationPane.calculateHeight()
        val transcriptHeight = transcript.calculateHeight()
        val userTranscriptHeight = userTranscript.calculateHeight()
        val errorPaneHeight = errorPane.calculateHeight()

        // The candidates include the transcript or disambiguation pane stacked on the user
        // transcript, with the user transcript measured through its 16.0 overload. The list is
        // never empty, so max() cannot throw.
        return listOf(
            xioBallHeight,
            transcriptHeight,
            userTranscriptHeight,
            transcriptHeight + userTranscript.calculateHeight(16.0),
            disambiguationPaneHeight + userTranscript.calculateHeight(16.0),
            disambiguationPaneHeight,
            errorPaneHeight
        ).max()
    }

    /**
     * Cloud and error responses stack the transcript and user transcript with a 12.0 gap; cloud
     * disambiguation stacks the user transcript and disambiguation pane. For example, 120 + 40 +
     * 12 = 172. All other states return 0.0, which leaves the view-based height to decide.
     */
    private fun calculateHeightBasedOnState() = when (avatarState) {
        is BaseAvatarState.AvatarCloudResponse,
        is BaseAvatarState.AvatarErrorResponse -> transcript.calculateHeight() + userTranscript.calculateHeight() + 12.0
        is BaseAvatarState.AvatarCloudResponseDisambiguation -> userTranscript.calculateHeight() + 12.0 + disambiguationPane.calculateHeight()
        else -> 0.0
    }


    /**
     * Changes the styling and state of all views in the container depending on the current [SoloAvatarStateData].
     * This method also initiates the transition between the [BaseAvatarState]s.
     */
    fun changeState(state: SoloAvatarStateData) {
        // The old state is captured before it is overwritten, because animate needs both states.
        val oldAvatarState = this.avatarState
        this.avatarState = state.baseAvatarStateData.avatarState
        // The error list is pushed on every call, but the pane is visible only in
        // AvatarErrorNotification.
        errorPane.setErrorNotifications(state.baseAvatarStateData.errorList)
        errorPane.isVisible = state.baseAvatarStateData.avatarState is BaseAvatarState.AvatarErrorNotification

        // Views are filled and styled before animate runs, so the transition works on the new
        // content.
        adjustViews(state)
        avatarTransitionManager.animate(oldAvatarState, this.avatarState)
        willContainerHeightChange(calculateAvatarPaneHeight(state))
    }

    private fun adjustViews(avatarState: SoloAvatarStateData) {
        // update graphics
        setTranscriptSize(avatarState)
        setTranscriptBg(avatarState.baseAvatarStateData.avatarState)
        setRecommendation(avatarState)
        setIcon(avatarState)
        setOptions(avatarState)

        // update text
        getTranscriptText(avatarState)?.let { transcript.setText(it) }
        // Each getter returns null for states that do not use its view, so that view keeps its
        // previous content rather than being cleared.
        getUserTranscript(avatarState)?.let { userTranscript.setUserTranscript(it) }
        getDisambiguationItems(avatarState)?.let { disambiguationPane.setItems(it) }
    }

    /**
     * Sets the transcript's right spacing and, for the recommendation state, its click listener.
     */
    private fun setRecommendation(avatarState: SoloAvatarStateData) {
        // Idle and hidden leave the spacing as the previous state set it. Only the recommendation
        // state turns right spacing off.
        when (avatarState.baseAvatarStateData.avatarState) {
            BaseAvatarState.AvatarIdle,
            BaseAvatarState.AvatarHidden -> {
                // When transiting to the "idle" or "hidden" states, do nothing.
            }
            BaseAvatarState.AvatarRecommendation -> transcript.setRightSpacing(false)
            else -> transcript.setRightSpacing(true)
        }

        // The handler is replaced on every call. Outside the recommendation state an empty lambda
        // stands in for the action, and a null onClickAction does nothing when clicked.
        if (avatarState.baseAvatarStateData.avatarState is BaseAvatarState.AvatarRecommendation) {
            transcript.onClick { avatarState.baseAvatarStateData.onClickAction?.invoke() }
        } else {
            transcript.onClick { /* clear listener */ }
        }
    }

    private fun setTranscriptSize(state: SoloAvatarStateData) {
        // Both disambiguation states pin the transcript to exactly 348.0. Every other state uses
        // -1.0, which is JavaFX's USE_COMPUTED_SIZE, so the transcript sizes to its content.
        val width = when (state.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarCloudResponseDisambiguation,
            is BaseAvatarState.AvatarContextualSuggestionDisambiguation -> 348.0
            else -> -1.0
        }
        transcript.minWidth = width
        transcript.maxWidth = width
    }

    /**
     * AvatarUserTranscript is not listed, so the agent transcript text stays unchanged in that
     * state.
     */
    private fun getTranscriptText(state: SoloAvatarStateData) = when (state.baseAvatarStateData.avatarState) {
        is BaseAvatarState.AvatarCloudResponseDisambiguation,
        is BaseAvatarState.AvatarCloudResponse,
        is BaseAvatarState.AvatarContextualSuggestion,
        is BaseAvatarState.AvatarContextualSuggestionDisambiguation,
        is BaseAvatarState.AvatarErrorResponse,
        is BaseAvatarState.AvatarCloudNotification,
        is BaseAvatarState.AvatarRecommendation -> state.baseAvatarStateData.nortadorTranscript
        else -> null
    }

    private fun getUserTranscript(state: SoloAvatarStateData) = when (state.baseAvatarStateData.avatarState) {
        is BaseAvatarState.AvatarUserTranscript,
        is BaseAvatarState.AvatarErrorResponse,
        is BaseAvatarState.AvatarCloudResponseDisambiguation,
        is BaseAvatarState.AvatarCloudResponse -> state.baseAvatarStateData.userTranscript
        else -> null
    }

    /**
     * Only the two disambiguation states supply items. In all other states the pane keeps its last
     * list.
     */
    private fun getDisambiguationItems(state: SoloAvatarStateData) = when (state.baseAvatarStateData.avatarState) {
        is BaseAvatarState.AvatarCloudResponseDisambiguation,
        is BaseAvatarState.AvatarContextualSuggestionDisambiguation -> state.baseAvatarStateData.disambiguationList
        else -> null
    }

    /**
     * Set background colors depending on state
     */
    private fun setTranscriptBg(avatarState: BaseAvatarState) {
        // A cloud notification uses the error style, both disambiguation states use their own
        // style, and idle and hidden keep whatever style was last applied.
        when (avatarState) {
            is BaseAvatarState.AvatarIdle,
            is BaseAvatarState.AvatarHidden -> {
                // When transiting to the "idle" or "hidden" states, do nothing.
            }
            is BaseAvatarState.AvatarCloudNotification -> transcript.setStateError()
            is BaseAvatarState.AvatarCloudResponseDisambiguation,
            is BaseAvatarState.AvatarContextualSuggestionDisambiguation -> transcript.setStateDisambiguation()
            else -> transcript.setStateDefault()
        }
    }

    /**
     * Set icon depending on the avatar [BaseAvatarState].
     */
    private fun setIcon(avatarState: SoloAvatarStateData) {
        // Only a cloud notification shows an icon. Other active states clear it with null, and
        // idle and hidden leave it untouched.
        when (avatarState.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarCloudNotification -> transcript.setIcon(avatarState.baseAvatarStateData.icon)
            is BaseAvatarState.AvatarIdle,
            is BaseAvatarState.AvatarHidden -> {
                // When transiting to the "idle" or "hidden" states, do nothing.
            }
            else -> {
                transcript.setIcon(null)
            }
        }
    }

    private fun setOptions(avatarState: SoloAvatarStateData) {
        // This follows the same pattern as setIcon: options only for a cloud notification, an
        // empty list for other active states, and no change for idle and hidden.
        when (avatarState.baseAvatarStateData.avatarState) {
            is BaseAvatarState.AvatarCloudNotification -> transcript.setOptions(avatarState.baseAvatarStateData.options)
            is BaseAvatarState.AvatarIdle,
            is BaseAvatarState.AvatarHidden -> {
                // When transiting to the "idle" or "hidden" states, do nothing.
            }
            else -> {
                transcript.setOptions(emptyList())
            }
        }
    }
}
