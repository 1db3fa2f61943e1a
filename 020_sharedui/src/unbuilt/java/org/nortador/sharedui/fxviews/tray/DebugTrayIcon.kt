/*
 * Builds a debug tray icon whose popup menu fires canned avatar events, toolbar and timer toggles,
 * tray-state changes and a timed scripted sequence, so UI states can be driven by hand. The init
 * block builds the menu through createTrayMenu and attaches it. Each menu item's action listener
 * then calls the injected onAvatarChange or another callback when selected. The scope and
 * currentJob fields are declared after init but are read only inside listeners, which run after
 * construction has finished, so they are set by then.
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
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.TrayIconState
import org.nortador.sharedui.viewmodels.usecases.Warning

/**
 * onAvatarChange is passed straight into createTrayMenu rather than stored, while the toolbar and
 * timer callbacks are kept as private fields for their menu items.
 */
class DebugTrayIcon(
    onAvatarChange: (BaseAvatarEvent) -> Unit,
    onTrayIconClicked: () -> Unit,
    private val onToggleToolbar: () -> Unit,
    private val onToggleTimer: () -> Unit
) : TrayIcon(onTrayIconClicked) {
    init {
        // Every listener built here closes over onAvatarChange, so the callback lives on through
        // the menu items rather than as a field of this class.
        trayIcon.popupMenu = createTrayMenu(onAvatarChange)

        // Detaches mouseListener from the AWT tray icon, leaving the popup menu as the way to
        // drive it; the click callback is still reachable through the Tray Ic Click item.
        trayIcon.removeMouseListener(mouseListener)
    }

    /**
     * Scripted events launched here run on the JavaFX application thread, while every other item
     * calls changeAvatar directly from the AWT event thread. SupervisorJob keeps a failed run from
     * cancelling the scope, so later runs can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.JavaFx + SupervisorJob())
    /**
     * Holds the most recent Test Scenario run; null until that item is first selected.
     */
    private var currentJob: Job? = null

    /**
     * Creates one MenuItem per debug action, each with a single action listener, then adds them in
     * a fixed order. Display order follows the add calls at the end, not the order of declaration.
     */
    private fun createTrayMenu(changeAvatar: (BaseAvatarEvent) -> Unit): PopupMenu {
        val contextMenu = PopupMenu()

        // Hidden and Idle send parameterless clear events, with no payload.
        val hide = MenuItem("Hidden").apply {
            addActionListener {
                val actionCommand = it.actionCommand
                changeAvatar(BaseAvatarEvent.ClearToHidden)
            }
        }
        val idle = MenuItem("Idle").apply {
            addActionListener { changeAvatar(BaseAvatarEvent.ClearToIdle) }
        }
        val cs = MenuItem("Contextual Suggestion").apply {
            addActionListener {
                // Uses the same event type as Cloud Response, differing only in its text and id.
                val response = BaseAvatarEvent.CloudResponseReceived("Contextual Suggestion", id = "123")
                changeAvatar(response)
            }
        }
        val ut = MenuItem("User Transcript").apply {
            addActionListener {
                // Sends a transcript event with fixed text and id, the same one the Test Scenario
                // sends as its second step.
                val response = BaseAvatarEvent.UserTranscriptReceived("User transcript", "1234")
                changeAvatar(response)
            }
        }
        val cloudResponse = MenuItem("Cloud Response").apply {
            addActionListener {
                val response =
                    BaseAvatarEvent.CloudResponseReceived("Cloud Response", id = "1234")
                changeAvatar(response)
            }
        }

        val disambiguationResponse = MenuItem("Disambiguation page").apply {
            addActionListener {
                val modeText = "Cloud small"

                // only the first item reacts when selected
                val disambiguationList = listOf(
                    DisambiguationItem("Item 1") {
                        changeAvatar(BaseAvatarEvent.ClearToHidden)
                    },
                    DisambiguationItem("Item 2") {},
                    DisambiguationItem("Item 3") {},
                    DisambiguationItem("Item 4") {},
                    DisambiguationItem("Item 5") {},
                    DisambiguationItem("Item 6") {},
                    DisambiguationItem("Item 7") {},
                    DisambiguationItem("Item 8") {},
                    DisambiguationItem("Item 9") {},
                    DisambiguationItem("Item 10") {},
                    DisambiguationItem("Item 11") {}
                )

                // Eleven items are attached here, against five in the small variant, with the same
                // response text in both.
                val avatarEvent = BaseAvatarEvent.CloudResponseReceived(
                    responseText = modeText,
                    disambuguation = disambiguationList,
                    id = "1234"
                )

                changeAvatar(avatarEvent)
            }
        }

        val disambiguationResponseSmall = MenuItem("Disambiguation small").apply {
            addActionListener {
                val modeText = "Cloud small"

                val disambiguation = listOf(
                    "Item 1",
                    "Item 2",
                    "Item 3",
                    "Item 4",
                    "Item 5",
                )

                // Each label is wrapped with an empty callback, so selecting any of these five
                // items does nothing.
                val disambiguationList = disambiguation.map {
                    DisambiguationItem(it) {}
                }.toMutableList()

                val avatarEvent = BaseAvatarEvent.CloudResponseReceived(
                    responseText = modeText,
                    disambuguation = disambiguationList.toList(),
                    id = "1234"
                )

                changeAvatar(avatarEvent)
            }
        }

        val errorState = MenuItem("Error Notif").apply {
            addActionListener {
                // Passes only the message and an id; the short, long and very long items below
                // pass the message alone.
                changeAvatar(
                    BaseAvatarEvent.CloudErrorResponseReceived(
                        "Remote pairing lost!", "1234")
                )
            }
        }

        val errorIndefiniteState = MenuItem("Error Indefinite").apply {
            addActionListener {
                changeAvatar(
                    BaseAvatarEvent.CloudErrorResponseReceived("Error indefinite",null,-1)
                )
            }
        }

        val errorState1 = MenuItem("Error Notif Short").apply {
            addActionListener {
                changeAvatar(
                    BaseAvatarEvent.CloudErrorResponseReceived("Error 1")
                )
            }
        }

        val errorState2 = MenuItem("Error Notif Long").apply {
            addActionListener {
                changeAvatar(
                    BaseAvatarEvent.CloudErrorResponseReceived("Error Error Error Error Error")
                )
            }
        }

        val errorState3 = MenuItem("Error very long").apply {
            addActionListener {
                changeAvatar(
                    BaseAvatarEvent.CloudErrorResponseReceived("Error Notif Very Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long")
                )
            }
        }

        val startListening = MenuItem("StartListening").apply {
            addActionListener {
                // Start and stop listening send parameterless audio events, also used as the first
                // step of the Test Scenario.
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
                // Cycles the inherited state through three values: Normal becomes Warning, Warning
                // becomes Outage, and Outage returns to Normal, so three selections bring it back
                // to where it began. The when has no else branch, so a new TrayIconState subtype
                // would stop this from compiling until a branch is added.
                var targetState = state
                val newState: TrayIconState = when (targetState) {
                    Normal -> {
                        Warning
                    }
                    Warning -> {
                        Outage
                    }
                    Outage -> {
                        Normal
                    }
                }
                targetState = newState
                state = targetState
            }
        }

        val trayIconClick = MenuItem("Tray Ic Click").apply {
            addActionListener {
                // Calls the click callback directly, since the mouse listener that might otherwise
                // react to clicks was removed in init.
                onTrayIconClicked()
            }
        }

        val toggleOptions = MenuItem("Toggle Toolbar").apply {
            addActionListener {
                // Toolbar and timer items just invoke their callbacks with no arguments.
                onToggleToolbar()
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
                onToggleTimer()
            }
        }

        val dongleConnected = MenuItem("Dongle Connected").apply {
            addActionListener{
                // Both dongle items send the same message text and differ only in the boolean
                // flag, true here and false below.
                changeAvatar(
                    SoloAvatarEvent.DongleConnectionStatusChanged(
                        "USB receiver disconnected. Connect to use Nortador Origin.",true)
                )
            }
        }

        val dongleDisconnected = MenuItem("Dongle Disconnected").apply {
            addActionListener{
                changeAvatar(
                    SoloAvatarEvent.DongleConnectionStatusChanged(
                        "USB receiver disconnected. Connect to use Nortador Origin.",false)
                )
            }
        }

        val rcuFirmwareUpdateAvailable = MenuItem("RCU FW Available").apply {
            addActionListener{
                changeAvatar(
                    SoloAvatarEvent.RCUFirmwareUpdateAvailable(
                      onUpdate = {changeAvatar(SoloAvatarEvent.RCUFirmwareUpdateInProgress())},
                        onLaterClicked = {changeAvatar(BaseAvatarEvent.ClearToHidden)}
                    )
                )
            }
        }

        val rcuFirmwareUpdateFail = MenuItem("RCU FW Fail").apply {
            addActionListener{
                // Failure and success are parameterless events, sent with no progress step before
                // them.
                changeAvatar(SoloAvatarEvent.RCUFirmwareUpdateFailed)
            }
        }

        val rcuFirmwareUpdateSuccess = MenuItem("RCU FW Success").apply {
            addActionListener{
                changeAvatar(SoloAvatarEvent.RCUFirmwareUpdateSuccess)
            }
        }

        val testScenario = MenuItem("Test Scenario").apply {
            addActionListener {
                // Cancelling the previous run first means repeated clicks restart the sequence
                // instead of interleaving two runs; on the first click currentJob is null and
                // nothing is cancelled.
                currentJob?.cancel()
                currentJob = scope.launch {
                    changeAvatar(BaseAvatarEvent.AudioListeningStarted)
                    // With these delays the transcript arrives about 500 ms after listening starts
                    // and the cloud response about 560 ms after the click. A cancel during either
                    // delay stops the remaining events.
                    delay(500)

                    val response = BaseAvatarEvent.UserTranscriptReceived("User transcript", "1234")
                    changeAvatar(response)

                    delay(60)
                    changeAvatar(
                        BaseAvatarEvent.CloudResponseReceived("Cloud Response", id = "1234")
                    )
                }
            }
        }

        // Menu order differs from declaration order: the indefinite error item follows the very
        // long one, and start and stop listening come after the timer item.
        contextMenu.add(hide)
        contextMenu.add(idle)
        contextMenu.add(cs)
        contextMenu.add(ut)
        contextMenu.add(cloudResponse)
        contextMenu.add(disambiguationResponse)
        contextMenu.add(disambiguationResponseSmall)
        contextMenu.add(errorState)
        contextMenu.add(errorState1)
        contextMenu.add(errorState2)
        contextMenu.add(errorState3)
        contextMenu.add(errorIndefiniteState)
        contextMenu.add(warningState)
        contextMenu.add(trayIconClick)
        contextMenu.add(toggleOptions)
        contextMenu.add(backButtonClick)
        contextMenu.add(overlayButtonClick)
        contextMenu.add(toggleTimer)
        contextMenu.add(startListening)
        contextMenu.add(stopListening)
        contextMenu.add(dongleConnected)
        contextMenu.add(dongleDisconnected)
        contextMenu.add(rcuFirmwareUpdateAvailable)
        contextMenu.add(rcuFirmwareUpdateFail)
        contextMenu.add(rcuFirmwareUpdateSuccess)
        contextMenu.add(testScenario)
        return contextMenu
    }
}
