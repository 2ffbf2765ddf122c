/*
 * Wraps a semantics node, which may be null, for lookup by virtual view id.
 */
package platform

import semantics.SemanticsNode

class SemanticsNodeEntry(val node: SemanticsNode?)
