/*
 * Exposes value, computed once on first read, from params and the given qualifier through
 * QualifiedInjection1Lookup.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

class QualifiedInjection1(
    qualifier: Qualifier,
    params: Any?,
) : KoinComponent {
    /**
     * Unlike the unqualified variants, the qualifier is forwarded to the lookup instead of null.
     */
    val value: Any? by lazy(KoinPlatformTools.defaultLazyMode(), QualifiedInjection1Lookup(this, qualifier, QualifiedInjection1Parameters(params)))
}
