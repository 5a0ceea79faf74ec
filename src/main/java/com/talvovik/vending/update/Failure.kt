package com.talvovik.vending.update

/** A failure reason together with its kind. */
data class Failure(val kind: FailureKind, val reason: String)
