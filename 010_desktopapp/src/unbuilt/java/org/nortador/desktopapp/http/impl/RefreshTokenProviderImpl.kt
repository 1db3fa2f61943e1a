/*
 * Refreshes the stored OAuth2 tokens. It skips the network call when an earlier refresh in this
 * instance succeeded and the access token is not near expiry, and in that case it may renew log
 * credentials from the stored id token instead. Otherwise it exchanges the refresh token, retrying
 * network errors, and passes the result to the state handler. A final failure clears the stored
 * tokens and logs the user out.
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
     * Set only after a successful refresh, so the first call on each instance always goes to the
     * network even if the stored access token still looks fresh.
     */
    private var firstExecutedSuccessfully = false

    override suspend fun refresh() {
        val tokenData = tokenDao.get()
        val refreshToken = tokenData.refreshToken

        if (refreshToken == null) {
            logger.debug { "No refresh token found. Doing nothing" }
            return
        }

        if (firstExecutedSuccessfully && tokenData.accessToken != null) {
            val jwtAccessToken = JWTToken(tokenData.accessToken!!)

            // The token's expiration is passed as a Long, and the helper decides whether it is
            // close enough to count as needing a refresh.
            if (!instantHelper.accessTokenNeedsRefresh(jwtAccessToken.expiration.toLong())) {
                logger.debug { "Access token is far from expiring..." }

                if(tokenData.idToken != null){
                    val expiration = handler.awsLogsCredentialsExpiration

                    if(instantHelper.logCredentialsNeedsRefresh(expiration)){
                        handler.setAWSLogsCredentials(tokenData.idToken!!)
                    }
                }
                return
            }
        }

        logger.debug {
            // Tokens longer than 20 characters show the first 9 (0..8 is inclusive) and the last 8
            // characters; shorter ones show only their first half, so a 10-character token shows
            // 5.
            val masked =
                if (refreshToken.length > 20) {
                    "${refreshToken.substring(0..8)}...${refreshToken.substring(refreshToken.length - 8)}"
                } else {
                    val half = refreshToken.length / 2
                    "${refreshToken.substring(0, half)}..."
                }
            "Previous refresh token found: $masked"
        }

        try {
            // Only network failures are retried; anything else stops immediately
            val retryPolicy: RetryPolicy<Throwable> = {
                if (reason is UnresolvedAddressException || reason is IOException) {
                    continueRetrying
                } else {
                    stopRetrying
                }
            }
            // There are at most 50 attempts, 5 seconds apart, so a network outage can keep this
            // retrying for about four minutes.
            val policy = retryPolicy + limitAttempts(50) + constantDelay(5000L)

            retry(policy) {
                val data = helper.retrieveDataFromRefreshToken(refreshToken)
                handler.onTokenRefreshed(data)
            }

            firstExecutedSuccessfully = true
            logger.debug { "Token refreshed" }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not treated as a refresh failure that
            // would log the user out.
            throw e
        } catch (e: Throwable) {
            // This is reached when the attempts run out or when an error that is not a network
            // error stops retrying.
            logger.warn("Could not refresh token. Clearing and logging user out", e)
            tokenDao.clear()
            handler.onLoggedOut()
        }
    }
}
