package com.talvovik.vending.hardware.hal

/**
 * 一条货道的状态判定（可售 / 故障 等）。
 */
data class ChannelState(
    val boardId: Int,
    val localChannel: Int,
    val ok: Boolean,
    /** 状态的文字描述。 */
    val statusText: String,
    /** 原始状态值；未拿到时为 null。 */
    val rawValue: Int? = null,
    /** 是否为故障状态。 */
    val fault: Boolean = false,
    /** 是否为终局状态。 */
    val terminal: Boolean = false,
    val elapsedMs: Long = 0L,
    val error: String? = null,
)
