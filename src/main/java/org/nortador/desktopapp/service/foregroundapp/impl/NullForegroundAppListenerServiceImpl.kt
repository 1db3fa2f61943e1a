package org.nortador.desktopapp.service.foregroundapp.impl

import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService

/**
 * Used where the system offers no foreground-application hook, and before the main stage is open.
 */
class NullForegroundAppListenerServiceImpl : ForegroundAppListenerService
