package org.nortador.sharedui.fxviews.widget

import org.nortador.sharedui.fxviews.avatar.AvatarListener
import org.nortador.sharedui.fxviews.stickynotifs.StickyNotificationListener

/**
 * Lets one object serve toolbar, avatar and sticky-notification callbacks; one that is also a
 * [TimerListener] serves the timer bar too.
 */
interface WidgetListener :
    ToolbarListener,
    AvatarListener,
    StickyNotificationListener
