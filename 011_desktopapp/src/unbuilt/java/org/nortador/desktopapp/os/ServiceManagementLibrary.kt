/*
 * Loads the macOS ServiceManagement framework through JNA, using a Rococoa type mapper, when the
 * object is first accessed. It wraps SMLoginItemSetEnabled so that callers can pass a plain Kotlin
 * String.
 */
package org.nortador.desktopapp.os

import com.sun.jna.Library.OPTION_TYPE_MAPPER
import com.sun.jna.Native
import com.sun.jna.platform.mac.CoreFoundation
import org.rococoa.internal.RococoaTypeMapper
import java.util.Collections

object ServiceManagementLibrary {
    private val instance = Native.loadLibrary(
        "ServiceManagement",
        ServiceManagementFunctions::class.java,
        Collections.singletonMap(OPTION_TYPE_MAPPER, RococoaTypeMapper())
    )

    fun SMLoginItemSetEnabled(bundleIdentifier: String, enabled: Boolean): Boolean {
        // The CFString exists only for this call. The finally block releases it even if the native
        // call throws.
        val cfBundleIdentifier = CoreFoundation.CFStringRef.createCFString(bundleIdentifier)
        try {
            return instance.SMLoginItemSetEnabled(cfBundleIdentifier, enabled)
        } finally {
            cfBundleIdentifier.release()
        }
    }
}
