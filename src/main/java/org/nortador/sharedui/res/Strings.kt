/*
 * Supplies the application's user-facing text by reading keys from the Java resource bundle family
 * "strings/strings". Every exposed property is a computed getter that passes a fixed key to one
 * private lookup, so nothing is cached per property and each read reflects whichever bundle is
 * current. setLocale swaps the locale-specific bundle held in shared mutable state. A second
 * bundle, loaded once for the JVM default locale, answers whenever no locale has been set or the
 * chosen bundle cannot supply a key. Text read before a setLocale call stays in the old language.
 */
package org.nortador.sharedui.res

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * As a Kotlin object, the state below is created on the first access to any non-const member,
 * setLocale included, so the default bundle is always loaded before a locale bundle is assigned.
 * If the base bundle cannot be found at that point, the MissingResourceException from getBundle
 * surfaces as an ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
 */
object Strings {

  /**
   * Base name passed to ResourceBundle.getBundle. With the standard control it resolves to
   * classpath resources such as strings/strings.properties plus locale-suffixed variants like
   * strings/strings_fr.properties or strings/strings_fr_CA.properties, or to a class with the
   * matching name. A key present in none of the reachable files makes its getter throw when read.
   */
  private const val BASE_NAME = "strings/strings"

  /**
   * Replaces the bundle used for all later lookups. For Locale("fr", "CA") getBundle tries
   * strings_fr_CA, then strings_fr, and only if neither exists the JVM default locale's files,
   * before settling on the base file; the bundle it finds is chained to its less specific parents.
   * getBundle caches loaded bundles, so repeated calls with the same locale do not reread files.
   */
  fun setLocale(locale: Locale) {
    // If nothing matches, getBundle throws MissingResourceException before the assignment, so the
    // exception reaches the caller and the previous bundle (or null) stays in place. The
    // assignment swaps the reference in one step, and lookups already running keep the bundle they
    // captured.
    resourceBundle = ResourceBundle.getBundle(BASE_NAME, locale)
  }


  /**
   * Loaded once, during object initialization, for whatever Locale.getDefault() returns at that
   * moment; later changes to the JVM default locale do not reload it. It is the only source while
   * resourceBundle is null and the second chance when the locale bundle lacks a key.
   */
  private val defaultBundle = ResourceBundle.getBundle(BASE_NAME)

  /**
   * Null until the first successful setLocale call, and nothing here sets it back to null.
   * getStringFromBundle reads it on every property access.
   */
  private var resourceBundle: ResourceBundle? = null


  /**
   * Each property uses a custom getter rather than a stored value, so the lookup runs on every
   * read. Reading UNKNOWN_COLOR after setLocale(Locale.GERMAN) returns the German text if the
   * German files define it, while code that stored the result earlier keeps the old string.
   */
  val UNKNOWN_COLOR: String
    get() = getStringFromBundle("unknown_color")

  val UNKNOWN_TOOL: String
    get() = getStringFromBundle("unknown_tool")

  val NORTADOR_ORIGIN: String
    get() = getStringFromBundle("nortador_origin")

  val DONGLE_NOT_CONNECTED: String
    get() = getStringFromBundle("dongle_not_connected")

  val WIFI_DISCONNECTION_ERROR: String
    get() = getStringFromBundle("wifi_disconnection_error")

  /**
   * The value comes back exactly as the bundle holds it. No MessageFormat or String.format
   * processing happens here, so any placeholder patterns in the text reach the caller unchanged.
   */
  val USER_NOT_LOGGED_IN_ERROR_MESSAGE: String
    get() = getStringFromBundle("user_not_logged_in_error_message")

  val BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE: String
    get() = getStringFromBundle("browser_extension_not_detected_error_message")

  val ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE: String
    get() = getStringFromBundle("accessibility_permissions_not_granted_message")

  val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_MESSAGE: String
    get() = getStringFromBundle("accessibility_permissions_restart_reminder_message")

  val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_BUTTON: String
    get() = getStringFromBundle("accessibility_permissions_restart_reminder_button")

  val RESTART_FAILED_MESSAGE: String
    get() = getStringFromBundle("restart_failed_message")

  val USB_ACCESS_NOT_AVAILABLE_MESSAGE: String
    get() = getStringFromBundle("usb_access_not_available_message")

