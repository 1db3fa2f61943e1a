/*
 * Sends agent messages to the cloud through the space context service, gated by a token bucket:
 * each route call spends one token, then encodes and sends the message, and throws when no token
 * is left.
 */
package org.nortador.core.router

import io.github.bucket4j.Bucket
import org.nortador.agent.model.Message
import org.nortador.agent.model.MessageServiceTransport
import org.nortador.agent.model.toTransport
import org.nortador.core.cloudclient.RateLimitingException
import org.nortador.core.spacecontextservice.SpaceContextService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CloudRouterImpl(
    private val spaceContextService: SpaceContextService,
    private val log: Logger = LoggerFactory.getLogger(CloudRouterImpl::class.java),
    limiter: Bucket = getLimiter()
) {
    private val limiter: Bucket

    init {
        this.limiter = limiter
    }

    /**
     * @param destinationDeviceId  device that will handle the message
     * @throws RateLimitingException if the message cannot be routed because of rate limiting
     */
    suspend fun route(
        message: Message,
        localDeviceId: String,
        destinationDeviceId: String?
    ) {
        // tryConsume takes a token only if one is available and returns false at once rather than
        // waiting.
        if (limiter.tryConsume(1)) {
            // The same format object is used to build the transport and to encode it.
            spaceContextService.send(spaceContextService.format.encodeToString(
                MessageServiceTransport.serializer(),
                message.toTransport(spaceContextService.format)
            ))
        } else {
            // destinationDeviceId may be null, which prints as "null" here.
            log.warn(
                "($localDeviceId != $destinationDeviceId) Did not route message to cloud, as the limiter has throttled it." +
                        "Message was directed to ${message.destination}."
            )
            throw RateLimitingException()
        }

        // Reached only when a token was taken and send returned without throwing.
        log.info("Routed ${message.getAgentOperationDescription()} to cloud")
    }
}
