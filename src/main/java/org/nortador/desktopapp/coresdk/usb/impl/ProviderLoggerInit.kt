/*
 * Singleton function object whose invoke body is empty, so calling it has no effect.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object ProviderLoggerInit : () -> Unit {
    override fun invoke() {}
}
