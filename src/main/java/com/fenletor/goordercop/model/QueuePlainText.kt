/*
 * Describes one plain-text element of a ticket layout, with its formatting.
 */
package com.fenletor.goordercop.model

data class QueuePlainText(
    val type: String,
    val spacing: Int,
    val textSize: Int,
    val textStyle: String,
    val alignment: String,
    val value: String
) : QueueTicketLayout
