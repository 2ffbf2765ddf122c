/*
 * An analytics event that carries only an integer kind.
 */
package analytics

class AnalyticsEvent(val kind: Int)
