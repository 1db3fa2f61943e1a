/*
 * Exposes a UIHelper from Koin, forwarding the constructor argument; the lookup waits until value
 * is first read.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.sharedui.utils.UIHelper

class UIHelperProvider(params: Any?) : KoinComponent {

    val value: UIHelper by inject { parametersOf(params) }
}
