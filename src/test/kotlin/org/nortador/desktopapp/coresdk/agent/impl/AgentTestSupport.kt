package org.nortador.desktopapp.coresdk.agent.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.RecommendationsBuilder
import org.nortador.core.spacecontextservice.model.FinalTranscript
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

/**
 * What an agent told the user and which actions it sent, as the client core would receive them.
 */
class RecordingContext(override val requestId: String = "request-1") : IntentContext, ActionContext, ActionDispatcher.Agent {
    val blocked = mutableListOf<String?>()
    val errors = mutableListOf<String?>()
    val spoken = mutableListOf<String>()
    val actions = mutableListOf<Pair<String, JsonObject?>>()
    val choices = mutableListOf<Pair<String, JsonObject?>>()

    override val version: String = "1.0.0"
    override suspend fun dispatchAction(action: String, params: JsonObject?) {
        actions += action to params
    }

    override suspend fun get(agentName: String): ActionDispatcher.Agent = this
    override suspend fun renderBlocked(title: String?) {
        blocked += title
    }

    override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) {
        blocked += title
        object : RecommendationsBuilder {
            override fun addAction(title: String, action: String, params: JsonObject?) {
                choices += action to params
            }

            override fun addIntent(title: String, intent: String, params: JsonObject?) {
                choices += intent to params
            }
        }.recommendations()
    }

    override suspend fun renderError(title: String?) {
        errors += title
    }

    override suspend fun speak(text: String) {
        spoken += text
    }
}

class FakeKeyboard : KeyboardService {
    val pressed = mutableListOf<String>()
    override fun processCodes(keyCodes: List<Int>) {
        pressed += keyCodes.map { "key $it" }
    }

    override fun scrollUp() { pressed += "scrollUp" }
    override fun scrollDown() { pressed += "scrollDown" }
    override fun volumeUp() { pressed += "volumeUp" }
    override fun volumeDown() { pressed += "volumeDown" }
    override fun lockScreen() { pressed += "lockScreen" }
    override fun missionControl() { pressed += "missionControl" }
    override fun takeScreenshot() { pressed += "takeScreenshot" }
}

class FakeUserTranscription : ObserveUserTranscriptionUseCase {
    val finals = MutableSharedFlow<FinalTranscript>()
    override val isInTranscriptionMode = MutableStateFlow(false)
    override val userTranscription: Flow<UserTranscription> = emptyFlow()
    override val finalUnprocessedTranscription: Flow<FinalTranscript> = finals
    override suspend fun toggleTranscriptionMode() = false
}

class FakeTranscriptionMode : ObserveTranscriptionModeUseCase {
    override val isInNotesTranscriptionModeState = MutableStateFlow(false)
    override val isInInputTranscriptionModeState = MutableStateFlow(false)
    override fun isInTranscriptionMode() = isInNotesTranscriptionMode() || isInInputTranscriptionMode()
    override fun isInNotesTranscriptionMode() = isInNotesTranscriptionModeState.value
    override fun isInInputTranscriptionMode() = isInInputTranscriptionModeState.value
    override suspend fun toggleNotesTranscriptionMode() = setNotesTranscriptionMode(!isInNotesTranscriptionMode())
    override suspend fun setNotesTranscriptionMode(enabled: Boolean): Boolean {
        isInNotesTranscriptionModeState.value = enabled
        return enabled
    }

    override suspend fun toggleInputTranscriptionMode() = setInputTranscriptionMode(!isInInputTranscriptionMode())
    override suspend fun setInputTranscriptionMode(enabled: Boolean): Boolean {
        isInInputTranscriptionModeState.value = enabled
        return enabled
    }
}

class FakeDeviceData : DeviceDataDao {
    private var data = DeviceData("device-1", "alt-1", "1.0.0")
    override fun saveDeviceIds(deviceId: String, alternateId: String) = data.copy(deviceId = deviceId, alternateId = alternateId).also { data = it }
    override fun updateVersion(browserAgentVersion: String) = data.copy(browserAgentVersion = browserAgentVersion).also { data = it }
    override fun get() = data
}

class FakeTokens : TokenDataDao {
    override val tokenData = MutableStateFlow(TokenData("access", "refresh", null, true))
    override fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean) = true
    override fun clearAccessToken() = true
    override fun clear() = true
    override fun get() = tokenData.value
}

fun restClient(config: StageConfig = StageConfig(1.minutes, Region.UK)) =
    NortadorRestServicesClient(HttpClient(OkHttp), config, FakeTokens())

/**
 * Remote config as fetched from the feature flags service, with the named flags on.
 */
fun remoteConfig(vararg enabled: String): RemoteConfig = RemoteConfig(object : FeatureFlagsService {
    override suspend fun fetch() = RemoteConfigFlags(
        enableFirmwareUpdate = "firmware" in enabled, enableAnnotations = "annotations" in enabled,
        enableTranscriptionMode = "transcription" in enabled, enableInputTranscriptionMode = false,
        enableRcuAudioFiltering = false, enableSpotlight = "spotlight" in enabled, enableDice = "dice" in enabled,
        enableAudioStoring = false, enableMinecraft = false,
    )

    override fun serialize(remoteConfigFlags: RemoteConfigFlags) = remoteConfigFlags.toString()
    override fun deserialize(serializedFeatureFlags: String) = error("nothing stored")
}, object : EncryptedFeatureFlagsDao {
    override fun get(): EncryptedFeatureFlags? = null
    override fun update(encryptedFeatureFlags: EncryptedFeatureFlags) = encryptedFeatureFlags
}).also { runBlocking { it.fetch() } }
