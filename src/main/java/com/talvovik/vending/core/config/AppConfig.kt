/*
 * Keeps the app's settings in a private SharedPreferences file. init must run before any getter or
 * setter, because prefs is lateinit and reading it earlier throws. Each Key carries its own
 * default, and the typed getters cast that default, so a key has to be read with the getter
 * matching its default's type.
 */
package com.talvovik.vending.core.config

import android.content.Context
import android.content.SharedPreferences
import com.talvovik.vending.business.model.CabinetLayout

/** The app's settings, kept in SharedPreferences; [init] is called by `VendingRuntime.init`. */
object AppConfig {

    /** Every setting with its default. */
    enum class Key(val default: Any) {
        CABINET_COUNT(CabinetLayout.DEFAULT_CABINETS),
        FLOORS_PER_CABINET(CabinetLayout.DEFAULT_FLOORS),
        SLOTS_PER_FLOOR(CabinetLayout.DEFAULT_SLOTS_PER_FLOOR),
        CABINET_AUTO_DISABLED(""),
        ADMIN_PHONE(""),
        UPDATE_MANIFEST_URL(""),
        KIOSK_LOCK_TASK(false),
        /** DispenseTiming's defaults: 45 s in all, 6 s to settle. */
        DISPENSE_TIMEOUT_SEC(45),
        DISPENSE_SETTLE_SEC(6),
    }

    private const val PREFS_NAME = "vem_config"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A key whose default is not an Int, such as ADMIN_PHONE, fails here with a ClassCastException
     * instead of returning a value.
     */
    fun int(key: Key): Int = prefs.getInt(key.name, key.default as Int)

    fun bool(key: Key): Boolean = prefs.getBoolean(key.name, key.default as Boolean)

    /**
     * getString returns null when nothing is stored, so the elvis falls back to the key's default.
     */
    fun string(key: Key): String = prefs.getString(key.name, null) ?: key.default as String

    fun setInt(key: Key, value: Int) = prefs.edit().putInt(key.name, value).apply()

    fun setString(key: Key, value: String) = prefs.edit().putString(key.name, value).apply()
}
