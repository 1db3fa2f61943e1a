/*
 * Koin definition that picks the database cipher generator from the stage configuration held in
 * the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.keygeneration.BaseDatabaseCipherGenerator
import org.nortador.desktopapp.storage.keygeneration.getDatabaseCipherGenerator

internal object BaseDatabaseCipherGeneratorDefinition: (Scope, ParametersHolder) -> BaseDatabaseCipherGenerator {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BaseDatabaseCipherGenerator {
        // getDatabaseCipherGenerator decides which generator comes back; StageConfig must already
        // be registered, or the scope lookup throws.
        return getDatabaseCipherGenerator(scope.get<StageConfig>())
    }

}
