package org.nortador.desktopapp.http

/**
 * The sign-in server refused the grant, so retrying with the same token cannot succeed.
 */
class UnauthenticatedTokenRefreshException(cause: Throwable) : Exception(cause.message, cause)
