package auth

class AuthRequest(var tenantId: String? = null)

interface AuthUser

class TokenResult(val token: String?)
