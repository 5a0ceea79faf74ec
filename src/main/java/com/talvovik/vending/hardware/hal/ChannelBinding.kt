package com.talvovik.vending.hardware.hal

/** 一条物理绑定：第 [boardId] 号控制板的第 [localChannel] 个出货槽位。 */
data class ChannelBinding(val boardId: Int, val localChannel: Int)
