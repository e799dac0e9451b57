/*
 * Authentication phases kept in the UI state; restore and login set LOGGED_IN or LOGGED_OUT.
 */
package com.aldadex.trading

enum class AuthState {
    RESTORING,
    LOGGED_OUT,
    LOGGED_IN,
}
