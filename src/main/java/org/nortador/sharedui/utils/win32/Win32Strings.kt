package org.nortador.sharedui.utils.win32

import com.sun.jna.Native

/** Lets [fill] write into a buffer of [size] chars and returns the text up to the first NUL. */
internal fun getString(size: Int = 512, fill: (CharArray) -> Unit): String = Native.toString(CharArray(size).also(fill))
