/*
 * Defines a Xodus-DNQ entity type where each stored record pairs a required DateTime with a
 * required binary blob, so neither property may be left unset.
 */
package org.nortador.desktopapp.storage.model

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredBlobProp
import kotlinx.dnq.xdRequiredDateTimeProp
import org.joda.time.DateTime

class LoggingEventEntity(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<LoggingEventEntity>()

    var timestamp: DateTime by xdRequiredDateTimeProp()
    /**
     * The blob is handled as a byte stream rather than as decoded fields.
     */
    var loggingEvent by xdRequiredBlobProp()
}
