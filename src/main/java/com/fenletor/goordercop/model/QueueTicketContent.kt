/*
 * Describes a rectangular ticket region by origin, size, rotation and optional indents, holding
 * its layout elements.
 */
package com.fenletor.goordercop.model

data class QueueTicketContent(
        val id: String,
        val x: Int, // width start point
        val y: Int, // height start point
        val width: Int,
        val height: Int,
        val rotate: Boolean,
        val indents: Map<String, Int>?,
        val layouts: Array<QueueTicketLayout>
)
