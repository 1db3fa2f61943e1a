/*
 * Exposes the first-time-user-experience status as a StateFlow backed by the ftueData entry of
 * PreferencesFileStorage. The flow starts from read(), which maps the stored timestamps to
 * Completed, Scheduled or Available. update converts a state back into FtueData, writes it to
 * storage and then emits the state, so storage is written before collectors see the change.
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

/**
 * Modern implementation of [FtueDao]. Responsible to persist and load from file storage
 */
class FtueDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : FtueDao {
    /**
     * This is initialised during construction, so creating the DAO already writes the default
     * FtueData to storage when none exists.
     */
    private val _state: MutableStateFlow<FtueDao.State> = MutableStateFlow(read())

    override val state: StateFlow<FtueDao.State> = _state.asStateFlow()

    private fun get(): FtueData = preferencesFileStorage.ftueData ?: run {
        val ftueData = DefaultEntities.defaultFtueData
        preferencesFileStorage.ftueData = ftueData
        ftueData
    }

    private fun read(): FtueDao.State = get().let {
        val completedOn = it.completedOn
        val remindOn = it.remindOn
        // completedOn takes precedence. With completedOn = 1000 and remindOn = 5000, the state is
        // Completed at epoch millisecond 1000 and remindOn is ignored.
        when {
            completedOn != null -> Completed(date = Instant.ofEpochMilli(completedOn))
            remindOn != null -> Scheduled(date = Instant.ofEpochMilli(remindOn))
            else -> Available
        }
    }

    override fun update(state: FtueDao.State) {
        val data: FtueData = when (state) {
            Available -> FtueData(
                completedOn = null,
                remindOn = null,
            )

            is Completed -> FtueData(
                completedOn = state.date.toEpochMilli(),
                remindOn = null
            )

            is Scheduled -> FtueData(
                completedOn = null,
                remindOn = state.date.toEpochMilli()
            )
        }
        preferencesFileStorage.ftueData = data
        _state.update { state }
    }
}
