/*
 * Fetches the desktop app's feature flags by posting a JSON body that names the project to the
 * flags endpoint. It then turns the possibly partial response into RemoteConfigFlags, filling any
 * flag the server left out with a fixed default.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeatureFlagsService

class FeatureFlagsServiceImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient,
) : FeatureFlagsService {

    @Serializable
    data class FeatureFlagsRequest(val project: String)

    /**
     * Both flags are nullable with null defaults, so a response missing either field still
     * deserializes, and null then means the server did not send it.
     */
    @Serializable
    data class FeatureFlagsResponse(
        val enableMenuChatButton: Boolean? = null,
        val enableFirmwareUpdate: Boolean? = null,
    )

    companion object {
        const val FEATURE_FLAGS_ENDPOINT = "features/flags"
        const val FEATURE_FLAGS_PROJECT = "desktop-app"
    }

    override suspend fun fetch(): RemoteConfigFlags {
        val response = this.nortadorRestServicesClient.makePostRequestRelaxed<FeatureFlagsResponse>(
            FEATURE_FLAGS_ENDPOINT,
            Json.encodeToString(this.buildContext())
        )

        return response.toRemoteConfigFlags()
    }

    private fun buildContext(): FeatureFlagsRequest {
        return FeatureFlagsRequest(project = FEATURE_FLAGS_PROJECT)
    }

    /**
     * The chat button defaults to off and firmware update to on. For example, a response with only
     * enableMenuChatButton=true maps to (true, true).
     */
    private fun FeatureFlagsResponse.toRemoteConfigFlags(): RemoteConfigFlags {
        return RemoteConfigFlags(
            enableMenuChatButton.orDefault(false),
            enableFirmwareUpdate.orDefault(true),
        )
    }

    // Falls back to the given default when the flag was not sent by the server.
    private inline fun <reified T> Any?.orDefault(default: T): T =
        this?.let { it as T } ?: default
}
