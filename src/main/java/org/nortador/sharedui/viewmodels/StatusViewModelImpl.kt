/*
 * Merges many independent status sources (connection, login, dongle, browser extension,
 * permissions, USB, web server, microphone, remote battery and button events) into one
 * ErrorViewState flow, and derives a tray icon state from it. The first state is a snapshot of
 * each source's current value at construction. After that, only the collectors launched by
 * startObserving keep it up to date. Every collector writes its own field through
 * MutableStateFlow.update, so concurrent writers do not lose each other's changes. Some
 * transitions also emit avatar events or diagnostic reports, and some connection and login changes
 * are delayed so that short drops right after start are not shown.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.avatarmanager.statedata.WifiConnectionErrorStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveProxyRequestCredentialsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenProxyCredentialsConfiguration
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import org.nortador.sharedui.viewmodels.usecases.TrayIconState
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 * Holds no logic of its own beyond wiring: the use cases supply flows and actions, and the scope
 * passed in owns every coroutine launched here, so cancelling that scope stops all observation.
 */
internal class StatusViewModelImpl(
    private val observeConnectionStateUseCase: ObserveConnectionStateUseCase,
    private val observeLoginState: ObserveLoginStateUseCase,
    private val observeProxyRequestCredentialsStateUseCase: ObserveProxyRequestCredentialsStateUseCase,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val observeBrowserExtensionConnectionStateUseCase: ObserveBrowserExtensionConnectionStateUseCase,
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val observeUsbAccessUseCase: ObserveUsbAccessUseCase,
    private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    private val observeRcuBatteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
    private val openGetBrowserExtensionPage: OpenGetBrowserExtensionPage,
    private val openLoginPage: OpenLoginPage,
    private val openProxyCredentialsConfiguration: OpenProxyCredentialsConfiguration,
    private val openAccessibilitySettings: OpenAccessibilitySettings,
    private val observeMicrophonePermissionsStateUseCase: ObserveMicrophonePermissionsStateUseCase,
    private val observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    private val statusDiagnosticEvents: StatusDiagnosticEvents,
    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope), StatusViewModel {

    companion object {
        /**
         * Both delays are in milliseconds, so a first disconnection must last 5.5 seconds before
         * it appears in errorState.
         */
        private const val EXTENSION_CONNECTION_ERROR_DELAY = 5500L
        private const val NORTADOR_CONNECTION_ERROR_DELAY = 5500L
    }

    /**
     * Built from .value reads only, so it reflects the moment of construction. For example, with a
     * logged-out user, hasValidLicense is true and isWifiConnected is true whatever the connection
     * state.
     */
    private val _errorState = MutableStateFlow(
        ErrorViewState(
            isWifiConnected = isWifiConnected(
                observeConnectionStateUseCase.isConnected,
                observeLoginState.loginState,
            ),
            isDongleConnected = observeDongleConnectionStateUseCase.isDongleConnected.value,
            tryToLogin = observeLoginState.isLoggedIn(),
            hasValidLicense = !observeLoginState.isLoggedIn() || observeLoginState.getHasValidLicense(),
            isRCUBatteryLevelOk = !observeRcuBatteryLevelUseCase.isLowLevel.value,
            hasAccessibilityPermission = observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.value,
            isUsbAccessAvailable = observeUsbAccessUseCase.isUsbAccessAvailable.value,
            webServerStatus = observeWebServerStartedUseCase.webServerStatus.value.toWebServerStatus(),
            isBrowserExtensionConnected = observeBrowserExtensionConnectionStateUseCase.isBrowserExtensionConnected.value,
            hasRecordPermissions = observeMicrophonePermissionsStateUseCase.hasRecordPermissions.value
        )
    )

    override val errorState: StateFlow<ErrorViewState>
        get() = _errorState

    /**
     * Created with no replay and no buffer, so an event emitted while nobody collects is dropped,
     * and emit suspends until every current subscriber has taken it.
     */
    private val _avatarEvent = MutableSharedFlow<BaseAvatarEvent>()

    override val avatarEvent: SharedFlow<BaseAvatarEvent>
        get() = _avatarEvent

    /**
     * Same no-replay flow as avatar events: a mic press sent before the UI subscribes is not
     * delivered later.
     */
    private val _isMicPressed = MutableSharedFlow<Boolean>()

    override val isMicPressed: SharedFlow<Boolean>
        get() = _isMicPressed

    /**
     * Because the first value is computed from _errorState directly and sharing starts eagerly,
     * trayIconState is valid at once. distinctUntilChanged keeps error changes that map to the
     * same icon from re-emitting.
     */
    override val trayIconState: StateFlow<TrayIconState> =
        errorState.map { errorViewState ->
            errorViewState.toTrayIconState()
        }.distinctUntilChanged().stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            _errorState.value.toTrayIconState()
        )

    init {
        // Launched at construction rather than in startObserving, so mic presses are forwarded
        // even if startObserving is never called.
        viewModelScope.launch {
            // Only MIC events pass. ButtonPressed sends true, and any other RCUEvent for that
            // button sends false.
            observeRCUEventsUseCase.rcuEvents.collect { pressed ->
                if (pressed.button == RCUButton.MIC) _isMicPressed.emit(pressed is RCUEvent.ButtonPressed)
            }
        }
    }

    /**
     * Each call launches a full new set of collectors in viewModelScope, all of which run until
     * the scope is cancelled.
     */
    override fun startObserving() {
        viewModelScope.launch {
            var isFirstLaunch = true

            // collectLatest cancels a pending delay when a new pair arrives. A reconnection within
            // NORTADOR_CONNECTION_ERROR_DELAY of the first disconnection therefore never surfaces
            // that disconnection. Later disconnections are applied at once because isFirstLaunch
            // is already false.
            observeConnectionStateUseCase.isConnected.combine(
                observeProxyRequestCredentialsStateUseCase.requestCredentials
            ) { isConnected, requestCredentials ->

                isConnected to requestCredentials
            }.collectLatest { (isConnected, requestCredentials) ->

                if (!isConnected && isFirstLaunch) {
                    // Only the first disconnection is reported after a delay.
                    isFirstLaunch = false
                    delay(NORTADOR_CONNECTION_ERROR_DELAY)
                }

                // Runs after the optional delay, so during the first 5.5-second wait errorState
                // still shows the earlier connection value.
                _errorState.update { currentState ->
                    currentState.copy(isWifiConnected = isConnected)
                }

                // Login is read at the moment this pair is handled. A login change on its own does
                // not re-run this block, only a new connection or credentials value does.
                if (observeLoginState.isLoggedIn()) {
                    handleLoggedInConnectionState(isConnected, requestCredentials)
                } else {
                    handleLoggedOutConnectionState(requestCredentials)
                }
                // Reported after the state write, so a first disconnection that collectLatest
                // cancels during its delay is never reported.
                statusDiagnosticEvents.cloudConnected(isConnected)
            }
        }

        viewModelScope.launch {
            observeDongleConnectionStateUseCase.isDongleConnected.collect { isDongleConnected ->
                _errorState.update { currentErrorState ->
                    currentErrorState.copy(isDongleConnected = isDongleConnected)
                }
            }
        }

        // This collector can only clear tryToLogin, since it ANDs with the current value. Setting
        // it to true is left to the delayed collector below.
        viewModelScope.launch {
            // A logged-out user is treated as licensed; a logged-in one needs a valid license.
            observeLoginState.loginState.collect { isLoggedIn ->
                _errorState.update { currentErrorState ->
                    currentErrorState.copy(
                        tryToLogin = currentErrorState.tryToLogin && isLoggedIn.isLoggedIn(),
                        hasValidLicense = !isLoggedIn.isLoggedIn() || isLoggedIn.getHasValidLicense()
                    )
                }
            }
        }

        viewModelScope.launch {
            // Each distinct (login, server) pair restarts a 10-second wait. If the server reports
            // Started at 0 s and the user logs in at 4 s, the first wait is cancelled. The new
            // pair then finds the user logged in, so no login page opens.
            observeLoginState.loginState.combine(observeWebServerStartedUseCase.webServerStatus) { loginState, status ->
                loginState to status
            }.distinctUntilChanged().collectLatest { (loginState, webServerStatus) ->
                delay(10000)
                // Both conditions are checked on the pair captured before the delay, not on fresh
                // values.
                if (webServerStatus.toWebServerStatus() == WebServerStatus.Started && !loginState.isLoggedIn()) {
                    openLoginPage()
                }
            }
        }

        // A true value is written and reported only after NORTADOR_CONNECTION_ERROR_DELAY, while
        // false is applied at once. If it turns false during the wait, collectLatest drops the
        // pending true.
        viewModelScope.launch {
            // Mapping to a Boolean and dropping repeats means license or other LoginState changes
            // do not restart the delay.
            observeLoginState.loginState.map { state ->
                state.isLoggedIn()
            }.distinctUntilChanged().collectLatest { tryToLogin ->
                if (tryToLogin) {
                    delay(NORTADOR_CONNECTION_ERROR_DELAY)
                }
                _errorState.update { currentErrorState ->
                    currentErrorState.copy(tryToLogin = tryToLogin)
                }

                // Sends the full current LoginState read after the delay, not the Boolean that
                // triggered this run.
                statusDiagnosticEvents.userLogin(observeLoginState.loginState.value)
            }
        }

        // True is written at once, and collectLatest cancels a pending delayed false if the
        // extension reconnects. isFirstLaunch is cleared before the delay, so even a cancelled
        // first drop makes every later drop immediate.
        viewModelScope.launch {
            var isFirstLaunch = true

            observeBrowserExtensionConnectionStateUseCase.isBrowserExtensionConnected.collectLatest {
                if (it) {
                    _errorState.update { currentErrorState ->
                        currentErrorState.copy(isBrowserExtensionConnected = true)
                    }
                } else {
                    // Only the first disconnection is reported after a delay.
                    if (isFirstLaunch) {
                        isFirstLaunch = false
                        delay(EXTENSION_CONNECTION_ERROR_DELAY)
                    }

                    _errorState.update { currentErrorState ->
                        currentErrorState.copy(isBrowserExtensionConnected = false)
                    }
                }

                // Sent after the state write, so it shares the same delay and cancellation as that
                // write.
                statusDiagnosticEvents.browserConnected(it)
            }
        }

        viewModelScope.launch {
            // Mirrors the permission flag straight into errorState with no delay, then reports it.
            observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.collect { hasAccessibilityPermission ->
                _errorState.update { currentErrorState ->
                    currentErrorState.copy(hasAccessibilityPermission = hasAccessibilityPermission)
                }
                statusDiagnosticEvents.accessKeyEvents(hasAccessibilityPermission)
            }
        }

        viewModelScope.launch {
            // Same direct mirror for USB access availability.
            observeUsbAccessUseCase.isUsbAccessAvailable.collect { isUsbAccessAvailable ->
                _errorState.update { currentErrorState ->
                    currentErrorState.copy(isUsbAccessAvailable = isUsbAccessAvailable)
                }
                statusDiagnosticEvents.usbAccess(isUsbAccessAvailable)
            }
        }

        viewModelScope.launch {
            // The raw status is converted with toWebServerStatus for errorState, while diagnostics
            // receive the unconverted value.
            observeWebServerStartedUseCase.webServerStatus.collect {
                _errorState.update { currentErrorState ->
                    currentErrorState.copy(webServerStatus = it.toWebServerStatus())
                }

                statusDiagnosticEvents.serverStatus(it)
            }
        }

        viewModelScope.launch {
            // Direct mirror of the record-permission flag.
            observeMicrophonePermissionsStateUseCase.hasRecordPermissions.collect {
                _errorState.update { currentErrorState ->
                    currentErrorState.copy(hasRecordPermissions = it)
                }

                statusDiagnosticEvents.accessMic(it)
            }
        }

        viewModelScope.launch {
            // The flag is inverted: a low-level value of true stores isRCUBatteryLevelOk = false.
            observeRcuBatteryLevelUseCase.isLowLevel.collect {
                _errorState.update { currentErrorState ->
                    currentErrorState.copy(isRCUBatteryLevelOk = !it)
                }
                // Emitted for every collected value, not only when the level is low. A null
                // batteryLevel is formatted as 0.
                emitAvatarEvent(
                    SoloAvatarEvent.BatteryLowLevelHasChanged(
                        message = Strings.BATTERY_LOW_LEVEL_MESSAGE.format(observeRcuBatteryLevelUseCase.batteryLevel.value ?: 0),
                        isBatteryLevelEnough = !it,
                    )
                )
            }
        }

    }

    /**
     * Launches a separate coroutine so a collector calling this does not suspend while subscribers
     * receive the event.
     */
    private fun emitAvatarEvent(event: BaseAvatarEvent) {
        viewModelScope.launch {
            _avatarEvent.emit(event)
        }
    }

    /**
     * Always emits an event, even when connected, so the UI can clear a shown error.
     */
    private fun handleLoggedInConnectionState(
        isConnected: Boolean,
        requestCredentials: List<String>
    ) {
        val wifiConnectionErrorStatus: WifiConnectionErrorStatus = when {
            isConnected -> WifiConnectionErrorStatus.NoError
            // isConnected is tested first, so pending credential requests are ignored while
            // connected. For example, isConnected false with one credentials entry gives
            // RequireProxyCredentials.
            requestCredentials.isNotEmpty() -> WifiConnectionErrorStatus.RequireProxyCredentials
            else -> WifiConnectionErrorStatus.Disconnected
        }

        // Only Disconnected uses the plain Wi-Fi message, while NoError and
        // RequireProxyCredentials carry the proxy message. isConnected tells them apart.
        emitAvatarEvent(
            SoloAvatarEvent.WifiConnectionStatusChanged(
                message = if (wifiConnectionErrorStatus == WifiConnectionErrorStatus.Disconnected) {
                    Strings.WIFI_DISCONNECTION_ERROR
                } else {
                    Strings.WIFI_DISCONNECTION_PROXY_ERROR
                },
                isConnected = wifiConnectionErrorStatus,
                dismissAfter = 10000,
                openProxyCredentialsConfigurationFunction = openProxyCredentialsConfiguration::invoke
            )
        )
    }

    /**
     * isConnected is not an input here, so a logged-out user never gets Disconnected. An empty
     * list gives NoError, and any entry gives RequireProxyCredentials.
     */
    private fun handleLoggedOutConnectionState(requestCredentials: List<String>) {
        val wifiConnectionErrorStatus: WifiConnectionErrorStatus = when {
            requestCredentials.isNotEmpty() -> WifiConnectionErrorStatus.RequireProxyCredentials
            else -> WifiConnectionErrorStatus.NoError
        }

        emitAvatarEvent(
            SoloAvatarEvent.WifiConnectionStatusChanged(
                message = Strings.WIFI_DISCONNECTION_PROXY_ERROR,
                isConnected = wifiConnectionErrorStatus,
                dismissAfter = 10000,
                openProxyCredentialsConfigurationFunction = openProxyCredentialsConfiguration::invoke
            )
        )
    }


    // A Wifi is ok if user is not logged in or when user is connected
    private fun isWifiConnected(
        connected: StateFlow<Boolean>,
        userLoggedIn: StateFlow<LoginState>
    ): Boolean {
        // Used only for the initial snapshot. Once startObserving runs, isWifiConnected is
        // overwritten with the raw connection value, whatever the login state.
        return !(userLoggedIn.value.isLoggedIn()) || connected.value
    }
}
