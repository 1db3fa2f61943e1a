/*
 * Holds a swappable image bundle chosen by locale and exposes each of its images as a lazily
 * resolved classpath URL string. setLocale replaces the bundle, but each image property reads the
 * bundle and resolves its path through toResourcePath only on first access, then keeps that
 * string. A locale change therefore affects only properties not yet read, so setLocale has to run
 * before any image is used.
 */
package org.nortador.sharedui.res

import java.util.Locale

object ImageResources {
    fun setLocale(locale: Locale) {
        resourceBundle = getBundleForLocale(locale)
    }

    /**
     * Starts as the default bundle, so reads made before any setLocale call resolve the default
     * images.
     */
    internal var resourceBundle: DefaultImageBundle = DefaultImageBundle()
        private set

    /**
     * Matching uses Locale equality, so only exactly en_US or en_GB select their case; en_CA,
     * plain en, or en_GB with a variant fall to the default bundle.
     */
    private fun getBundleForLocale(locale: Locale): DefaultImageBundle =
        when (locale) {
            Locale.US -> DefaultImageBundle()
            Locale.UK -> UKImageBundle()
            else -> DefaultImageBundle()
        }

    /**
     * Uses lazy's default synchronized mode; if resolution throws, nothing is cached and the next
     * read tries again.
     */
    val icChat by lazy { resourceBundle.icChat.toResourcePath() }

    val icExplore by lazy { resourceBundle.icExplore.toResourcePath() }

    val icHelp by lazy { resourceBundle.icHelp.toResourcePath() }

    val icRemote by lazy { resourceBundle.icRemote.toResourcePath() }

    val icProfile by lazy { resourceBundle.icProfile.toResourcePath() }

    val icTeacherToolkit by lazy { resourceBundle.icTeacherToolkit.toResourcePath() }

    val icTimerClose by lazy { resourceBundle.icTimerClose.toResourcePath() }

    val icTimerMinimize by lazy { resourceBundle.icTimerMinimize.toResourcePath() }

    val icTimerPause by lazy { resourceBundle.icTimerPause.toResourcePath() }

    val icTimerPlay by lazy { resourceBundle.icTimerPlay.toResourcePath() }

    val icMic by lazy { resourceBundle.icMic.toResourcePath() }

    val icArrowLeft by lazy { resourceBundle.icArrowLeft.toResourcePath() }

    val icArrowRight by lazy { resourceBundle.icArrowRight.toResourcePath() }

    val icFtueClose by lazy { resourceBundle.icFtueClose.toResourcePath() }

    val ftue1 by lazy { resourceBundle.ftue1.toResourcePath() }

    val ftue2 by lazy { resourceBundle.ftue2.toResourcePath() }

    val ftue3 by lazy { resourceBundle.ftue3.toResourcePath() }

    val ftue4 by lazy { resourceBundle.ftue4.toResourcePath() }

    val ftue5 by lazy { resourceBundle.ftue5.toResourcePath() }

    val ftue6 by lazy { resourceBundle.ftue6.toResourcePath() }

    val ftue7 by lazy { resourceBundle.ftue7.toResourcePath() }

    val ftue8 by lazy { resourceBundle.ftue8.toResourcePath() }

    val icTranscriptWarning by lazy { resourceBundle.icTranscriptWarning.toResourcePath() }

    val icTranscriptSuccess by lazy { resourceBundle.icTranscriptSuccess.toResourcePath() }

    val icTeacher by lazy { resourceBundle.icTeacher.toResourcePath() }

    val icErrorClose by lazy { resourceBundle.icErrorClose.toResourcePath() }

    val splashBackground by lazy { resourceBundle.splashBackground.toResourcePath() }

    val splashSpinner by lazy { resourceBundle.splashSpinner.toResourcePath() }

    val icCloseDialog by lazy { resourceBundle.icCloseDialog.toResourcePath() }

    val selectedTick by lazy { resourceBundle.selectedTick.toResourcePath() }

    // Resolves a classpath image path to its URL string, failing if the asset is missing.
    internal fun String.toResourcePath(): String {
        // Class.getResource resolves a path without a leading slash relative to this object's
        // package, and one with a slash from the classpath root; a missing asset throws
        // IllegalStateException at the property's first read.
        return this@ImageResources::class.java.getResource(this)?.toString()
            ?: error("Image asset not found: $this")
    }
}
