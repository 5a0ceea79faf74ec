package com.talvovik.vending.business.model

/** 出货方式：弹簧 / 皮带。 */
enum class DeliveryMode { SPRING, BELT }
