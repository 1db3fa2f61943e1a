/*
 * Step-registry configuration whose keys carry the "emf" prefix; DEFAULT returns null for every
 * key, so Micrometer's built-in defaults apply.
 */
package org.nortador.desktopapp.metrics

import io.micrometer.core.instrument.step.StepRegistryConfig

interface EMFLoggingRegistryConfig : StepRegistryConfig {

    override fun prefix(): String {
        return "emf"
    }

    companion object {
        val DEFAULT: EMFLoggingRegistryConfig = object : EMFLoggingRegistryConfig {
            override fun get(key: String): String? = null
        }
    }
}
