/*
 * Direction of a ledger entry; NONE makes its signed amount zero.
 */
package com.talvovik.vending.business.model

enum class LedgerDirection { DEBIT, CREDIT, NONE }
