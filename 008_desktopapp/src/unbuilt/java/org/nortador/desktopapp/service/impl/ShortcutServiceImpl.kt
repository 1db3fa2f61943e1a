/*
 * Keeps a local table of key-to-action shortcuts in step with a cloud service and runs the action
 * bound to a key. Local edits, logout and the cloud refresh all write through executeUpdate while
 * holding the same mutex, so a refresh and an edit cannot interleave their read-modify-write.
 * onRefresh starts a background coroutine that fetches with retries. Edits, logout and refresh
 * take effect only while the cloud shortcut flag in config is on. execute looks up the key, picks
 * an agent and dispatches, or shows an error that offers to open a portal page.
 */
package org.nortador.desktopapp.service.impl

import com.github.michaelbull.retry.ContinueRetrying
import com.github.michaelbull.retry.retry
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mu.KotlinLogging

import org.nortador.core.ClientCore
import org.nortador.core.GetActionDispatcher
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.storage.ShortcutAction
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.ShortcutDataDao
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents

class ShortcutServiceImpl(
    private val shortcutDataDao: ShortcutDataDao,
    internal val nortadorRestServicesClient: NortadorRestServicesClient,
    private val clientCore: Lazy<ClientCore>,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    internal val desktopWrapper: DesktopWrapper,
    internal val config: StageConfig
) : ShortcutService {

    /**
     * Last refresh coroutine, kept so onRefresh can tell whether one is still running.
     */
    private var onRefreshJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default)
    internal val logger = KotlinLogging.logger {}
    /**
     * Not reentrant: code already holding it must not lock it again.
     */
    private val mutex = Mutex()

    override suspend fun update(updatedShortcuts: ShortcutData) = executeIfEnabled {
        updateOperation { putAll(updatedShortcuts.actions) }
    }

    override suspend fun delete(deletedShortcuts: List<KeyCode>) = executeIfEnabled {
        updateOperation { deletedShortcuts.forEach { remove(it) } }
    }

    override fun onRefresh() {
        // True when no refresh has been launched yet or the last one has completed, so a running
        // refresh blocks a second launch.
        val sameCoroutineRunning = onRefreshJob?.isCompleted ?: true
        if (config.applicationConfig.shortcutsFromCloudEnabled && sameCoroutineRunning) {
            onRefreshJob = scope.launch {
                retrieveNewData()
            }
        }
    }

    override suspend fun onLogout() = executeIfEnabled {
        // The empty map is stored only if the DAO does not hold its defaults.
        executeUpdate(ShortcutData(emptyMap()))
    }

    /**
     * Copies the stored actions, applies the edit to the copy, then stores an immutable snapshot.
     * For example, deleting the only key yields an empty map, which executeUpdate treats under its
     * default rule.
     */
    private fun updateOperation(operation: MutableMap<KeyCode, ShortcutAction>.() -> Unit) {
        val currentShortcuts = shortcutDataDao.get().actions.toMutableMap()
        operation(currentShortcuts)
        executeUpdate(ShortcutData(actions = currentShortcuts.toMap()))
    }

    /**
     *  An empty map is only stored when the current shortcuts are not the default ones.
     */
    private fun executeUpdate(newShortcuts: ShortcutData) {
        // Non-empty data is always written. Empty data is written only over non-default data, so
        // defaults survive a logout or an empty cloud reply.
        if (newShortcuts.actions.isNotEmpty() || !shortcutDataDao.isDefault()) {
            shortcutDataDao.update(newShortcuts)
        }
    }

    override fun isAvailable(shortcut: KeyCode) = getActionFromShortcutKey(shortcut) != null

    override suspend fun execute(shortcut: KeyCode) {
        // A blank agent field falls back to getAgentForAction. If no dispatcher is registered
        // under that agent name, the chain yields null and executed becomes false. apply
        // dispatches, then run maps the dispatcher to true.
        val executed = getActionFromShortcutKey(shortcut)?.let { shortcutAction ->
            (clientCore.value as GetActionDispatcher)
                .getActionDispatcherForLocalDevice()[shortcutAction.agent.ifBlank { getAgentForAction(shortcutAction.action) }]
                ?.apply { dispatchAction(shortcutAction.action, shortcutAction.params) }
                ?.run { true }
        } ?: false
        if (!executed) {
            observeUserInputErrorEvents.render(
                message = Strings.SHORTCUT_SERVICE_MESSAGE_NOT_AVAILABLE,
                errorNotificationOption = ErrorNotificationOption(
                    actionMessage = Strings.SHORTCUT_SERVICE_LINK_NOT_AVAILABLE,
                )
                {
                    // Runs when the notification's action is chosen. It fetches a pairing URI for
                    // the portal shortcuts page and browses to it. Failures are only logged.
                    scope.launch {
                        runCatching {
                            val routineTeacherPortalUri =
                                nortadorRestServicesClient.getPairingUri(config.environmentConfig.teacherPortalBaseUrl + routineTeacherPortalSubUrl)
                            desktopWrapper.browse(URI(routineTeacherPortalUri))
                        }.onFailure { logger.error("Unexpected error when opening Teacher Portal shortcuts page: ${it.message}", it) }
                    }
                }
            )
        }
    }

    private fun getActionFromShortcutKey(shortcut: KeyCode) = shortcutDataDao.get().actions[shortcut]

    /**
     * The set is checked first. "TAKE_SCREENSHOT" maps to UserGesturesAgent's simple class name,
     * any name containing "TIMER" maps to "OriginTimer", and anything else maps to
     * BrowserAgent.NAME.
     */
    private fun getAgentForAction(actionName: String): String = when {
        actionName in setOf(
            "TAKE_SCREENSHOT",
            "MISSION_CONTROL",
            "FREEZE_SCREEN",
        ) -> UserGesturesAgent::class.simpleName!!

        actionName.contains("TIMER") -> "OriginTimer"
        else -> BrowserAgent.NAME
    }

    private suspend fun retrieveNewData() {
        // The fetch runs outside the lock, so minutes of retries never block local edits. Only the
        // write is locked. Any failure, including exhausted retries, is logged and dropped.
        runCatching {
            val newShortcutData = retrieveFromCloud()
            mutex.withLock {
                executeUpdate(newShortcutData)
            }
        }.onFailure { logger.error("Failure retrieving shortcuts from cloud: ${it.message}", it) }
    }

    private suspend fun retrieveFromCloud(): ShortcutData {
        // Retries on every Throwable. The added policies supply the stop condition and the delay.
        val retryPolicy: RetryPolicy<Throwable> = { ContinueRetrying }
        // Up to 25 attempts, 10 seconds apart
        return retry(retryPolicy + limitAttempts(25) + constantDelay(10000L)) {
            nortadorRestServicesClient.makeGetRequest<ShortcutData>(routineServiceSubUrl)
        }
    }

    /**
     * When the flag is off, the block is skipped silently but still waits for the lock.
     */
    private suspend fun executeIfEnabled(block: () -> Unit) {
        mutex.withLock {
            if (config.applicationConfig.shortcutsFromCloudEnabled) block()
        }
    }

    companion object {
        /**
         * Relative path handed to makeGetRequest.
         */
        const val routineServiceSubUrl = "routine-service/routines/desktopapp"
        /**
         * Appended to the teacher portal base URL, hence the leading slash.
         */
        const val routineTeacherPortalSubUrl = "/tools/shortcuts"
    }
}
