package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

/**
 * Messages describing the state of a check.
 * */
@Serializable
public data class CheckerMessages(
    /** OK message, used if [CheckResult.isOk] is true. */
    val success: String,
    /** Error messages, the one at [CheckResult.errorIndex] is used if [CheckResult.isOk] is not true. */
    val error: List<String>,
    /** Checking message, used while the check is running. */
    val processing: String
) {
    constructor(success: String, failure: String, processing: String) : this(success, listOf(failure), processing)
}
