/*
 * Builds a fixed-width dialog that collects a proxy user name and password and hands both to the
 * save callback. Saving starts from the save button or from Enter in either field, and close
 * handling is left to the header view.
 */
package org.nortador.sharedui.proxy

import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.utils.DialogHeaderView
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

class ProxyConfigurationView(
    onCloseClicked: () -> Unit,
    onSaveClicked: (String, String) -> Unit
) : VBox() {

    private val headerView = DialogHeaderView(onCloseClicked = onCloseClicked)

    private val text = Label(Strings.CONFIGURE_PROXY_DETAIL).also {
        it.styleClass.add("popup-text")
        it.isWrapText = true
    }

    private val user = TextField().also {
        it.styleClass.add("text-field-generic")
        it.promptText = Strings.CONFIGURE_PROXY_USER
    }

    private val password = PasswordField().also {
        it.styleClass.add("text-field-generic")
        it.promptText = Strings.CONFIGURE_PROXY_PASSWORD
    }

    private val saveButton = Button().also {
        it.styleClass.add("button-dialog-purple")
        it.text = Strings.SAVE_CTA
        it.prefHeight = 42.0
        // Applies to this VBox, so the button can stretch to the full width
        isFillWidth = true
        it.maxWidth = Double.MAX_VALUE
    }

    init {
        styleClass.add("popup-pane")
        setPrefWidth(336.0)
        setWidth(336.0)

        // The button passes the current texts as they are, with no emptiness check.
        saveButton.onClick { onSaveClicked(user.text, password.text) }

        // Enter only saves when both fields hold at least one character; otherwise the key press
        // does nothing.
        val onEnterPressed = {
            if (user.text.isNotEmpty() && password.text.isNotEmpty())
                onSaveClicked(user.text, password.text)
        }
        // Both fields share one handler, so Enter behaves the same from either.
        user.setOnKeyPressed { if (it.code == KeyCode.ENTER) onEnterPressed() }
        password.setOnKeyPressed { if (it.code == KeyCode.ENTER) onEnterPressed() }

        // Insets run top, right, bottom, left, so the 24-pixel sides leave 336 - 48 = 288 for the
        // fields and button.
        VBox.setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        VBox.setMargin(text, Insets(18.0, 24.0, 18.0, 24.0))
        VBox.setMargin(user, Insets(0.0, 24.0, 12.0, 24.0))
        VBox.setMargin(password, Insets(0.0, 24.0, 0.0, 24.0))
        VBox.setMargin(saveButton, Insets(18.0, 24.0, 24.0, 24.0))
        // The order added here is the top-to-bottom order shown.
        children.addAll(headerView, text, user, password, saveButton)
    }
}
