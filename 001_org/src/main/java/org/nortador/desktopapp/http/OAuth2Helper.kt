package org.nortador.desktopapp.http

interface OAuth2Helper {
    val loginUrl: String
}
