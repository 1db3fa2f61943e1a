/*
 * Converts between the stored FtueData record and FtueDao.State, and exposes the current state as
 * a StateFlow. The flow is seeded from storage once at construction, so storage changes made
 * outside update are not seen by collectors. update writes storage first and then publishes the
 * same state to the flow.
 */
package org.nortador.desktopapp.storage.modernimpl

import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.desktopapp.storage.FtueData
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.Scheduled

internal class FtueDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) : FtueDao {
    /**
     * read runs during construction; this works because preferencesFileStorage is a constructor
     * property and is already set.
     */
    private val _state = MutableStateFlow(read())
    override val state: StateFlow<FtueDao.State> = _state.asStateFlow()

    override fun update(state: FtueDao.State) {
        // Dates are kept as epoch milliseconds, and each branch sets at most one field; for
        // example, Scheduled at 1000 ms stores remindOn = 1000 and completedOn = null.
        this.preferencesFileStorage.ftueData = when (state) {
            is Available -> FtueData(completedOn = null, remindOn = null)
            is Scheduled -> FtueData(completedOn = null, remindOn = state.date.toEpochMilli())
            is Completed -> FtueData(completedOn = state.date.toEpochMilli(), remindOn = null)
        }
        _state.update { state }
    }

    /**
     * When nothing is stored, the default is persisted so the next read finds it.
     */
    private fun get(): FtueData {
        val ftueData = this.preferencesFileStorage.ftueData
        if (ftueData == null) {
            val defaultFtueData = DefaultEntities.defaultFtueData
            preferencesFileStorage.ftueData = defaultFtueData
            return defaultFtueData
        }
        return ftueData
    }

    private fun read(): FtueDao.State {
        val ftue = this.get()
        // Completion takes priority over a reminder: a record with both fields set reads as
        // Completed, and one with neither reads as Available.
        return when {
            ftue.completedOn != null -> Completed(date = Instant.ofEpochMilli(ftue.completedOn))
            ftue.remindOn != null -> Scheduled(date = Instant.ofEpochMilli(ftue.remindOn))
            else -> Available
        }
    }
}
