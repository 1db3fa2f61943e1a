/*
 * Declares a package-wide logger whose name KotlinLogging derives from this file.
 */
package org.nortador.sharedui

import mu.KLogger
import mu.KotlinLogging

val logger: KLogger = KotlinLogging.logger {}
