package com.alteren.chat.util

/**
 * Kind of a chat message: id is stored in Message.type, type is the key of its content map.
 */
enum class MessageTypeEnum(val id: Long, val type: String) {
    TEXT(1L, "text")
}
