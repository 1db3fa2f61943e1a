/*
 * Lists the classpath location of every PNG image the shared UI uses, with one overridable string
 * property per image. ImageResources holds one instance of this class or of a locale subclass
 * picked by setLocale. On the first read of each of its own properties, it turns the matching path
 * here into a URL string. These values are plain strings, so nothing is checked when an instance
 * is built, and a wrong path only surfaces when ImageResources first resolves it.
 */
package org.nortador.sharedui.res

/**
 * Default `Image` resource paths, looked up on the classpath.
 * It could look like this: `getResource("/images/abc.png")`
 */
open class DefaultImageBundle {
    /**
     * Every path is open so a locale bundle can override only the images that differ and inherit
     * the rest.
     */
    open val icChat = "/images/ic_chat.png"
    open val icExplore = "/images/ic_explore.png"
    open val icHelp = "/images/ic_help.png"
    open val icRemote = "/images/ic_remote.png"
    open val icProfile = "/images/ic_profile.png"
    open val icTeacherToolkit = "/images/ic_teacher_toolkit.png"
    open val icTimerClose = "/images/ic_timer_close.png"
    open val icTimerMinimize = "/images/ic_timer_minimize.png"
    open val icTimerPause = "/images/ic_timer_pause.png"
    open val icTimerPlay = "/images/ic_timer_play.png"
    open val icMic = "/images/ic_mic.png"

    /**
     * Each path keeps its leading slash so Class.getResource reads it from the classpath root;
     * without it the lookup would be relative to the resolving class's package.
     */
    open val icHandDrawTool = "/images/ic_handdraw_tool.png"
    open val icStraightLineTool = "/images/ic_straightline_tool.png"
    open val icRectangleTool = "/images/ic_rectangle_tool.png"
    open val icEllipseTool = "/images/ic_ellipse_tool.png"
    open val icArrowLeft = "/images/ic_arrow_left.png"
    open val icArrowRight = "/images/ic_arrow_right.png"
    open val icFtueClose = "/images/ic_ftue_close.png"

    /**
     * Each path follows its property number exactly, so ftue3 reads ftue3.png. A ninth image needs
     * a property here and a matching lazy property in ImageResources, which exposes only the names
     * it lists.
     */
    open val ftue1 = "/images/ftue1.png"
    open val ftue2 = "/images/ftue2.png"
    open val ftue3 = "/images/ftue3.png"
    open val ftue4 = "/images/ftue4.png"
    open val ftue5 = "/images/ftue5.png"
    open val ftue6 = "/images/ftue6.png"
    open val ftue7 = "/images/ftue7.png"
    open val ftue8 = "/images/ftue8.png"

    /**
     * Property names do not always mirror file names: icErrorClose points at ic_close_error.png
     * and productSelectorHover at product_selector_check_preselected.png, so search by path when
     * locating an asset.
     */
    open val icTranscriptWarning = "/images/ic_transcript_warning.png"
    open val icTranscriptSuccess = "/images/ic_transcript_success.png"
    open val icTeacher = "/images/ic_teacher.png"
    open val bgProductSelector = "/images/product_selector_background.png"
    open val logo = "/images/logo.png"
    open val productSelectorNemo = "/images/product_selector_nemo.png"
    open val productSelectorSolo = "/images/product_selector_solo.png"
    open val productSelectorCheck = "/images/product_selector_check.png"
    open val productSelectorChecked = "/images/product_selector_check_checked.png"
    open val productSelectorHover = "/images/product_selector_check_preselected.png"
    open val whiteArrowRight = "/images/white_arrow_right.png"
    open val icErrorClose = "/images/ic_close_error.png"
    open val icCopy = "/images/ic_copy.png"
    open val splashBackground = "/images/splash_background.png"
    open val splashSpinner = "/images/splash_spinner.png"
    open val icCloseDialog = "/images/ic_close_dialog.png"
    open val icFlagUSA = "/images/ic_usa_flag.png"
    open val icFlagUK = "/images/ic_uk_flag.png"
    open val selectedTick = "/images/selected_tick.png"
    open val classNotesIcon = "/images/classnotes_ic.png"
    /**
     * ImageResources reads each of these through a property of the same name, so renaming one here
     * means renaming its reader there too.
     */
    open val icTimerHide = "/images/ic_timer_hide.png"
    open val icTimerExpand = "/images/ic_timer_expand.png"
    open val icTimerCompact = "/images/ic_timer_compact.png"
    open val icTimerSnack = "/images/ic_timer_snack.png"
    open val icTimerFocus = "/images/ic_timer_focus.png"
    open val icTimerBath = "/images/ic_timer_bath.png"
    open val icAnnotationsUndo = "/images/ic_annotations_undo.png"
    open val icAnnotationsRedo = "/images/ic_annotations_redo.png"
    open val icAnnotationsClear = "/images/ic_annotations_clear.png"
    open val icAnnotationsClose = "/images/ic_annotations_close.png"
}
