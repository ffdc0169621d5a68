package android.media

/** Stand-in for android.media.MediaRecorder: the recording sources by their Android numbers. */
class MediaRecorder {
    /**
     * Only this one recording source is defined here.
     */
    object AudioSource {
        /**
         * Callers pass this as a plain Int, not an enum.
         */
        const val VOICE_COMMUNICATION = 7
    }
}
