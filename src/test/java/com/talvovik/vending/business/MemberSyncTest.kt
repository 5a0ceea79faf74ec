/*
 * Runs MemberSyncManager against a temporary folder given as its only volume. It writes a
 * template, pushes members.csv twice, then exports a masked list. The first push creates two
 * members and reports one error row. The second holds one changed balance and one identical row,
 * giving 0 created, 1 updated, 1 unchanged. The export lists both members by balance and status
 * without card numbers.
 */
package com.talvovik.vending.business

import com.talvovik.vending.business.member.MemberSyncManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MemberSyncTest {

    @get:Rule val stick = TemporaryFolder()

    @Test fun importsNewUpdatedAndRejectedRowsThenExportsMasks() {
        val context = RuntimeEnvironment.getApplication()
        val sync = MemberSyncManager(context, volumes = { listOf(stick.root) })
        assertTrue(sync.writeTemplate() is MemberSyncManager.Result.TemplateWritten)
        val file = File(stick.root, "vem_member/members.csv")
        // Balance -5 on 10003 is the rejected row, while status 冻结 is accepted and later exported
        // as FROZEN.
        file.writeText("card_no,name,balance_cents,status\n10001,张三,5000,ACTIVE\n10002,李四,100,冻结\n10003,王五,-5,ACTIVE\n")
        val first = sync.push() as MemberSyncManager.Result.Pushed
        assertEquals(2, first.summary.created)
        assertEquals(1, first.errors.size)

        file.writeText("card_no,name,balance_cents,status\n10001,张三,7000,ACTIVE\n10002,李四,100,冻结\n")
        val second = sync.push() as MemberSyncManager.Result.Pushed
        assertEquals(listOf(0, 1, 1), second.summary.let { listOf(it.created, it.updated, it.unchanged) })

        val exported = sync.exportMasked() as MemberSyncManager.Result.Exported
        val text = exported.file.readText()
        assertEquals(2, exported.count)
        assertFalse(text.contains("10001"))
        assertTrue(text.contains("7000,ACTIVE") && text.contains("100,FROZEN"))
    }
}
