/*
 * Implements BuzzRemoteUseCase by asking RCUService to buzz the remote, logging the request with
 * the stored device id attached.
 */
package org.nortador.desktopapp.view.javafx.adapters

import mu.KLogger
import mu.KotlinLogging
import mu.withLoggingContext
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase

class BuzzRemoteUseCaseImpl(
    private val rcuService: RCUService,
    private val deviceDataDao: DeviceDataDao,
) : BuzzRemoteUseCase {
    private val logger: KLogger = KotlinLogging.logger {}

    override operator fun invoke() {
        // The device id is read from DeviceDataDao on every call and put in the MDC under
        // deviceIdMDCKey only for this block, so entries logged during buzzRemote on this thread
        // carry it.
        withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
            logger.info { "RCU service invoked to buzz remote" }
            rcuService.buzzRemote()
        }
    }
}
