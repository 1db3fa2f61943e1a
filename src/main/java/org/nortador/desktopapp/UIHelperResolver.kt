/*
 * Looks up UIHelper in Koin whenever invoked, preferring the caller's own scope when it has one.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.sharedui.utils.UIHelper

public class UIHelperResolver(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
) : () -> Any {
    @Suppress("RemoveExplicitTypeArguments")
    override fun invoke(): Any {
        // Only KoinScopeComponent callers have a scope of their own to query.
        if (thisInject is KoinScopeComponent) {
            return thisInject.scope.get<UIHelper>(
                clazz = UIHelper::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }

        // Other callers resolve from the root scope of their Koin instance, passing the qualifier
        // and parameters on unchanged.
        return thisInject.getKoin().scopeRegistry.rootScope.get<UIHelper>(
            clazz = UIHelper::class,
            qualifier = qualifier,
            parameters = parameters
        )

    }
}
