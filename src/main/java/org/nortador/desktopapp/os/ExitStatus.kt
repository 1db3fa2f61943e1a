package org.nortador.desktopapp.os

/**
 * Process exit codes, one per reason the app stops on its own.
 */
enum class ExitStatus(val status: Int) {
    UnhandledException(1),
    OtherSoloInstance(2),
    OtherSCInstance(3),
    WebServerUnknownError(4),
    UnsupportedProductType(5),
    RcuFrozen(6),
    WrongArchitecture(7),
}

enum class DialogType { Fatal, Informational }
