package com.talvovik.vending.business.account

/** Why a swipe could not resolve to a payable account. */
enum class LookupFailure { NOT_FOUND, INACTIVE, LOST, FROZEN, ACCOUNT_FROZEN, ACCOUNT_CLOSED }
