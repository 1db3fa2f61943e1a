/*
 * Formats the message that names the region set after a detected update.
 */
package org.nortador.desktopapp

import org.nortador.sharedui.regionselection.Region

internal val detectedUpdateMessage = { region: Region ->
    "Detected application update, setting region to $region"
}
