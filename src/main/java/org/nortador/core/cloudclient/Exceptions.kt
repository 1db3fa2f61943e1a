package org.nortador.core.cloudclient

class PayloadTooBigException(val size: Int) :
    IllegalArgumentException("Payload of $size bytes exceeds the limit of ${CloudClientImpl.MAX_WS_PAYLOAD_SIZE} bytes")

class RateLimitingException : IllegalStateException("Too many messages routed to the cloud")
