package org.nortador.desktopapp.view.wrapper.impl

class DesktopWrapperException(message: String) : Exception(message)
