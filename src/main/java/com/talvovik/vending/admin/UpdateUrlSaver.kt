/*
 * Checks the trimmed manifest URL with the update module's checker and saves it to config only
 * when no problem is reported.
 */
package com.talvovik.vending.admin

import android.widget.EditText

import com.talvovik.vending.core.config.AppConfig
import com.talvovik.vending.update.UpdateManifestParser

/** 保存版本清单地址：复用更新模块的地址校验。 */
class UpdateUrlSaver(
    private val urlEdit: EditText,
    private val activity: RestockActivity
) : () -> Unit {
    override fun invoke() {
        val url = urlEdit.text.toString().trim()
        val reason = UpdateManifestParser.urlProblem(url)
        // A non-null reason shows a toast and returns before saving, so config keeps its previous
        // URL.
        if (reason != null) {
            activity.toast("清单地址不可用：$reason"); return
        }
        AppConfig.setString(AppConfig.Key.UPDATE_MANIFEST_URL, url)
        activity.toast("已保存版本清单地址")
    }
}