  val WEB_SERVER_START_SC_FAILED_MESSAGE: String
    get() = getStringFromBundle("web_server_start_sc_failed_message")

  val WEB_SERVER_START_UNKNOWN_FAILED_MESSAGE: String
    get() = getStringFromBundle("web_server_start_unknown_failed_message")

  val MIC_PERMISSIONS_NOT_GRANTED_MESSAGE: String
    get() = getStringFromBundle("mic_permissions_not_granted_message")

  val MIC_NOT_DETECTED: String
    get() = getStringFromBundle("mic_not_detected")

  val FIRMWARE_UPDATE_AVAILABLE: String
    get() = getStringFromBundle("firmware_update_available")

  val FIRMWARE_UPDATE_INSTALL_NOW: String
    get() = getStringFromBundle("firmware_update_install_now")

  val FIRMWARE_UPDATE_REMIND_ME_LATER: String
    get() = getStringFromBundle("firmware_update_remind_me_later")

  val FIRMWARE_UPDATE_PROCESSING_MESSAGE: String
    get() = getStringFromBundle("firmware_update_processing_message")

  val FIRMWARE_UPDATE_FAILED_MESSAGE: String
    get() = getStringFromBundle("firmware_update_failed_message")

  val FIRMWARE_UPDATE_SUCCESSFUL_MESSAGE: String
    get() = getStringFromBundle("firmware_update_successful_message")

  val SOFTWARE_UPDATE_AVAILABLE_MESSAGE: String
    get() = getStringFromBundle("software_update_available_message")

  val SOFTWARE_UPDATE_SUCCESSFUL_MESSAGE: String
    get() = getStringFromBundle("software_update_successful_message")

  val USER_WITHOUT_VALID_SUBSCRIPTION: String
    get() = getStringFromBundle("user_without_valid_subscription")

  val BATTERY_LOW_LEVEL_MESSAGE: String
    get() = getStringFromBundle("battery_low_level_message")

  val RCU_INACTIVE_NO_LOGIN: String
    get() = getStringFromBundle("rcu_inactive_no_login")

  val RCU_INACTIVE_WITHOUT_VALID_SUBSCRIPTION: String
    get() = getStringFromBundle("rcu_inactive_without_valid_subscription")

  val RCU_INSTALL_FIND_MY_REMOTE_MESSAGE: String
    get() = getStringFromBundle("rcu_install_find_my_remote_message")

  val RCU_INSTALL_FIND_MY_REMOTE_ACTION: String
    get() = getStringFromBundle("rcu_install_find_my_remote_action")

  val DIALOG_FATAL_ERROR_TITLE: String
    get() = getStringFromBundle("dialog_fatal_error_title")

  val DIALOG_INFORMATION_TITLE: String
    get() = getStringFromBundle("dialog_information_title")

  val DIALOG_FATAL_ERROR_BUTTON: String
    get() = getStringFromBundle("dialog_fatal_error_button")

  val DIALOG_INFORMATION_BUTTON: String
    get() = getStringFromBundle("dialog_information_button")

  val DIALOG_WRONG_ARCHITECTURE_MESSAGE: String
    get() = getStringFromBundle("dialog_wrong_architecture_message")

  val DIALOG_UNSUPPORTED_PRODUCT_TYPE_MESSAGE: String
    get() = getStringFromBundle("dialog_unsupported_product_type_message")

  val DIALOG_OTHER_INSTANCE_ORIGIN_MESSAGE: String
    get() = getStringFromBundle("dialog_other_instance_origin_message")

  val DIALOG_OTHER_INSTANCE_SC_MESSAGE: String
    get() = getStringFromBundle("dialog_other_instance_sc_message")

  val DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE: String
    get() = getStringFromBundle("dialog_unknown_webserver_error_message")

  val DIALOG_RCU_FROZEN_MESSAGE: String
    get() = getStringFromBundle("dialog_rcu_frozen_message")

  val CHANGE_LANGUAGE_MESSAGE: String
    get() = getStringFromBundle("change_language_message")

  val ALREADY_SET_LANGUAGE_MESSAGE: String
    get() = getStringFromBundle("already_set_language_message")

  val DIALOG_CRASH_MESSAGE: String
    get() = getStringFromBundle("dialog_crash_message")

