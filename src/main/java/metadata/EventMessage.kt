/*
 * Holds an event message's scheme, value, duration in milliseconds, id and payload bytes.
 */
package metadata

class EventMessage(val scheme: String, val value: String, val durationMs: Long, val id: Long, val payload: ByteArray)
