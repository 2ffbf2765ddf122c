package authimpl

import auth.AuthUser

class AuthException(message: String) : Exception(message)

class UserImpl(val appName: String) : AuthUser
