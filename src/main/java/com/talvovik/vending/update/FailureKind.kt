package com.talvovik.vending.update

enum class FailureKind {
    /** No usable network. */
    NO_NETWORK,

    /** The connect or read timed out. */
    TIMEOUT,

    /** TLS handshake/validation failure. */
    TLS,

    /** HTTP-level failure. */
    HTTP,

    /** Any other failure. */
    OTHER,
    /**
     * The semicolon ends the constant list so that members can follow.
     */
    ;

    /** True for [NO_NETWORK] and [TIMEOUT]. */
    val networkProblem: Boolean get() = this == NO_NETWORK || this == TIMEOUT
}
