/*
 * Defines constants for metrics output, plus an extension that strips every character outside
 * printable ASCII from a Micrometer tag.
 */
package org.nortador.desktopapp.metrics

import io.micrometer.core.instrument.Tag
import mu.KotlinLogging
import org.apache.commons.lang3.CharUtils

private const val NAMESPACE = "desktop-app"

// Limits on the values that the embedded metric format supports
private const val MINIMUM_ALLOWED_VALUE = 8.51592e-109
private const val MAXIMUM_ALLOWED_VALUE = 1.174271E108

private val invalidTagValueLogger = KotlinLogging.logger {}

/**
 * Builds a new Tag whose key and value keep only characters 32 to 126, so the value "café\n"
 * becomes "caf".
 */
fun Tag.sanitize(): Tag {
    val sanitizedKey = key.filter { CharUtils.isAsciiPrintable(it) }
    val sanitizedValue = value.filter { CharUtils.isAsciiPrintable(it) }
    return Tag.of(sanitizedKey, sanitizedValue)
}
