/*
 * Lists the fixed TTS deployments, production and pre-production for US and EMEA plus development.
 * Each one supplies the base URL taken by NortadorTtsImpl's secondary constructor.
 */
package org.nortador.core.tts

sealed interface TtsUrl {

    val url: String

    object ProductionUs: TtsUrl {
        override val url: String = "https://tts.example"
    }

    object ProductionEmea: TtsUrl {
        override val url: String = "https://emea.tts.example"
    }

    object PreProductionUs: TtsUrl {
        override val url: String = "https://preprod.tts.example"
    }

    object PreProductionEmea: TtsUrl {
        override val url: String = "https://preprod-emea.tts.example"
    }

    object Development : TtsUrl {
        override val url: String = "https://dev.tts.example"
    }
}
