package com.fenletor.goordercop

/**
 * ReceiptRow holds the receipt record to be printed on the printer.
 * @property str the string value array to be printed on the printer, multiple columns is allowed.
 * @property col the width of corresponding column.
 * @property align align mode of corresponding column.
 * @property fontSize font Size.
 * @property image image to be printed.
 */
class ReceiptRow(val str: Array<String>, val col: IntArray, val align: IntArray, val fontSize: Int, val image: String?)
