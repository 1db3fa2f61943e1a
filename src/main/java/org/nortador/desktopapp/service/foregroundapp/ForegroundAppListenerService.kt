package org.nortador.desktopapp.service.foregroundapp

/**
 * Follows which application is in the foreground, through the operating system's own hooks.
 */
interface ForegroundAppListenerService
