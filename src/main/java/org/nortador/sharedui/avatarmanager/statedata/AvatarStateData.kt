package org.nortador.sharedui.avatarmanager.statedata

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState

/**
 * State of the avatar: the part every avatar shares plus the data of one kind of avatar.
 */
interface AvatarStateData {
    val baseAvatarStateData: BaseAvatarStateData

    fun copyFor(baseAvatarStateData: BaseAvatarStateData): AvatarStateData
}

/**
 * [dismissAfter] is the time in ms until the state is dismissed, -1 for never.
 * [nortadorTranscript] is the text the avatar shows: reply, notification or recommendation.
 */
data class BaseAvatarStateData(
    val avatarState: BaseAvatarState = BaseAvatarState.AvatarHidden,
    val requestId: String = "",
    val userTranscript: String = "",
    val nortadorTranscript: String = "",
    val disambiguationList: List<DisambiguationItem> = emptyList(),
    val errorList: List<ErrorNotificationItem> = emptyList(),
    val icon: IconType? = null,
    val options: List<NortadorOption> = emptyList(),
    val dismissAfter: Long = -1,
    val onClickAction: (() -> Unit)? = null,
)

/**
 * [errorTimestamp] identifies the item; [autoDismissTimestamp] is when it goes away, -1 for never.
 */
data class ErrorNotificationItem(
    val message: String,
    val errorRequestId: String,
    val errorTimestamp: Long,
    val autoDismissTimestamp: Long,
    val options: List<ErrorNotificationOption> = emptyList(),
)

data class ErrorNotificationOption(val text: String, val action: () -> Unit)

data class NortadorOption(val title: String, val action: () -> Unit)

data class DisambiguationItem(val text: String, val action: () -> Unit)

enum class IconType { SUCCESS, WARNING, FAILURE }

enum class WebServerStatus { Started, FailedOtherSCApp, FailedUnknown, NotStarted }
