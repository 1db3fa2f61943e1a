/*
 * Gets temporary AWS credentials from a Cognito identity pool, either for a user signed in to the
 * stage's user pool or for a guest who is not signed in. Both public methods go through one
 * private routine that first resolves an identity id and then asks for credentials for that id.
 */
package org.nortador.desktopapp.http

import org.nortador.desktopapp.config.StageConfig
import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.cognitoidentity.CognitoIdentityClient
import software.amazon.awssdk.services.cognitoidentity.model.GetCredentialsForIdentityRequest
import software.amazon.awssdk.services.cognitoidentity.model.GetIdRequest

class CognitoHelper(val config: StageConfig) {

    /**
     * Used both as the client's region and inside the login provider key.
     */
    val region = Region.of(config.environmentConfig.region)

    /**
     * Anonymous credentials are enough here because GetId and GetCredentialsForIdentity do not
     * need signed requests, so no AWS keys are needed to start.
     */
    val cognitoClient = CognitoIdentityClient.builder()
        .region(region)
        .credentialsProvider(AnonymousCredentialsProvider.create())
        .build()

    fun getSTSCredentials(idToken: String): AwsCredentials {
        // Logins key is the user pool provider name, mapped to its id token
        val logins = mapOf(
            "cognito-idp.${region}.amazonaws.com/${config.environmentConfig.authUserPoolId}" to idToken
        )
        // The same logins map goes on both requests, so the credentials are issued for the
        // signed-in identity.
        return getSTSCredentials(
            { it.logins(logins) },
            { it.logins(logins) }
        )
    }

    fun getSTSCredentialsNotLoggedAccess(): AwsCredentials {
        // Neither request gets logins, so the pool returns an unauthenticated identity.
        return getSTSCredentials(
            { },
            { }
        )
    }

    private fun getSTSCredentials(
        idRequestSpecific: (GetIdRequest.Builder) -> Unit,
        credentialRequestSpecific: (GetCredentialsForIdentityRequest.Builder) -> Unit
    ): AwsCredentials {
        val getIdRequestBuilder = GetIdRequest.builder()
            .identityPoolId(config.environmentConfig.credentialsIdentityPoolId).also {
                idRequestSpecific.invoke(it)
            }

        // This call must come first because the credentials request below needs its identity id.
        val idResponse = cognitoClient.getId(getIdRequestBuilder.build())

        val getCredentialsForIdentityRequestBuilder = GetCredentialsForIdentityRequest.builder()
            .identityId(idResponse.identityId()).also {
                credentialRequestSpecific.invoke(it)
            }

        val credentialsResponse = cognitoClient.getCredentialsForIdentity(
            getCredentialsForIdentityRequestBuilder.build()
        )
        val accessKeyId = credentialsResponse.credentials().accessKeyId()
        val secretAccessKey = credentialsResponse.credentials().secretKey()
        val sessionToken = credentialsResponse.credentials().sessionToken()

        // Any SDK exception from either call reaches the caller, since nothing here catches or
        // caches results.
        return AwsCredentials(accessKeyId, secretAccessKey, sessionToken)
    }

}
