/*
 * Another name for SettableResult, the future its producer completes once.
 */
package concurrent

typealias ResultFuture = futures.SettableResult
