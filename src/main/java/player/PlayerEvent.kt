/*
 * A player error with an optional message, and a player event with a name.
 */
package player

class PlayerError(val message: String?)

class PlayerEvent(val name: String)
