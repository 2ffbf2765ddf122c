/*
 * An auth error with a message, and a user tied to an app name.
 */
package authimpl

class AuthException(message: String) : Exception(message)

class UserImpl(val appName: String)
