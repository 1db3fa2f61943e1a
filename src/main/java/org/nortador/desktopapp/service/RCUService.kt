package org.nortador.desktopapp.service

/**
 * Commands for the remote control.
 */
interface RCUService {
    fun buzzRemote()
}
