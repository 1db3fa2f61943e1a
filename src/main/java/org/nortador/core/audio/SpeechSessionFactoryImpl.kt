/*
 * Creates speech sessions, giving each a sequential ordinal from an atomic counter and an
 * encryptor fetched lazily. It also keeps a weak reference to the session with the highest ordinal
 * seen.
 */
package org.nortador.core.audio

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import org.nortador.core.analytics.AnalyticsSpeechSessionResultLogger
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.usecase.EncryptorLifecycleUseCase

class SpeechSessionFactoryImpl(
    private val spaceContextService: SpaceContextService,
    private val encryptorLifecycleUseCase: EncryptorLifecycleUseCase,
    private val resultLogger: AnalyticsSpeechSessionResultLogger,
) : SpeechSessionFactory {

    /**
     * Weak, so holding it does not keep a session alive; once cleared, prev?.get() is null and the
     * next session replaces it.
     */
    private val lastSession = MutableStateFlow<WeakReference<SpeechSession>?>(null)
    /**
     * getAndIncrement hands out 0, 1, 2 and so on, each ordinal at most once.
     */
    private val sessionsCount = AtomicInteger(0)

    /**
     * The encryptor is read from the use case only on first use of the lazy value. In the update,
     * a cleared or empty reference counts as -1, so ordinal 0 still wins.
     */
    override fun create(audioConfig: AudioFormat): SpeechSession =
        SpeechSessionImpl(
            spaceContextService = spaceContextService,
            audioConfig = audioConfig,
            ordinal = sessionsCount.getAndIncrement(),
            encryptor = lazy { encryptorLifecycleUseCase.encryptor },
            resultLogger = resultLogger,
        ).also { session ->
            // Keep a reference only to the session with the highest ordinal.
            lastSession.update { prev ->
                if (session.ordinal > (prev?.get()?.ordinal ?: -1)) WeakReference<SpeechSession>(session) else prev
            }
        }
}
