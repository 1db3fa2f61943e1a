/*
 * Computes the avatar pane height as the sum of per-section heights, each chosen by the current
 * avatar state. calculateAvatarPaneHeight reads the state and the sizes of the error and
 * disambiguation lists from the state data, then adds the five section heights. A section that is
 * not shown in a state adds 0.0.
 */
package org.nortador.sharedui.fxviews.avatar

import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData

fun BaseAvatarState.calculateIdleHeight() = when (this) {
    BaseAvatarState.AvatarIdle, BaseAvatarState.AvatarListening -> 88.0
    else -> 0.0
}

fun BaseAvatarState.calculateNortadorTranscriptHeight() = when (this) {
    BaseAvatarState.AvatarIdle,
    BaseAvatarState.AvatarHidden,
    BaseAvatarState.AvatarUserTranscript,
    BaseAvatarState.AvatarErrorNotification,
    BaseAvatarState.AvatarListening -> 0.0
    else -> 88.0
}

fun BaseAvatarState.calculateUserTranscriptHeight() = when (this) {
    BaseAvatarState.AvatarIdle,
    BaseAvatarState.AvatarHidden,
    BaseAvatarState.AvatarContextualSuggestionDisambiguation,
    BaseAvatarState.AvatarContextualSuggestion,
    BaseAvatarState.AvatarErrorNotification,
    BaseAvatarState.AvatarListening -> 0.0
    else -> 88.0
}

fun BaseAvatarState.calculateErrorPaneHeight(errorCount: Int) = when (this) {
    // The height grows with the error count and has no cap. For example, 2 errors give 176.0, and
    // 0 errors give 0.0 even in the error state.
    BaseAvatarState.AvatarErrorNotification -> errorCount * 88.0
    else -> 0.0
}

fun BaseAvatarState.calculateDisambiguationPaneHeight(itemCount: Int) = when (this) {
    BaseAvatarState.AvatarContextualSuggestionDisambiguation,
    BaseAvatarState.AvatarCloudResponseDisambiguation -> {
            // The list is capped at DisambiguationList.MAX_ITEM_COUNT, so longer lists take the
            // capped height. For example, 3 items under the cap give 3 * 91 + 48 + 36 = 357.0.
            val perPageMaxSize = itemCount.coerceAtMost(DisambiguationList.MAX_ITEM_COUNT)
            perPageMaxSize * 91.0 + 48.0 + 36.0
    }
    else -> 0.0
}

fun calculateAvatarPaneHeight(avatarState: SoloAvatarStateData): Double {
    val state = avatarState.baseAvatarStateData.avatarState
    return state.calculateIdleHeight() +
            state.calculateNortadorTranscriptHeight() +
            state.calculateUserTranscriptHeight() +
            state.calculateErrorPaneHeight(avatarState.baseAvatarStateData.errorList.size) +
            state.calculateDisambiguationPaneHeight(avatarState.baseAvatarStateData.disambiguationList.size)
}
