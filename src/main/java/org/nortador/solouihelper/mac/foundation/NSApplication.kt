package org.nortador.solouihelper.mac.foundation

import org.rococoa.ObjCClass
import org.rococoa.Rococoa
import org.rococoa.cocoa.foundation.NSArray
import org.rococoa.cocoa.foundation.NSObject

/** Rococoa binding of the Cocoa NSApplication methods the helper sends. */
abstract class NSApplication : NSObject() {
    interface _Class : ObjCClass {
        fun sharedApplication(): NSApplication
    }

    abstract fun hide(sender: NSObject?)

    abstract fun unhide(sender: NSObject?)

    abstract fun activateIgnoringOtherApps(flag: Boolean)

    abstract fun windows(): NSArray?

    companion object {
        private val CLASS: _Class = Rococoa.createClass("NSApplication", _Class::class.java)

        fun sharedApplication(): NSApplication = CLASS.sharedApplication()
    }
}