  val MACOS_STARTUP_ITEM_MESSAGE: String
    get() = getStringFromBundle("macos_startup_item_message")

  val EXIT_CONFIRMATION_MESSAGE: String
    get() = getStringFromBundle("exit_confirmation_message")

  val EXIT_CONFIRMATION_BUTTON_QUIT: String
    get() = getStringFromBundle("exit_confirmation_button_quit")

  val EXIT_CONFIRMATION_BUTTON_CANCEL: String
    get() = getStringFromBundle("exit_confirmation_button_cancel")

  val CHAT_TITLE: String
    get() = getStringFromBundle("chat_title")

  val CHATVIEW_DEBUG_MENU_RELOAD: String
    get() = getStringFromBundle("chatview_debug_menu_reload")

  val CHATVIEW_DEBUG_MENU_DEBUG: String
    get() = getStringFromBundle("chatview_debug_menu_debug")

  val SUPPORT_NOT_AVAILABLE: String
    get() = getStringFromBundle("support_not_available")

  val SUPPORT_CLOSE: String
    get() = getStringFromBundle("support_close")

  val BROWSER_AGENT_ERROR_UNAVAILABLE: String
    get() = getStringFromBundle("browser_agent_error_unavailable")

  val FEEDBACK_AGENT_FEEDBACK_MESSAGE: String
    get() = getStringFromBundle("feedback_agent_feedback_message")

  val PERSONALITY_AGENT_LOCATION_API_ERROR: String
    get() = getStringFromBundle("personality_agent_location_api_error")

  val VOLUME_AGENT_BLOCKED_EXTERNAL_HDMI_CEC: String
    get() = getStringFromBundle("volume_agent_blocked_external_hdmi_cec")

  val TIMER_AGENT_BLOCKED_TIMER_DURATION: String
    get() = getStringFromBundle("timer_agent_blocked_timer_duration")

  val TIMER_AGENT_BLOCKED_TIMER_OVERRIDE: String
    get() = getStringFromBundle("timer_agent_blocked_timer_override")

  val TIMER_AGENT_BLOCKED_TIMER_MISSING: String
    get() = getStringFromBundle("timer_agent_blocked_timer_missing")

  val TIMER_AGENT_BLOCKED_TIMER_RESUMED: String
    get() = getStringFromBundle("timer_agent_blocked_timer_resumed")

  val TIMER_AGENT_BLOCKED_TIMER_PAUSED: String
    get() = getStringFromBundle("timer_agent_blocked_timer_paused")

  val TIMER_AGENT_BLOCKED_TIMER_SHOWN: String
    get() = getStringFromBundle("timer_agent_blocked_timer_shown")

  val TIMER_AGENT_BLOCKED_TIMER_HIDDEN: String
    get() = getStringFromBundle("timer_agent_blocked_timer_hidden")

  val CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB: String
    get() = getStringFromBundle("close_tabs_intent_handler_blocked_select_tab")

  val CLOSE_TABS_INTENT_HANDLER_BLOCKED_TABS_CLOSED: String
    get() = getStringFromBundle("close_tabs_intent_handler_blocked_tabs_closed")

  val CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND: String
    get() = getStringFromBundle("close_tabs_intent_handler_blocked_tab_not_found")

  val OPEN_BOOKMARK_INTENT_HANDLER_RENDER_BLOCKED_TITLE: String
    get() = getStringFromBundle("open_bookmark_intent_handler_render_blocked_title")

  val OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND: String
    get() = getStringFromBundle("open_intent_handler_blocked_site_not_found")

  val WEATHER_INTENT_HANDLER_BLOCKED_WEATHER_URL_NOT_FOUND: String
    get() = getStringFromBundle("weather_intent_handler_blocked_weather_url_not_found")

  val SHORTCUT_SERVICE_MESSAGE_NOT_AVAILABLE: String
    get() = getStringFromBundle("shortcut_service_message_not_available")

  val SHORTCUT_SERVICE_LINK_NOT_AVAILABLE: String
    get() = getStringFromBundle("shortcut_service_link_not_available")

  val SHORTCUT_SERVICE_NO_LAST_COMMAND: String
    get() = getStringFromBundle("shortcut_service_no_last_command")

  val LOG_IN: String
    get() = getStringFromBundle("log_in")

