package callbacks

import views.ViewEvent

/** Hands each view event to the function it was made with. */
class EventCallback(private val onEvent: (ViewEvent?) -> Unit) {
    /**
     * A null event is passed on to onEvent unchanged.
     */
    fun invoke(event: ViewEvent?) = onEvent(event)
}
