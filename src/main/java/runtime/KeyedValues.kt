package runtime

class KeyedValues : HashMap<Any?, Any?>()

class ObjectList(capacity: Int) : ArrayList<Any?>(capacity)

/** The first count of items are the values. */
class ValueList(val items: Array<Any?>, val count: Int)
