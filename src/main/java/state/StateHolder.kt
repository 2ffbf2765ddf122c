package state

import util.HandlerDispatcher

/** A state, the dispatcher its changes are posted on, and the listeners told of them. */
class StateHolder(val dispatcher: HandlerDispatcher) {
    /**
     * Setting state tells no one; NotifyTask calls the listeners.
     */
    var state: Any? = null
    val listeners = ArrayList<(Any?) -> Unit>()
}
