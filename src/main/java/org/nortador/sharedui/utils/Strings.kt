package org.nortador.sharedui.utils

import java.util.Locale

/**
 * Returns a string which has a lowercase first character replaced with its title case.
 */
fun String.capitalize(): String = if (length > 0) {
    buildString {
        val firstChar = this@capitalize[0]
        // Titlecasing can yield more than one character. A non-lowercase first character is kept
        // unchanged.
        append(if (firstChar.isLowerCase()) firstChar.titlecase(Locale.getDefault()) else firstChar.toString())
        append(this@capitalize.substring(1))
    }
} else this
