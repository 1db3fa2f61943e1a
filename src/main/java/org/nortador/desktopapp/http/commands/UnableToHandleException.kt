package org.nortador.desktopapp.http.commands

class UnableToHandleException(message: String) : Exception(message)
