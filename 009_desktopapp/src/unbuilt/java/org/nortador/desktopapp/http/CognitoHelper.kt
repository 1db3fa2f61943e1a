/*
 * Obtains temporary AWS credentials from a Cognito identity pool, either tied to a user-pool ID
 * token or with no login at all. Both public methods funnel into one private routine that calls
 * GetId and then GetCredentialsForIdentity, with lambdas adding logins to each request builder.
 * One CognitoIdentityClient is built on first use and then reused.
 */
package org.nortador.desktopapp.http

import org.nortador.desktopapp.config.StageConfig
import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.cognitoidentity.CognitoIdentityClient
import software.amazon.awssdk.services.cognitoidentity.model.GetCredentialsForIdentityRequest
import software.amazon.awssdk.services.cognitoidentity.model.GetIdRequest

class CognitoHelper(val config: StageConfig) {

    private val region = Region.of(config.environmentConfig.region)
    private var cognitoIdentityClient: CognitoIdentityClient? = null

    fun getSTSCredentials(idToken: String): AwsCredentials {
        // The key names the user-pool provider as "cognito-idp.<region>.amazonaws.com/<pool id>";
        // the same map goes into both requests so both resolve against this token.
        val logins = mapOf(
            "cognito-idp.${region}.$AWS_ROOT_URL/${config.environmentConfig.authUserPoolId}" to idToken
        )
        return getSTSCredentials(
            { it.logins(logins) },
            { it.logins(logins) }
        )
    }

    /**
     * Empty lambdas leave both builders untouched, so no logins are sent and the pool is asked for
     * an unauthenticated identity.
     */
    fun getSTSCredentialsNotLoggedAccess() = getSTSCredentials(
        { },
        { }
    )

    private fun getSTSCredentials(
        idRequestSpecific: (GetIdRequest.Builder) -> Unit,
        credentialRequestSpecific: (GetCredentialsForIdentityRequest.Builder) -> Unit,
    ): AwsCredentials {
        val getIdRequestBuilder = GetIdRequest.builder()
            .identityPoolId(config.environmentConfig.credentialsIdentityPoolId)
        idRequestSpecific(getIdRequestBuilder)

        // Only the first call builds a client; createCognitoClient stores it in the field for
        // later calls.
        val cognitoClient = cognitoIdentityClient ?: createCognitoClient()

        val idResponse = cognitoClient.getId(getIdRequestBuilder.build())

        val getCredentialsForIdentityRequestBuilder = GetCredentialsForIdentityRequest.builder()
            .identityId(idResponse.identityId())
        credentialRequestSpecific(getCredentialsForIdentityRequestBuilder)
        val credentialsResponse = cognitoClient.getCredentialsForIdentity(getCredentialsForIdentityRequestBuilder.build())
        return AwsCredentials(
            credentialsResponse.credentials().accessKeyId(),
            credentialsResponse.credentials().secretKey(),
            credentialsResponse.credentials().sessionToken(),
            credentialsResponse.credentials().expiration()
        )
    }

    private fun createCognitoClient(): CognitoIdentityClient {
        val client = CognitoIdentityClient.builder()
            .region(region)
            .credentialsProvider(AnonymousCredentialsProvider.create())
            .build()
        cognitoIdentityClient = client
        return client
    }


    companion object{
        const val AWS_ROOT_URL = "amazonaws.com"
    }
}
