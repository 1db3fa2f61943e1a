package org.nortador.sharedui.avatarmanager.state

sealed class BaseAvatarState {
    data object AvatarHidden : BaseAvatarState()
    data object AvatarIdle : BaseAvatarState()
    data object AvatarListening : BaseAvatarState()
    data object AvatarUserTranscript : BaseAvatarState()
    data object AvatarCloudResponse : BaseAvatarState()
    data object AvatarCloudResponseDisambiguation : BaseAvatarState()
    data object AvatarContextualSuggestion : BaseAvatarState()
    data object AvatarContextualSuggestionDisambiguation : BaseAvatarState()
    data object AvatarLocalDisambiguation : BaseAvatarState()
    data object AvatarCloudNotification : BaseAvatarState()
    data object AvatarErrorResponse : BaseAvatarState()
    data object AvatarErrorNotification : BaseAvatarState()
    data object AvatarRecommendation : BaseAvatarState()
}
