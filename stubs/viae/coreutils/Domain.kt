// Stand-in for the domain types of the outside library solutions.viae.coreutils, which can't be had
// here: only the members this project calls.
package solutions.viae.coreutils.domain

import kotlin.reflect.KClass

enum class Environment { IN_MEMORY, LOCAL, PRODUCTION }

data class DatabaseId(private val id: String) {
    fun asString(): String = id
}

/**
 * errorGroup names the step that failed, so runValid can skip the steps that depend on it.
 */
data class ErrorMessage(val clazz: KClass<*>, val message: String, val errorGroup: String = "default") {
    override fun toString(): String = "${clazz.java.simpleName}: $message ($errorGroup)"
}

/**
 * Either data (no errors) or the errors of a failure; reading data of a failure throws.
 */
class Response<T> private constructor(private val value: T?, val errors: List<ErrorMessage>) {

    @Suppress("UNCHECKED_CAST")
    val data: T
        get() = if (errors.isEmpty()) value as T else throw IllegalStateException("failed response: $errors")

    fun <R> map(transform: (T) -> R): Response<R> = if (errors.isEmpty()) success(transform(data)) else failure(errors)

    fun orElse(toThrowable: (List<ErrorMessage>) -> Throwable): T = if (errors.isEmpty()) data else throw toThrowable(errors)

    companion object {
        fun <T> success(data: T): Response<T> = Response(value = data, errors = emptyList())

        fun <T> failure(errors: List<ErrorMessage>): Response<T> = Response(value = null, errors = errors)
    }
}
