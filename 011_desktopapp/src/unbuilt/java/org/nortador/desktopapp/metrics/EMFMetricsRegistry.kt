/*
 * Holds constants for the EMF registry and a Tag sanitizer that removes every character outside
 * printable ASCII from both key and value.
 */
package org.nortador.desktopapp.metrics

import io.micrometer.core.instrument.Tag
import mu.KotlinLogging
import org.apache.commons.lang3.CharUtils

private const val NAMESPACE = "desktop-app"

private const val MINIMUM_ALLOWED_VALUE = 8.51592E-109
private const val MAXIMUM_ALLOWED_VALUE = 1.174271E108

internal val invalidTagValueLogger = KotlinLogging.logger {}

fun Tag.sanitize(): Tag {
    // For example, a key "a\tb" becomes "ab"; a key with no printable characters becomes empty.
    val sanitizedKey = this.key.filter { CharUtils.isAsciiPrintable(it) }
    val sanitizedValue = this.value.filter { CharUtils.isAsciiPrintable(it) }
    return Tag.of(sanitizedKey, sanitizedValue)
}
