package org.nortador.solouihelper

import org.nortador.solouihelper.mac.MacSoloUIHelper
import org.nortador.solouihelper.window.WindowsSoloUIHelper

// Platform specific helper shared by every SoloUIHelper instance
private val osUIHelper: UIHelper =
    when (OS.os) {
        OperatingSystem.Mac -> MacSoloUIHelper()
        OperatingSystem.Windows -> WindowsSoloUIHelper()
        else -> DummySoloUIHelper
    }

/**
 * Every instance delegates to the one helper picked from OS.os above.
 */
class SoloUIHelper : UIHelper by osUIHelper
