package org.nortador.desktopapp.coresdk.rcu.impl

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import mu.KotlinLogging
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase

class NativeHookButtonProvider(
    private val mapper: KeyStrokeToKeyCodeMapper,
    private val processor: KeyEventDispatcher,
    private val accessibilityPermissionsRestartReminderUseCase: AccessibilityPermissionsRestartReminderUseCase,
    private val hookRegister: HookRegister = DefaultHookRegister,
    private val keystrokeProcessorScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
): NativeButtonProvider, NativeKeyListener {

    private val logger = KotlinLogging.logger { }

    private val nativeHookLibPathProperty = "jnativehook.lib.path"

    private lateinit var pushNativeEvent: (NativeKeyStrokeEvent) -> Unit

    /**
     * callbackFlow is cold, so this block runs, and pushNativeEvent is assigned, only once
     * initializeNativeEventFlow starts collecting.
     */
    private val nativeEventFlow = callbackFlow {
        pushNativeEvent = { nativeKeyStrokeEvent ->
            keystrokeProcessorScope.launch { send(nativeKeyStrokeEvent) }
        }

        // Keeps the flow open until the collecting job is cancelled.
        awaitClose()
    }

    private var nativeEventCollectingJob: Job? = null

    override suspend fun register(nativeLibrariesDir: String): Boolean {
        // Any exception gives false, flags the restart reminder and counts a metric instead of
        // propagating.
        return runCatching {
            // Collection must start first, or the wait loop below never ends.
            initializeNativeEventFlow()

            logger.debug { "Registering native hook" }

            // The library path property is set before the hook is registered.
            setJNativeHookLibDir(nativeLibrariesDir = nativeLibrariesDir)

            // The push function is set only once the callback flow starts being collected
            while (this::pushNativeEvent.isInitialized.not()) {
                // Polls every 20 ms with no upper bound.
                delay(20)
            }

            hookRegister.registerNativeHook()

            logger.debug { "Adding listener" }
            // Added only after pushNativeEvent exists, so the key callbacks never see it
            // uninitialized.
            hookRegister.addNativeKeyListener(listener = this)

            accessibilityPermissionsRestartReminderUseCase.keyboardHookRegistrationFailed(failed = false)
        }.onFailure { e ->
            logger.error("Error registering native hook: ${e.message}", e)

            accessibilityPermissionsRestartReminderUseCase.keyboardHookRegistrationFailed(failed = true)
        }.isSuccess
    }

    override fun nativeKeyPressed(nativeEvent: NativeKeyEvent) {
        pushNativeEvent(NativeKeyStrokeEvent(keyStroke = nativeEvent.keyCode, keyAction = KeyEventAction.Down))
    }

    override fun nativeKeyReleased(nativeEvent: NativeKeyEvent) {
        pushNativeEvent(NativeKeyStrokeEvent(keyStroke = nativeEvent.keyCode, keyAction = KeyEventAction.Up))
    }

    internal data class NativeKeyStrokeEvent(val keyStroke: Int, val keyAction: KeyEventAction)

    private fun initializeNativeEventFlow() {
        nativeEventCollectingJob = keystrokeProcessorScope.launch {
            nativeEventFlow.collect { processEvent(it) }
        }
    }

    internal suspend fun processEvent(event: NativeKeyStrokeEvent) {
        // Failures are caught per event, so one bad key doesn't end the collection.
        runCatching {
            mapper.map(event.keyStroke, event.keyAction).let {
                // Keys the mapper can't map are dropped.
                if (it.keyCode != KeyCode.UNDEFINED) {
                    processor.dispatch(it)
                }
            }
        }.onFailure { e ->
            logger.error("Error processing key event: ${e.message}", e)
        }
    }

    private fun setJNativeHookLibDir(nativeLibrariesDir: String) {
        System.setProperty(nativeHookLibPathProperty, nativeLibrariesDir)
    }
}
