package app.airplay

/**
 * Forwards inbound Cast messages to [CastStreamSession.onMessage].
 */
internal class CastChannelMessageHandler(
    private val receiver: CastStreamSession,
) : (CastMessage) -> Unit {
    /**
     * Each message is forwarded synchronously on the caller's thread.
     */
    override fun invoke(message: CastMessage) {
        receiver.onMessage(message)
    }
}
