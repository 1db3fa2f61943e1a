/*
 * Builds the key-stroke mapper from persisted configuration, choosing the Solo native-hook mapper
 * when the stored product type is SOLO and the Nemo mapper otherwise.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault

internal object KeyStrokeMapperFactory : (Scope, ParametersHolder) -> KeyStrokeToKeyCodeMapper {
  override fun invoke(scope: Scope, params: ParametersHolder): KeyStrokeToKeyCodeMapper {
    // Registered as single, so the config is read once and the choice holds for the Koin context's
    // lifetime.
    val config = scope.get<PersistentConfigDao>().get()
    val productType = config.productType.getOrDefault()
    return when (productType) {
      ProductType.SOLO -> SoloNativeHookKeyMapper()
      else -> NemoNativeHookKeyMapper()
    }
  }
}
