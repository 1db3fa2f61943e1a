package org.nortador.core.model

import java.security.MessageDigest
import java.util.UUID
import org.nortador.agent.Agent

/**
 * An agent with the name and version it had when the record was made; records of the same agent
 * with another version differ, so a version change is published.
 */
data class AgentRecord(
    val agentName: String,
    val agentVersion: String,
    val agent: Agent,
)

fun Agent.asRecord(): AgentRecord = AgentRecord(agentName, agentVersion, this)

/**
 * The agent the user is working with ([focused]) and the other local agents.
 */
class ForegroundAgents(val focused: String? = null, all: Set<String> = emptySet()) {
    val all: Set<Entry> = all.map(::Entry).toSet()
    val other: Set<String> = all - setOfNotNull(focused)

    data class Entry(val agentId: String)

    override fun equals(other: Any?): Boolean =
        other is ForegroundAgents && focused == other.focused && all == other.all

    override fun hashCode(): Int = 31 * focused.hashCode() + all.hashCode()

    override fun toString(): String = "ForegroundAgents(focused=$focused, other=$other)"
}

fun generateDeviceId(): String = UUID.randomUUID().toString()

/**
 * A short id derived from [deviceId], stable for the device.
 */
fun generateAlternateId(deviceId: String): String =
    MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
        .take(6).joinToString("") { "%02x".format(it) }

@JvmName("generateAlternateIdOf")
fun String.generateAlternateId(): String = generateAlternateId(this)
