package com.talvovik.vending.hardware.serial

import java.io.IOException

/** 串口操作失败。消息直接给出底层原因（errno 文本）。 */
class SerialTransportException(message: String) : IOException(message)
