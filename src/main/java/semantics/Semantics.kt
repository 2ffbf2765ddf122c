/*
 * Semantics data: one action-name constant, labeled actions, and each node's property map.
 */
package semantics

object Actions {
    const val setTextSubstitution = "SetTextSubstitution"
}

class LabeledAction(val label: String?, val action: Function<Boolean>?)

class SemanticsConfig(val props: Map<String, Any?>)

class SemanticsNode(val config: SemanticsConfig)
