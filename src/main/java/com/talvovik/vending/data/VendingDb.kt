/*
 * Defines and opens the machine's local SQLite store for slots, cards, accounts, the ledger and
 * orders, with write-ahead logging on. A fresh install gets the final schema from onCreate, while
 * older files are brought forward by onUpgrade, one version step at a time. The step to version 4
 * rebuilds slot and order_item in shadow tables and compares counts and sums before swapping them
 * in. It then drops product.
 */
package com.talvovik.vending.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 本地 SQLite。货道/卡/账本/订单。
 */
class VendingDb(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Set in init, before the helper first opens the database, so every connection it hands out
     * uses write-ahead logging.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Builds the version 4 schema in one go and runs none of the onUpgrade steps, so any table
     * change must go both here and into a new upgrade branch.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_SLOT)
        createLogAndBusinessTables(db)
    }

    /**
     * The branches are cumulative and run in version order. For example, oldVersion 2 runs the v3
     * and v4 blocks, while oldVersion 1 runs all three.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // The column DEFAULT fills existing card rows, so the NOT NULL constraint holds for
            // them.
            db.execSQL("ALTER TABLE card ADD COLUMN member_name TEXT NOT NULL DEFAULT ''")
        }
        // Matches the slot_status_log definition used by onCreate. IF NOT EXISTS keeps this step
        // from failing when the table is already there.
        if (oldVersion < 3) {
            // 货道状态变更日志
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS slot_status_log(
                    log_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    logical_channel INTEGER NOT NULL,
                    from_status TEXT NOT NULL,
                    to_status TEXT NOT NULL,
                    reason TEXT,
                    operator TEXT,
                    created_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            // Index on (logical_channel, log_id) serves per-channel reads in insertion order.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_slot_status_log_ch ON slot_status_log(logical_channel, log_id)",
            )
        }
        if (oldVersion < 4) {
            // Runs last, so tables added by the earlier branches already exist when slots and
            // order items are rebuilt.
            migrateToSlotPricing(db)
        }
    }

    /**
     * Called only from onCreate. These statements have no IF NOT EXISTS, so they throw if any of
     * these tables already exists.
     */
    private fun createLogAndBusinessTables(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE slot_stock_log(
                log_id INTEGER PRIMARY KEY AUTOINCREMENT,
                logical_channel INTEGER NOT NULL,
                kind TEXT NOT NULL,
                delta INTEGER NOT NULL,
                stock_before INTEGER NOT NULL,
                stock_after INTEGER NOT NULL,
                capacity_before INTEGER,
                capacity_after INTEGER,
                order_id TEXT,
                restock_batch TEXT,
                reason TEXT,
                operator TEXT,
                idem_key TEXT UNIQUE,
                created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_slot_log_ch ON slot_stock_log(logical_channel, log_id)")

        db.execSQL(
            """
            CREATE TABLE slot_status_log(
                log_id INTEGER PRIMARY KEY AUTOINCREMENT,
                logical_channel INTEGER NOT NULL,
                from_status TEXT NOT NULL,
                to_status TEXT NOT NULL,
                reason TEXT,
                operator TEXT,
                created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_slot_status_log_ch ON slot_status_log(logical_channel, log_id)")

        // All money columns hold integer cents. The default limits are 3000, 10000 and 50000 cents
        // per purchase, per day and for the balance.
        db.execSQL(
            """
            CREATE TABLE account(
                account_id INTEGER PRIMARY KEY AUTOINCREMENT,
                balance_cents INTEGER NOT NULL DEFAULT 0,
                available_cents INTEGER NOT NULL DEFAULT 0,
                status TEXT NOT NULL,
                single_limit_cents INTEGER NOT NULL DEFAULT 3000,
                daily_limit_cents INTEGER NOT NULL DEFAULT 10000,
                balance_limit_cents INTEGER NOT NULL DEFAULT 50000,
                today_spent_cents INTEGER NOT NULL DEFAULT 0,
                today_date TEXT,
                version INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        // card_no_hash is UNIQUE, so inserting a second card with the same hash fails.
        db.execSQL(
            """
            CREATE TABLE card(
                card_id INTEGER PRIMARY KEY AUTOINCREMENT,
                card_no_hash TEXT NOT NULL UNIQUE,
                card_no_mask TEXT NOT NULL,
                status TEXT NOT NULL,
                account_id INTEGER NOT NULL,
                batch_id TEXT,
                member_name TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY(account_id) REFERENCES account(account_id)
            )
            """.trimIndent(),
        )
        // The NOT NULL UNIQUE idem_key makes a repeated insert with the same key fail instead of
        // posting a second entry. balance_after and available_after record the account state right
        // after this entry.
        db.execSQL(
            """
            CREATE TABLE ledger_entry(
                entry_id INTEGER PRIMARY KEY AUTOINCREMENT,
                account_id INTEGER NOT NULL,
                direction TEXT NOT NULL,
                kind TEXT NOT NULL,
                amount_cents INTEGER NOT NULL,
                balance_after INTEGER NOT NULL,
                available_after INTEGER NOT NULL,
                order_id TEXT,
                entry_ref INTEGER,
                idem_key TEXT NOT NULL UNIQUE,
                operator TEXT,
                synced INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL,
                FOREIGN KEY(account_id) REFERENCES account(account_id)
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_ledger_account ON ledger_entry(account_id, entry_id)")
        // Also keyed by a unique idem_key. It is looked up by order_id through the index below.
        db.execSQL(
            """
            CREATE TABLE card_transaction(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                order_id TEXT NOT NULL,
                card_id INTEGER,
                account_id INTEGER,
                amount_cents INTEGER NOT NULL,
                kind TEXT NOT NULL,
                state TEXT NOT NULL,
                idem_key TEXT NOT NULL UNIQUE,
                fail_reason TEXT,
                entry_id INTEGER,
                created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_cardtx_order ON card_transaction(order_id)")
        db.execSQL(
            """
            CREATE TABLE orders(
                id TEXT PRIMARY KEY,
                amount_cents INTEGER NOT NULL,
                state TEXT NOT NULL,
                card_id INTEGER,
                account_id INTEGER,
                created_at INTEGER NOT NULL DEFAULT 0,
                paid_at INTEGER,
                finished_at INTEGER,
                note TEXT
            )
            """.trimIndent(),
        )
        // The composite key allows one row per channel per order, so a quantity greater than one
        // goes into qty rather than into extra rows.
        db.execSQL(
            """
            CREATE TABLE order_item(
                order_id TEXT NOT NULL,
                logical_channel INTEGER NOT NULL,
                price_cents INTEGER NOT NULL,
                qty INTEGER NOT NULL DEFAULT 1,
                PRIMARY KEY(order_id, logical_channel)
            )
            """.trimIndent(),
        )
    }

    /**
     * v3 → v4：把商品（product）字段折叠进货道（slot），核对失败即抛出异常。
     * 校验：货道条数、有价格货道数、价格总额迁移前后一致；订单行仅拷贝，条数与金额迁移前后一致。
     */
    private fun migrateToSlotPricing(db: SQLiteDatabase) {
        // Snapshot before copying: the slot count, the number of priced slots, and the price
        // total. Each price is the slot's own price if present, else the product's, else 0. For
        // example, slot NULL with product 250 counts as priced and adds 250.
        val beforeSlots = db.rawQuery(
            """
            SELECT COUNT(*),
                   SUM(CASE WHEN COALESCE(s.price_cents, p.price_cents, 0) > 0 THEN 1 ELSE 0 END),
                   COALESCE(SUM(COALESCE(s.price_cents, p.price_cents, 0)), 0)
            FROM slot s LEFT JOIN product p ON p.id = s.product_id
            """.trimIndent(),
            null,
        ).use { c ->
            c.moveToFirst()
            Triple(c.getLong(0), c.getLong(1), c.getLong(2))
        }
        // Clears a slot_new left by an earlier failed attempt so the CREATE below can run.
        db.execSQL("DROP TABLE IF EXISTS slot_new")
        // Reuses CREATE_SLOT by renaming its table, which depends on CREATE_SLOT containing
        // exactly "CREATE TABLE slot(". If that text changes, the replace matches nothing and the
        // statement tries to create slot again.
        db.execSQL(CREATE_SLOT.replace("CREATE TABLE slot(", "CREATE TABLE slot_new("))
        // Price uses the same COALESCE as the snapshot, so the totals can be compared. A slot
        // whose product has enabled = 0 and a sellable status becomes SUSPENDED. With no matching
        // product, p.enabled is NULL and the status is copied unchanged. Rows that break
        // slot_new's CHECKs make this INSERT throw.
        db.execSQL(
            """
            INSERT INTO slot_new(
                logical_channel, price_cents, capacity, stock, reserved, low_threshold,
                delivery_mode, units_per_cycle, status, version, updated_at
            )
            SELECT s.logical_channel,
                   COALESCE(s.price_cents, p.price_cents, 0),
                   s.capacity,
                   s.stock,
                   s.reserved,
                   s.low_threshold,
                   COALESCE(s.delivery_mode, p.delivery_mode, 'SPRING'),
                   s.units_per_cycle,
                   CASE
                       WHEN p.enabled = 0 AND s.status IN ('NORMAL','LOW','SOLD_OUT','OUT_OF_STOCK')
                       THEN 'SUSPENDED'
                       ELSE s.status
                   END,
                   s.version,
                   s.updated_at
            FROM slot s LEFT JOIN product p ON p.id = s.product_id
            """.trimIndent(),
        )
        // Same three figures, now read from slot_new, with price_cents already resolved.
        val afterSlots = db.rawQuery(
            """
            SELECT COUNT(*),
                   SUM(CASE WHEN price_cents > 0 THEN 1 ELSE 0 END),
                   COALESCE(SUM(price_cents), 0)
            FROM slot_new
            """.trimIndent(),
            null,
        ).use { c ->
            c.moveToFirst()
            Triple(c.getLong(0), c.getLong(1), c.getLong(2))
        }
        // check throws IllegalStateException. Because SQLiteOpenHelper runs onUpgrade inside a
        // transaction, the exception rolls back every step of the upgrade, and the old tables
        // survive.
        check(beforeSlots == afterSlots) {
            "货道数据迁移核对失败：迁移前(条数=${beforeSlots.first}, 已定价=${beforeSlots.second}, " +
                "价格总额=${beforeSlots.third})，迁移后(条数=${afterSlots.first}, 已定价=${afterSlots.second}, " +
                "价格总额=${afterSlots.third})，已回滚并保留原数据"
        }

        val beforeOrders = db.rawQuery(
            "SELECT COUNT(*), COALESCE(SUM(price_cents * qty), 0) FROM order_item",
            null,
        ).use { c ->
            c.moveToFirst()
            Pair(c.getLong(0), c.getLong(1))
        }
        db.execSQL("DROP TABLE IF EXISTS order_item_new")
        // Same definition as order_item in createLogAndBusinessTables. Rows are copied unchanged.
        db.execSQL(
            """
            CREATE TABLE order_item_new(
                order_id TEXT NOT NULL,
                logical_channel INTEGER NOT NULL,
                price_cents INTEGER NOT NULL,
                qty INTEGER NOT NULL DEFAULT 1,
                PRIMARY KEY(order_id, logical_channel)
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            INSERT INTO order_item_new(order_id, logical_channel, price_cents, qty)
            SELECT order_id, logical_channel, price_cents, qty FROM order_item
            """.trimIndent(),
        )
        val afterOrders = db.rawQuery(
            "SELECT COUNT(*), COALESCE(SUM(price_cents * qty), 0) FROM order_item_new",
            null,
        ).use { c ->
            c.moveToFirst()
            Pair(c.getLong(0), c.getLong(1))
        }
        // Throws on mismatch, rolling back the whole upgrade the same way as the slot check.
        check(beforeOrders == afterOrders) {
            "订单行迁移核对失败：迁移前(条数=${beforeOrders.first}, 金额=${beforeOrders.second})，" +
                "迁移后(条数=${afterOrders.first}, 金额=${afterOrders.second})，已回滚并保留原数据"
        }

        // The swap happens only after both checks pass: each old table is dropped, then its shadow
        // table is renamed into place.
        db.execSQL("DROP TABLE slot")
        db.execSQL("ALTER TABLE slot_new RENAME TO slot")
        db.execSQL("DROP TABLE order_item")
        db.execSQL("ALTER TABLE order_item_new RENAME TO order_item")
        // Dropped last, after the slot rebuild no longer needs its prices or delivery modes.
        db.execSQL("DROP TABLE IF EXISTS product")
    }

    companion object {
        /**
         * File name passed to SQLiteOpenHelper.
         */
        const val DB_NAME: String = "vending.db"
        /** v4：价格、出货方式并入货道；删除 product 表与 slot.product_id。 */
        const val DB_VERSION: Int = 4

        /**
         * CHECKs enforce price_cents ≥ 0 and 0 ≤ reserved ≤ stock ≤ capacity. For example,
         * capacity 10, stock 4, reserved 5 is rejected. The text must begin with "CREATE TABLE
         * slot(" for the rename in migrateToSlotPricing.
         */
        private val CREATE_SLOT = """
            CREATE TABLE slot(
                logical_channel INTEGER PRIMARY KEY,
                price_cents INTEGER NOT NULL DEFAULT 0,
                capacity INTEGER NOT NULL,
                stock INTEGER NOT NULL DEFAULT 0,
                reserved INTEGER NOT NULL DEFAULT 0,
                low_threshold INTEGER NOT NULL DEFAULT 2,
                delivery_mode TEXT NOT NULL DEFAULT 'SPRING',
                units_per_cycle INTEGER NOT NULL DEFAULT 1,
                status TEXT NOT NULL,
                version INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL DEFAULT 0,
                CHECK(price_cents >= 0),
                CHECK(stock >= 0 AND stock <= capacity),
                CHECK(reserved >= 0 AND reserved <= stock)
            )
            """.trimIndent()
    }
}
