package org.nortador.sharedui.proxy

import javafx.scene.Parent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.sharedui.fxviews.utils.BaseDialog

class ProxyConfigurationDialog(
    scope: CoroutineScope,
    onCloseClicked: (BaseDialog) -> Unit,
    onSaveClicked: suspend (BaseDialog, user: String, password: String) -> Unit
) : BaseDialog() {

    /**
     * Created on the first getContentView call, not at construction.
     */
    private val view by lazy {
        ProxyConfigurationView(
            onCloseClicked = { onCloseClicked(this) },
            onSaveClicked = { user, password ->
                scope.launch { onSaveClicked(this@ProxyConfigurationDialog, user, password) }
            }
        )
    }

    override fun getContentView(): Parent = view

}
