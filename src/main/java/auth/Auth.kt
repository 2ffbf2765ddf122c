/*
 * Carries an auth request's optional tenant id and the token that results.
 */
package auth

class AuthRequest(var tenantId: String? = null)

class TokenResult(val token: String?)
