/*
 * Bundles audio samples captured by a Recorder with a count, a time value and a grade label.
 */
package app.airplay

class AudioChunk(val samples: ShortArray, val count: Int, val frame0Ns: Long, val grade: String)
