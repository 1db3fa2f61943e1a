/*
 * Builds a fixed 360 by 612 tutorial panel with pages, a close icon and an on-demand close popup,
 * and routes every user action to an optional listener. The close icon adds the popup over the
 * page; clicking outside the popup card removes it, while its buttons only notify the listener.
 * The pane is clipped to a rounded outline, and enableDisable can lay a translucent rectangle over
 * everything to block input and report clicks as an enable request.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import javafx.scene.paint.Color
import javafx.scene.shape.ArcTo
import javafx.scene.shape.HLineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.Rectangle
import javafx.scene.shape.VLineTo
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.toColor
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

class FtueContainerPane : AnchorPane() {
    /**
     * Read through safe calls at each event, so it may be set or replaced after construction;
     * while null, every action is ignored.
     */
    var listener: FTUEListener? = null
    private val ftueTutorialContainer = AnchorPane()
    private val closeIcon =
        Image(ImageResources.icFtueClose, 48.0, 48.0, true, true)
    private val closeView = ImageView(closeIcon).apply {
        fitHeight = closeIcon.height
        fitWidth = closeIcon.width
        isPreserveRatio = true
        isCache = true
        isPickOnBounds = true
    }
    /**
     * Built once and reused across openings; doneNotShowAgain gets false from the popup's button
     * and true from the tutorial's done button, which tells the two sources apart.
     */
    private val ftueClosePopup = FtueClosePopup(
        { listener?.doneNotShowAgain(false) },
        { listener?.doneRemindMeLater() },
        { dismissPopup() }
    )
    private val ftueTutorialPage = FtueTutorialPage(
        onPageChange = { listener?.pageChange(it) },
        onDoneClicked = { listener?.doneNotShowAgain(true) }
    )
    /**
     * Same size as the tutorial container; when enableDisable adds it last, it sits above the
     * content and takes the clicks.
     */
    private val disablePanel: Rectangle = Rectangle().apply {
        fill = "#001234a4".toColor()
        width = 360.0
        height = 612.0
        onClick {
            listener?.enableFtueClicked()
        }
    }

    init {
        background = Background.EMPTY

        ftueTutorialContainer.prefHeight = 612.0
        ftueTutorialContainer.prefWidth = 360.0
        ftueTutorialContainer.styleClass.add("ftue-pane")

        // Added after the tutorial page, so the icon is drawn above the page's top-right corner.
        setTopAnchor(closeView, 0.0)
        setRightAnchor(closeView, 0.0)

        setTopAnchor(ftueTutorialPage, 0.0)
        setRightAnchor(ftueTutorialPage, 0.0)
        setBottomAnchor(ftueTutorialPage, 0.0)
        setLeftAnchor(ftueTutorialPage, 0.0)

        // These anchors stretch the popup over the whole container whenever showClosePopup adds
        // it.
        setTopAnchor(ftueClosePopup, 0.0)
        setRightAnchor(ftueClosePopup, 0.0)
        setBottomAnchor(ftueClosePopup, 0.0)
        setLeftAnchor(ftueClosePopup, 0.0)

        ftueTutorialContainer.children.addAll(ftueTutorialPage, closeView)
        children.add(ftueTutorialContainer)

        // Because the clip is on this pane, it also rounds the disable panel's corners.
        clip = getClipShape()

        closeView.onClick {
            showClosePopup()
        }

        onEscapeClick {
            listener?.backButtonClicked()
        }
    }

    /**
     * Traces the outline clockwise from the left edge: top-left corner radius 48, top-right 16,
     * bottom-right 48, bottom-left 48, matching the 360 by 612 size.
     */
    private fun getClipShape(): Path {
        return Path(
            MoveTo(0.0, 48.0),
            ArcTo(48.0, 48.0, 0.0, 48.0, 0.0, false, true),
            HLineTo(344.0),
            ArcTo(16.0, 16.0, 0.0, 360.0, 16.0, false, true),
            VLineTo(564.0),
            ArcTo(48.0, 48.0, 0.0, 312.0, 612.0, false, true),
            HLineTo(48.0),
            ArcTo(48.0, 48.0, 0.0, 0.0, 564.0, false, true),
            VLineTo(48.0),
        ).apply { fill = Color.WHITE }
    }

    /**
     * Added last, so it covers the page and the close icon; it must not already be present, as
     * JavaFX rejects duplicate children.
     */
    internal fun showClosePopup() {
        ftueTutorialContainer.children.add(ftueClosePopup)
    }

    private fun dismissPopup() {
        ftueTutorialContainer.children.remove(ftueClosePopup)
    }

    /**
     * The containment checks make this idempotent: repeating the current state does nothing, and
     * only the switch back to enabled requests focus for this pane.
     */
    fun enableDisable(isEnabled: Boolean) {
        logger.debug { "ftueEnableDisable: $isEnabled" }
        when {
            isEnabled && children.contains(disablePanel) -> {
                logger.debug { "removingFtueDisablePanel" }
                children.remove(disablePanel)
                requestFocus()
            }

            !isEnabled && !children.contains(disablePanel) -> {
                logger.debug { "addingFtueDisablePanel" }
                children.add(disablePanel)
            }
        }

    }

}
