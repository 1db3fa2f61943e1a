package org.nortador.sharedui.fxviews.utils

/** Why the overlay takes the keyboard focus. */
enum class StealFocusReason { ToolbarVisible, TimerVisible, Disambiguation }
