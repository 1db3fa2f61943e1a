/*
 * Refreshes the stored OAuth2 tokens on demand and logs the user out when refreshing fails. Each
 * call reads the token data from the DAO, may skip the work if the access token is not near
 * expiry, then exchanges the refresh token through the helper under a retry policy. A successful
 * exchange is passed to the state handler, and a final failure clears the DAO and tells the
 * handler the user is logged out.
 */
package org.nortador.desktopapp.http.impl

import com.github.michaelbull.retry.continueRetrying
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import com.github.michaelbull.retry.stopRetrying
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao

class RefreshTokenProviderImpl(
    private val tokenDao: TokenDataDao,
    private val helper: OAuth2Helper,
    private val handler: StateHandler,
    private val instantHelper: InstantHelper,
) : RefreshTokenProvider {
    private val logger = KotlinLogging.logger {  }
    /**
     * Becomes true only after a successful refresh, so until then every call with a refresh token
     * refreshes, whatever the access token's expiry.
     */
    private var firstExecutedSuccessfully = false;

    override suspend fun refresh() {
        val tokenData = tokenDao.get()
        val refreshToken = tokenData.refreshToken
        if (refreshToken == null) {
            logger.debug { "No refresh token found. Doing nothing" }
            return
        }

        if (firstExecutedSuccessfully) {
            // A missing access token skips this check and falls through to a refresh.
            tokenData.accessToken?.let {
                val accessToken = JWTToken(it)
                if (!instantHelper.tokenNeedsRefresh(accessToken.expiration.toLong())) {
                    logger.debug { "Access token is far from expiring. Doing nothing" }
                    return
                }
            }
        }

        // For a 30-character token this logs characters 0–8 and the last 8; for a 10-character
        // token it logs the first 5.
        logger.debug {
            // Only the start and end of the token are logged
            val redactedRefreshToken = if (refreshToken.length > 20) {
                "${refreshToken.substring(0, 9)}...${refreshToken.substring(refreshToken.length - 8)}"
            } else {
                "${refreshToken.substring(0, refreshToken.length / 2)}..."
            }
            "Previous refresh token found: $redactedRefreshToken"
        }

        val result = runCatching {
            // Only network failures are retried
            val retryPolicy: RetryPolicy<Throwable> = {
                if (reason is UnresolvedAddressException || reason is IOException) {
                    continueRetrying
                } else {
                    stopRetrying
                }
            }
            // At most 50 attempts, waiting 5 seconds (5000 ms) between them, so network failures
            // can keep retrying for roughly four minutes.
            retry(retryPolicy + limitAttempts(50) + constantDelay(5.seconds.inWholeMilliseconds)) {
                val data = helper.retrieveDataFromRefreshToken(refreshToken)
                handler.onTokenRefreshed(data)
                // Set only after the handler has accepted the new data, so a handler failure
                // leaves the flag unchanged.
                firstExecutedSuccessfully = true
                logger.debug { "Token refreshed" }
            }
        }

        // Any failure other than cancellation clears the stored tokens and logs the user out. This includes a non-network
        // error, which stops retrying at once, and network errors that last through all attempts.
        result.exceptionOrNull()?.let {
            // Rethrowing keeps coroutine cancellation from being treated as a failed refresh that
            // logs the user out.
            if (it is CancellationException) throw it
            logger.warn("Could not refresh token. Clearing and logging user out", it)
            tokenDao.clear()
            handler.onLoggedOut()
        }
    }
}
