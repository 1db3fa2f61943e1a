/*
 * Holds layout sizes as Double constants for JavaFX geometry, grouped by widget.
 */
package org.nortador.sharedui.res

object Dimens{
    //XioBall Ball
    private const val xioBallPadding = 12.0
    const val xioBallSize = 48.0
    /**
     * WidgetContainerPane adds topSpacing to this value for each visible pane, so one pane's
     * target height is 72 + 16 = 88.
     */
    const val xioBallRingSize = 72.0
    const val xioBallRingWidth = 1.0

    //Margins
    const val rightSpacing = 16.0
    const val topSpacing = 16.0

    //Transcription Bar
    const val transcriptionBarHeight = 72.0
    const val transcriptTextSize = 22.0
    const val transcriptStartPadding = 18.0
    const val userAvatarSize = 40.0
    const val userAvatarPadding = 16.0

    const val transcriptionTopPadding = 12.0
    const val disambiguationMaxWidth = 348.0
    const val disambiguationItemHeight = 90.0
    const val disambiguationVerticalPadding = 24.0

    //Options bar
    const val optionIconSize = 28.0
    const val optionButtonSize = 64.0
    /**
     * A 64 button around a 40 background circle leaves (64 − 40) / 2 = 12 on each side.
     */
    const val optionButtonBgSize = 40.0

    const val indicatorCircleRad = 2.0
    const val indicatorArrowWidth = 17.0
    const val indicatorArrowHeight = 17.0
    const val indicatorButtonSize = 32.0

    //FTUE
    const val ftueContainerWidth = 360.0
    const val ftueContainerHeight = 612.0
    const val ftueCloseIconSize = 48.0
    const val ftueIndicatorCircleRad = 5.0
    const val ftueIndicatorCircleSpacing = 10.0

    //Toolbar ActionPopup
    const val toolbarPopupMenuWidth = 204.0
    const val toolbarPopupMenuItemHeight = 46.0

    //Error Popup
    const val errorCloseIconSize = 17.0


}
