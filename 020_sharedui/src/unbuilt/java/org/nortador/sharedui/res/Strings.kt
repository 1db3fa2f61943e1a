/*
 * Holds the user-facing English texts as compile-time constants, grouped by area: errors and
 * reminders, updates, subscription and remote, dialogs, exit confirmation, toolbar links, tutorial
 * prompts, status bar actions and the splash text. Each entry is a const val, so its value is
 * inlined wherever it is used, and callers must be rebuilt after a text changes. Some dialog
 * messages contain embedded line breaks and a positional format argument.
 */
package org.nortador.sharedui.res

object Strings{

    // error/reminder message
    const val DONGLE_NOT_CONNECTED = "USB receiver disconnected. Connect to use Nortador Origin."
    const val WIFI_DISCONNECTION_ERROR = "Nortador cannot connect. Contact your IT admin to check your network setup."
    const val USER_NOT_LOGGED_IN_ERROR_MESSAGE = "You’re logged out."
    const val BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE = "Nortador Chrome Extension needed for browser control."

    /**
     * The first message asks for the permission. The reminder only asks for a restart after the
     * permission has been granted. The failed message covers a restart the app could not perform
     * itself.
     */
    const val ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE = "Accessibility services access needed to control this computer. Please enable, then restart the app."
    const val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_MESSAGE = "Please restart the Nortador Origin app after granting the accessibility permissions."
    const val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_BUTTON = "Restart"
    const val ACCESSIBILITY_PERMISSIONS_RESTART_FAILED_MESSAGE = "Restart failed. Please restart the Nortador Origin app manually."
    const val USB_ACCESS_NOT_AVAILABLE_MESSAGE = "Nortador is unable to detect if a USB receiver is connected. Please restart the app or contact your IT admin for further assistance."

    /**
     * These are two different texts for a web server that fails to start: one names the other app
     * as the cause, and the other is the generic fallback. DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE
     * repeats the fallback with line breaks for use in a dialog.
     */
    const val WEB_SERVER_START_SC_FAILED_MESSAGE = "Nortador Symphony Classroom app is preventing Nortador Origin app from fully starting. Please quit both apps and start Nortador Origin app again."
    const val WEB_SERVER_START_UNKNOWN_FAILED_MESSAGE = "Internal error: web server failed to start. Please restart the app or contact your IT admin for further assistance."
    const val MIC_PERMISSIONS_NOT_GRANTED_MESSAGE = "Nortador Origin would like to access your microphone. Please enable, then restart the app."
    const val MIC_NOT_DETECTED = "Microphone not detected."

    // firmware and software updates
    const val FIRMWARE_UPDATE_AVAILABLE = "Firmware update available."
    const val FIRMWARE_UPDATE_PROCESSING_MESSAGE = "Update in progress. Please do not use your remote, remove your Nortador dongle, or shutdown your computer until complete."
    const val FIRMWARE_UPDATE_FAILED_MESSAGE = "Firmware update failed. Nortador will retry tomorrow."
    const val FIRMWARE_UPDATE_SUCCESSFUL_MESSAGE = "Firmware successfully updated!"
    const val SOFTWARE_UPDATE_SUCCESSFUL_MESSAGE = "Nortador Origin successfully updated"

    // subscription
    const val USER_WITHOUT_VALID_SUBSCRIPTION = "Subscription not detected. Contact your admin to subscribe."

    // rcu
    const val RCU_INACTIVE_NO_LOGIN = "Please log in to use Nortador"
    /**
     * This differs from USER_WITHOUT_VALID_SUBSCRIPTION by also stating that the remote has been
     * disabled.
     */
    const val RCU_INACTIVE_WITHOUT_VALID_SUBSCRIPTION = "Subscription not detected. Remote has been disabled. Contact your admin to renew or subscribe."
    const val RCU_INSTALL_FIND_MY_REMOTE_MESSAGE = "Permissions are needed to use \"Find my remote\"."
    const val RCU_INSTALL_FIND_MY_REMOTE_ACTION = "Grant permissions"

