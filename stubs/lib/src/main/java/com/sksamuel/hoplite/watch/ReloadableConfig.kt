// Stand-in for hoplite-watch's ReloadableConfig, which no registry serves: loads the config with the
// given loader, reloads it at a fixed interval and hands each changed value to the subscribers.
package com.sksamuel.hoplite.watch

import com.sksamuel.hoplite.ConfigLoader
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.fixedRateTimer
import kotlin.reflect.KClass
import kotlin.time.Duration

class ReloadableConfig<A : Any>(private val loader: ConfigLoader, private val clazz: KClass<A>) {
    private val subscribers = CopyOnWriteArrayList<(A) -> Unit>()
    private var timer: Timer? = null

    @Volatile
    private var latest: A = load()

    private fun load(): A = loader.loadConfigOrThrow(clazz, emptyList())

    fun addInterval(interval: Duration): ReloadableConfig<A> {
        timer?.cancel()
        timer = fixedRateTimer("hoplite-reload", daemon = true, interval.inWholeMilliseconds, interval.inWholeMilliseconds) {
            val next = runCatching { load() }.getOrNull() ?: return@fixedRateTimer
            if (next != latest) {
                latest = next
                subscribers.forEach { it(next) }
            }
        }
        return this
    }

    fun getLatest(): A = latest

    fun subscribe(subscriber: (A) -> Unit) {
        subscribers += subscriber
    }
}
