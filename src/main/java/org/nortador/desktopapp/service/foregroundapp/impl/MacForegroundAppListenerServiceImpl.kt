package org.nortador.desktopapp.service.foregroundapp.impl

import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService

/**
 * Plain stand-in: the Mac foreground-application hook is an operating-system API that these machines lack.
 */
class MacForegroundAppListenerServiceImpl : ForegroundAppListenerService
