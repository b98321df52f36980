package com.zaltebex.apkxlite.utils

/**
 * Outcome of an AppUtils call: success with its data, error with its message, or loading with the
 * progress reached.
 */
data class Resource<out T>(
    val status: Status,
    val data: T? = null,
    val message: String? = null,
    val progress: Int = 0
) {
    enum class Status { SUCCESS, ERROR, LOADING }

    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data)

        fun error(message: String): Resource<Nothing> = Resource(Status.ERROR, message = message)

        fun loading(progress: Int = 0): Resource<Nothing> = Resource(Status.LOADING, progress = progress)
    }
}
