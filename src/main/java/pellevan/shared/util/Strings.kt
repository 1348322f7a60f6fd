/*
 * Null-tolerant string checks: null counts as empty, and blank text trims to null.
 */
package pellevan.shared.util

fun CharSequence?.isEmpty(): Boolean = this == null || length == 0

fun String?.getTrimOrNullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
