package org.nortador.desktopapp.coresdk.usb.impl

/**
 * Returns false on every call, and nothing is awaited before it returns.
 */
internal suspend fun buzzRemoteResult(): Boolean {
    return false
}
