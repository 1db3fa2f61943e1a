/*
 * Merges the timer, toolbar and avatar listener interfaces so that one object can receive all
 * three.
 */
package org.nortador.sharedui.fxviews.widget

import org.nortador.sharedui.fxviews.avatar.AvatarListener

interface WidgetListener :
        TimerListener, ToolbarListener, AvatarListener
