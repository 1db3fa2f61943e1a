/*
 * Builds a debug tray icon whose popup menu fires canned avatar events and UI callbacks by hand.
 * The constructor builds the menu once in init and detaches `mouseListener` from `trayIcon`. Most
 * entries call `changeAvatar` or a stored callback straight from their AWT action listener. "Test
 * Scenario" instead launches a coroutine on the JavaFX dispatcher that emits three events with
 * pauses, cancelling any earlier run first. "Warning Toggle" cycles `state` through three values.
 */
package org.nortador.sharedui.fxviews.tray

import java.awt.MenuItem
import java.awt.PopupMenu

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.Warning

/**
 * `onAvatarChange` is used only while the menu is built and is not kept as a property; the toolbar
 * and timer callbacks are stored because their menu entries call them later.
 */
class DebugTrayIcon(
    onAvatarChange: (BaseAvatarEvent) -> Unit,
    onTrayIconClicked: () -> Unit,
    private val onToggleToolbar: () -> Unit,
    private val onToggleTimer: () -> Unit
) : TrayIcon(onTrayIconClicked) {

    /**
     * `SupervisorJob` keeps one failed child from cancelling the scope, so later test runs can
     * still launch; `Dispatchers.JavaFx` runs each launched body on the JavaFX application thread.
     */
    private val scope = CoroutineScope(Dispatchers.JavaFx + SupervisorJob())
    /**
     * Holds the most recent "Test Scenario" run so the next click can cancel it; null until the
     * first click.
     */
    private var currentJob: Job? = null

    init {
        trayIcon.popupMenu = createTrayMenu(onAvatarChange)
        // Runs after the popup menu is attached, so that menu is the icon's response to clicks;
        // `onTrayIconClicked` stays reachable through the "Tray Ic Click" entry.
        trayIcon.removeMouseListener(mouseListener)
    }

    /**
     * Each listener closes over `changeAvatar`, so every entry sends its event through the same
     * callback given to the constructor.
     */
    private fun createTrayMenu(changeAvatar: (BaseAvatarEvent) -> Unit): PopupMenu {
        val contextMenu = PopupMenu()
        val hide = MenuItem("Hidden").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.ClearToHidden)
            }
        }
        val idle = MenuItem("Idle").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.ClearToIdle)
            }
        }
        val cs = MenuItem("Contextual Suggestion").apply {
            addActionListener {
                // Uses transcript ID "123", while the other cloud and transcript entries use
                // "1234".
                changeAvatar(BaseAvatarEvent.CloudResponseReceived("Contextual Suggestion", transcriptID = "123"))
            }
        }
        val ut = MenuItem("User Transcript").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.UserTranscriptReceived("User transcript", "1234"))
            }
        }
        val cloudResponse = MenuItem("Cloud Response").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.CloudResponseReceived("Cloud Response", transcriptID = "1234"))
            }
        }
        val disambiguationResponse = MenuItem("Disambiguation page").apply {
            addActionListener {
                // Eleven items, and only "Item 1" has an action: choosing it sends
                // `ClearToHidden`. The small variant below sends five items with no actions and
                // the same "Cloud small" text.
                val items = arrayOf(
                    DisambiguationItem("Item 1") { changeAvatar(BaseAvatarEvent.ClearToHidden) },
                    DisambiguationItem("Item 2") { },
                    DisambiguationItem("Item 3") { },
                    DisambiguationItem("Item 4") { },
                    DisambiguationItem("Item 5") { },
                    DisambiguationItem("Item 6") { },
                    DisambiguationItem("Item 7") { },
                    DisambiguationItem("Item 8") { },
                    DisambiguationItem("Item 9") { },
                    DisambiguationItem("Item 10") { },
                    DisambiguationItem("Item 11") { }
                )
                changeAvatar(BaseAvatarEvent.CloudResponseReceived("Cloud small", items.asList(), transcriptID = "1234"))
            }
        }
        val disambiguationResponseSmall = MenuItem("Disambiguation small").apply {
            addActionListener {
                val items = arrayOf(
                    DisambiguationItem("Item 1") {},
                    DisambiguationItem("Item 2") { },
                    DisambiguationItem("Item 3") { },
                    DisambiguationItem("Item 4") { },
                    DisambiguationItem("Item 5") { }
                )
                changeAvatar(BaseAvatarEvent.CloudResponseReceived("Cloud small", items.asList(), transcriptID = "1234"))
            }
        }
        val errorState = MenuItem("Error Notif").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.CloudErrorResponseReceived("Remote pairing lost!",transcriptID = "1234"))
            }
        }
        val errorIndefiniteState = MenuItem("Error Indefinite").apply {
            addActionListener {
                // The only error entry that sets `timeoutLength`; the short, long and very long
                // entries keep the default timeout and differ only in message length.
                changeAvatar(BaseAvatarEvent.CloudErrorResponseReceived("Error indefinite", timeoutLength = -1))
            }
        }
        val errorState1 = MenuItem("Error Notif Short").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.CloudErrorResponseReceived("Error 1"))
            }
        }
        val errorState2 = MenuItem("Error Notif Long").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.CloudErrorResponseReceived("Error Error Error Error Error"))
            }
        }
        val errorState3 = MenuItem("Error very long").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.CloudErrorResponseReceived("Error Notif Very Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long"))
            }
        }
        val startListening = MenuItem("StartListening").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.AudioListeningStarted)
            }
        }
        val stopListening = MenuItem("StopListening").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.AudioListeningStopped)
            }
        }
        val warningState = MenuItem("Warning Toggle").apply {
            addActionListener {
                // Cycles Normal to Warning to Outage and back to Normal. The `when` is an
                // expression with no `else`, so it must list every value `state` can hold.
                state = when(state) {
                    Normal -> Warning
                    Warning -> Outage
                    Outage -> Normal
                }
            }
        }
        val trayIconClick = MenuItem("Tray Ic Click").apply {
            addActionListener {
                onTrayIconClicked.invoke()
            }
        }
        val toggleOptions = MenuItem("Toggle Toolbar").apply {
            addActionListener {
                onToggleToolbar.invoke()
            }
        }
        val backButtonClick = MenuItem("Back Button").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.BackButtonPressed)
            }
        }
        val overlayButtonClick = MenuItem("Overlay Button").apply {
            addActionListener {
                changeAvatar(BaseAvatarEvent.OverlayButtonPressed)
            }
        }
        val toggleTimer = MenuItem("Start timer").apply {
            addActionListener {
                onToggleTimer.invoke()
            }
        }
        val dongleConnected = MenuItem("Dongle Connected").apply {
            addActionListener {
                // Both dongle entries pass the same `DONGLE_NOT_CONNECTED` string and differ only
                // in the boolean.
                changeAvatar(SoloAvatarEvent.DongleConnectionStatusChanged(Strings.DONGLE_NOT_CONNECTED,true))
            }
        }
        val dongleDisconnected = MenuItem("Dongle Disconnected").apply {
            addActionListener {
                changeAvatar(SoloAvatarEvent.DongleConnectionStatusChanged(Strings.DONGLE_NOT_CONNECTED, false))
            }
        }
        val rcuFirmwareUpdateAvailable = MenuItem("RCU FW Available").apply {
            addActionListener {
                // The event carries two callbacks. The first sends `RCUFirmwareUpdateInProgress`
                // and the second sends `ClearToHidden`, so the flow can continue from whatever
                // invokes them.
                changeAvatar(
                    SoloAvatarEvent.RCUFirmwareUpdateAvailable(
                        { changeAvatar(SoloAvatarEvent.RCUFirmwareUpdateInProgress()) },
                        { changeAvatar(BaseAvatarEvent.ClearToHidden) }
                    )
                )
            }
        }
        val rcuFirmwareUpdateFail = MenuItem("RCU FW Fail").apply {
            addActionListener {
                changeAvatar(SoloAvatarEvent.RCUFirmwareUpdateFailed)
            }
        }
        val rcuFirmwareUpdateSuccess = MenuItem("RCU FW Success").apply {
            addActionListener {
                changeAvatar(SoloAvatarEvent.RCUFirmwareUpdateSuccess)
            }
        }
        val testScenario = MenuItem("Test Scenario").apply {
            addActionListener {
                // Cancelling first lets only one sequence play at a time. Trace: a click at 0 ms
                // emits listening-started, with the transcript due at 500 ms and the response at
                // 560 ms. A second click at 300 ms cancels the pending `delay`, so the first run's
                // transcript never arrives and the timeline restarts from 300 ms.
                currentJob?.cancel()
                // Unlike the other entries, whose events fire on the AWT thread, these three
                // `changeAvatar` calls run on the JavaFX thread.
                currentJob = scope.launch {
                    changeAvatar(BaseAvatarEvent.AudioListeningStarted)
                    delay(500)
                    changeAvatar(BaseAvatarEvent.UserTranscriptReceived("User transcript", "1234"))
                    delay(60)
                    changeAvatar(BaseAvatarEvent.CloudResponseReceived("Cloud Response", transcriptID = "1234"))
                }
            }
        }
        // Menu order comes from these `add` calls, not from the declarations above. For example,
        // "Error Indefinite" appears after the three sized error entries, and the listening
        // entries come after "Start timer". There are 26 entries in all.
        contextMenu.run {
            add(hide)
            add(idle)
            add(cs)
            add(ut)
            add(cloudResponse)
            add(disambiguationResponse)
            add(disambiguationResponseSmall)
            add(errorState)
            add(errorState1)
            add(errorState2)
            add(errorState3)
            add(errorIndefiniteState)
            add(warningState)
            add(trayIconClick)
            add(toggleOptions)
            add(backButtonClick)
            add(overlayButtonClick)
            add(toggleTimer)
            add(startListening)
            add(stopListening)
            add(dongleConnected)
            add(dongleDisconnected)
            add(rcuFirmwareUpdateAvailable)
            add(rcuFirmwareUpdateFail)
            add(rcuFirmwareUpdateSuccess)
            add(testScenario)
        }
        // Returned once to init; the menu is not rebuilt afterwards, so each entry's event is
        // fixed for the icon's lifetime.
        return contextMenu
    }
}
