/*
 * Holds an HTTP status code and message reported for a failed connection.
 */
package org.nortador.core.cloudclient

data class Response(val code: Int, val message: String)
