/*
 * Lists the kinds of data that can be pushed, each with a display label.
 */
package com.talvovik.vending.backup

enum class PushItem(val label: String) {
    ORDERS("订单"),
    MEMBERS("会员信息"),
    SLOTS("货道信息")
}
