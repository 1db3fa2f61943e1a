package org.nortador.desktopapp.storage

interface ApplicationVersionMetaDataDao {
    /**
     * Both fields are always written together, so pass an unchanged value to keep it.
     */
    fun update(currentVersion: String?, userNotified: Boolean): ApplicationVersionMetaData
    fun get(): ApplicationVersionMetaData
}
