// Stand-in for the utilities of the outside library solutions.viae.coreutils, which can't be had
// here: only the members this project calls.
package solutions.viae.coreutils.utils

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import solutions.viae.coreutils.domain.ErrorMessage
import solutions.viae.coreutils.domain.Response

/**
 * Records the errors of the steps run inside runValid.
 */
class Validation {
    private val errors = mutableListOf<ErrorMessage>()

    /**
     * Runs the block; when it throws, records the error, with what was thrown, and returns null.
     */
    fun <T> tryTransform(block: () -> T, error: ErrorMessage): T? =
        try {
            block()
        } catch (e: Exception) {
            errors.add(error.copy(message = "${error.message}: $e"))
            null
        }

    /**
     * Runs the block only when no recorded error is in one of the groups, else returns null.
     */
    fun <T> and(vararg groups: String, block: () -> T): T? =
        if (errors.none { it.errorGroup in groups }) block() else null

    /**
     * A success with the block's value when nothing was recorded, else a failure with the errors.
     */
    fun <T> respond(block: () -> T): Response<T> =
        if (errors.isEmpty()) Response.success(block()) else Response.failure(errors.toList())
}

fun <T> runValid(block: Validation.() -> Response<T>): Response<T> = Validation().block()

object DateUtils {
    /**
     * Fixed width and in UTC, so the text sorts in the order of the instants.
     */
    private val FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSSX").withZone(ZoneOffset.UTC)

    fun toString(dateTime: ZonedDateTime): String = FORMAT.format(dateTime)

    fun toTimeStamp(text: String): ZonedDateTime = ZonedDateTime.parse(text, FORMAT)
}
