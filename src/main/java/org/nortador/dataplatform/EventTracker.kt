package org.nortador.dataplatform

import org.nortador.dataplatform.encryptor.Encryptor
import org.nortador.dataplatform.exporter.OutputExporter

/**
 * Builds each tracked event for [producerId], encrypts it and hands it to the exporter.
 */
class EventTracker(
    private val producerId: String,
    private val encryptor: Encryptor,
    private val exporter: OutputExporter,
) {
    fun track(eventBuilder: EventBuilder) {
        exporter.export(encryptor.encrypt(eventBuilder.build(producerId)))
    }
}
