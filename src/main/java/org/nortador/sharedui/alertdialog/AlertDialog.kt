package org.nortador.sharedui.alertdialog

import javafx.scene.Parent
import org.nortador.sharedui.fxviews.utils.BaseDialog

class AlertDialog(
    title: String,
    description: String,
    noButtonText: String,
    yesButtonText: String,
    backAction: ((BaseDialog) -> Unit),
    noButtonAction: ((BaseDialog) -> Unit),
    yesButtonAction: ((BaseDialog) -> Unit),
) : BaseDialog() {

    /**
     * Built on first contentView read; each callback wraps the constructor lambda so handlers
     * receive this dialog, letting them close it.
     */
    private val view: AlertDialogView by lazy {
        AlertDialogView(
            title = title,
            message = description,
            cancelText = noButtonText,
            positiveText = yesButtonText,
            onCloseClicked = { backAction(this) },
            onCancelClicked = { noButtonAction(this) },
            onPositiveClicked = { yesButtonAction(this) }
        )
    }

    override val contentView: Parent get() = view
}
