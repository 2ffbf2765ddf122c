package tree

import layout.LayoutTreeNode
import layout.NodeSet

/** Layout nodes waiting for work of one kind, kept in depth order. */
class DepthSortedSet(val kind: Int) {
    val set = NodeSet()

    /**
     * Returns false when the node is already in the set.
     */
    fun add(node: LayoutTreeNode) = set.add(node)
}
