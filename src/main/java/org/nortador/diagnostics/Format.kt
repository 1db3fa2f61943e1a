package org.nortador.diagnostics

fun yesOrNo(value: Boolean): String = if (value) "yes" else "no"

@JvmName("yesOrNoOf")
fun Boolean.yesOrNo(): String = yesOrNo(this)

fun dashesIfNoValue(value: String?): String = value ?: "--"
