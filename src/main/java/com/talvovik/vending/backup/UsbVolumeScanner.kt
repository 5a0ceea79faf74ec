package com.talvovik.vending.backup

import java.io.File

/** Finds mounted removable volumes (USB sticks): Android mounts each one at `/storage/<id>`. */
object UsbVolumeScanner {

    private val STORAGE_ROOT = File("/storage")

    /** `emulated` is the internal storage and `self` a link to it; neither is removable. */
    private val INTERNAL = setOf("emulated", "self")

    fun findVolumes(): List<File> =
        STORAGE_ROOT.listFiles { f -> f.isDirectory && f.name !in INTERNAL }.orEmpty().sortedBy { it.name }
}
