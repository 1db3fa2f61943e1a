/*
 * Handles login and logout. An auth code is exchanged for tokens, which are stored and used to get
 * temporary AWS credentials that are published as system properties for the logging service. The
 * tokens are then passed to the current internal state handler. Logout clears the stored tokens
 * and notifies that handler, whose reference switch replaces.
 */
package org.nortador.desktopapp.state

import java.time.Instant
import mu.KotlinLogging
import org.koin.java.KoinJavaComponent
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.storage.TokenDataDao
import software.amazon.awssdk.core.SdkSystemSetting

class StateHandler(
    private val auth: OAuth2Helper,
    private val tokenDao: TokenDataDao,
    private val logbackService: LogbackService,
    private val cognitoHelper: CognitoHelper
) {
    private val logger = KotlinLogging.logger {}
    /**
     * Stays at Instant.MAX until setAWSLogsCredentials runs, so before any login the credentials
     * never look expired.
     */
    private var _awsLogsCredentialsExpiration: Instant = Instant.MAX
    private var internalStateHandler = KoinJavaComponent.getKoin().get<InternalStateHandler>()

    val awsLogsCredentialsExpiration: Instant
        get() = _awsLogsCredentialsExpiration

    suspend fun onAuthCodeReceived(code: String) {
        val data = auth.retrieveDataFromCode(code)
        onTokenRefreshed(data)
        logger.info { "Logged in" }
    }

    /**
     * Tokens are stored and AWS credentials set before the internal handler is told of the login.
     */
    suspend fun onTokenRefreshed(data: TokenData) {
        markAsLoggedInAndStore(data)
        setAWSLogsCredentials(data.idToken)
        internalStateHandler.onLoggedIn(data)
    }

    suspend fun onLoggedOut() {
        tokenDao.clear()
        internalStateHandler.onLoggedOut()
        logger.info { "Logged out" }
    }

    private fun markAsLoggedInAndStore(data: TokenData) {
        tokenDao.updateTokens(data.accessToken, data.refreshToken, data.idToken)
    }

    fun setAWSLogsCredentials(idToken: String) {
        val credentials = cognitoHelper.getSTSCredentials(idToken)

        // Expose the temporary credentials to the AWS SDK through system properties
        System.setProperty("aws.accessKeyId", credentials.accessKeyId)
        System.setProperty("aws.secretKey", credentials.secretAccessKey)
        System.setProperty(SdkSystemSetting.AWS_SECRET_ACCESS_KEY.property(), credentials.secretAccessKey)
        System.setProperty("aws.sessionToken", credentials.sessionToken)
        // Recorded before logbackService is notified, so the getter already returns the new
        // expiration during that call.
        _awsLogsCredentialsExpiration = credentials.expiration

        logbackService.onAWSCredentials()
    }

    /**
     * beforeSwitch goes to the old handler and afterSwitch to the one Koin returns next.
     */
    suspend fun switch() {
        internalStateHandler.beforeSwitch()
        internalStateHandler = KoinJavaComponent.getKoin().get()
        internalStateHandler.afterSwitch()
    }
}
