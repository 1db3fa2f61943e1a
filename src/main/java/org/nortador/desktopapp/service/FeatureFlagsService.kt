package org.nortador.desktopapp.service

import org.nortador.desktopapp.config.remote.RemoteConfigFlags

interface FeatureFlagsService {
    suspend fun fetch(): RemoteConfigFlags
    fun serialize(remoteConfigFlags: RemoteConfigFlags): String
    fun deserialize(serializedFeatureFlags: String): RemoteConfigFlags
}
