/*
 * Exposes a stream whose emissions signal that sticky notifications should hide.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ObserveHideAnyStickyNotification {
    val hideFlow: Flow<Unit>
}
