/*
 * Passes render-process termination on to a callback: the adapter's default handling runs first,
 * then onError receives the termination status, which may be null.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import org.cef.browser.CefBrowser
import org.cef.handler.CefRequestHandler
import org.cef.handler.CefRequestHandlerAdapter

class JCefRequestHandler(private val onError: (CefRequestHandler.TerminationStatus?) -> Unit) :
    CefRequestHandlerAdapter() {
    override fun onRenderProcessTerminated(
        browser: CefBrowser?,
        status: CefRequestHandler.TerminationStatus?
    ) {
        super.onRenderProcessTerminated(browser, status)
        onError(status)
    }
}
