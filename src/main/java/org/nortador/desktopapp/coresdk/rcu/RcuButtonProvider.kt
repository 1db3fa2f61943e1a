package org.nortador.desktopapp.coresdk.rcu

import kotlinx.coroutines.flow.Flow

/**
 * The key events of every source, in the order they were dispatched.
 */
interface RcuButtonProvider {
    val events: Flow<KeyEvent>
}
