package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

/**
 * Messages describing the state of a check.
 * */
@Serializable
public data class CheckerMessages(
    /** OK message, used if [CheckResult.ok] is true. */
    val okMessage: String,
    /** Error message, used if [CheckResult.ok] is not true. */
    val errorMessage: String,
    /** Checking message, used while the check is running. */
    val checkingMessage: String
)
