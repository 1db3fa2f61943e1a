package org.nortador.desktopapp.http

/**
 * Holds a temporary AWS key id, secret key and session token, compared by value.
 */
data class AwsCredentials(
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String
)
