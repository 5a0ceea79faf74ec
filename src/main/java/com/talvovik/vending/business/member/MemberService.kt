/*
 * Manages vending members, each a card paired with its account: lookup by raw card number,
 * create-or-update that drives the account balance to a target value, status changes that mirror
 * card freezing onto the account, recharges handed to the account and card services, and bulk
 * import. Writes run inside store.transaction blocks and go through the private upsertLocked.
 * Failures are thrown as the private MemberRejected via reject and caught at each public method,
 * where they become MemberResult.Rejected carrying the masked card number. Raw card numbers are
 * trimmed, then identified only by hasher.hash, while hasher.mask supplies the form shown to
 * users.
 */
package com.talvovik.vending.business.member

import com.talvovik.vending.business.account.AccountService
import com.talvovik.vending.business.account.CardHasher
import com.talvovik.vending.business.account.CardService
import com.talvovik.vending.business.account.MoneyResult
import com.talvovik.vending.business.model.Account
import com.talvovik.vending.business.model.AccountStatus
import com.talvovik.vending.business.model.Card
import com.talvovik.vending.business.model.CardStatus
import com.talvovik.vending.business.store.VendingStore

class MemberService(
    private val store: VendingStore,
    private val hasher: CardHasher,
    private val accounts: AccountService,
    private val cards: CardService,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Cards whose account is missing are dropped. The list is ordered by member name, falling back
     * to the masked card number as the sort key when the name is blank.
     */
    fun members(): List<MemberView> = store.cards().mapNotNull { card ->
        store.account(card.accountId)?.let { MemberView(card, it) }
    }.sortedWith(compareBy<MemberView> { it.name.ifBlank { it.cardNoMask } })

    fun memberByCardNo(cardNo: String): MemberView? {
        val trimmed = cardNo.trim()
        if (trimmed.isEmpty()) return null
        // The lookup uses the hash of the trimmed number, so the same number with surrounding
        // spaces finds the same card.
        val card = store.cardByHash(hasher.hash(trimmed)) ?: return null
        return store.account(card.accountId)?.let { MemberView(card, it) }
    }

    fun upsert(
        cardNo: String,
        name: String,
        targetBalanceCents: Long,
        status: CardStatus,
        operator: String = DEFAULT_OPERATOR,
    ): MemberResult = try {
        // A rejection thrown anywhere inside this block propagates out of the transaction call and
        // is turned into a result by the catch below.
        store.transaction {
            val trimmed = cardNo.trim()
            // A blank number is rejected with an empty mask, since there is nothing to mask.
            if (trimmed.isEmpty()) reject("", "卡号为空")
            upsertLocked(hasher.mask(trimmed), trimmed, name, targetBalanceCents, status, operator)
        }
    } catch (rejected: MemberRejected) {
        MemberResult.Rejected(rejected.cardNoMask, rejected.message ?: "操作被拒绝")
    }

    /**
     * This is upsert with an ACTIVE card. For an existing card the given amount becomes the new
     * target balance rather than being added to it.
     */
    fun addMember(
        cardNo: String,
        name: String,
        initialCents: Long,
        operator: String = DEFAULT_OPERATOR,
    ): MemberResult = upsert(cardNo, name, initialCents, CardStatus.ACTIVE, operator)

    fun updateMemberByCardNo(
        cardNo: String,
        name: String,
        status: CardStatus,
        operator: String = DEFAULT_OPERATOR,
    ): MemberResult = try {
        store.transaction {
            // The card's current balance is passed as the target, so upsertLocked sees a zero
            // delta and only the name and status can change.
            val member = memberByCardNo(cardNo) ?: reject(hasher.mask(cardNo.trim()), "卡号不存在")
            upsertLocked(member.card.cardNoMask, cardNo.trim(), name, member.balanceCents, status, operator)
        }
    } catch (rejected: MemberRejected) {
        MemberResult.Rejected(rejected.cardNoMask, rejected.message ?: "操作被拒绝")
    }

    fun recharge(cardNo: String, amountCents: Long, operator: String = DEFAULT_OPERATOR): MoneyResult {
        val key = cardNo.trim()
        if (key.isEmpty()) return MoneyResult.Rejected("卡号为空")
        // The reference string joins the card hash and the current clock value, so the raw card
        // number never appears in it.
        return cards.recharge(key, amountCents, operator, "member-recharge:${hasher.hash(key)}:${clock()}")
    }

    fun rechargeAccount(accountId: Long, amountCents: Long, operator: String = DEFAULT_OPERATOR): MoneyResult =
        accounts.recharge(accountId, amountCents, operator, "member-recharge:$accountId:${clock()}")

    /**
     * Finds the card by a hash that has already been computed and never touches the balance, so
     * movedCents is always zero.
     */
    fun updateMemberByHash(cardNoHash: String, name: String, status: CardStatus): MemberResult =
        try {
            store.transaction {
                val card = store.cardByHash(cardNoHash) ?: reject("", "卡不存在")
                val account = store.account(card.accountId) ?: reject(card.cardNoMask, "账户不存在")
                // Closed accounts are refused before anything is written.
                if (account.status == AccountStatus.CLOSED) reject(card.cardNoMask, "账户已关闭")

                val updatedAt = clock()
                // As in upsertLocked, the card is rewritten only when its name or status changes.
                val updatedCard = card.copy(
                    memberName = name.trim().ifBlank { card.memberName },
                    status = status,
                ).let { if (it == card) card else it.copy(updatedAt = updatedAt).also(store::putCard) }

                // Every card status other than FROZEN, including LOST and INACTIVE, maps the
                // account to ACTIVE.
                val nextAccountStatus = if (status == CardStatus.FROZEN) AccountStatus.FROZEN else AccountStatus.ACTIVE
                val updatedAccount = if (account.status == nextAccountStatus) {
                    account
                } else {
                    // An account status change bumps version by one and stamps the same updatedAt
                    // used for the card.
                    account.copy(status = nextAccountStatus, version = account.version + 1, updatedAt = updatedAt)
                        .also(store::putAccount)
                }
                MemberResult.Ok(
                    MemberView(updatedCard, updatedAccount),
                    created = false,
                    movedCents = 0,
                    changed = updatedCard != card || updatedAccount != account,
                )
            }
        } catch (rejected: MemberRejected) {
            MemberResult.Rejected(rejected.cardNoMask, rejected.message ?: "操作被拒绝")
        }

    /**
     * Each row goes through upsert in its own transaction, so a rejected row does not stop later
     * rows. Each accepted row is counted in exactly one of created, changed or unchanged.
     */
    fun importRows(rows: List<MemberRow>, operator: String = DEFAULT_OPERATOR): MemberImportSummary {
        var created = 0
        var changed = 0
        var unchanged = 0
        val rejected = mutableListOf<RejectedMember>()

        rows.forEach { row ->
            when (val result = upsert(row.cardNo, row.name, row.balanceCents, row.status, operator)) {
                is MemberResult.Ok -> when {
                    result.created -> created++
                    result.changed -> changed++
                    else -> unchanged++
                }
                is MemberResult.Rejected -> rejected += RejectedMember(row.line, result.cardNoMask, result.reason)
            }
        }
        // The total is rows.size, so it always equals created + changed + unchanged +
        // rejected.size.
        return MemberImportSummary(rows.size, created, changed, unchanged, rejected)
    }

    /**
     * Expects to run inside a caller's transaction. It sets the account balance to
     * targetBalanceCents instead of adding to it.
     */
    private fun upsertLocked(
        cardNoMask: String,
        cardNo: String,
        name: String,
        targetBalanceCents: Long,
        status: CardStatus,
        operator: String,
    ): MemberResult {
        // A negative target is refused before any lookup or write.
        if (targetBalanceCents < 0) reject(cardNoMask, "余额不能为负")

        val hash = hasher.hash(cardNo)
        val now = clock()
        val trimmedName = name.trim()
        val card = store.cardByHash(hash)
        val accountStatus = if (status == CardStatus.FROZEN) AccountStatus.FROZEN else AccountStatus.ACTIVE

        if (card == null) {
            // A new account starts at zero and is adjusted only for a positive target. For a
            // target of 500, movedCents reports the full 500.
            var account = accounts.createAccount(0)
            if (targetBalanceCents > 0) {
                account = when (val result = accounts.adjustBalance(
                    account.accountId,
                    targetBalanceCents,
                    operator,
                    "member:init:$hash:$now",
                )) {
                    is MoneyResult.Ok -> result.account
                    is MoneyResult.Rejected -> reject(cardNoMask, result.reason)
                }
            }
            // The status is rewritten only when it differs from the one the requested card status
            // maps to.
            if (account.status != accountStatus) {
                account = account.copy(status = accountStatus, version = account.version + 1, updatedAt = now)
                    .also(store::putAccount)
            }
            // The card is inserted after the account is settled so that it can carry that
            // account's id.
            val createdCard = store.insertCard(
                Card(
                    cardNoHash = hash,
                    cardNoMask = cardNoMask,
                    status = status,
                    accountId = account.accountId,
                    memberName = trimmedName,
                    createdAt = now,
                    updatedAt = now,
                )
            )
            return MemberResult.Ok(
                MemberView(createdCard, account),
                created = true,
                movedCents = targetBalanceCents,
                changed = true,
            )
        }

        var account = store.account(card.accountId) ?: reject(cardNoMask, "卡对应的账户不存在")
        if (account.status == AccountStatus.CLOSED) reject(cardNoMask, "账户已关闭")

        // Example: a balance of 1200 and a target of 1000 give a delta of -200, which is returned
        // as movedCents. A target equal to the balance skips the adjustment.
        val delta = targetBalanceCents - account.balanceCents
        if (delta != 0L) {
            account = when (val result = accounts.adjustBalance(
                account.accountId,
                targetBalanceCents,
                operator,
                "member:$hash:$targetBalanceCents:$now",
            )) {
                is MoneyResult.Ok -> result.account
                is MoneyResult.Rejected -> reject(cardNoMask, result.reason)
            }
        }

        if (account.status != accountStatus) {
            account = account.copy(status = accountStatus, version = account.version + 1, updatedAt = now)
                .also(store::putAccount)
        }

        // A blank name keeps the stored name, so a member cannot be renamed to blank.
        val updatedName = trimmedName.ifBlank { card.memberName }
        // The card is written only when its status or name actually differs.
        val cardChanged = card.status != status || card.memberName != updatedName
        val updatedCard = if (cardChanged) {
            card.copy(status = status, memberName = updatedName, updatedAt = now).also(store::putCard)
        } else {
            card
        }

        return MemberResult.Ok(
            MemberView(updatedCard, account),
            created = false,
            movedCents = delta,
            changed = delta != 0L || cardChanged,
        )
    }

    /**
     * Declared as Nothing, so it can stand after ?: and inside when branches as an expression.
     */
    private fun reject(cardNoMask: String, message: String): Nothing {
        throw MemberRejected(cardNoMask, message)
    }

    private class MemberRejected(val cardNoMask: String, message: String) : RuntimeException(message)

    companion object {
        /**
         * Operator recorded when a caller passes none.
         */
        const val DEFAULT_OPERATOR = "机载维护"
    }
}

/**
 * Gives the display label for each card status.
 */
fun cardStatusLabel(status: CardStatus): String = when (status) {
    CardStatus.ACTIVE -> "正常"
    CardStatus.INACTIVE -> "未激活"
    CardStatus.LOST -> "挂失"
    CardStatus.FROZEN -> "冻结"
}
