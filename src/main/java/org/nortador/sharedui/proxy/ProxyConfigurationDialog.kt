/*
 * Shows a proxy credentials view as a dialog, passing close clicks to the cancellation listener
 * and the saved user and password to the confirmation listener.
 */
package org.nortador.sharedui.proxy

import javafx.scene.Parent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.sharedui.fxviews.utils.BaseDialog

class ProxyConfigurationDialog(
    scope: CoroutineScope,
    cancellationListener: (BaseDialog) -> Unit,
    confirmedListener: suspend (BaseDialog, user: String, password: String) -> Unit
) : BaseDialog() {

    /**
     * Created on the first contentView read, not at construction.
     */
    private val view by lazy {
        ProxyConfigurationView(
            onCloseClicked = { cancellationListener(this) },
            onSaveClicked = { user, password ->
                scope.launch { confirmedListener(this@ProxyConfigurationDialog, user, password) }
            }
        )
    }

    override val contentView: Parent get() = view

}
