package org.nortador.sharedui.fxviews.ftue

/**
 * The tutorial pages in the order they are shown.
 */
enum class FtuePageId {
    FTUE_START_PAGE,
    FTUE_MENU_PAGE,
    FTUE_FIND_REMOTE_PAGE,
    FTUE_CHAT_PAGE,
    FTUE_AIR_MOUSE_PAGE,
    FTUE_TALK_PAGE,
    FTUE_PERSONALIZATION_PAGE,
    FTUE_PRIVACY_PAGE,
}
