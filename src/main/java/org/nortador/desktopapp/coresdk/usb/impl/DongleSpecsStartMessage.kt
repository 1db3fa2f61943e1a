/*
 * A no-argument lambda yielding a fixed progress message about dongle specs.
 */
package org.nortador.desktopapp.coresdk.usb.impl

private val DongleSpecsStartMessage = { "Getting dongle specs..." }
