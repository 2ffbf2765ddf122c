package layout

import collection.GrowableArray
import modifier.ModifierNode
import java.util.TreeSet

enum class LayoutState { Idle, Measuring, LayingOut }

class LayoutDelegate {
    var state = LayoutState.Idle
    var measurePending = false
    var layoutPending = false
}

class NodeChain(val head: ModifierNode)

/** A node of the layout tree; its modifier chain holds the given nodes in order. */
class LayoutTreeNode(vararg nodes: ModifierNode) {
    val layoutDelegate = LayoutDelegate()
    /**
     * With no nodes, a bare kind-0 node heads the chain, so head is never null.
     */
    val nodeChain = NodeChain(ModifierNode.chain(nodes) ?: ModifierNode(0))
    var parent: LayoutTreeNode? = null
    var attached = false
    var isDeactivated = false
    var needsDispatch = false
    /**
     * Root is 0 and its child 1; recomputed by walking parents on every read.
     */
    val depth: Int get() = parent?.let { it.depth + 1 } ?: 0
    private val children = GrowableArray<LayoutTreeNode?>(arrayOfNulls(4))

    init {
        // Attaching the head attaches every later node with this owner.
        nodeChain.head.attach(this)
    }

    fun isMeasurePending() = layoutDelegate.measurePending

    fun isLayoutPending() = layoutDelegate.layoutPending

    fun isAttached() = attached

    fun children() = children

    fun add(child: LayoutTreeNode) {
        // parent is set so the child's depth counts from this node.
        child.parent = this
        children.add(child)
    }
}

/** A node that acts through its delegates and carries their kinds. */
open class DelegatingNode(vararg delegates: ModifierNode) : ModifierNode(delegates.fold(0) { k, d -> k or d.kindSet }) {
    // kindSet is the union of the delegates' kinds: kinds 1 and 256 give 257.
    val delegate = chain(delegates)

    override fun attach(owner: LayoutTreeNode) {
        super.attach(owner)
        // Delegates are given the same owner as this node.
        delegate?.attach(owner)
    }
}

/** A node (kind 256) told where its layout node is placed. */
class PositionAwareNode(private val placed: (LayoutTreeNode?) -> Unit) : ModifierNode(256) {
    fun onPlaced(coordinates: LayoutTreeNode?) = placed(coordinates)
}

/** Layout nodes in depth order. */
class NodeSet : TreeSet<LayoutTreeNode>(compareBy<LayoutTreeNode>({ it.depth }, { System.identityHashCode(it) }))

object NodeUtils {
    /** The coordinates of the node: the layout node it is placed in. */
    fun coordinatorOf(node: ModifierNode, kind: Int) = node.owner

    // Removes and gives the last item; null for a null or empty list.
    fun pop(nodes: GrowableArray<ModifierNode?>?) = if (nodes == null || nodes.size == 0) null else nodes.content[--nodes.size]
}
