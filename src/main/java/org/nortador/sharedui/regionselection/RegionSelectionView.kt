package org.nortador.sharedui.regionselection

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region as Spacer
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.utils.DialogHeaderView
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

/**
 * Lists the regions with their flags; the first one starts selected and Select hands the chosen one on.
 */
class RegionSelectionView(
    onCloseClicked: () -> Unit,
    onSelectClicked: (Region) -> Unit,
) : VBox() {
    private val headerView = DialogHeaderView(Strings.CHANGE_REGION, onCloseClicked)
    private val text = Label(Strings.SELECT_REGION_DETAIL).apply {
        styleClass.add("popup-text")
        isWrapText = true
    }
    private val regionList = VBox(8.0)
    private val selectButton = Button(Strings.SELECT_CTA).apply {
        styleClass.add("button-dialog-purple")
        prefHeight = 42.0
        maxWidth = Double.MAX_VALUE
    }
    private var selected: Region? = null
    private val ticks = mutableMapOf<Region, ImageView>()

    init {
        prefWidth = 336.0
        styleClass.add("popup-pane")
        setMargin(headerView, Insets(4.0, 0.0, 0.0, 0.0))
        setMargin(text, Insets(18.0, 24.0, 12.0, 24.0))
        setMargin(regionList, Insets(0.0, 24.0, 12.0, 24.0))
        setMargin(selectButton, Insets(8.0, 24.0, 24.0, 24.0))
        selectButton.onClick { selected?.let(onSelectClicked) }
        children.addAll(headerView, text, regionList, selectButton)
    }

    fun setCountries(regions: List<Region>) {
        regionList.children.setAll(regions.map { region ->
            val tick = icon(ImageResources.selectedTick)
            ticks[region] = tick
            HBox(12.0, icon(if (region == Region.UK) ImageResources.icFlagUK else ImageResources.icFlagUSA),
                Label(region.displayName).apply { styleClass.add("popup-text") }, Spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }, tick).apply {
                alignment = Pos.CENTER_LEFT
                onClick { select(region) }
            }
        })
        regions.firstOrNull()?.let(::select)
    }

    private fun select(region: Region) {
        selected = region
        ticks.forEach { (r, tick) -> tick.isVisible = r == region }
    }

    private fun icon(url: String) = ImageView(Image(url, 24.0, 24.0, true, true))
}
