/*
 * A name used on the executor side for SettableResult, completed once with a value or an
 * exception.
 */
package executors

typealias TaskFuture = futures.SettableResult
