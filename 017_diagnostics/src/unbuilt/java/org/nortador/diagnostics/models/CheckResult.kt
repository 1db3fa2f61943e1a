package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

/**
 * A result of a check.
 *
 * @param ok `true` if the check reports no errors.
 *
 * @param messages some additional messages.
 * */
@Serializable
public data class CheckResult(val ok: Boolean, val messages: List<String>)
