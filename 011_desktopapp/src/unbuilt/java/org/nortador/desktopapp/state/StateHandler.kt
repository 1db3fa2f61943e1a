/*
 * Handles login and logout for the desktop app. An auth code or refreshed token data leads to
 * stored tokens, the UI login flag being set, temporary STS credentials published as JVM system
 * properties for log shipping, and then the current InternalStateHandler being notified. Logout
 * clears stored tokens and UI state before notifying it. That delegate is taken from Koin at
 * construction and again in switch().
 */
package org.nortador.desktopapp.state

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
    private val state: UIState,
    private val tokenDao: TokenDataDao,
    private val logbackService: LogbackService,
    private val cognitoHelper: CognitoHelper,
) {
    private val logger = KotlinLogging.logger {}

    /**
     * Resolved from Koin when this handler is built, so a binding must already be registered by
     * then.
     */
    private var internalStateHandler: InternalStateHandler =
        KoinJavaComponent.getKoin().get()

    suspend fun onAuthCodeReceived(code: String) {
        val data = auth.retrieveDataFromCode(code)
        onTokenRefreshed(data)
        logger.info { "User logged in" }
    }

    /**
     * Tokens are stored and the UI flag is set before the STS call, so if getSTSCredentials
     * throws, the user still shows as logged in but onLoggedIn is never reached.
     */
    suspend fun onTokenRefreshed(data: TokenData) {
        markAsLoggedInAndStore(data)
        setAWSLogsCredentials(data.idToken)
        internalStateHandler.onLoggedIn(data)
    }

    suspend fun onLoggedOut() {
        tokenDao.clear()
        state.userLoggedOut()
        internalStateHandler.onLoggedOut()
        logger.info { "User logged out" }
    }

    private fun markAsLoggedInAndStore(data: TokenData) {
        tokenDao.updateTokens(data.accessToken, data.refreshToken)
        state.userLoggedIn()
    }

    /**
     * System properties are process-wide, so any later AWS SDK client in this JVM that reads them
     * picks up these credentials. logbackService is told only after every property is set.
     */
    private fun setAWSLogsCredentials(idToken: String) {
        val credentials = cognitoHelper.getSTSCredentials(idToken)
        System.setProperty("aws.accessKeyId", credentials.accessKeyId)
        System.setProperty("aws.secretKey", credentials.secretAccessKey)
        System.setProperty(SdkSystemSetting.AWS_SECRET_ACCESS_KEY.property(), credentials.secretAccessKey)
        System.setProperty("aws.sessionToken", credentials.sessionToken)

        logbackService.onAWSCredentials()
    }

    /**
     * beforeSwitch runs on the old delegate and afterSwitch on whatever Koin returns now. If Koin
     * returns the same instance, both hooks run on it.
     */
    suspend fun switch() {
        internalStateHandler.beforeSwitch()
        // Fetch the handler again from Koin so the newly registered implementation is used
        internalStateHandler = KoinJavaComponent.getKoin().get()
        internalStateHandler.afterSwitch()
    }
}
