package org.nortador.solouihelper

/**
 * The screen capture helper for this OS. The native library is looked up when the helper is
 * built; a failure is kept for the caller to report.
 */
class SoloScreenCaptureHelper : ScreenCaptureHelper by CommonSoloScreenCaptureHelper() {
    private val instantiation = runCatching {
        CommonSoloScreenCaptureHelper.SoloNativeUIHelperProvider.soloNativeScreenCaptureHelper
    }

    fun _isInterfaceValid(): Boolean = instantiation.isSuccess

    fun _getInterfaceInstantiationException(): Throwable? = instantiation.exceptionOrNull()
}
