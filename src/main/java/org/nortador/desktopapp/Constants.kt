package org.nortador.desktopapp

/**
 * Constants shared across the application.
 */
object Constants {
    /**
     * The name of the property that sets the data folder.
     */
    const val DATA_DIR_PROPERTY = "datadir"
}
