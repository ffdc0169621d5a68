package net.ralvono.airaudio.app

/**
 * Retries the bound speaker when invoked.
 */
internal class RetrySpeakerAction(private val controller: AppController, private val s: Speaker) : (() -> Unit) {
    /**
     * s.id is read on every call, from the speaker bound at construction.
     */
    override fun invoke() = controller.retrySpeaker(s.id)
}