  val LOG_OUT: String
    get() = getStringFromBundle("log_out")

  /**
   * Even single words like this are looked up per locale rather than written into the code. A
   * locale's files must define the key to change the text; otherwise the parent chain returns the
   * base file's value.
   */
  val OF_PREPOSITION: String
    get() = getStringFromBundle("of_preposition")

  val ENABLE: String
    get() = getStringFromBundle("enable")

  val ALLOW: String
    get() = getStringFromBundle("allow")

  val GET_HELP: String
    get() = getStringFromBundle("get_help")

  val INSTALL: String
    get() = getStringFromBundle("install")

  val QUIT: String
    get() = getStringFromBundle("quit")

  val CHANGE_REGION: String
    get() = getStringFromBundle("change_region")

  val TERMS_AND_CONDITIONS: String
    get() = getStringFromBundle("terms_and_conditions")

  val PRIVACY_POLICY: String
    get() = getStringFromBundle("privacy_policy")

  val DIAGNOSTIC: String
    get() = getStringFromBundle("diagnostic")

  val SUPPORT_INFORMATION: String
    get() = getStringFromBundle("support_information")

  val FTUE_HI_NORTADOR: String
    get() = getStringFromBundle("ftue_hi_nortador")

  val FTUE_DONGLE_PROMPT: String
    get() = getStringFromBundle("ftue_dongle_prompt")

  val FTUE_LOG_IN_PROMPT: String
    get() = getStringFromBundle("ftue_log_in_prompt")

  val FTUE_WERE_HERE: String
    get() = getStringFromBundle("ftue_were_here")

  val FTUE_REMIND_ME_LATER_BUTTON: String
    get() = getStringFromBundle("ftue_remind_me_later_button")

  val FTUE_FIND_US: String
    get() = getStringFromBundle("ftue_find_us")

  val FTUE_DONT_SHOW_AGAIN_BUTTON: String
    get() = getStringFromBundle("ftue_dont_show_again_button")

  val FTUE_FINISH_BUTTON: String
    get() = getStringFromBundle("ftue_finish_button")

  val TIMER_PLAY: String
    get() = getStringFromBundle("timer_play")

  val TIMER_PAUSE: String
    get() = getStringFromBundle("timer_pause")

  val TIMER_HIDE: String
    get() = getStringFromBundle("timer_hide")

  val TIMER_CANCEL: String
    get() = getStringFromBundle("timer_cancel")

  val TOOLBAR_ICON_HINT_CHAT_BUTTON: String
    get() = getStringFromBundle("toolbar_icon_hint_chat_button")

  val TOOLBAR_ICON_HINT_HELP_BUTTON: String
    get() = getStringFromBundle("toolbar_icon_hint_help_button")

  val TOOLBAR_ICON_HINT_EXPLORE_BUTTON: String
    get() = getStringFromBundle("toolbar_icon_hint_explore_button")

  val TOOLBAR_ICON_HINT_FIND_MY_REMOTE_BUTTON: String
    get() = getStringFromBundle("toolbar_icon_hint_find_my_remote_button")

  val TOOLBAR_ICON_HINT_ACCOUNT_BUTTON: String
    get() = getStringFromBundle("toolbar_icon_hint_account_button")

  val TOOLBAR_ICON_HINT_TEACHER_TOOLKIT_BUTTON: String
    get() = getStringFromBundle("toolbar_icon_hint_teacher_toolkit_button")

  val TOOLBAR_PROFILE_MENU_OPTION: String
    get() = getStringFromBundle("toolbar_profile_menu_option")

  val DISMISS_REMINDER: String
    get() = getStringFromBundle("dismiss_reminder")

  val OPEN_LINK_REMINDER: String
    get() = getStringFromBundle("open_link_reminder")

  val SPLASHSCREEN_WELCOME_TEXT: String
    get() = getStringFromBundle("splashscreen_welcome_text")

  val SELECT_REGION_DETAIL: String
    get() = getStringFromBundle("select_region_detail")

  val SELECT_REGION_CONFIRM_DETAIL: String
    get() = getStringFromBundle("select_region_confirm_detail")

  val SAVE_CTA: String
    get() = getStringFromBundle("save_cta")

