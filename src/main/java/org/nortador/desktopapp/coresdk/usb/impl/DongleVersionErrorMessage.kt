/*
 * A lambda yielding fixed error text for a failed or timed-out USB receive.
 */
package org.nortador.desktopapp.coresdk.usb.impl

private val DongleVersionErrorMessage =
    { "Invalid data or timeout while receiving from usb device" }
