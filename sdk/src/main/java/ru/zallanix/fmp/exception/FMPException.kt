/*
 * Sealed base of the SDK's errors, pairing a message with a help hint. toString prints class name,
 * message and help, then the cause with its stack trace, or else its own trace.
 */
package ru.zallanix.fmp.exception

sealed class FMPException(
	//извещает, что пошло не так
	override val message: String,
	override val cause: Throwable?
) : Exception(message, cause) {
	//предлагает пути к решению проблемы
	abstract val help: String

	override fun toString() = buildString {
		append(this@FMPException::class.simpleName).append(':').append(' ')
		append(message).append('\n')
		append(help).append('\n')
		cause?.let {
			append("Причина: ").append(it).append("\n")
			append(it.stackTrace.joinToString("\n"))
		} ?: run {
			append(this@FMPException.stackTrace.joinToString("\n"))
		}
	}
}