  val PROCEED_CTA: String
    get() = getStringFromBundle("proceed_cta")

  val CANCEL_CTA: String
    get() = getStringFromBundle("cancel_cta")

  /**
   * Product names go through the same lookup, so a locale file that omits them falls back to the
   * base file's value, if the base file defines them, instead of failing.
   */
  val SOLO_PRODUCT_NAME: String
    get() = getStringFromBundle("solo_product_name")

  val NEMO_PRODUCT_NAME: String
    get() = getStringFromBundle("nemo_product_name")

  val NORTADOR_PRODUCT_PICKER_TITLE: String
    get() = getStringFromBundle("nortador_product_picker_title")

  val NORTADOR_PRODUCT_PICKER_SUBTITLE: String
    get() = getStringFromBundle("nortador_product_picker_subtitle")

  val NEXT_CTA: String
    get() = getStringFromBundle("next_cta")

  /**
   * The bundle key is "login_wrong_region_error", without the "_message" ending of the property
   * name. A search of the properties files by the property name will not find this entry.
   */
  val LOGIN_WRONG_REGION_ERROR_MESSAGE: String
    get() = getStringFromBundle("login_wrong_region_error")

  val SELECT_CTA: String
    get() = getStringFromBundle("select_cta")

  /**
   * The keys for both region names, "usa_region" and "uk_eu_region", drop the "_NAME" part of the
   * property names. Renaming a key in the files requires changing the string here as well.
   */
  val USA_REGION_NAME: String
    get() = getStringFromBundle("usa_region")

  val UK_EU_REGION_NAME: String
    get() = getStringFromBundle("uk_eu_region")

  val INAPPROPRIATE: String
    get() = getStringFromBundle("inappropriate")

  val CLICK: String
    get() = getStringFromBundle("click")

  /**
   * The suggestion prefix, infix and suffix entries are separate keys, each returned verbatim.
   * This object does no joining, trimming or spacing of its own.
   */
  val SUGGESTION_SET_REMINDERS_SUFFIX: String
    get() = getStringFromBundle("suggestion_set_reminders_suffix")

  val SUGGESTION_SET_SHORTCUTS_SUFFIX: String
    get() = getStringFromBundle("suggestion_set_shortcuts_suffix")

  val SUGGESTION_TRY_NORTADOR_PREFIX: String
    get() = getStringFromBundle("suggestion_try_nortador_prefix")

  val SUGGESTION_WEATHER: String
    get() = getStringFromBundle("suggestion_weather")

  val SUGGESTION_TIMER: String
    get() = getStringFromBundle("suggestion_timer")

  val SUGGESTION_VOLUME_PREFIX: String
    get() = getStringFromBundle("suggestion_volume_prefix")

  val SUGGESTION_VOLUME_SUFFIX: String
    get() = getStringFromBundle("suggestion_volume_suffix")

  /**
   * The key is "suggestion_try_saying", which does not follow the property name.
   */
  val SUGGESTION_SAYING_PREFIX: String
    get() = getStringFromBundle("suggestion_try_saying")

  val SUGGESTION_YOUTUBE_SEARCH: String
    get() = getStringFromBundle("suggestion_youtube_search")

  val SUGGESTION_CHAT_1: String
    get() = getStringFromBundle("suggestion_chat_1")

  val SUGGESTION_CHAT_2: String
    get() = getStringFromBundle("suggestion_chat_2")

  val SUGGESTION_GOOGLE_SEARCH: String
    get() = getStringFromBundle("suggestion_google_search")

  val SUGGESTION_ZOOM: String
    get() = getStringFromBundle("suggestion_zooom")

  val SUGGESTION_OPEN: String
    get() = getStringFromBundle("suggestion_open")

  val SUGGESTION_TOO_MANY_TABS_PREFIX: String
    get() = getStringFromBundle("suggestion_too_many_tabs_prefix")

  val SUGGESTION_TOO_MANY_TABS_SUFFIX: String
    get() = getStringFromBundle("suggestion_too_many_tabs_suffix")

  val SUGGESTION_JOKE_PREFIX: String
    get() = getStringFromBundle("suggestion_joke_prefix")

  val SUGGESTION_JOKE_SUFFIX: String
    get() = getStringFromBundle("suggestion_joke_suffix")

