/*
 * Forwards a component's AWT show and hide events to a ChatWebViewListener as onShow and onHide.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import org.nortador.desktopapp.view.chat.ChatWebViewListener

internal class FrameComponentListener(private val chatWebViewListener: ChatWebViewListener) : ComponentListener {
    /**
     * Size and position changes are not reported to the listener.
     */
    override fun componentResized(e: ComponentEvent?) {
    }

    override fun componentMoved(e: ComponentEvent?) {
    }

    override fun componentShown(e: ComponentEvent?) {
        chatWebViewListener.onShow()
    }

    override fun componentHidden(e: ComponentEvent?) {
        chatWebViewListener.onHide()
    }
}