    // titles
    const val DIALOG_FATAL_ERROR_TITLE = "Fatal error"
    const val DIALOG_INFORMATION_TITLE = "Action needed"

    // buttons
    const val DIALOG_FATAL_ERROR_BUTTON = "Close Nortador"
    const val DIALOG_INFORMATION_BUTTON = "OK"

    // dialog messages
    const val DIALOG_WRONG_ARCHITECTURE_MESSAGE = "This Nortador app is not compatible with your\nprocessor architecture. Contact your admin to\ndownload the %1\$s Mac app."
    /**
     * The dollar sign is escaped, so the text holds the Formatter specifier %1$s, which
     * String.format fills with its first argument. The architecture and crash messages work the
     * same way.
     */
    const val DIALOG_UNSUPPORTED_PRODUCT_TYPE_MESSAGE = "Product type %1\$s is not implemented.\nExiting the application."
    const val DIALOG_OTHER_INSTANCE_ORIGIN_MESSAGE = "Multiple instances of the Nortador App are running.\nPlease ensure there is only one instance running.\nContact support@vendor.example if the problem persists."
    /**
     * Dialog messages break their lines with \n inside the text, so the line width is fixed here
     * and not by the dialog.
     */
    const val DIALOG_OTHER_INSTANCE_SC_MESSAGE = "The Nortador Symphony app is detected. Please\nquit it to launch the Origin app."
    const val DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE = "Internal error: web server failed to start.\nPlease restart the app or contact your\nIT admin for further assistance."
    const val DIALOG_RCU_FROZEN_MESSAGE = "Remote is not responding.\nExiting the application."
    /**
     * A blank line sets the error code apart, and the code is filled in from the first format
     * argument.
     */
    const val DIALOG_CRASH_MESSAGE = "Nortador Origin has quit unexpectedly.\nPlease relaunch the app.\n\nError code: %1\$s"

    // macos startup
    const val MACOS_STARTUP_ITEM_MESSAGE = "Nortador Origin will launch on startup. Manage in computer settings."

    // exit confirmation dialog texts
    const val EXIT_CONFIRMATION_TITLE = "Nortador Origin"
    const val EXIT_CONFIRMATION_MESSAGE = "Are you sure you want to quit the Nortador app? Voice requests and some remote control functions will no longer work."
    /**
     * EXIT_CONFIRMATION_BUTTON_QUIT and QUIT hold the same text but are separate constants, so
     * editing one leaves the other unchanged.
     */
    const val EXIT_CONFIRMATION_BUTTON_QUIT = "Quit"
    const val EXIT_CONFIRMATION_BUTTON_CANCEL = "Cancel"

    /** buttons etc that cannot be categorised */

    const val LOG_IN = "Log in"
    const val LOG_OUT = "Log out"

    const val ENABLE = "Enable"

    const val ALLOW = "Allow"
    const val GET_HELP = "Get help"

    const val INSTALL = "Install"
    const val QUIT = "Quit"

    /** TOOLBAR_LIB_STRING */

    const val TERMS_AND_CONDITIONS = "Terms and Conditions"
    const val PRIVACY_POLICY = "Privacy Policy"
    /**
     * Despite its name, this constant holds the About label shown alongside the two legal links.
     */
    const val SUPPORT_INFORMATION = "About Nortador Origin"

    /** ftue dialog prompts */
    const val FTUE_DONGLE_PROMPT = "Connect USB receiver to start tutorial"
    const val FTUE_LOG_IN_PROMPT = "Please log in to begin tutorial"
    /**
     * The tutorial prompts cover three preconditions: a receiver is connected, the user is logged
     * in, and a valid license exists.
     */
    const val FTUE_LICENSE_PROMPT = "We do not detect a valid license. Please contact your administrator."


    // reminder status bar texts
    const val DISMISS_REMINDER = "Dismiss"
    /**
     * These are the labels for the two actions on a reminder in the status bar.
     */
    const val OPEN_LINK_REMINDER = "Open"

    // splashscreen
    const val SPLASHSCREEN_WELCOME_TEXT = "Nortador is loading ... "
}
