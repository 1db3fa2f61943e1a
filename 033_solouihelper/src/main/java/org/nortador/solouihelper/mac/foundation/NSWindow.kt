package org.nortador.solouihelper.mac.foundation

import org.rococoa.cocoa.foundation.NSObject

/** Rococoa binding of the Cocoa NSWindow method the helper sends. */
abstract class NSWindow : NSObject() {
    abstract fun makeKeyAndOrderFront(sender: NSObject?)
}
