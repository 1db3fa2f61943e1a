package org.nortador.sharedui.alertdialog

import javafx.scene.Parent
import org.nortador.sharedui.fxviews.utils.BaseDialog

class AlertDialog(
    title: String,
    message: String,
    cancelText: String,
    positiveText: String,
    onCloseClicked: ((BaseDialog) -> Unit),
    onCancelClicked: ((BaseDialog) -> Unit),
    onPositiveClicked: ((BaseDialog) -> Unit),
) : BaseDialog() {

    /**
     * Built on first getContentView call; each callback wraps the constructor lambda so handlers
     * receive this dialog, letting them close it.
     */
    private val view: AlertDialogView by lazy {
        AlertDialogView(
            title = title,
            message = message,
            cancelText = cancelText,
            positiveText = positiveText,
            onCloseClicked = { onCloseClicked(this) },
            onCancelClicked = { onCancelClicked(this) },
            onPositiveClicked = { onPositiveClicked(this) }
        )
    }

    override fun getContentView(): Parent = view
}
