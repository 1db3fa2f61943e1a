@file:JvmName("RecommendationSettingsDaoDefinitionKt")

package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl

/**
 * The single dependency is resolved by the constructor's parameter type.
 */
val recommendationSettingsDaoDefinition: Definition<RecommendationSettingsDaoImpl> = {
    RecommendationSettingsDaoImpl(
        get()
    )
}
