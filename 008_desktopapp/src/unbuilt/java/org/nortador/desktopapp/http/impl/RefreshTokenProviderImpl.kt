/*
 * Keeps stored OAuth2 tokens current. Each refresh() call reads token data from tokenDao and
 * either skips the network because the access token is still fresh, or exchanges the refresh token
 * through helper and passes the result to handler. The skip is possible only after one successful
 * refresh in this instance. If retries run out, stored tokens are cleared and handler is told of
 * logout.
 */
package org.nortador.desktopapp.http.impl

import com.github.michaelbull.retry.ContinueRetrying
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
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
    private val instantHelper: InstantHelper
) : RefreshTokenProvider {

    private val logger = KotlinLogging.logger {}

    /**
     * Starts false, so the first call with a refresh token always refreshes, whatever the access
     * token's expiry; set only inside the successful retry block.
     */
    private var firstExecutedSuccessfully = false

    override suspend fun refresh() {
        val tokenData = tokenDao.get()
        val refreshToken = tokenData.refreshToken
        if (refreshToken == null) {
            logger.debug { "No refresh token available" }
            return
        }

        if (firstExecutedSuccessfully) {
            val accessToken = tokenData.accessToken
            if (accessToken != null) {
                val jwtAccessToken = JWTToken(accessToken)
                val needsRefresh = instantHelper.accessTokenNeedsRefresh(
                    jwtAccessToken.expiration.toLong()
                )
                // On this skip path, the AWS logs credentials can still be renewed from the id
                // token, with no new tokens fetched.
                if (!needsRefresh) {
                    logger.debug { "Access token is far from expiring..." }

                    val idToken = tokenData.idToken
                    if (idToken != null) {
                        val awsLogsCredentialsExpiration = handler.awsLogsCredentialsExpiration
                        val needsRefreshLogCredentials = instantHelper
                            .logCredentialsNeedsRefresh(awsLogsCredentialsExpiration)
                        if (needsRefreshLogCredentials) {
                            handler.setAWSLogsCredentials(idToken)
                        }
                    }

                    return
                }
            }
        }

        logger.debug { "Refreshing token" }
        runCatching {
            // The policy retries on every Throwable, capped at 50 attempts with 5000 ms between
            // them, so a failing call waits up to 49 × 5 s = 245 s before giving up.
            val retryPolicy: RetryPolicy<Throwable> = { ContinueRetrying }
            // Retry every 5 seconds, at most 50 attempts
            retry(retryPolicy + limitAttempts(50) + constantDelay(5000L)) {
                val data = helper.retrieveDataFromRefreshToken(refreshToken)
                handler.onTokenRefreshed(data)
                firstExecutedSuccessfully = true
                logger.debug { "Token refreshed successfully" }
            }
        }.onFailure { e ->
            logger.warn("Could not refresh token. Clearing and logging user out", e)
            // Reached only after all attempts fail; tokens are cleared before handler is notified.
            tokenDao.clear()
            handler.onLoggedOut()
        }
    }
}
