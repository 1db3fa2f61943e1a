package org.nortador.desktopapp.view

import javafx.stage.Stage
import org.nortador.solouihelper.mac.foundation.NSApplication
import org.nortador.solouihelper.mac.foundation.NSWindow
import org.rococoa.Rococoa

// NSWindowCollectionBehaviorCanJoinAllSpaces | NSWindowCollectionBehaviorFullScreenAuxiliary
private const val ALL_SPACES_COLLECTION_BEHAVIOR = (1L shl 0) or (1L shl 8)

/**
 * macOS: keeps the stage on every desktop space, above full-screen apps too.
 */
fun Stage.makeAvailableOnAllSpaces() {
    val windows = NSApplication.sharedApplication().windows() ?: return
    for (index in 0 until windows.count()) {
        val window = Rococoa.cast(windows.objectAtIndex(index), NSWindow::class.java)
        if (window.title() == title) window.setCollectionBehavior(ALL_SPACES_COLLECTION_BEHAVIOR)
    }
}
