package org.nortador.dataplatform

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

enum class OutcomeType { CONSUMED, FAILED }

enum class ModalityType { RCU }

/**
 * Collects the fields of one analytics event; [EventTracker] turns it into the exported record.
 */
class EventBuilder private constructor(private val eventTypeId: String, private val requestId: String?) {

    private val fields = LinkedHashMap<String, JsonElement>()

    companion object {
        fun create(eventTypeId: String, requestId: String? = null): EventBuilder = EventBuilder(eventTypeId, requestId)
    }

    fun set(key: String, value: String) = put(key, JsonPrimitive(value))
    fun set(key: String, value: Int) = put(key, JsonPrimitive(value))
    fun set(key: String, value: Long) = put(key, JsonPrimitive(value))
    fun set(key: String, value: Boolean) = put(key, JsonPrimitive(value))
    fun set(key: String, value: EventBuilder) = put(key, value.fieldsJson())
    fun set(key: String, value: List<EventBuilder>) = put(key, JsonArray(value.map { it.fieldsJson() }))

    fun setOutcomeType(outcomeType: OutcomeType) = set("outcomeType", outcomeType.name)
    fun setModalityType(modalityType: ModalityType) = set("modalityType", modalityType.name)
    fun setOperation(operation: String) = set("operation", operation)
    fun setAction(action: String) = set("action", action)
    fun setIntent(intent: String) = set("intent", intent)
    fun setAgent(agentName: String, agentVersion: String) = set("agentName", agentName).set("agentVersion", agentVersion)

    private fun put(key: String, value: JsonElement): EventBuilder = apply { fields[key] = value }

    private fun fieldsJson() = JsonObject(fields.toMap())

    internal fun build(producerId: String, now: Instant = Instant.now()): JsonObject = JsonObject(
        mapOf(
            "eventId" to JsonPrimitive(UUID.randomUUID().toString()),
            "eventTypeId" to JsonPrimitive(eventTypeId),
            "producerId" to JsonPrimitive(producerId),
            "timestamp" to JsonPrimitive(now.toString()),
        ) + (requestId?.let { mapOf("requestId" to JsonPrimitive(it)) } ?: emptyMap()) + fields
    )
}
