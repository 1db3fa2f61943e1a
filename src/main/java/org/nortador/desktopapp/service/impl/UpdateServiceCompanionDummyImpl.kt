package org.nortador.desktopapp.service.impl

import org.nortador.desktopapp.service.UpdateServiceCompanion

/**
 * For installations without an update service: nothing is available, so updates take the fallback path.
 */
class UpdateServiceCompanionDummyImpl : UpdateServiceCompanion {
    override fun isServiceAvailable() = false
    override fun isAppUpdateEnabled() = false
    override fun isForcedUpdate() = false
    override fun getCurrentVersion(): String? = null
    override fun getLatestVersion(): String? = null
    override fun performUpdate() = false
}
