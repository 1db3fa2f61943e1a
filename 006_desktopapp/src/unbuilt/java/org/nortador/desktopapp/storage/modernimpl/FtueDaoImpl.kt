/*
 * Exposes the first-run state as a StateFlow backed by the FtueData in PreferencesFileStorage. The
 * flow starts from the stored data at construction, and update writes the storage and then pushes
 * the new state into the flow.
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

class FtueDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : FtueDao {
    /**
     * read runs during construction, so creating this object may already write the default
     * FtueData to storage.
     */
    private val _state = MutableStateFlow(read())
    override val state: StateFlow<FtueDao.State> = _state.asStateFlow()

    private fun get() = preferencesFileStorage.ftueData
        ?: DefaultEntities.defaultFtueData
            .also { preferencesFileStorage.ftueData = it }

    private fun read(): FtueDao.State = get().let {
        // completedOn takes priority: if both timestamps were stored, the state is Completed and
        // remindOn is ignored.
        if (it.completedOn != null) {
            Completed(Instant.ofEpochMilli(it.completedOn))
        } else if (it.remindOn != null) {
            Scheduled(Instant.ofEpochMilli(it.remindOn))
        } else {
            Available
        }
    }

    /**
     * Exactly one timestamp, or none for Available, is stored. toEpochMilli drops sub-millisecond
     * precision, so a restored Instant can be slightly earlier than the one held in the flow.
     */
    override fun update(state: FtueDao.State) {
        val data = when (state) {
            Available -> FtueData(null, null)
            is Completed -> FtueData(state.date.toEpochMilli(), null)
            is Scheduled -> FtueData(null, state.date.toEpochMilli())
        }

        preferencesFileStorage.ftueData = data
        _state.update { state }
    }
}
