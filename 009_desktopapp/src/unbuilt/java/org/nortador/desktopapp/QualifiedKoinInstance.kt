package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

/**
 * Lazily resolves an instance through Koin with the given qualifier and parameters.
 */
class QualifiedKoinInstance(qualifier: Qualifier? = null, params: Any? = null) : KoinComponent {

    /**
     * Resolved once, on first read; thread-safety of that first read follows Koin's platform
     * default lazy mode.
     */
    val value by lazy(
        KoinPlatformTools.defaultLazyMode(),
        QualifiedKoinInstanceSpecialInject(this, qualifier, QualifiedKoinInstanceValueParameters(params))
    )
}
