package org.nortador.sharedui.fxviews.widget

import org.nortador.sharedui.fxviews.avatar.AvatarListener
import org.nortador.sharedui.fxviews.stickynotifs.StickyNotificationListener

/**
 * Lets one object serve timer, toolbar, avatar and sticky-notification callbacks.
 */
interface WidgetListener :
    TimerListener,
    ToolbarListener,
    AvatarListener,
    StickyNotificationListener
