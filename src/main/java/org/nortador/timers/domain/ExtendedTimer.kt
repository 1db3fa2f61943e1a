/*
 * An immutable, serializable timer snapshot whose style, visibility and run state are each a
 * closed set of singleton objects, alongside its starting duration, its remaining time as both
 * text and a Duration, and whether it is expanded.
 */
package org.nortador.timers.domain

import kotlin.time.Duration
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from encoded input and then take these default values.
 */
@Serializable
data class ExtendedTimer(
    val id: String,
    val tag: String,
    val style: Style,
    val visibility: Visibility,
    val state: State,
    val initialDuration: Duration = Duration.ZERO,
    val remaining: String = "",
    val remainingDuration: Duration = Duration.ZERO,
    val expanded: Boolean = true
) {
    @Serializable sealed interface Visibility {
        @Serializable data object Visible : Visibility
        @Serializable data object Hidden : Visibility
    }

    /**
     * Because State is sealed, a `when` over it is exhaustive only when all four objects are
     * handled, unless it has an else branch.
     */
    @Serializable sealed interface State {
        @Serializable data object Running : State
        @Serializable data object Paused : State
        @Serializable data object Finished : State
        @Serializable data object NotAvailable : State
    }
    @Serializable sealed interface Style {
        @Serializable data object Default : Style
        @Serializable data object Bathroom : Style
        @Serializable data object Focus : Style
        @Serializable data object Snack : Style
    }
}
