/*
 * Maps each UI image to a URL string for a PNG on the classpath, resolved only when the property
 * is first read. Every property goes through the same private extension, so a missing file throws
 * an IllegalStateException at that first read rather than when the object loads.
 */
package org.nortador.sharedui.res

object ImageResources {

    /**
     * The default lazy is synchronized, so concurrent first reads resolve once; if resolution
     * throws, nothing is cached and the next read tries again.
     */
    val icChat by lazy { "/images/ic_chat.png".toResourcePath() }

    val icExplore by lazy { "/images/ic_explore.png".toResourcePath() }

    val icHelp by lazy { "/images/ic_help.png".toResourcePath() }

    val icRemote by lazy {"/images/ic_remote.png".toResourcePath()}

    val icProfile by lazy { "/images/ic_profile.png".toResourcePath() }

    val icTimerClose by lazy { "/images/ic_timer_close.png".toResourcePath() }

    val icTimerMinimize by lazy { "/images/ic_timer_minimize.png".toResourcePath() }

    val icTimerPause by lazy { "/images/ic_timer_pause.png".toResourcePath() }

    val icTimerPlay by lazy { "/images/ic_timer_play.png".toResourcePath() }

    val icMic by lazy { "/images/ic_mic.png".toResourcePath() }

    val icArrowLeft by lazy { "/images/ic_arrow_left.png".toResourcePath() }

    val icArrowRight by lazy { "/images/ic_arrow_right.png".toResourcePath() }

    val icFtueClose by lazy { "/images/ic_ftue_close.png".toResourcePath() }

    /**
     * ftue1 to ftue8 are separate numbered properties, not a list, so code that steps through them
     * must name each one.
     */
    val ftue1 by lazy { "/images/ftue1.png".toResourcePath() }

    val ftue2 by lazy { "/images/ftue2.png".toResourcePath() }

    val ftue3 by lazy { "/images/ftue3.png".toResourcePath() }

    val ftue4 by lazy { "/images/ftue4.png".toResourcePath() }

    val ftue5 by lazy { "/images/ftue5.png".toResourcePath() }

    val ftue6 by lazy { "/images/ftue6.png".toResourcePath() }

    val ftue7 by lazy { "/images/ftue7.png".toResourcePath() }

    val ftue8 by lazy { "/images/ftue8.png".toResourcePath() }

    val icTranscriptWarning by lazy { "/images/ic_transcript_warning.png".toResourcePath() }

    val icTranscriptSuccess by lazy { "/images/ic_transcript_success.png".toResourcePath() }

    val icTeacher by lazy { "/images/ic_teacher.png".toResourcePath() }

    val bgProductSelector by lazy { "/images/product_selector_background.png".toResourcePath() }

    val logo by lazy { "/images/logo.png".toResourcePath() }

    val productSelectorNemo by lazy { "/images/product_selector_nemo.png".toResourcePath() }

    val productSelectorSolo by lazy { "/images/product_selector_solo.png".toResourcePath() }

    val productSelectorCheck by lazy { "/images/product_selector_check.png".toResourcePath() }

    val productSelectorChecked by lazy { "/images/product_selector_check_checked.png".toResourcePath() }

    /**
     * productSelectorHover points at the file named with "preselected", not one named "hover".
     */
    val productSelectorHover by lazy { "/images/product_selector_check_preselected.png".toResourcePath() }

    val whiteArrowRight by lazy { "/images/white_arrow_right.png".toResourcePath() }

    val icErrorClose by lazy { "/images/ic_close_error.png".toResourcePath() }

    val splashBackground by lazy { "/images/splash_background.png".toResourcePath() }

    val splashSpinner by lazy { "/images/splash_spinner.png".toResourcePath() }

    /**
     * The leading slash makes Class.getResource treat the path as absolute from the classpath
     * root, not relative to this package; the result is the URL in string form, such as a file: or
     * jar: URL.
     */
    private fun String.toResourcePath(): String {
        return ImageResources::class.java.getResource(this)?.toString()
            ?: error("Image asset not found: $this")
    }
}
