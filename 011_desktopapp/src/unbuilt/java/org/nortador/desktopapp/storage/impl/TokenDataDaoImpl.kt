/*
 * Keeps the single stored token record mirrored in a StateFlow, so readers never open a
 * transaction. Construction forces the lazy store and seeds the flow with a read-only transaction.
 * Every write goes through update, which changes the entity inside a writable transaction and then
 * publishes a detached copy.
 */
package org.nortador.desktopapp.storage.impl

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.model.TokenDataEntity

class TokenDataDaoImpl(
    private val store: Lazy<TransientEntityStore>
) : TokenDataDao {
    /**
     * Reading store.value here opens the database as soon as this object is built, not on first
     * use.
     */
    private val _tokenData = MutableStateFlow(store.value.transactional(true) { TokenDataEntity.get().toUnbounded() })
    override val tokenData = _tokenData.asStateFlow()

    override fun updateTokens(accessToken: String, refreshToken: String?): Boolean {
        update {
            it.accessToken = accessToken
            it.refreshToken = refreshToken
        }
        // The result is always true; a failed write surfaces as an exception thrown from update.
        return true
    }

    override fun clear(): Boolean {
        update {
            it.accessToken = null
            it.refreshToken = null
        }
        return true
    }

    override fun get(): TokenData = _tokenData.value

    /**
     * The detached copy is made while the transaction is still open. The flow is assigned only
     * after the transaction returns, so a throwing transaction leaves the cached tokens unchanged.
     */
    private fun update(specificUpdate: (TokenDataEntity) -> Unit) =
        store.value.transactional(readonly = false) {
            TokenDataEntity.get().let {
                specificUpdate(it)
                it.toUnbounded()
            }
        }.also {
            _tokenData.value = it
        }
}
