/*
 * One receipt row: cell strings, column and alignment integer arrays, font size, optional image.
 */
package com.fenletor.goordercop.model

class ReceiptRow(
        val str: Array<String>,
        val col: IntArray,
        val align: IntArray,
        val fontSize: Int,
        val image: String?
)
