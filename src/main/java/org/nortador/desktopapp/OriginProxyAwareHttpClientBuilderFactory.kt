/*
 * Creates the proxy-aware HTTP client builder from the scope's stage configuration, proxy
 * configuration lookup and proxy authenticator.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.http.proxy.OriginProxyAwareHttpClientBuilder
import org.nortador.desktopapp.http.proxy.ProxyAuthenticator

class OriginProxyAwareHttpClientBuilderFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * All three dependencies are resolved on each call, so every call yields a separate builder.
     * Lookup parameters are not read.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val stageConfig = scope.get<StageConfig>()
        val getProxyConfiguration = scope.get<GetProxyConfiguration>()
        val proxyAuthenticator = scope.get<ProxyAuthenticator>()
        return OriginProxyAwareHttpClientBuilder(
            stageConfig,
            getProxyConfiguration,
            proxyAuthenticator,
        )
    }
}