  val SUGGESTION_HELP_INFIX: String
    get() = getStringFromBundle("suggestion_help_infix")

  val SUGGESTION_HELP_SUFFIX: String
    get() = getStringFromBundle("suggestion_help_suffix")

  val SUGGESTION_CHAT_OPEN_INFIX: String
    get() = getStringFromBundle("suggestion_chat_open_infix")

  val SUGGESTION_CHAT_OPEN_SUFFIX: String
    get() = getStringFromBundle("suggestion_chat_open_suffix")

  val SUGGESTION_CHAT_CLOSE_INFIX: String
    get() = getStringFromBundle("suggestion_chat_close_infix")

  val SUGGESTION_CHAT_CLOSE_SUFFIX: String
    get() = getStringFromBundle("suggestion_chat_close_suffix")

  val SUGGESTION_STOP_TIMER_PREFIX: String
    get() = getStringFromBundle("suggestion_stop_timer_prefix")

  val SUGGESTION_STOP_TIMER_SUFFIX: String
    get() = getStringFromBundle("suggestion_stop_timer_suffix")

  val SUGGESTION_MUTE_INFIX: String
    get() = getStringFromBundle("suggestion_mute_infix")

  val SUGGESTION_UNMUTE_INFIX: String
    get() = getStringFromBundle("suggestion_unmute_infix")

  val SUGGESTION_MUTE_SUFFIX: String
    get() = getStringFromBundle("suggestion_mute_suffix")

  val SUGGESTION_SHOW_WINDOWS_PREFIX: String
    get() = getStringFromBundle("suggestion_show_windows_prefix")

  val SUGGESTION_SHOW_WINDOWS_SUFFIX: String
    get() = getStringFromBundle("suggestion_show_windows_suffix")

  val SUGGESTION_LOCK_SCREEN_PREFIX: String
    get() = getStringFromBundle("suggestion_lock_screen_prefix")

  val SUGGESTION_LOCK_SCREEN_SUFFIX: String
    get() = getStringFromBundle("suggestion_lock_screen_suffix")

  val CLASSNOTES_START: String
    get() = getStringFromBundle("classnotes_start")

  val CLASSNOTES_END: String
    get() = getStringFromBundle("classnotes_end")

  val CLASSNOTES_ERROR_EMPTY_TRANSCRIPT: String
    get() = getStringFromBundle("classnotes_error_empty_transcript")

  val CLASSNOTES_ERROR_SENDING_TRANSCRIPT: String
    get() = getStringFromBundle("classnotes_error_sending_transcript")

  val CONFIGURE_PROXY_CREDENTIALS_CTA: String
    get() = getStringFromBundle("configure_proxy_credentials_cta")

  val CONFIGURE_PROXY_DETAIL: String
    get() = getStringFromBundle("configure_proxy_detail")

  /**
   * Only the label text for the proxy form is stored here; no credential values pass through this
   * object.
   */
  val CONFIGURE_PROXY_PASSWORD: String
    get() = getStringFromBundle("configure_proxy_password")

  val CONFIGURE_PROXY_USER: String
    get() = getStringFromBundle("configure_proxy_user")

  val EXTENDED_TIMERS_CANT_DO_THAT: String
    get() = getStringFromBundle("extended_timers_cant_do_that")

  val EXTENDED_TIMER_ALREADY_HIDE: String
    get() = getStringFromBundle("extended_timer_already_hide")

  val EXTENDED_TIMER_ALREADY_PAUSED: String
    get() = getStringFromBundle("extended_timer_already_paused")

  val EXTENDED_TIMER_ALREADY_RUNNING: String
    get() = getStringFromBundle("extended_timer_already_running")

  val EXTENDED_TIMER_ALREADY_SHOWN: String
    get() = getStringFromBundle("extended_timer_already_shown")

  val EXTENDED_TIMER_BATHROOM_THEME: String
    get() = getStringFromBundle("extended_timer_bathroom_theme")

  val EXTENDED_TIMER_DURATION_TOO_LONG: String
    get() = getStringFromBundle("extended_timer_duration_too_long")

  val EXTENDED_TIMER_FOCUS_THEME: String
    get() = getStringFromBundle("extended_timer_focus_theme")

  val EXTENDED_TIMER_MAX_ALREADY_RUNNING: String
    get() = getStringFromBundle("extended_timer_max_already_running")

