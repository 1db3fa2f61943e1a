/*
 * Lazily resolves a StageConfig through Koin, passing the constructor argument as its single
 * injection parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

class StageConfigProvider(params: Any?) : KoinComponent {
        private val parameters = StageConfigParams(params)
        private val qualifier: Qualifier? = null
        private val mode = KoinPlatformTools.defaultLazyMode()
        /**
         * Resolved once on first read and cached; being no scope component, this provider makes
         * the lookup use the root scope.
         */
        public val value: Any by lazy(mode) { StageConfigLookup(this, qualifier, parameters).invoke() }
}
