package org.nortador.sharedui.timers

/**
 * Timer side of the timer panes: [start] begins ticking and reports each timer id added or removed.
 */
interface ExtendedTimersUI {
    fun start(onAdd: (String) -> Unit, onRemove: (String) -> Unit)
}
