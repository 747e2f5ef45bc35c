/*
 * Holds one chat message as a serializable record, and Firestore fills a null sentAt with the
 * server time on write.
 */
package com.alteren.chat.model

import com.google.firebase.firestore.ServerTimestamp
import com.alteren.chat.util.MessageTypeEnum
import java.io.Serializable
import java.util.Date

data class Message(
        val sender: Long = 0L,
        val content: Map<String, String> = mapOf(),
        val type: Long = 0L,
        @ServerTimestamp var sentAt: Date? = null,
        var key: String = "",
        val status: Long = 0L
) : Serializable {

    // Builds a message from a raw field map; sentAt and key keep their defaults
    constructor(messageMap: Map<String, Any>) : this(messageMap["sender"] as Long, messageMap["content"] as Map<String,String>, messageMap["type"] as Long, null,"", messageMap["status"] as Long)

    override fun toString(): String {
        // Text-type messages print as the content stored under the text type's key, and a missing
        // entry throws from !!.
        return if(type == MessageTypeEnum.TEXT.id){
            content[MessageTypeEnum.TEXT.type]!!
        }
        else{
            // Other types use Any's class-name-and-hash form, not the data class field listing.
            super.toString()
        }
    }
}
