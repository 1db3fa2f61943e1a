package org.nortador.desktopapp.metrics

import io.micrometer.core.instrument.step.StepRegistryConfig

interface EMFLoggingRegistryConfig : StepRegistryConfig {
    /**
     * Property keys are looked up under this prefix, for example "emf.step".
     */
    override fun prefix(): String = "emf"

    companion object {
        // Supplies no values, so every property falls back to its default.
        val DEFAULT: EMFLoggingRegistryConfig = object : EMFLoggingRegistryConfig {
            override fun get(key: String): String? = null
        }
    }
}
