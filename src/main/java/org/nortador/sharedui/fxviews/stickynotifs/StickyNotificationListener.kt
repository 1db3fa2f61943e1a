package org.nortador.sharedui.fxviews.stickynotifs

import org.nortador.sharedui.viewmodels.StickyNotification

interface StickyNotificationListener {
    fun onStickyNotificationCloseClicked(stickyNotification: StickyNotification)
}
