/*
 * Maps each image used by the shared UI to an absolute path string under /images/. Every path is
 * an open property holding a constant, so a subclass can override one path and inherit the rest.
 * Nothing here loads the files or checks that they exist.
 */
package org.nortador.sharedui.res

/**
 * Creating this class directly gives the default set of paths. A subclass overrides per property,
 * and the base values are never read during construction.
 */
open class DefaultImageBundle {
    open val icChat: String = "/images/ic_chat.png"
    open val icExplore: String = "/images/ic_explore.png"
    open val icHelp: String = "/images/ic_help.png"
    open val icRemote: String = "/images/ic_remote.png"
    open val icProfile: String = "/images/ic_profile.png"
    open val icTeacherToolkit: String = "/images/ic_teacher_toolkit.png"
    open val icTimerClose: String = "/images/ic_timer_close.png"
    open val icTimerMinimize: String = "/images/ic_timer_minimize.png"
    open val icTimerPause: String = "/images/ic_timer_pause.png"
    open val icTimerPlay: String = "/images/ic_timer_play.png"
    open val icMic: String = "/images/ic_mic.png"
    open val icArrowLeft: String = "/images/ic_arrow_left.png"
    open val icArrowRight: String = "/images/ic_arrow_right.png"
    open val icFtueClose: String = "/images/ic_ftue_close.png"
    /**
     * ftue1 through ftue8 form a numbered series of eight separate properties with no list or
     * index. Adding a step means adding a property.
     */
    open val ftue1: String = "/images/ftue1.png"
    open val ftue2: String = "/images/ftue2.png"
    open val ftue3: String = "/images/ftue3.png"
    open val ftue4: String = "/images/ftue4.png"
    open val ftue5: String = "/images/ftue5.png"
    open val ftue6: String = "/images/ftue6.png"
    open val ftue7: String = "/images/ftue7.png"
    open val ftue8: String = "/images/ftue8.png"
    open val icTranscriptWarning: String = "/images/ic_transcript_warning.png"
    open val icTranscriptSuccess: String = "/images/ic_transcript_success.png"
    open val icTeacher: String = "/images/ic_teacher.png"
    open val bgProductSelector: String = "/images/product_selector_background.png"
    open val logo: String = "/images/logo.png"
    open val productSelectorNemo: String = "/images/product_selector_nemo.png"
    open val productSelectorSolo: String = "/images/product_selector_solo.png"
    open val productSelectorCheck: String = "/images/product_selector_check.png"
    open val productSelectorChecked: String = "/images/product_selector_check_checked.png"
    /**
     * The property name differs from its file, which ends in "preselected". Search by path, not
     * name, when renaming assets.
     */
    open val productSelectorHover: String = "/images/product_selector_check_preselected.png"
    open val whiteArrowRight: String = "/images/white_arrow_right.png"
    /**
     * The word order is reversed here: the file is ic_close_error.png.
     */
    open val icErrorClose: String = "/images/ic_close_error.png"
    open val splashBackground: String = "/images/splash_background.png"
    open val splashSpinner: String = "/images/splash_spinner.png"
    open val icCloseDialog: String = "/images/ic_close_dialog.png"
    /**
     * Both flag files put the country before "flag", unlike the property names.
     */
    open val icFlagUSA: String = "/images/ic_usa_flag.png"
    open val icFlagUK: String = "/images/ic_uk_flag.png"
    open val selectedTick: String = "/images/selected_tick.png"
}
