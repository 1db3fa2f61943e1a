/*
 * Lists identifiers for the buttons and escape actions of the tray, timer, toolbar, popup menu and
 * disambiguation views.
 */
package org.nortador.sharedui.utils

enum class ButtonId {
    TRAY_ICON,
    TIMER_PLAY_PAUSE,
    TIMER_MINIMIZE,
    TIMER_CLOSE,
    TIMER_ESCAPE,
    CHAT,
    HELP,
    EXPLORE,
    REMOTE_BUZZ,
    PROFILE,
    TOOLBAR_ESCAPE,
    TOOLBAR_POPUP_MENU_ESCAPE,
    DISAMBIGUATION_ESCAPE,
    XIO_BALL,
    QUIT,
    TERMS_AND_CONDITIONS,
    PRIVACY_POLICY,
    SUPPORT_INFORMATION,
    LOGIN_LOGOUT,
    CHANGE_REGION,
    DIAGNOSTIC,
    SCREEN_SELECTION
}
