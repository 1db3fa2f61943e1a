package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [T] with the given [qualifier], passing [params] as injection parameters
 */
inline fun <reified T : Any> getQualifiedKoinInstance(qualifier: Qualifier, params: Any): T =
    object : KoinComponent {
        // Reading value right away forces the lazy inject, so resolution happens on each call.
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value
