/*
 * Keeps one persisted record of two optional token strings and copies them into a TokenData value.
 * initSingleton sets nothing, so both read as null until assigned.
 */
package org.nortador.desktopapp.storage.model

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdStringProp
import org.nortador.desktopapp.storage.TokenData

class TokenDataEntity(entity: Entity) : XdEntity(entity) {

    companion object : XdSingletonEntityType<TokenDataEntity>() {
        override fun TokenDataEntity.initSingleton() { }
    }

    var accessToken by xdStringProp()
    var refreshToken by xdStringProp()

    /**
     * Both values are passed by position, access token first.
     */
    fun toUnbounded() = TokenData(accessToken, refreshToken)
}
