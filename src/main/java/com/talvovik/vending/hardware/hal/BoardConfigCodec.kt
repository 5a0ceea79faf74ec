/*
 * Turns a BoardConfigSet into indented JSON and parses it back, returning null instead of throwing
 * on any input it rejects. encode writes the version, model id and baud rate, plus one object per
 * board. decode itself checks the version, model, board count and bus-key prefix. It then leaves
 * every remaining rule to BoardConfigSet.validate through isValid.
 */
package com.talvovik.vending.hardware.hal

import org.json.JSONArray
import org.json.JSONObject

/**
 * 板卡配置 ↔ JSON 的编解码。
 *
 * decode 在内容无效（空、格式错误、版本不符、校验不通过）时返回 null，不抛异常。
 */
object BoardConfigCodec {

    // 配置格式版本：解码时只接受本版本。
    const val VERSION = 1

    /** 外置文件名：Download/vem/vem_board_config.json */
    const val FILE_NAME = "vem_board_config.json"
    const val RELATIVE_DIR = "Download/vem"

    fun encode(config: BoardConfigSet): String {
        val root = JSONObject()
        root.put("version", VERSION)
        root.put("model", config.model.id)
        root.put("baudRate", config.baudRate)
        val boards = JSONArray()
        for (entry in config.boards) {
            val obj = JSONObject()
            obj.put("boardId", entry.boardId)
            obj.put("busKey", entry.busKey)
            obj.put("slaveId", entry.slaveId)
            obj.put("channelCount", entry.channelCount)
            obj.put("slotCount", entry.slotCount)
            boards.put(obj)
        }
        root.put("boards", boards)
        // toString(2) indents by two spaces, so the file stays readable when edited by hand.
        return root.toString(2)
    }

    fun decode(text: String?): BoardConfigSet? {
        if (text.isNullOrBlank()) return null
        return runCatching {
            val root = JSONObject(text)
            // A missing or non-numeric version reads as -1 and is rejected the same way as a
            // mismatch.
            if (root.optInt("version", -1) != VERSION) return null
            val model = BoardModel.of(root.optString("model", "")) ?: return null
            // Missing numeric fields default to -1. For boardId and channelCount, -1 fails the
            // range checks in validate, so an incomplete entry is rejected rather than throwing.
            val baudRate = root.optInt("baudRate", -1)
            val arr = root.optJSONArray("boards") ?: return null
            // This runs before the loop, so an oversized array is refused without building
            // entries. validate repeats the same bound.
            if (arr.length() !in 1..BoardConfigSet.MAX_BOARDS) return null
            val boards = ArrayList<BoardEntry>()
            for (i in 0 until arr.length()) {
                // A single non-object element rejects the whole document.
                val obj = arr.optJSONObject(i) ?: return null
                val busKey = obj.optString("busKey", "")
                // busKey 必须是串口（/dev/）或 USB（usb:）路径
                if (!(busKey.startsWith("/dev/") || busKey.startsWith("usb:"))) return null
                boards.add(
                    BoardEntry(
                        boardId = obj.optInt("boardId", -1),
                        busKey = busKey,
                        slaveId = obj.optInt("slaveId", -1),
                        channelCount = obj.optInt("channelCount", -1),
                        slotCount = obj.optInt("slotCount", -1),
                    ),
                )
            }
            // takeIf turns a config that fails validate into null. runCatching turns any JSON
            // parse exception into null as well.
            BoardConfigSet(model, boards, baudRate).takeIf { it.isValid() }
        }.getOrNull()
    }
}
