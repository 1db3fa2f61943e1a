/*
 * Holds logger and appender names that LogbackService loads from logback.properties.
 */
package org.nortador.desktopapp.log

data class LogbackProperties(val ceLogger: String, val ceAppenderName: String, val metricsLogger: String, val metricsAppenderName: String)
