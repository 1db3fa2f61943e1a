package org.nortador.sharedui.viewmodels.usecases

import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.regionselection.Region

enum class Operation { Quit, Restart }

interface QuitOrRestartBroadcastUseCase {
    val operationFlow: Flow<Operation>
    fun notifyOperation(operation: Operation)
}

/** Quit requests from outside the window go to the handler the UI sets. */
interface QuitAppRequestUseCase {
    fun setQuitRequestHandler(handler: () -> Unit)
    operator fun invoke()
}

interface ChangeRegionUseCase {
    fun setDelegate(delegate: Delegate)
    suspend fun setRegion(region: Region)
    fun showChangeRegionFlow()

    interface Delegate {
        fun showChangeRegionFlow(current: Region)
    }
}

interface DuckUseCase {
    suspend fun duck()
}

interface PlayChimeUseCase {
    suspend fun playErrorChime()
    suspend fun playMenuChime()
    suspend fun playListeningStartChime()
}

interface ObserveListeningUseCase {
    fun isListening(): Flow<Boolean>
}

data class UserTranscription(val transcript: String, val requestId: String)

data class TextToSpeechPlayRequest(val text: String, val requestId: String)

interface ObserveTextToSpeechRequestUseCase {
    val textToSpeechRequests: Flow<TextToSpeechPlayRequest>
}

data class ReminderRequest(val text: String, val stickyNotificationId: String, val reminderLink: String?)

data class FeedbackEvent(val message: String, val requestId: String)

/** Text given through [org.nortador.sharedui.utils.richText]. */
data class TranscriptionModeRenderEvent(val richText: String? = null, val notesTranscriptionModeState: String? = null)

data class TranscriptionModeRenderError(val message: String, val requestId: String)

/** Errors from user input, shown by the avatar as a title with an optional action. */
interface ObserveUserInputErrorEvents {
    val events: Flow<Pair<String, ErrorNotificationOption?>>
    fun render(title: String, errorNotificationOption: ErrorNotificationOption? = null)
}

enum class WidgetCommand { OPEN_NORTADOR, CLOSE_NORTADOR }

interface ObserveWidgetCommandsUseCase {
    val commandFlow: Flow<WidgetCommand>
    fun pushCommand(command: WidgetCommand)
}

sealed interface UsageRecommendation {
    val recommendationText: String

    data class UtteranceRecommendation(override val recommendationText: String) : UsageRecommendation
    data class ClickRecommendation(override val recommendationText: String, val onClick: () -> Unit) : UsageRecommendation
}

interface UsageRecommendationUseCase {
    val recommendation: SharedFlow<UsageRecommendation>
    suspend fun fetchRecommendation()
    fun recommendationHasSeen()
}

interface FtueDao {
    val state: StateFlow<State>
    fun update(state: State)

    sealed interface State
}

data object Available : FtueDao.State
data class Completed(val date: Instant) : FtueDao.State
data class Scheduled(val date: Instant) : FtueDao.State
