/*
 * Supplies a suspendable check that always returns false without doing any work.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal val buzzRemoteCheck: suspend () -> Boolean = {
    false
}
