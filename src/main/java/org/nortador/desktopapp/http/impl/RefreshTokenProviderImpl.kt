/*
 * Refreshes the stored access token from the stored refresh token, running at most one refresh at
 * a time. refresh reads the token store and decides whether renewal is needed. Under a mutex it
 * calls internalRefresh, optionally with retries; that fetches new data through the helper and
 * passes it to the state handler. Callers that find the lock held wait for it and then skip. On
 * failure, a recoverable error keeps or clears only the access token, while an unauthenticated
 * error clears all token data and logs the user out.
 */
package org.nortador.desktopapp.http.impl

import com.github.michaelbull.retry.ContinueRetrying
import com.github.michaelbull.retry.RetryFailure
import com.github.michaelbull.retry.RetryInstruction
import com.github.michaelbull.retry.StopRetrying
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry

import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.sync.Mutex

import mu.KotlinLogging

import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.http.UnauthenticatedTokenRefreshException
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao

internal class RefreshTokenProviderImpl(
  private val tokenDao: TokenDataDao,
  private val helper: OAuth2Helper,
  private val handler: StateHandler,
  private val instantHelper: InstantHelper
) : RefreshTokenProvider {
  private val logger = KotlinLogging.logger {  }
  /**
   * Stays false until a refresh succeeds, so the first call always refreshes whatever the stored
   * access token's expiry.
   */
  private var firstExecutedSuccessfully = false
  private val mutex = Mutex()

  override suspend fun refresh(allowRetries: Boolean) {
    val tokenData = tokenDao.get()
    val refreshToken = tokenData.refreshToken
    if(refreshToken == null) {
      logger.debug { "No refresh token found. Doing nothing" }
      return
    }
    val accessTokenInvalid: Boolean
    if(!firstExecutedSuccessfully) {
      accessTokenInvalid = true
      // First time the caller doesn't care about the current access token
      // and the refresh will be triggered anyway
    } else {
      // A missing access token counts as invalid via the trailing true; a token not yet near
      // expiry returns from refresh before any locking.
      accessTokenInvalid = tokenData.accessToken?.let {
        val jwtAccessToken = JWTToken(it)
        val accessTokenExpiration = jwtAccessToken.expiration.toLong()
        if(!instantHelper.accessTokenNeedsRefresh(accessTokenExpiration)) {
          logger.debug { "Access token is far from expiring..." }
          return
        } else {
          instantHelper.accessTokenIsInvalid(accessTokenExpiration)
        }
      } ?: true
    }
    logger.debug {
      // Tokens over 20 characters log their first 9 and last 8 characters; shorter ones log only
      // their first half, e.g. 5 of 10.
      val redacted = if(refreshToken.length > 20) {
        refreshToken.substring(0, 9) + "..." + refreshToken.substring(refreshToken.length - 8)
      } else {
        refreshToken.substring(0, refreshToken.length / 2) + "..."
      }
      "Previous refresh token found: $redacted"
    }
    runCatching {
      // A failed tryLock means another caller is refreshing, so this call waits for it and then
      // skips its own refresh.
      val lockAcquired = mutex.tryLock()
      if(!lockAcquired) {
        mutex.lock()
      }
      try {
        if(lockAcquired) {
          // Only recoverable failures are retried
          val retryPolicy: suspend RetryFailure<Throwable>.() -> RetryInstruction = {
            if(isRecoverable(reason)) ContinueRetrying else StopRetrying
          }
          if (allowRetries) {
            // Allows up to 5 attempts, 5000 ms apart, and ends early on a non-recoverable failure.
            retry(
              retryPolicy
                    + limitAttempts(5)
                    + constantDelay(5000)
            ) {
              internalRefresh(refreshToken)
            }
          } else {
            internalRefresh(refreshToken)
          }
        } else {
          logger.debug { "Token refresh already happened. Skipping" }
        }
      }finally {
        // The lock is held on both paths here, so it is always released.
        mutex.unlock()
      }
    }.onFailure { e ->
      if (e is CancellationException) throw e
      // A recoverable error leaves everything untouched while the access token is still valid.
      if(isRecoverable(e) && !accessTokenInvalid) {
        logger.debug { "Could not refresh token with a recoverable error and the token is still valid. Doing nothing" }
      } else {
        if(isRecoverable(e)) {
          logger.warn("Could not refresh token with a recoverable error but the token is not longer valid. Clearing the access token only", e)
          tokenDao.clearAccessToken()
        } else {
          logger.warn("Could not refresh token. Clearing and logging user out", e)
          tokenDao.clear()
          handler.onLoggedOut()
        }
      }
    }
  }

  private suspend fun internalRefresh(refreshToken: String) {
    val data = helper.retrieveDataFromRefreshToken(refreshToken)
    handler.onTokenRefreshed(data)
    // Set only after the handler accepts the new data, so a failed first refresh leaves the next
    // call forced.
    firstExecutedSuccessfully = true
    logger.debug { "Token refreshed" }
  }

  private fun isRecoverable(e: Throwable): Boolean {
    return when {
      // Only this exception is unrecoverable; every other throwable, network errors included,
      // yields true.
      e is UnauthenticatedTokenRefreshException -> false
      e is UnresolvedAddressException -> true
      e is IOException -> true
      else -> true
    }
  }
}
