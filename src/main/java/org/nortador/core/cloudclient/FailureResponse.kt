/*
 * Throwable that pairs a failed response with the error behind it.
 */
package org.nortador.core.cloudclient

data class FailureResponse(
    override val cause: Throwable,
    val response: Response
) : Throwable()
