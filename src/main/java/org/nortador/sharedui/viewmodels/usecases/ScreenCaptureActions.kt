package org.nortador.sharedui.viewmodels.usecases

/** Puts the text read from a screen capture on the clipboard. */
fun interface CopyScreenCaptureText { operator fun invoke(text: String) }

/** Opens the search for what a screen capture shows. */
fun interface OpenScreenCaptureSearch { operator fun invoke(url: String) }
