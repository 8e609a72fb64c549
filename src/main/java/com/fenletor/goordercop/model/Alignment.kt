/*
 * Each of the three alignments pairs a lowercase string with an integer, counting up from 0.
 */
package com.fenletor.goordercop.model

enum class Alignment(val align: String, val value: Int) {
  Start("start", 0),
  Center("center", 1),
  End("end", 2)
}
