/*
 * Holds one mutable image bundle that is chosen by locale and exposes each image as a string URL
 * of a classpath resource. setLocale replaces the bundle. Each lazy property reads a name from
 * whichever bundle is current, resolves it through toResourcePath, and then keeps that URL. So
 * setLocale must run before a property is first read: a later locale change leaves any
 * already-read property on its old value.
 */
package org.nortador.sharedui.res

import java.util.Locale

object ImageResources {

    /**
     * Starts as the default bundle, so reading any property before setLocale is called resolves
     * the default bundle's names.
     */
    private var resourceBundle: DefaultImageBundle = DefaultImageBundle()

    /**
     * UKImageBundle must be a subtype of DefaultImageBundle for this return type to compile, which
     * lets every property read the same fields from either bundle.
     */
    private fun getBundleForLocale(locale: Locale): DefaultImageBundle {
        // The match uses Locale equality, so only an exact language and country pair selects a
        // bundle. For example, Locale.UK (en_GB) picks the UK bundle, but Locale.CANADA or an
        // en_GB locale with a variant falls through to the default.
        return when (locale) {
            Locale.US -> DefaultImageBundle()
            Locale.UK -> UKImageBundle()
            else -> DefaultImageBundle()
        }
    }

    /**
     * Changes only which bundle is read by properties that have not yet been accessed; it never
     * resets a lazy value that has already been computed.
     */
    fun setLocale(locale: Locale) {
        ImageResources.resourceBundle = getBundleForLocale(locale)
    }

    // Each path is resolved on first access, using the bundle selected at that time.
    val icChat by lazy { toResourcePath(resourceBundle.icChat) }
    val icExplore by lazy { toResourcePath(resourceBundle.icExplore) }
    val icHelp by lazy { toResourcePath(resourceBundle.icHelp) }
    val icRemote by lazy { toResourcePath(resourceBundle.icRemote) }
    val icProfile by lazy { toResourcePath(resourceBundle.icProfile) }
    val icTeacherToolkit by lazy { toResourcePath(resourceBundle.icTeacherToolkit) }
    val icTimerClose by lazy { toResourcePath(resourceBundle.icTimerClose) }
    val icTimerMinimize by lazy { toResourcePath(resourceBundle.icTimerMinimize) }
    val icTimerPause by lazy { toResourcePath(resourceBundle.icTimerPause) }
    val icTimerPlay by lazy { toResourcePath(resourceBundle.icTimerPlay) }
    val icMic by lazy { toResourcePath(resourceBundle.icMic) }

    val icHandDrawTool by lazy { toResourcePath(resourceBundle.icHandDrawTool) }
    val icStraightLineTool by lazy { toResourcePath(resourceBundle.icStraightLineTool) }
    val icRectangleTool by lazy { toResourcePath(resourceBundle.icRectangleTool) }
    val icEllipseTool by lazy { toResourcePath(resourceBundle.icEllipseTool) }
    val icArrowLeft by lazy { toResourcePath(resourceBundle.icArrowLeft) }
    val icArrowRight by lazy { toResourcePath(resourceBundle.icArrowRight) }
    val icFtueClose by lazy { toResourcePath(resourceBundle.icFtueClose) }

    val ftue1 by lazy { toResourcePath(resourceBundle.ftue1) }
    val ftue2 by lazy { toResourcePath(resourceBundle.ftue2) }
    val ftue3 by lazy { toResourcePath(resourceBundle.ftue3) }
    val ftue4 by lazy { toResourcePath(resourceBundle.ftue4) }
    val ftue5 by lazy { toResourcePath(resourceBundle.ftue5) }
    val ftue6 by lazy { toResourcePath(resourceBundle.ftue6) }
    val ftue7 by lazy { toResourcePath(resourceBundle.ftue7) }
    val ftue8 by lazy { toResourcePath(resourceBundle.ftue8) }

    val icTranscriptWarning by lazy { toResourcePath(resourceBundle.icTranscriptWarning) }
    val icTranscriptSuccess by lazy { toResourcePath(resourceBundle.icTranscriptSuccess) }
    val icTeacher by lazy { toResourcePath(resourceBundle.icTeacher) }
    val icErrorClose by lazy { toResourcePath(resourceBundle.icErrorClose) }
    val icCopy by lazy { toResourcePath(resourceBundle.icCopy) }
    val splashBackground by lazy { toResourcePath(resourceBundle.splashBackground) }
    val splashSpinner by lazy { toResourcePath(resourceBundle.splashSpinner) }
    val icCloseDialog by lazy { toResourcePath(resourceBundle.icCloseDialog) }
    val selectedTick by lazy { toResourcePath(resourceBundle.selectedTick) }
    val classNotesIcon by lazy { toResourcePath(resourceBundle.classNotesIcon) }

    val icTimerHide by lazy { toResourcePath(resourceBundle.icTimerHide) }
    val icTimerExpand by lazy { toResourcePath(resourceBundle.icTimerExpand) }
    val icTimerCompact by lazy { toResourcePath(resourceBundle.icTimerCompact) }
    val icTimerSnack by lazy { toResourcePath(resourceBundle.icTimerSnack) }
    val icTimerFocus by lazy { toResourcePath(resourceBundle.icTimerFocus) }
    val icTimerBath by lazy { toResourcePath(resourceBundle.icTimerBath) }
    val icAnnotationsUndo by lazy { toResourcePath(resourceBundle.icAnnotationsUndo) }
    val icAnnotationsRedo by lazy { toResourcePath(resourceBundle.icAnnotationsRedo) }
    val icAnnotationsClear by lazy { toResourcePath(resourceBundle.icAnnotationsClear) }
    val icAnnotationsClose by lazy { toResourcePath(resourceBundle.icAnnotationsClose) }
    val icFlagUSA by lazy { toResourcePath(resourceBundle.icFlagUSA) }
    val icFlagUK by lazy { toResourcePath(resourceBundle.icFlagUK) }
    val bgProductSelector by lazy { toResourcePath(resourceBundle.bgProductSelector) }
    val logo by lazy { toResourcePath(resourceBundle.logo) }
    val productSelectorNemo by lazy { toResourcePath(resourceBundle.productSelectorNemo) }
    val productSelectorSolo by lazy { toResourcePath(resourceBundle.productSelectorSolo) }
    val productSelectorCheck by lazy { toResourcePath(resourceBundle.productSelectorCheck) }
    val productSelectorChecked by lazy { toResourcePath(resourceBundle.productSelectorChecked) }
    val productSelectorHover by lazy { toResourcePath(resourceBundle.productSelectorHover) }
    val whiteArrowRight by lazy { toResourcePath(resourceBundle.whiteArrowRight) }

    /**
     * Returns the resource's URL as text, such as a file: or jar: URL, not the path it was given.
     * Class.getResource resolves a name without a leading slash relative to this object's package
     * directory, and a name with a leading slash from the classpath root.
     */
    private fun toResourcePath(path: String): String {
        // A missing asset throws when the property is first read, not at startup. Because a lazy
        // initializer that throws is not cached, a later read of the same property tries the
        // lookup again.
        return this.javaClass.getResource(path)?.toString() ?: throw IllegalStateException("Image asset not found: $path")
    }
}
