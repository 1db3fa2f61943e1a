/*
 * Reports and triggers app updates through Conveyor's SoftwareUpdateController, which may be null
 * when getInstance has none to give. isServiceAvailable gates the version getters and
 * performUpdate: they return null or false unless the controller reports AVAILABLE for the
 * update-check UI. Only the repository lookup is wrapped, so its exceptions are logged and become
 * null. The updatable and forceUpdate values are returned as given, without consulting the
 * controller.
 */
package org.nortador.desktopapp.service.impl

import dev.hydraulic.conveyor.control.SoftwareUpdateController
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.service.UpdateServiceCompanion

/**
 * Update service companion backed by Conveyor's [SoftwareUpdateController].
 */
class UpdateServiceCompanionConveyorNativeImpl(
    private val updatable: Boolean,
    private val forceUpdate: Lazy<Boolean> = lazy { false },
) : UpdateServiceCompanion {

    private val logger: KLogger = KotlinLogging.logger {  }

    // Fetched once at construction; when null, every controller-based method reports the service
    // as unavailable.
    private val controller: SoftwareUpdateController? = SoftwareUpdateController.getInstance()

    override fun isServiceAvailable(): Boolean {
            // With no controller the elvis returns false. Every status other than
            // AVAILABLE also means no update UI can be shown.
            return when (controller?.canTriggerUpdateCheckUI() ?: return false) {
                SoftwareUpdateController.Availability.AVAILABLE -> true
                SoftwareUpdateController.Availability.UNIMPLEMENTED,
                SoftwareUpdateController.Availability.UNSUPPORTED_PACKAGE_TYPE,
                SoftwareUpdateController.Availability.NON_GUI_APP,
                SoftwareUpdateController.Availability.OTHER -> false
            }
        }

    override fun isAppUpdateEnabled(): Boolean = updatable

    // Read from the Lazy, so forceUpdate is evaluated on first read only and then cached.
    override fun isForcedUpdate(): Boolean = forceUpdate.value

    override fun getCurrentVersion(): String? {
        return if(isServiceAvailable()) {
            controller?.currentVersion?.version
        } else null
    }

    override fun getLatestVersion(): String? {
        return if(isServiceAvailable()) {
            runCatching {
                // A failure reaching the repository is logged and yields null, the same result as
                // an unavailable service.
                controller?.currentVersionFromRepository?.version
            }.onFailure {
                logger.error(it) {"Error retrieving latest app version"}
            }.getOrNull()
        } else null
    }

    override fun performUpdate(): Boolean {
        if(!isServiceAvailable()) return false
        // Availability is queried a second time after isServiceAvailable, so the UI is triggered
        // only if the status is still AVAILABLE; otherwise the result is false.
        return controller?.canTriggerUpdateCheckUI()?.let { controlAvailability ->
            if(controlAvailability == SoftwareUpdateController.Availability.AVAILABLE) {
                controller.triggerUpdateCheckUI()
                true
            } else false
        } ?: false
    }

}
