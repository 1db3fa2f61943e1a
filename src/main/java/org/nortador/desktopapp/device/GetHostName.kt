package org.nortador.desktopapp.device

import java.net.InetAddress

/**
 * Looks up the local host name again on every call.
 */
class GetHostName {
    operator fun invoke(): String = InetAddress.getLocalHost().hostName
}
