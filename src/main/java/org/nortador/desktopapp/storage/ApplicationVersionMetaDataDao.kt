package org.nortador.desktopapp.storage

interface ApplicationVersionMetaDataDao {
    /**
     * The whole record is replaced; copy the stored one to keep a field.
     */
    fun update(applicationVersionMetaData: ApplicationVersionMetaData): ApplicationVersionMetaData
    fun get(): ApplicationVersionMetaData
}
