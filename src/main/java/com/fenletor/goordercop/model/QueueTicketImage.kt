/*
 * Describes an image element of a ticket layout, with its size, alignment and spacing.
 */
package com.fenletor.goordercop.model

data class QueueTicketImage(
        val type: String,
        val width: Int,
        val height: Int,
        val alignment: String,
        val spacing: Int,
        val value: String
) : QueueTicketLayout
