/*
 * Wraps an outcome as success with data or failure with a message; status drives both boolean
 * checks.
 */
package org.nortador.core.tts.model

sealed class Resource<T>(val status: Status, val data: T? = null, val message: String? = null) {
    enum class Status {
        SUCCESS,
        FAILURE
    }

    val isFailure: Boolean get() = status == Status.FAILURE
    val isSuccess: Boolean get() = status == Status.SUCCESS

    class Success<T>(data: T) : Resource<T>(Status.SUCCESS, data)
    /**
     * Failure can also carry data.
     */
    class Failure<T>(message: String, data: T? = null) : Resource<T>(Status.FAILURE, data, message)
}
