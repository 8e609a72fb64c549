/*
 * Common type for text and image elements; Type pairs each element kind with a string tag.
 */
package com.fenletor.goordercop.model

interface QueueTicketLayout {
    enum class Type (val value: String) {
        QueueTicketImage("image"),
        QueuePlainText("plaintext"),
        QueueItemTable("queueItemTable")
    }

}
