/*
 * Implements UIHelper by forwarding the window-flag, minimize, restore and activate-by-title calls
 * to one native helper. The other operations do nothing, and deactivateWindow returns 0. A lazy
 * holder builds that helper through SoloNativeUIHelperFactory once, on the first forwarded call,
 * and every instance shares it.
 */
package org.nortador.solouihelper.window

import org.nortador.solouihelper.SoloNativeUIHelper
import org.nortador.solouihelper.UIHelper

class WindowsSoloUIHelper : UIHelper {

    override fun allowOverFullScreenApps() = Unit

    /**
     * The native status code is dropped here, unlike minimize and restore.
     */
    override fun setWindowFlags(appName: String) {
        SoloNativeUIHelperProvider.soloNativeUIHelper.setWindowFlags(appName)
    }

    override fun unHide() = Unit

    override fun deactivateWindow(): Int = 0

    override fun activateWindow() = Unit

    override fun moveToFront() = Unit

    override fun minimize(appName: String): Int {
        return SoloNativeUIHelperProvider.soloNativeUIHelper.minimize(appName)
    }

    override fun restore(appName: String): Int {
        return SoloNativeUIHelperProvider.soloNativeUIHelper.restore(appName)
    }

    override fun activateWindow(windowTitle: String): Int {
        return SoloNativeUIHelperProvider.soloNativeUIHelper.restoreAndActivate(windowTitle)
    }


    // Loads the native library only on first use.
    private object SoloNativeUIHelperProvider {

        val soloNativeUIHelper: SoloNativeUIHelper by lazy {
            SoloNativeUIHelperFactory.create()
        }

    }

}
