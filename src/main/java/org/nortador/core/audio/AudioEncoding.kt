package org.nortador.core.audio

typealias AudioEncoding = org.nortador.core.tts.model.AudioEncoding
