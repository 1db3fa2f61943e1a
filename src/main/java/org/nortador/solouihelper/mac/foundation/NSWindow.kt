package org.nortador.solouihelper.mac.foundation

import org.rococoa.cocoa.foundation.NSObject

/** Rococoa binding of the Cocoa NSWindow methods the app sends. */
abstract class NSWindow : NSObject() {
    abstract fun makeKeyAndOrderFront(sender: NSObject?)

    abstract fun title(): String?

    abstract fun setCollectionBehavior(behavior: Long)
}
