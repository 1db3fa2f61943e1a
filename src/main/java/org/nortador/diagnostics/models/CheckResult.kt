package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

/**
 * A result of a check.
 *
 * @param isOk `true` if the check reports no errors.
 *
 * @param message some additional messages.
 *
 * @param errorIndex index into [CheckerMessages.error] of the message to show when not ok.
 * */
@Serializable
public data class CheckResult(val isOk: Boolean, val message: List<String>, val errorIndex: Int = 0)
