/*
 * Package-level logger used for FtueContainerPane's debug messages.
 */
@file:JvmName("FtueContainerPaneKt")

package org.nortador.sharedui.fxviews.ftue

import mu.KotlinLogging

val logger = KotlinLogging.logger {}
