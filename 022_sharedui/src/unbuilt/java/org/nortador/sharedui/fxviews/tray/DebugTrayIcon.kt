/*
 * Builds a tray-icon right-click menu in which each entry injects a fixed avatar event, a status
 * change or a UI toggle, so avatar states can be reached without real audio, cloud or dongle
 * input. The class extends TrayIcon, replaces its popup menu with this debug menu during
 * construction and detaches the base mouse listener. Most menu listeners call the supplied
 * changeAvatar callback directly on the AWT event thread. The timed test scenario instead runs as
 * a coroutine on the JavaFX thread, and currentJob tracks it so that a new click cancels the
 * previous run.
 */
package org.nortador.sharedui.fxviews.tray

import java.awt.MenuItem
import java.awt.PopupMenu

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.javafx.JavaFx

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.Warning

/**
 * Internal debug helper to trigger avatar events and debug statuses.
 */
internal class DebugTrayIcon(
    onAvatarChange: (BaseAvatarEvent) -> Unit,
    onTrayIconClicked: () -> Unit,
    private val onToggleToolbar: () -> Unit,
    private val onToggleTimer: () -> Unit
) : TrayIcon(onTrayIconClicked) {
    /**
     * Holds the last launched test-scenario coroutine. Only the Test Scenario listener reads and
     * replaces it, so each new run cancels the one before it starts.
     */
    private var currentJob: Job? = null

    /**
     * This runs before scope below is initialized, because property initializers and init blocks
     * execute in declaration order. It works only because createTrayMenu reads scope inside a
     * listener lambda, which fires after construction has finished. Touching scope directly while
     * the menu is being built would find it still null.
     */
    init {
        trayIcon.popupMenu = createTrayMenu(onAvatarChange)
        // Detaching the base class's mouseListener stops the base class's own mouse handling on
        // the icon. The Tray Ic Click menu item is then the path shown here to onTrayIconClicked.
        trayIcon.removeMouseListener(mouseListener)
    }

    /**
     * Dispatchers.JavaFx runs the scenario steps on the JavaFX application thread. SupervisorJob
     * keeps the scope usable if one launched job fails, so later clicks can still launch new runs.
     */
    private val scope = CoroutineScope(Dispatchers.JavaFx + SupervisorJob())

    /**
     * Each MenuItem wraps exactly one action. The popup's on-screen order follows the add calls at
     * the end, not the order in which the items are declared here.
     */
    private fun createTrayMenu(
        changeAvatar: (BaseAvatarEvent) -> Unit,
    ): PopupMenu {
        val contextMenu = PopupMenu()

        val hide = MenuItem("Hidden")
        hide.addActionListener { event ->
            event.actionCommand
            changeAvatar(BaseAvatarEvent.ClearToHidden)
        }

        val idle = MenuItem("Idle")
        idle.addActionListener { changeAvatar(BaseAvatarEvent.ClearToIdle) }

        val cs = MenuItem("Contextual Suggestion")
        cs.addActionListener {
            changeAvatar(
                BaseAvatarEvent.CloudResponseReceived("Contextual Suggestion", responseId = "123")
            )
        }

        val ut = MenuItem("User Transcript")
        ut.addActionListener { changeAvatar(BaseAvatarEvent.UserTranscriptReceived("User transcript", "1234")) }

        val cloudResponse = MenuItem("Cloud Response")
        cloudResponse.addActionListener {
            changeAvatar(
                BaseAvatarEvent.CloudResponseReceived("Cloud Response", responseId = "1234")
            )
        }

        val disambiguationResponse = MenuItem("Disambiguation page")
        disambiguationResponse.addActionListener {
            // This list has 11 items and the small variant below has 5, giving a long and a short
            // disambiguation list. Only Item 1 has an action: it emits ClearToIdle through the
            // same callback, so choosing it returns the avatar to idle.
            changeAvatar(
                BaseAvatarEvent.CloudResponseReceived(
                    "Cloud small",
                    listOf(
                        DisambiguationItem("Item 1") { changeAvatar(BaseAvatarEvent.ClearToIdle) },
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
                    ),
                    "1234"
                )
            )
        }

        val disambiguationResponseSmall = MenuItem("Disambiguation small")
        disambiguationResponseSmall.addActionListener {
            changeAvatar(
                BaseAvatarEvent.CloudResponseReceived(
                    "Cloud small",
                    listOf(
                        DisambiguationItem("Item 1") { },
                        DisambiguationItem("Item 2") { },
                        DisambiguationItem("Item 3") { },
                        DisambiguationItem("Item 4") { },
                        DisambiguationItem("Item 5") { }
                    ),
                    "1234"
                )
            )
        }

        val errorState = MenuItem("Error Notif")
        errorState.addActionListener {
            changeAvatar(
                BaseAvatarEvent.CloudErrorResponseReceived(
                    "Remote pairing lost!",
                    "1234"
                )
            )
        }

        // Unlike the other error items, this one sets duration explicitly to -1L and leaves the
        // second argument at its default.
        val errorIndefiniteState = MenuItem("Error Indefinite")
        errorIndefiniteState.addActionListener {
            changeAvatar(
                BaseAvatarEvent.CloudErrorResponseReceived(
                    "Error indefinite",
                    duration = -1L
                )
            )
        }

        // This item and the next two send the same error event and differ only in message length,
        // from two words up to a long repeated run.
        val errorState1 = MenuItem("Error Notif Short")
        errorState1.addActionListener {
            changeAvatar(
                BaseAvatarEvent.CloudErrorResponseReceived(
                    "Error 1",
                )
            )
        }

        val errorState2 = MenuItem("Error Notif Long")
        errorState2.addActionListener {
            changeAvatar(
                BaseAvatarEvent.CloudErrorResponseReceived(
                    "Error Error Error Error Error",
                )
            )
        }

        val errorState3 = MenuItem("Error very long")
        errorState3.addActionListener {
            changeAvatar(
                BaseAvatarEvent.CloudErrorResponseReceived(
                    "Error Notif Very Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long",
                )
            )
        }

        val startListening = MenuItem("StartListening")
        startListening.addActionListener {
            changeAvatar(
                BaseAvatarEvent.AudioListeningStarted
            )
        }

        val stopListening = MenuItem("StopListening")
        stopListening.addActionListener {
            changeAvatar(
                BaseAvatarEvent.AudioListeningStopped
            )
        }

        val warningState = MenuItem("Warning Toggle")
        warningState.addActionListener {
            // Cycles through Normal → Warning → Outage → Normal, so three clicks bring the state
            // back to where it started. The when has no else branch, so as an expression it must
            // cover every value that state can hold.
            state = when (state) {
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
        }

        val trayIconClick = MenuItem("Tray Ic Click")
        // Because the init block detached the mouse listener, this item is how onTrayIconClicked
        // is reached from this menu.
        trayIconClick.addActionListener {
            onTrayIconClicked.invoke()
        }

        val toggleOptions = MenuItem("Toggle Toolbar")
        toggleOptions.addActionListener {
            onToggleToolbar.invoke()
        }

        val backButtonClick = MenuItem("Back Button")
        backButtonClick.addActionListener {
            changeAvatar(BaseAvatarEvent.BackButtonPressed)
        }

        val overlayButtonClick = MenuItem("Overlay Button")
        overlayButtonClick.addActionListener {
            changeAvatar(BaseAvatarEvent.OverlayButtonPressed)
        }

        val toggleTimer = MenuItem("Start timer")
        toggleTimer.addActionListener {
            onToggleTimer.invoke()
        }

        val dongleConnected = MenuItem("Dongle Connected")
        // Both dongle items send the same string, and only the boolean differs: true for
        // Connected, false for Disconnected.
        dongleConnected.addActionListener {
            changeAvatar(SoloAvatarEvent.DongleConnectionStatusChanged(Strings.DONGLE_NOT_CONNECTED, true))
        }

        val dongleDisconnected = MenuItem("Dongle Disconnected")
        dongleDisconnected.addActionListener {
            changeAvatar(SoloAvatarEvent.DongleConnectionStatusChanged(Strings.DONGLE_NOT_CONNECTED, false))
        }

        val rcuFirmwareUpdateAvailable = MenuItem("RCU FW Available")
        rcuFirmwareUpdateAvailable.addActionListener {
            // The event carries two callbacks that both go through changeAvatar. The first emits
            // RCUFirmwareUpdateSuccess and the second emits ClearToIdle, so whichever one the
            // avatar invokes chains a follow-up event.
            changeAvatar(
                SoloAvatarEvent.RCUFirmwareUpdateAvailable(
                    { changeAvatar(SoloAvatarEvent.RCUFirmwareUpdateSuccess) },
                    { changeAvatar(BaseAvatarEvent.ClearToIdle) }
                )
            )
        }

        val rcuFirmwareUpdateFail = MenuItem("RCU FW Fail")
        rcuFirmwareUpdateFail.addActionListener {
            changeAvatar(
                SoloAvatarEvent.RCUFirmwareUpdateFailed
            )
        }

        val rcuFirmwareUpdateSuccess = MenuItem("RCU FW Success")
        rcuFirmwareUpdateSuccess.addActionListener {
            changeAvatar(
                SoloAvatarEvent.RCUFirmwareUpdateSuccess
            )
        }

        val testScenario = MenuItem("Test Scenario")
        testScenario.addActionListener {
            // Cancelling before relaunching keeps overlapping runs from interleaving their events.
            // A click at t=0 emits AudioListeningStarted, the transcript follows at about 2 s, and
            // the stop and response are sent back to back at about 4 s. A second click at 3 s
            // cancels the first run inside its second delay, so that run never sends its stop and
            // response, and the new run starts again from AudioListeningStarted.
            currentJob?.cancel()
            currentJob = scope.launch {
                // Plays a short listening/transcript/response sequence
                changeAvatar(BaseAvatarEvent.AudioListeningStarted)
                delay(2000)
                changeAvatar(BaseAvatarEvent.UserTranscriptReceived("User transcript", "1234"))
                delay(2000)
                changeAvatar(BaseAvatarEvent.AudioListeningStopped)
                changeAvatar(BaseAvatarEvent.CloudResponseReceived("Cloud Response", responseId = "1234"))
            }
        }

        // The add order defines the menu order. For example, errorIndefiniteState comes after
        // errorState3, and the listening items come after the timer item, even though they are
        // declared elsewhere.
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
