package org.nortador.core.analytics

import org.nortador.dataplatform.EventBuilder

/**
 * Extension function to add analytics context data to an EventBuilder. It supports only basic types: [String], [Int],
 * [Boolean], [Long], [List] and nested [EventBuilder] values. Other values are skipped.
 *
 * @param analyticsContext the Map containing the analytics context data to be added to the EventBuilder
 * @return the modified EventBuilder
 */
internal fun EventBuilder.addAll(analyticsContext: Map<String, Any>): EventBuilder {
  // Entries whose value matches none of the types below are dropped without notice; an empty map
  // leaves the builder unchanged.
  analyticsContext.forEach { (key, value) ->
    when(value) {
      is String -> set(key, value)
      is Int -> set(key, value)
      is Boolean -> set(key, value)
      is Long -> set(key, value)
      is List<*> -> (value as? List<EventBuilder>)?.let { set(key, it) }
      is EventBuilder -> set(key, value)
    }
  }
  // Returns the same builder, so calls can be chained.
  return this
}
