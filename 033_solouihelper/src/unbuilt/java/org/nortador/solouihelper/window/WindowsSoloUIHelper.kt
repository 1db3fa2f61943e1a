/*
 * Windows version of UIHelper. Window flags, minimize and restore go to a native helper that is
 * resolved once, on first use. The other calls return at once, and deactivateWindow gives 0.
 */
package org.nortador.solouihelper.window

import com.sun.jna.Native

import org.nortador.solouihelper.DummySoloNativeUIHelper
import org.nortador.solouihelper.OS
import org.nortador.solouihelper.OperatingSystem
import org.nortador.solouihelper.SoloNativeUIHelper
import org.nortador.solouihelper.UIHelper

class WindowsSoloUIHelper : UIHelper {
    override fun allowOverFullScreenApps() {
        // In Windows we dont need to tell the OS to allow to show a window over a fullscreen App.
        return
    }

    /**
     * The native int result is dropped, because UIHelper declares this method with no return
     * value.
     */
    override fun setWindowFlags(appName: String) {
        SoloNativeUIHelperProvider.soloNativeUIHelper.setWindowFlags(appName)
    }

    override fun unHide() {
        return
    }

    override fun deactivateWindow(): Int = 0
    override fun activateWindow() {
        return
    }

    override fun moveToFront() {
        return
    }

    override fun minimize(appName: String): Int = SoloNativeUIHelperProvider.soloNativeUIHelper.minimize(appName)

    override fun restore(appName: String): Int = SoloNativeUIHelperProvider.soloNativeUIHelper.restore(appName)

    private object SoloNativeUIHelperProvider {
        // Native.load runs only when OS.os is OperatingSystem.Windows; any other value gets
        // DummySoloNativeUIHelper, so no library is loaded there.
        val soloNativeUIHelper: SoloNativeUIHelper by lazy {
            when (OS.os) {
                OperatingSystem.Windows -> Native.load("SoloNativeUIHelper", SoloNativeUIHelper::class.java)
                else -> DummySoloNativeUIHelper
            }
        }
    }
}
