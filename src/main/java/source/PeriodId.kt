/*
 * Identifies a media period by an opaque uid.
 */
package source

class PeriodId(val uid: Any)
