/*
 * Six kinds of ledger entry, held in LedgerEntry.kind.
 */
package com.talvovik.vending.business.model

enum class LedgerKind { RECHARGE, HOLD, CAPTURE, VOID, REVERSAL, ADJUST }
