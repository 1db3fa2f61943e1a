package org.nortador.sharedui.fxviews.avatar

interface AvatarListener {
    fun onXioBallClick()
    fun onDisambiguationEscapeClick()
    fun onErrorCloseClicked(errorId: Long)
}
