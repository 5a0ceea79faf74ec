package com.talvovik.vending.hardware.hal

/** 机器当前活动状态 */
enum class MachineActivity { IDLE, DISPENSING, PROBING }
