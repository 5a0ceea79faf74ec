/*
 * Removes the one-shot kiosk exit authorization from a private preferences file of its own, making
 * the next exit need a fresh grant.
 */
package com.talvovik.vending.service

import android.content.Context

/** Kiosk 退出授权：待机页每次创建时清除，授权只对一次退出有效。 */
object KioskGuard {

    private const val PREFS_NAME = "vem_kiosk"
    private const val KEY_AUTHORIZED_EXIT = "authorized_exit"

    fun clearAuthorizedExit(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_AUTHORIZED_EXIT).apply()
    }
}
