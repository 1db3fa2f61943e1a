package org.nortador.desktopapp.service.rcu

/**
 * A dotted version such as "1.2" or "0.3.12.1", compared number by number; a missing part counts
 * as 0, so "1.2" equals "1.2.0".
 */
class Version private constructor(private val parts: List<Int>) : Comparable<Version> {
    override fun compareTo(other: Version): Int =
        (0 until maxOf(parts.size, other.parts.size))
            .map { (parts.getOrNull(it) ?: 0).compareTo(other.parts.getOrNull(it) ?: 0) }
            .firstOrNull { it != 0 } ?: 0

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0
    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()
    override fun toString(): String = parts.joinToString(".")

    companion object {
        /**
         * Throws NumberFormatException when a part is not a number.
         */
        fun of(version: String): Version = Version(version.trim().split('.').map { it.trim().toInt() })
    }
}
