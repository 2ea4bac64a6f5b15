/*
 * Stand-in for the list adapter library's MultiItemEntity: the served version declares itemType as
 * a property, while the entities override getItemType() as a function.
 */
package com.chad.library.adapter.base.entity

interface MultiItemEntity {
    fun getItemType(): Int
}
