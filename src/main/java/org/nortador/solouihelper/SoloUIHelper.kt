package org.nortador.solouihelper

import org.nortador.solouihelper.mac.MacSoloUIHelper
import org.nortador.solouihelper.window.SoloNativeUIHelperFactory
import org.nortador.solouihelper.window.WindowsSoloUIHelper

// Platform specific helper shared by every SoloUIHelper instance
private val osUIHelper: UIHelper =
    when (OS.os) {
        OperatingSystem.MacOS -> MacSoloUIHelper()
        OperatingSystem.Windows -> WindowsSoloUIHelper()
        else -> DummySoloUIHelper
    }

/**
 * Every instance delegates to the one helper picked from OS.os above.
 */
class SoloUIHelper : UIHelper by osUIHelper {
    // The native library, where this OS has one, is looked up when the helper is built; a
    // failure is kept for the caller to report.
    private val instantiation = runCatching { SoloNativeUIHelperFactory.create() }

    fun _isInterfaceValid(): Boolean = instantiation.isSuccess

    fun _getInterfaceInstantiationException(): Throwable? = instantiation.exceptionOrNull()
}
