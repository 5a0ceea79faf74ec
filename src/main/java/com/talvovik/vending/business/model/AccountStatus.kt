/*
 * Lists the three account states; only ACTIVE makes Account.active true.
 */
package com.talvovik.vending.business.model

enum class AccountStatus { ACTIVE, FROZEN, CLOSED }
