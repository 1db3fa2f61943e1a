/*
 * Keeps the first-run experience state in one FtueDataEntity record and mirrors it in a StateFlow.
 * The flow is seeded by read during construction, so creating this object opens the lazy store.
 * Update writes both timestamp fields in a transaction and then pushes the given state to the
 * flow.
 */
package org.nortador.desktopapp.storage.impl

import jetbrains.exodus.database.TransientEntityStore
import java.time.Instant
import kotlin.Lazy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.desktopapp.storage.model.FtueDataEntity
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.Scheduled

class FtueDaoImpl(private val store: Lazy<TransientEntityStore>) : FtueDao {
    private val entity: FtueDataEntity get() = FtueDataEntity.get()

    private val _state = MutableStateFlow(read())
    override val state: StateFlow<FtueDao.State> = _state.asStateFlow()

    // A completion date takes precedence over a pending reminder.
    private fun read(): FtueDao.State = store.value.transactional(readonly = false) {
        // Timestamps are kept as epoch milliseconds; with neither field set, the state is
        // Available.
        entity.completedOn?.let { Completed(Instant.ofEpochMilli(it)) }
            ?: entity.remindOn?.let { Scheduled(Instant.ofEpochMilli(it)) }
            ?: Available
    }

    override fun update(state: FtueDao.State) {
        store.value.transactional {
            // Each branch sets both fields, so a later read yields the state just written; for
            // example, Completed clears any reminder.
            when (state) {
                Available -> {
                    entity.completedOn = null
                    entity.remindOn = null
                }

                is Completed -> {
                    entity.completedOn = state.date.toEpochMilli()
                    entity.remindOn = null
                }

                is Scheduled -> {
                    entity.completedOn = null
                    entity.remindOn = state.date.toEpochMilli()
                }
            }
            // This emits inside the transaction block, after both fields are assigned.
            _state.update { state }
        }
    }

}
