/*
 * Keeps a map from key codes to shortcut actions in a local store and runs the stored action when
 * a shortcut key is pressed. The map is filled from a cloud routine service and edited through
 * update, delete and logout. All writes to the store take one mutex. The edit paths run only when
 * cloud shortcuts are enabled in the config. onRefresh starts a background fetch that makes up to
 * 25 attempts, 10 seconds apart. When a key has no action, or its agent cannot be found, execute
 * shows an error whose link opens the teacher portal shortcuts page.
 */
package org.nortador.desktopapp.service.impl

import com.github.michaelbull.retry.ContinueRetrying
import com.github.michaelbull.retry.retry
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import io.ktor.client.call.body
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlin.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import mu.KotlinLogging
import org.nortador.core.ClientCore
import org.nortador.core.GetActionDispatcher
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.storage.ShortcutAction
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.ShortcutDataDao
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import java.net.URI

class ShortcutServiceImpl(
    private val shortcutDataDao: ShortcutDataDao,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val clientCore: Lazy<ClientCore>,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    private val desktopWrapper: DesktopWrapper,
    private val config: StageConfig,
    private val transcriptionService: TranscriptionService
) : ShortcutService {

    /**
     * Holds the latest refresh job, so that onRefresh can tell whether a fetch is still running
     * before it starts another.
     */
    private var onLoginJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default)
    private val logger = KotlinLogging.logger {}
    /**
     * Guards the read-modify-write of the shortcut store. It is not reentrant, so a block passed
     * to executeIfEnabled must not call executeIfEnabled again.
     */
    private val mutex = Mutex()

    override suspend fun update(updatedShortcuts: ShortcutData) = executeIfEnabled {
        updateOperation { it.putAll(updatedShortcuts.actions) }
    }

    override suspend fun delete(deletedShortcuts: List<KeyCode>) = executeIfEnabled {
        updateOperation { shortcuts ->
            deletedShortcuts.forEach { shortcuts.remove(it) }
        }
    }

    override fun onRefresh() {
        // A null job means no refresh has run yet, which counts as free to start.
        val canRunOnLoginCoroutine = onLoginJob?.isCompleted ?: true
        if (config.applicationConfig.shortcutsFromCloudEnabled && canRunOnLoginCoroutine)
            onLoginJob = scope.launch { retrieveNewData() }
    }

    /**
     * Stores an empty map. Through executeUpdate, that empty map is written only if the store does
     * not hold default data.
     */
    override suspend fun onLogout() = executeIfEnabled { executeUpdate(ShortcutData(emptyMap())) }

    /**
     * Copies the stored actions, applies the edit to the copy and writes the result back. The read
     * and the write stay atomic only because every caller already holds the mutex.
     */
    private fun updateOperation(operation: (MutableMap<KeyCode, ShortcutAction>) -> Unit) {
        val currentShortcuts = shortcutDataDao.get().actions.toMutableMap()
        operation(currentShortcuts)
        executeUpdate(ShortcutData(currentShortcuts.toMap()))
    }

    // An empty result is only stored when it replaces non-default data.
    private fun executeUpdate(newShortcuts: ShortcutData) {
        // A non-empty map is always written. For example, an empty map while the store is default
        // leaves the store unchanged.
        if (newShortcuts.actions.isNotEmpty() || !shortcutDataDao.isDefault()) shortcutDataDao.update(
            newShortcuts
        )
    }

    override fun isAvailable(shortcut: KeyCode) = getActionFromShortcutKey(shortcut) != null

    override suspend fun execute(shortcut: KeyCode) {
        getActionFromShortcutKey(shortcut)?.let { action ->
            val actionDispatcher = (clientCore.value as GetActionDispatcher).getActionDispatcherForLocalDevice()
            // A blank agent name falls back to the name derived from the action.
            val agentName = action.agent.ifBlank { getAgentForAction(action.action) }
            val agent = actionDispatcher.get(agentName)
            if (agent != null) {
                agent.dispatchAction(action.action, action.params)
                // The return skips the error below. The error is reached when the key has no
                // action or the dispatcher has no agent of that name.
                return
            }
        }
        observeUserInputErrorEvents.render(
            Strings.SHORTCUT_SERVICE_MESSAGE_NOT_AVAILABLE,
            ErrorNotificationOption(
                Strings.SHORTCUT_SERVICE_LINK_NOT_AVAILABLE,
                action = {
                    scope.launch {
                        try {
                            // The pairing URI is built from the portal base URL plus
                            // "/tools/shortcuts". Failures are only logged, because this runs in a
                            // detached coroutine with no caller to receive them.
                            val finalUrl = nortadorRestServicesClient.getPairingUri(
                                config.environmentConfig.teacherPortalBaseUrl + routineTeacherPortalSubUrl
                            )
                            desktopWrapper.browse(URI(finalUrl))
                        } catch (t: Throwable) {
                            logger.error("Unexpected error when opening Teacher Portal shortcuts page: ${t.message}", t)
                        }
                    }
                }
            )
        )
    }

    override suspend fun processPreviousTranscription(requestId: String) {
        val previousTranscript = transcriptionService.getPreviousTranscript(requestId)
        previousTranscript?.let { command ->
            val actionDispatcher = clientCore.value.getActionDispatcherForLocalDevice(requestId)
            actionDispatcher.get(routineCloudAgent)
                ?.let { routineAgent ->
                    val params = buildJsonObject {
                        // The previous transcript is passed to the routine agent under the
                        // "utterance" key.
                        put(previousCommandActionParamName, JsonPrimitive(command))
                    }
                    routineAgent.dispatchAction("LAST_COMMAND_AS_SHORTCUT", params)
                    return
                }
        }
        // Shown when there is no previous transcript or the routine agent is missing.
        observeUserInputErrorEvents.render(title = Strings.SHORTCUT_SERVICE_NO_LAST_COMMAND)
    }

    private fun getActionFromShortcutKey(shortcut: KeyCode) = shortcutDataDao.get().actions[shortcut]

    /**
     * Maps an action name to an agent name. "FREEZE_SCREEN" maps to the UserGesturesAgent class
     * name, "START_TIMER" contains "TIMER" and maps to "OriginTimer", and any other name maps to
     * the browser agent.
     */
    private fun getAgentForAction(actionName: String) = when {
        actionName in setOf("TAKE_SCREENSHOT", "MISSION_CONTROL", "FREEZE_SCREEN") -> UserGesturesAgent::class.simpleName!!
        actionName.contains("TIMER") -> "OriginTimer"
        else -> BrowserAgent.NAME
    }

    private suspend fun retrieveNewData() {
        try {
            val newShortcutData = retrieveFromCloud()
            // The network fetch happens outside the lock, and only the store write is locked, so
            // long retries do not block update or delete.
            mutex.withLock { executeUpdate(newShortcutData) }
        } catch (t: Throwable) {
            logger.error("Failure retrieving shortcuts from cloud: ${t.message}", t)
        }
    }

    private suspend fun retrieveFromCloud(): ShortcutData {
        // This policy always asks to retry. limitAttempts caps it at 25 attempts, after which the
        // last error reaches retrieveNewData's catch.
        val retryPolicy: RetryPolicy<Throwable> = { ContinueRetrying }
        return retry(
            retryPolicy
                    + limitAttempts(25)
                    + constantDelay(10000)
        ) {
            nortadorRestServicesClient.getRequestBuilder(routineServiceSubUrl).apply {
                method = HttpMethod.Get
            }.run {
                // The response body is read as text and decoded with default Json settings, which
                // reject unknown keys.
                HttpStatement(this, nortadorRestServicesClient.client).execute().body<String>().run {
                    with(Json.Default) {
                        decodeFromString<ShortcutData>(this@run)
                    }
                }
            }
        }
    }

    /**
     * The block runs while the lock is held. When the feature is disabled, the block is skipped
     * and the call returns Unit.
     */
    private suspend fun executeIfEnabled(block: () -> Unit) = mutex.withLock {
        if (config.applicationConfig.shortcutsFromCloudEnabled) block()
    }

    companion object {
        const val routineServiceSubUrl = "routine-service/routines/desktopapp"
        const val routineTeacherPortalSubUrl = "/tools/shortcuts"
        const val previousCommandActionParamName = "utterance"
        const val routineCloudAgent = "RoutineCloudAgent"
    }
}
