/*
 * Builds a QuestionRequestIdRecorder around the QuestionRequestIds resolved from a Koin scope,
 * with no other input.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds

internal object QuestionRequestIdRecorderFactory :
    (Scope, ParametersHolder) -> QuestionRequestIdRecorder {
    /**
     * The ids are resolved through their default binding on each call. Whether recorders share one
     * set therefore depends on how QuestionRequestIds is registered.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): QuestionRequestIdRecorder = QuestionRequestIdRecorder(
        scope.get(
            clazz = QuestionRequestIds::class,
            qualifier = null,
            parameters = null
        )
    )
}
