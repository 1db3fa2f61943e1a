/*
 * Exchanges either a user-pool ID token or no login at all for temporary AWS credentials through a
 * Cognito identity pool. Both public methods hand two builder lambdas to one private method, which
 * calls GetId for an identity ID and then GetCredentialsForIdentity for that ID. The calls must
 * run in that order because the second request needs the first's result. One Cognito client is
 * built per instance and shared by every call.
 */
package org.nortador.desktopapp.http

import org.nortador.desktopapp.config.StageConfig

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.cognitoidentity.CognitoIdentityClient
import software.amazon.awssdk.services.cognitoidentity.model.GetCredentialsForIdentityRequest
import software.amazon.awssdk.services.cognitoidentity.model.GetIdRequest

/** Obtains temporary AWS credentials from a Cognito identity pool, using a client with anonymous credentials */
class CognitoHelper(val config: StageConfig) {
    val region: Region = Region.of(config.environmentConfig.region)
    val cognitoClient: CognitoIdentityClient = CognitoIdentityClient
        .builder()
        .region(region).credentialsProvider(AnonymousCredentialsProvider.create()).build()

    fun getSTSCredentials(idToken: String): AwsCredentials {
        // The key names the user pool as login provider: with region string eu-west-1 and pool id
        // P it becomes cognito-idp.eu-west-1.amazonaws.com/P, mapped to the caller's token.
        val logins = mapOf(
            "cognito-idp." + region + ".amazonaws.com/" + config.environmentConfig.authUserPoolId to
                idToken
        )
        // The same map is set on both requests, so the credentials call carries the same login as
        // the ID lookup.
        return getSTSCredentials({ builder: GetIdRequest.Builder ->
            builder.logins(
                logins
            )
        }, { builder: GetCredentialsForIdentityRequest.Builder ->
            builder.logins(
                logins
            )
        })
    }

    /**
     * Both requests get an empty logins map, so no authenticated provider is sent.
     */
    fun getSTSCredentialsNotLoggedAccess(): AwsCredentials {
        return getSTSCredentials({ builder: GetIdRequest.Builder ->
            builder.logins(mutableMapOf<String, String>())
        }, { builder: GetCredentialsForIdentityRequest.Builder ->
            builder.logins(mutableMapOf<String, String>())
        }
        )
    }

    /**
     * Each lambda changes its builder in place before build(), so callers add their fields without
     * this method knowing which.
     */
    private fun getSTSCredentials(
        idRequestSpecific: (GetIdRequest.Builder) -> Unit,
        credentialRequestSpecific: (GetCredentialsForIdentityRequest.Builder) -> Unit
    ): AwsCredentials {
        val getIdRequestBuilder = GetIdRequest.builder()
            .identityPoolId(config.environmentConfig.credentialsIdentityPoolId)
        idRequestSpecific(getIdRequestBuilder)
        // This is a blocking service call, and any SDK exception goes unhandled to the caller.
        val idResponse = cognitoClient.getId(getIdRequestBuilder.build())
        val getCredentialsForIdentityRequestBuilder =
            GetCredentialsForIdentityRequest.builder()
                .identityId(idResponse.identityId())
        credentialRequestSpecific(getCredentialsForIdentityRequestBuilder)
        val credentialsResponse = cognitoClient
            .getCredentialsForIdentity(getCredentialsForIdentityRequestBuilder.build())
        // The four credential fields are copied into AwsCredentials, with the expiration passed
        // through unchanged.
        val accessKeyId = credentialsResponse.credentials().accessKeyId()
        val secretKey = credentialsResponse.credentials().secretKey()
        val sessionToken = credentialsResponse.credentials().sessionToken()
        val expiration = credentialsResponse.credentials().expiration()
        return AwsCredentials(accessKeyId, secretKey, sessionToken, expiration)
    }
}
