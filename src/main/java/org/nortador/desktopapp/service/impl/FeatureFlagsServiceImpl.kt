/*
 * Fetches remote feature flags by POSTing a project context to the REST client and maps the
 * nullable wire form into RemoteConfigFlags, filling per-flag defaults. The same wire form stores
 * flags as a JSON string and reads them back, so flags from disk and from the network pass through
 * the same defaulting mapping. One shared Json instance handles every encode and decode.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeatureFlagsService

class FeatureFlagsServiceImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient
) : FeatureFlagsService {

    private val logger = KotlinLogging.logger {}

    /**
     * encodeDefaults writes fields that still hold their null default; ignoreUnknownKeys lets
     * payloads with keys not declared in FeatureFlagsResponse decode instead of throwing.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    override suspend fun fetch(): RemoteConfigFlags {
        val featureFlagsResponse = nortadorRestServicesClient.makePostRequestRelaxed<FeatureFlagsResponse>(
            FEATURE_FLAGS_ENDPOINT,
            json.encodeToString(buildContext())
        )

        // Logs both the raw response and the mapped result, then returns the mapped flags; the
        // lambdas build their strings only when debug logging is on.
        return with(featureFlagsResponse.toRemoteConfigFlags()) {
            logger.debug { "Remote config flags from network: $featureFlagsResponse" }
            logger.debug { "Remote config flags interpreted as: $this" }
            this
        }
    }

    override fun serialize(remoteConfigFlags: RemoteConfigFlags): String =
        json.encodeToString(remoteConfigFlags.toFeatureFlagsResponse())

    /**
     * Malformed JSON makes decodeFromString throw, and nothing here catches it, so the exception
     * reaches the caller.
     */
    override fun deserialize(serializedFeatureFlags: String): RemoteConfigFlags {
        val response = json.decodeFromString<FeatureFlagsResponse>(serializedFeatureFlags)
        val serialized = response.toRemoteConfigFlags()

        logger.debug { "Remote config flags from disk (serialized): $serializedFeatureFlags" }
        logger.debug { "Remote config flags from disk: $response" }
        logger.debug { "Remote config flags interpreted as: $serialized" }

        return serialized
    }

    private fun buildContext() = FeatureFlagsRequest(
        project = FEATURE_FLAGS_PROJECT
    )

    /**
     * A missing key becomes true only for firmware update and false for every other flag; an
     * explicit false is kept, e.g. {"enableFirmwareUpdate":false} keeps it off.
     */
    private fun FeatureFlagsResponse.toRemoteConfigFlags() = RemoteConfigFlags(
        enableFirmwareUpdate = enableFirmwareUpdate.orDefault(true),
        enableAnnotations = enableAnnotations.orDefault(false),
        enableTranscriptionMode = enableTranscriptionMode.orDefault(false),
        enableInputTranscriptionMode = enableInputTranscriptionMode.orDefault(false),
        enableRcuAudioFiltering = enableRcuAudioFiltering.orDefault(false),
        enableSpotlight = enableSpotlight.orDefault(false),
        enableDice = enableDice.orDefault(false),
        enableAudioStoring = enableAudioStoring.orDefault(false),
        enableMinecraft = enableMinecraft.orDefault(false)
    )

    private fun RemoteConfigFlags.toFeatureFlagsResponse() = FeatureFlagsResponse(
        enableFirmwareUpdate = enableFirmwareUpdate,
        enableAnnotations = enableAnnotations,
        enableTranscriptionMode = enableTranscriptionMode,
        enableInputTranscriptionMode = enableInputTranscriptionMode,
        enableRcuAudioFiltering = enableRcuAudioFiltering,
        enableSpotlight = enableSpotlight,
        enableDice = enableDice,
        enableAudioStoring = enableAudioStoring,
        enableMinecraft = enableMinecraft
    )

    /**
     * Substitutes the default only when the receiver is null, e.g. null.orDefault(true) gives true
     * and false.orDefault(true) gives false.
     */
    private inline fun <reified T> T?.orDefault(default: T): T = this ?: default

    @kotlinx.serialization.Serializable
    data class FeatureFlagsRequest(
        val project: String
    )

    /**
     * Every field is nullable and defaults to null, so an absent key decodes to null and stays
     * distinct from an explicit false until the mapping applies defaults.
     */
    @kotlinx.serialization.Serializable
    data class FeatureFlagsResponse(
        val enableFirmwareUpdate: Boolean? = null,
        val enableAnnotations: Boolean? = null,
        val enableTranscriptionMode: Boolean? = null,
        val enableInputTranscriptionMode: Boolean? = null,
        val enableRcuAudioFiltering: Boolean? = null,
        val enableSpotlight: Boolean? = null,
        val enableDice: Boolean? = null,
        val enableAudioStoring: Boolean? = null,
        val enableMinecraft: Boolean? = null,
    )

    companion object {
        const val FEATURE_FLAGS_ENDPOINT = "features/flags"
        const val FEATURE_FLAGS_PROJECT = "desktop-app"
    }
}