  val EXTENDED_TIMER_SNACK_THEME: String
    get() = getStringFromBundle("extended_timer_snack_theme")

  val SCREEN_CAPTURE_COPY: String
    get() = getStringFromBundle("screen_capture_copy")

  val SCREEN_CAPTURE_SEARCH: String
    get() = getStringFromBundle("screen_capture_search")

  val SCREEN_CAPTURE_ACTION: String
    get() = getStringFromBundle("screen_capture_action")

  val SCREEN_CAPTURE_MESSAGE: String
    get() = getStringFromBundle("screen_capture_message")

  val SCREEN_CAPTURE_PROCESS_MESSAGE: String
    get() = getStringFromBundle("screen_capture_process_message")

  val SCREEN_CAPTURE_SEARCHING: String
    get() = getStringFromBundle("screen_capture_searching")

  val SCREEN_CAPTURE_START_MESSAGE: String
    get() = getStringFromBundle("screen_capture_start_message")

  val SELECT_SCREEN_DETAIL: String
    get() = getStringFromBundle("select_screen_detail")

  val SESSION_TRANSCRIPTION_MODE_END: String
    get() = getStringFromBundle("session_transcription_mode_end")

  val SUGGESTION_ANNOTATIONS: String
    get() = getStringFromBundle("suggestion_annotations")

  val SUGGESTION_SPOTLIGHT: String
    get() = getStringFromBundle("suggestion_spotlight")

  val TIMER_COMPACT: String
    get() = getStringFromBundle("timer_compact")

  val TIMER_DISAMBIGUATION: String
    get() = getStringFromBundle("timer_disambiguation")

  val TIMER_RESTART: String
    get() = getStringFromBundle("timer_restart")

  val TIMER_RESUME: String
    get() = getStringFromBundle("timer_resume")

  val TRANSCRIPTION_MODE_ACTIVE: String
    get() = getStringFromBundle("transcription_mode_active")

  val TRANSCRIPTION_MODE_ACTIVE_DISMISS: String
    get() = getStringFromBundle("transcription_mode_active_dismiss")

  val TRANSCRIPTION_MODE_HINT: String
    get() = getStringFromBundle("transcription_mode_hint")

  val WEB_TRANSCRIPTION_MODE_ACTIVE: String
    get() = getStringFromBundle("web_transcription_mode_active")

  val WEB_TRANSCRIPTION_MODE_END: String
    get() = getStringFromBundle("web_transcription_mode_end")

  val WIFI_DISCONNECTION_PROXY_ERROR: String
    get() = getStringFromBundle("wifi_disconnection_proxy_error")

  /**
   * As with the other getters, a missing key here fails only when the property is read, not when
   * the object is initialized, because no key is checked in advance.
   */
  val SCREEN_SELECTION: String
    get() = getStringFromBundle("screen_selection")

  // Looks the key up in the locale bundle, falling back to the default bundle
  private fun getStringFromBundle(id: String): String {
    // The field is read once and bound to it by let, so a setLocale call from another thread
    // during this lookup cannot switch bundles midway. The elvis branch runs only when
    // resourceBundle is null, because getString either returns a value or throws and never returns
    // null.
    return resourceBundle?.let {
      try {
        // getString walks the bundle's parent chain. For a bundle set with Locale("fr", "CA"), a
        // key absent from strings_fr_CA is still found in strings_fr or the base file before any
        // exception is thrown. A value that is not a String raises ClassCastException, which is
        // not caught here.
        it.getString(id)
      } catch (e: NullPointerException) {
        // ResourceBundle.getString declares NullPointerException for a null key. This branch
        // retries the same id on the default bundle instead of letting the exception escape.
        defaultBundle.getString(id)
      } catch (e: MissingResourceException) {
        // Reached when neither the locale bundle nor its parents define the key. Suppose the JVM
        // default is German and setLocale(Locale.FRENCH) found strings_fr. The French chain is
        // then strings_fr followed by the base file, skipping strings_de, so a key defined only in
        // strings_de is found here through the default bundle. If the default bundle also lacks
        // the key, its MissingResourceException propagates to whoever read the property.
        defaultBundle.getString(id)
      }
    } ?: defaultBundle.getString(id)
  }


}
