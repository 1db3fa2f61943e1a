/*
 * Toolbar view model that keeps one state flow holding the popup menu items and the login and
 * subscription flags. The state is built once at construction from the current login state. It is
 * rebuilt each time the combined login state, web-server status and locale change. Toolbar buttons
 * and menu items only forward to their use cases. The login item's label and enabled flag are
 * fixed when the list is built, but its click action checks the login state again at click time.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import org.nortador.core.spacecontextservice.model.LocalizationContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.ButtonId
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenDiagnosticPage
import org.nortador.sharedui.viewmodels.usecases.OpenScreenSelectionPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class ToolbarViewModelImpl(
  private val openChatBotUseCase: OpenChatBotUseCase,
  private val openHelpUseCase: OpenHelpUseCase,
  private val buzzRemoteUseCase: BuzzRemoteUseCase,
  private val observeLoginStateUseCase: ObserveLoginStateUseCase,
  private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
  private val openLoginPage: OpenLoginPage,
  private val openLogoutPage: OpenLogoutPage,
  private val openTeacherToolkitPage: OpenTeacherToolkitPage,
  private val openTermsAndConditionsPage: OpenTermsAndConditionsPage,
  private val openPrivacyPolicyPage: OpenPrivacyPolicyPage,
  private val openDiagnosticPage: OpenDiagnosticPage,
  private val openSupportInformationPage: OpenSupportInformationPage,
  private val quitAppRequestUseCase: QuitAppRequestUseCase,
  private val changeRegionUseCase: ChangeRegionUseCase,
  private val openScreenSelectionPage: OpenScreenSelectionPage,
  localizationContextFlow: StateFlow<LocalizationContext>,
  viewModelScope: CoroutineScope
) : BaseViewModelImpl(viewModelScope), ToolbarViewModel {

  /**
   * Seeded synchronously from the current login state, so toolbarState has a value before combine
   * has emitted anything.
   */
  private val _toolbarState = MutableStateFlow(
    ToolbarViewState(
      menuItems = createToolbarMenuItems(),
      isLoggedIn = observeLoginStateUseCase.isLoggedIn(),
      isUserSubscriptionValid = observeLoginStateUseCase.getHasValidLicense()
    )
  )
  /**
   * Exposed under the read-only StateFlow type, so only this class updates the state.
   */
  override val toolbarState: StateFlow<ToolbarViewState>
    get() = _toolbarState

  /**
   * This runs after _toolbarState is initialised because it is declared below it, and the
   * collector writes to that field.
   */
  init {
    // Rebuild the menu whenever the login state or the web server status changes
    viewModelScope.launch {
      // The status and locale stay in the triple even though collect ignores them. Without it,
      // distinctUntilChanged would drop web-server changes and the login item's enabled state
      // would go stale. combine emits only once both flows have a value.
      combine(
        observeLoginStateUseCase.loginState, observeWebServerStartedUseCase.webServerStatus, localizationContextFlow,
        transform = { state, status, locale ->
          Triple(
            first = state.isLoggedIn(),
            second = state.getHasValidLicense(),
            third = status to locale.locale
          )
        }
      )
        .distinctUntilChanged()
        .collect { (isLoggedIn, hasValidLicense, _) ->
          _toolbarState.update {
            // Menu items must be rebuilt rather than kept, because each item's title and disabled
            // flag are computed once when it is built. Copy keeps any other fields of the current
            // state as they are.
            it.copy(
              menuItems = createToolbarMenuItems(),
              isLoggedIn = isLoggedIn,
              isUserSubscriptionValid = hasValidLicense
            )
          }
        }
    }
  }

  /**
   * Each of the four direct toolbar actions below forwards to its use case without touching the
   * view state.
   */
  override fun openChatBot() {
    openChatBotUseCase.invoke()
  }

  override fun openHelp() {
    openHelpUseCase.invoke()
  }

  override fun buzzRemote() {
    buzzRemoteUseCase.invoke()
  }

  override fun openTeacherToolkit() {
    openTeacherToolkitPage.invoke()
  }

  /**
   * Runs the closure captured when the item was built. For the login item, that closure reads the
   * login state again, so the action matches the state at click time even if the title lags.
   */
  override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
    item.onClick.invoke()
  }

  /**
   * Returns eight items in a fixed order, and only the first depends on runtime state. Login state
   * is read from the use case, not from the collected tuple. The web-server status is read from
   * the flow's current value, so the result reflects whatever is current when the method is
   * called.
   */
  internal fun createToolbarMenuItems(): List<ToolbarPopupMenuItem> {
    return listOf(
      ToolbarPopupMenuItem(
        id = ButtonId.LOGIN_LOGOUT,
        title = getLoginLogoutMessage(observeLoginStateUseCase.isLoggedIn()),
        disabled = observeWebServerStartedUseCase.webServerStatus.value != ObserveWebServerStartedUseCase.Status.Started,
        onClick = {
          getLoginLogoutAction(observeLoginStateUseCase.isLoggedIn()).invoke()
        }
      ),
      ToolbarPopupMenuItem(
        id = ButtonId.QUIT,
        title = Strings.QUIT,
        onClick = {
          quitAppRequestUseCase.invoke()
        }
      ),
      ToolbarPopupMenuItem(
        id = ButtonId.CHANGE_REGION,
        title = Strings.CHANGE_REGION,
        onClick = {
          changeRegionUseCase.showChangeRegionFlow()
        }
      ),
      ToolbarPopupMenuItem(
        id = ButtonId.TERMS_AND_CONDITIONS,
        title = Strings.TERMS_AND_CONDITIONS,
        onClick = {
          openTermsAndConditionsPage.invoke()
        }
      ),
      ToolbarPopupMenuItem(
        id = ButtonId.PRIVACY_POLICY,
        title = Strings.PRIVACY_POLICY,
        onClick = {
          openPrivacyPolicyPage.invoke()
        }
      ),
      ToolbarPopupMenuItem(
        id = ButtonId.DIAGNOSTIC,
        title = Strings.DIAGNOSTIC,
        onClick = {
          openDiagnosticPage.invoke()
        }
      ),
      ToolbarPopupMenuItem(
        id = ButtonId.SCREEN_SELECTION,
        title = Strings.SCREEN_SELECTION,
        onClick = {
          openScreenSelectionPage.invoke()
        }
      ),
      ToolbarPopupMenuItem(
        id = ButtonId.SUPPORT_INFORMATION,
        title = Strings.SUPPORT_INFORMATION,
        onClick = {
          openSupportInformationPage.invoke()
        }
      )
    )
  }

  /**
   * For example, true gives Strings.LOG_OUT and false gives Strings.LOG_IN.
   */
  private fun getLoginLogoutMessage(userIsLoggedIn: Boolean) =
    if (userIsLoggedIn) Strings.LOG_OUT else Strings.LOG_IN

  /**
   * Returns the action as a lambda instead of running it, so the caller decides when to invoke it.
   */
  private fun getLoginLogoutAction(userIsLoggedIn: Boolean): () -> Unit =
    if (userIsLoggedIn) {
      {
        // When logged in, the logout page is opened with shouldShowDeviceDetectionPage set to
        // false.
        openLogoutPage.invoke(shouldShowDeviceDetectionPage = false)
      }
    } else {
      {
        // When not logged in, the login page is opened with no arguments.
        openLoginPage.invoke()
      }
    }
}
