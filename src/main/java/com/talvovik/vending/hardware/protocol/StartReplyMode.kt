package com.talvovik.vending.hardware.protocol

/** 怎么识别“出货指令是否被收到”的方式。 */
enum class StartReplyMode {
    /** 机器把下发帧原样回显。 */
    ECHO,
    /** 机器回一个独立的结果码。 */
    RESULT_CODE
}
