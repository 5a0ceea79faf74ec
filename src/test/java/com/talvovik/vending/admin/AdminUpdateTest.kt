/*
 * Tests app update from the admin screen against an UpdateHost.Platform that serves a version
 * manifest and a package. check saves the platform's check URL in the update dialog before asking
 * for a check. In the first test, a newer version is downloaded on confirm and verified. It is
 * then copied under the public Download directory and offered to the installer through a view
 * intent for the package-archive type. The second test shows version code 37 reported as current,
 * and a manifest with a bad hash stopping the update on a SHA-256 mismatch.
 */
package com.talvovik.vending.admin

import android.content.Intent
import com.talvovik.vending.host.Machine
import com.talvovik.vending.host.Machine.Companion.field
import com.talvovik.vending.host.Machine.Companion.press
import com.talvovik.vending.host.Machine.Companion.screen
import com.talvovik.vending.host.UpdateHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** App update from the admin screen against the update platform stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminUpdateTest {

    /**
     * The URL is saved before the check, so the check goes to this platform.
     */
    private fun check(admin: RestockActivity, platform: UpdateHost.Platform) {
        press(admin, "版本更新")
        field(screen(admin)).setText(platform.checkUrl)
        press(admin, "保存地址")
        press(admin, "检查更新", 1500)
    }

    @Test fun aNewerVersionIsDownloadedVerifiedPublishedAndHandedToTheInstaller() = Machine().use { m ->
        UpdateHost.Platform("--version-code", "38", "--version-name", "1.8.13").use { platform ->
            shadowOf(m.app.packageManager).setCanRequestPackageInstalls(true)
            val admin = m.admin()
            check(admin, platform)
            press(admin, "确定", 2500)
            assertEquals("已下载并校验 1.8.13 → Download/single_vem/vending-38.apk", admin.tvStatus.text.toString())
            val published = File(android.os.Environment.getExternalStoragePublicDirectory("Download"), "single_vem/vending-38.apk")
            // The published file has the served APK's length, so the whole package was copied.
            assertEquals(UpdateHost.APK.length(), published.length())
            val install = shadowOf(m.app).nextStartedActivity
            // Robolectric records the started activity rather than launching it, so the installer
            // intent is read back here.
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        }
    }

    @Test fun theSameVersionIsCurrentAndABadHashIsRefused() = Machine().use { m ->
        val admin = m.admin()
        UpdateHost.Platform("--version-code", "37", "--version-name", "1.8.12").use { platform ->
            check(admin, platform)
            assertEquals("当前已是最新版本", admin.tvStatus.text.toString())
        }
        press(admin, "关闭")
        UpdateHost.Platform("--version-code", "38", "--version-name", "1.8.13", "--bad-hash").use { platform ->
            check(admin, platform)
            press(admin, "确定", 2500)
            assertTrue(admin.tvStatus.text.startsWith("安装包校验失败：安装包 SHA-256 与清单不一致"))
        }
    }
}
