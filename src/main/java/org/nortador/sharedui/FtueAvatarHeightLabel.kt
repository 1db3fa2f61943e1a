/*
 * Builds a label from the stored height in Double's default format, for example 1.5 gives
 * "avatarHeight: 1.5".
 */
package org.nortador.sharedui

private data class FtueAvatarHeightLabel(private val avatarHeight: Double) : () -> String? {
    override fun invoke(): String? = "avatarHeight: $avatarHeight"
}
