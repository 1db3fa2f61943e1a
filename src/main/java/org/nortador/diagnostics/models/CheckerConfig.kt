package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

/** What the diagnostics page shows for a checker: its messages and help entries. */
@Serializable
data class CheckerConfig(val messages: CheckerMessages, val helpers: List<Help>)
