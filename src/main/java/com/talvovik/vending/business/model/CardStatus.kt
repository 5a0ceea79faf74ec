/*
 * Four card states; Card.usable treats only ACTIVE as usable.
 */
package com.talvovik.vending.business.model

enum class CardStatus { INACTIVE, ACTIVE, LOST, FROZEN }
