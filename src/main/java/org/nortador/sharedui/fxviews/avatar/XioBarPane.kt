package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.AnchorPane

/**
 * The rounded bar the avatar views sit on. Its colour follows [currentState] through the
 * style classes xio-bar-default, xio-bar-disambiguation and xio-bar-error of solo.css.
 */
open class XioBarPane : AnchorPane() {
    enum class State(val styleClass: String) {
        DEFAULT("xio-bar-default"), DISAMBIGUATION("xio-bar-disambiguation"), ERROR("xio-bar-error")
    }

    var currentState: State = State.DEFAULT
        private set

    init {
        styleClass += State.DEFAULT.styleClass
    }

    fun setStateDefault() = setState(State.DEFAULT)
    fun setStateDisambiguation() = setState(State.DISAMBIGUATION)
    fun setStateError() = setState(State.ERROR)

    private fun setState(state: State) {
        styleClass -= currentState.styleClass
        currentState = state
        styleClass += state.styleClass
    }
}
