package state

/** A key of KeyedValues, compared by identity. */
class ScopeKey
