/*
 * An empty marker interface; implementing it adds no methods.
 */
package handlers

interface EventHandler
