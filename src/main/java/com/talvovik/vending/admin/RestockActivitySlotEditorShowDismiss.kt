/*
 * Dismisses the editor dialog and refreshes the activity only after a successful save. On failure
 * the dialog stays open.
 */
package com.talvovik.vending.admin

import android.app.AlertDialog

internal class RestockActivitySlotEditorShowDismiss(
    private val dialog: AlertDialog,
    private val activity: RestockActivity,
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        if (ok) {
            dialog.dismiss()
            activity.refresh()
        }
    }
}
