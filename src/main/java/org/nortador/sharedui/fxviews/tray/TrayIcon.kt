/*
 * Shows a system tray icon whose image follows an assigned state and which forwards mouse clicks
 * to a callback. The AWT icon is built with the normal image at construction, added to the tray
 * later on the JavaFX thread, and gets a new image on each state assignment.
 */
package org.nortador.sharedui.fxviews.tray

import java.awt.SystemTray
import javafx.application.Platform
import javax.imageio.ImageIO
import kotlin.properties.Delegates
import org.nortador.sharedui.fxviews.utils.MouseClickListener
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.TrayIconState
import org.nortador.sharedui.viewmodels.usecases.Warning

open class TrayIcon(
  protected val onTrayIconClicked: () -> Unit
) {

  internal val normal by lazy { getImage("/images/ic_tray_normal_48.png") }
  /**
   * Read only when a Warning or Outage state is first assigned.
   */
  internal val outage by lazy { getImage("/images/ic_tray_error_48.png") }

  protected val mouseListener = MouseClickListener(
    onTrayIconClicked,
    onTrayIconClicked
  )

  protected var trayIcon: java.awt.TrayIcon

  init {
    trayIcon = java.awt.TrayIcon(normal).also {
      it.setImageAutoSize(true)
      it.addMouseListener(mouseListener)
      // Registering with the system tray is deferred to the JavaFX application thread
      Platform.runLater {
        SystemTray.getSystemTray().add(it)
      }
    }
  }

  /**
   * The initial Outage value does not fire the callback, so the icon keeps the normal image until
   * state is first assigned.
   */
  var state : TrayIconState by Delegates.observable<TrayIconState>(Outage) { _, _, new ->
    trayIcon.setImage(when(new) {
      Normal -> normal
      Warning, Outage -> outage
    })
  }

  /**
   * A missing resource gives a null URL, and ImageIO.read then throws IllegalArgumentException.
   */
  private fun getImage(path: String) = ImageIO.read(javaClass.getResource(path))

}
