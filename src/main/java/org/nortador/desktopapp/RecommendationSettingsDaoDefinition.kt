/*
 * Creates a RecommendationSettingsDaoImpl for Koin, taken from the recommendations package rather
 * than modernimpl. It is backed by the PreferencesFileStorage resolved from the invoking scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object RecommendationSettingsDaoDefinition : (Scope, ParametersHolder) -> RecommendationSettingsDaoImpl {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): RecommendationSettingsDaoImpl {
        return RecommendationSettingsDaoImpl(scopeInstance.get<PreferencesFileStorage>())
    }
}
