package org.nortador.agent.util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.Action
import org.nortador.agent.Intent

private fun JsonObject?.string(name: String): String? = this?.get(name)?.jsonPrimitive?.contentOrNull

fun Intent.getString(name: String): String? = params.string(name)

fun Intent.requireString(name: String): String =
    requireNotNull(getString(name)) { "Intent $intent has no parameter '$name'" }

fun Action.getString(name: String): String? = params.string(name)

fun Action.requireString(name: String): String =
    requireNotNull(getString(name)) { "Action $action has no parameter '$name'" }
