package modifier

import layout.LayoutTreeNode

/** A node of a modifier chain: kindSet holds its kind bits, childKindSet those of it and every later node. */
open class ModifierNode(val kindSet: Int) {
    var child: ModifierNode? = null
    var childKindSet = kindSet
    var owner: LayoutTreeNode? = null

    /** Places this node and the later ones in owner. */
    open fun attach(owner: LayoutTreeNode) {
        this.owner = owner
        child?.attach(owner)
    }

    companion object {
        /** Links the nodes in order; gives the head. */
        fun chain(nodes: Array<out ModifierNode>) = nodes.foldRight(null as ModifierNode?) { node, next ->
            node.child = next
            // Built right to left, so each node sees the kinds after it: kinds 1, 2 and 4 give 7,
            // 6 and 4.
            node.childKindSet = node.kindSet or (next?.childKindSet ?: 0)
            node
        }
    }
}
