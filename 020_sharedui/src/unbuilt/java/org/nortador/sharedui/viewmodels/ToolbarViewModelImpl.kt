/*
 * Holds a toolbar's view state and forwards its button presses to injected use cases. The state
 * pairs a popup menu list with login and license flags and sits in a state flow. That flow is
 * rebuilt whenever the login state's login/license pair changes. Each menu item carries its own
 * click lambda, so a menu click just runs it. The login item's disabled flag is read from the web
 * server status only when the list is built, so it refreshes only on a login-pair change.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.ButtonId
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.hasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class ToolbarViewModelImpl(
    private val openChatBotUseCase: OpenChatBotUseCase,
    private val openHelpUseCase: OpenHelpUseCase,
    private val buzzRemoteUseCase: BuzzRemoteUseCase,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    private val openLoginPage: OpenLoginPage,
    private val openLogoutPage: OpenLogoutPage,
    private val openTermsAndConditionsPage: OpenTermsAndConditionsPage,
    private val openPrivacyPolicyPage: OpenPrivacyPolicyPage,
    private val openSupportInformationPage: OpenSupportInformationPage,
    private val quitAppRequestUseCase: QuitAppRequestUseCase,
    viewModelScope: CoroutineScope
): ToolbarViewModel, BaseViewModelImpl(viewModelScope) {

    /**
     * Seeded from the current login values so the flow has a usable state before the collector
     * below first emits.
     */
    private val _toolbarState = MutableStateFlow(
        ToolbarViewState(
            createToolbarMenuItems(),
            observeLoginStateUseCase.isLoggedIn,
            observeLoginStateUseCase.hasValidLicense,
        )
    )

    init {
        // Collection runs in the scope handed to the base class, so it lasts only as long as that
        // scope.
        viewModelScope.launch {
            // Mapping to a pair plus distinctUntilChanged means other changes in loginState do not
            // rebuild the menu. For example, logging in with the license unchanged turns (false,
            // x) into (true, x), so the item text becomes "Log out".
            observeLoginStateUseCase.loginState
                .map { Pair(it.isLoggedIn, it.hasValidLicense) }
                .distinctUntilChanged()
                .collect { (isLoggedIn, hasValidLicense) ->
                _toolbarState.update { it.copy(createToolbarMenuItems(), isLoggedIn, hasValidLicense) }
            }
        }
    }
    /**
     * Exposed as a read-only StateFlow over the same mutable flow.
     */
    override val toolbarState: StateFlow<ToolbarViewState>
        get() = _toolbarState

    override fun openChatBot() {
        openChatBotUseCase()
    }

    override fun openHelp() {
        openHelpUseCase()
    }

    override fun buzzRemote() {
        buzzRemoteUseCase()
    }

    /**
     * The action is whatever lambda createToolbarMenuItems attached to the item.
     */
    override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
        item.onClick.invoke()
    }

    /**
     * Builds five items in a fixed order, with login/logout first. The login item is disabled for
     * any web server status other than Started.
     */
    private fun createToolbarMenuItems() = listOf(
        ToolbarPopupMenuItem(
            id = ButtonId.LOGIN_LOGOUT,
            text = getLoginLogoutMessage(observeLoginStateUseCase.isLoggedIn),
            disabled = observeWebServerStartedUseCase.webServerStatus.value != ObserveWebServerStartedUseCase.Status.Started,
            // The login state is read again when the item is clicked
            onClick = { getLoginLogoutAction(observeLoginStateUseCase.isLoggedIn).invoke() }
        ),
        ToolbarPopupMenuItem(
            id = ButtonId.QUIT,
            text = "Quit",
            disabled = false,
            onClick = { quitAppRequestUseCase() }
        ),
        ToolbarPopupMenuItem(
            id = ButtonId.TERMS_AND_CONDITIONS,
            text = "Terms and Conditions",
            disabled = false,
            onClick = { openTermsAndConditionsPage() }
        ),
        ToolbarPopupMenuItem(
            id = ButtonId.PRIVACY_POLICY,
            text = "Privacy Policy",
            disabled = false,
            onClick = { openPrivacyPolicyPage() }
        ),
        ToolbarPopupMenuItem(
            id = ButtonId.SUPPORT_INFORMATION,
            text = "About Nortador Origin",
            disabled = false,
            onClick = { openSupportInformationPage() }
        )
    )

    /**
     * Both Boolean cases are listed, so the when needs no else branch.
     */
    private fun getLoginLogoutMessage(userIsLoggedIn: Boolean) = when (userIsLoggedIn) {
        true -> "Log out"
        false -> "Log in"
    }

    /**
     * Returns the action instead of running it. The click lambda calls this with a fresh login
     * value and then invokes the result.
     */
    private fun getLoginLogoutAction(userIsLoggedIn: Boolean): () -> Unit = when (userIsLoggedIn) {
        true -> { { openLogoutPage() } }
        false -> { { openLoginPage() } }
    }

}
