/*
 * Builds a two-column JavaFX product picker from a ProductSelectorState: a decorative left column
 * with a logo over a background image, and a white right column with a title, a subtitle, one
 * clickable row per available product and a Next button. The whole tree is built once, in init.
 * The row check images and the Next button's disabled flag are read from the state only at that
 * moment. Row clicks go to onProductChanged and the button to onConfirm, so the state owner
 * decides what happens next.
 */
package org.nortador.sharedui.fxviews.product_selector

import java.awt.Color
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.BackgroundImage
import javafx.scene.layout.BackgroundPosition
import javafx.scene.layout.BackgroundRepeat
import javafx.scene.layout.BackgroundSize
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.RowConstraints
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.models.ProductSelectorState
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick

class ProductSelector(private val productSelectorState: ProductSelectorState) : Parent() {

    /**
     * Cover mode scales the image until it fills the whole left column, cropping any overflow; the
     * -1 sizes are AUTO and are ignored while cover is set.
     */
    private val productSelectorBackground = Background(
        BackgroundImage(
            Image(ImageResources.bgProductSelector),
            BackgroundRepeat.NO_REPEAT,
            BackgroundRepeat.NO_REPEAT,
            BackgroundPosition.DEFAULT,
            BackgroundSize(-1.0, -1.0, true, true, false, true)
        )
    )

    /**
     * Declared before init because Kotlin runs property initializers and init blocks in source
     * order, and buildRootPanelView reads this button and the background above.
     */
    private val nextButton = Button().apply {
        styleClass.add("product-selector-button")
        graphic = HBox(5.0).apply {
            alignment = Pos.CENTER
            children.addAll(
                Label("Next"),
                ImageView(Image(ImageResources.whiteArrowRight))
            )
        }
        // Disabled while no product is selected; this is evaluated once at construction.
        this.disableProperty().value = productSelectorState.selectedProductType == null
        padding = Insets(22.0, 0.0, 0.0, 0.0)
        onClick(productSelectorState.onConfirm)
    }

    init {
        children.add(buildRootPanelView(productSelectorState))
    }

    /**
     * Every product image is loaded here only to measure its width; the widest width lets each row
     * centre its image in a column of equal width, and it is 0.0 when there are no products.
     */
    private fun buildSelectableProductsListView(productSelectorState: ProductSelectorState): VBox {
        val products = availableProducts(productSelectorState)
        val maxWidth = products
            .map { ImageView(Image(it.productType.image)).boundsInLocal.width }
            .maxOrNull() ?: 0.0
        return VBox(20.0).apply {
            alignment = Pos.CENTER
            children.addAll(products.map { buildSelectableProductTypeRowView(it, maxWidth) })
        }
    }

    private fun buildRootPanelView(viewState: ProductSelectorState): GridPane {
        val rootView = GridPane().apply {
            alignment = Pos.CENTER
            prefHeight = 400.0
            prefWidth = 680.0
        }

        // left portion of view takes up 30%, right has the remaining 70%
        val leftColumnConstraint = ColumnConstraints().apply { percentWidth = 30.0 }
        val rightColumnConstraint = ColumnConstraints().apply { percentWidth = 70.0 }

        // A single row that takes the full height, so both columns stretch top to bottom.
        val rowConstraint = RowConstraints().apply { percentHeight = 100.0 }

        rootView.rowConstraints.add(rowConstraint)
        rootView.columnConstraints.addAll(leftColumnConstraint, rightColumnConstraint)

        val titleLabel = Label("Which Nortador product do you use?")
            .apply {
                styleClass.add("product-selector-title")
                padding = Insets(32.0, 0.0, 0.0, 0.0)
            }

        val subtitleLabel = Label("Please select the product(s) you are using in your classroom.")
            .apply {
                styleClass.add("product-selector-subtitle")
                padding = Insets(16.0, 0.0, 0.0, 0.0)
            }

        // ImageView does not preserve ratio by default, so the logo is stretched into exactly 105
        // by 10.
        val leftImage = ImageView(Image(ImageResources.logo)).apply {
            fitWidth = 105.0
            fitHeight = 10.0
        }

        val leftColumn = VBox(
            10.0,
            leftImage
        ).apply {
            background = productSelectorBackground
            alignment = Pos.TOP_CENTER
            padding = Insets(25.0, 30.0, 0.0, 30.0)
        }.also {
            GridPane.setHgrow(it, Priority.ALWAYS)
        }

        val rightColumn = VBox(
            10.0,
            titleLabel,
            subtitleLabel
        ).apply {
            alignment = Pos.TOP_LEFT
            padding = Insets(0.0, 16.0, 0.0, 16.0)
        }.also { GridPane.setHgrow(it, Priority.ALWAYS) }

        val productTypes = buildSelectableProductsListView(viewState).apply {
            padding = Insets(22.0, 0.0, 0.0, 0.0)
        }

        rightColumn.children.add(productTypes)

        // The empty Region plus a fixed 340 spacing pushes the button right by a set gap rather
        // than by growing.
        rightColumn.children.add(
            HBox(
                340.0,
                Region(),
                nextButton
            )
        )

        // java.awt white is 255,255,255, so this fills the right column with white.
        rightColumn.background = Background(
            BackgroundFill(
                javafx.scene.paint.Color.rgb(Color.white.red, Color.white.green, Color.white.blue),
                null,
                null
            )
        )

        // Column indices 0 and 1 match the order of the 30% and 70% column constraints added
        // above.
        GridPane.setConstraints(leftColumn, 0, 0)
        GridPane.setConstraints(rightColumn, 1, 0)

        rootView.children.addAll(leftColumn, rightColumn)

        return rootView
    }

    private fun buildSelectableProductTypeRowView(
        product: SelectableProductType,
        maxWidth: Double
    ): HBox {
        val rowView = HBox(20.0).apply {
            prefWidth = 364.0
            prefHeight = 54.0
            alignment = Pos.CENTER_LEFT
            HBox.setHgrow(this, Priority.ALWAYS)
        }

        val noHoverImage =
            Image(
                if (product.isSelected) ImageResources.productSelectorChecked
                else ImageResources.productSelectorCheck
            )
        val hoverImage = Image(ImageResources.productSelectorHover)

        // Hovering shows the hover image, and leaving restores the checked or unchecked image
        // chosen at build time.
        val selector = ImageView(noHoverImage).apply {
            onMouseEntered = EventHandler { image = hoverImage }
            onMouseExited = EventHandler { image = noHoverImage }
        }

        val productTypeLabel = Label(product.productType.name)
            .apply {
                styleClass.add("product-selector-product-type-label")
            }

        val productTypeImage = ImageView(Image(product.productType.image))

        val marginLeft =
            if (productTypeImage.boundsInLocal.width == maxWidth) 10.0
            else (maxWidth / 2.0 - productTypeImage.boundsInLocal.width / 2.0)

        // Any left margin of exactly 10.0 takes the zero branch, including one computed for a
        // narrower image (100 and 80 give 50 - 40 = 10).
        val marginRight = if (marginLeft == 10.0) 0.0 else marginLeft * 2 - 20.0

        HBox.setMargin(productTypeImage, Insets(0.0, marginRight, 0.0, marginLeft))

        rowView.children.addAll(selector, productTypeImage, productTypeLabel)

        // A click anywhere on the row only reports the type to the state; this row's images are
        // not changed here.
        rowView.onClick {
            productSelectorState.onProductChanged(product.productType)
        }

        return rowView
    }
}
