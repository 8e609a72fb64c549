/*
 * One table cell, holding its text, integer weight, alignment as a string, and indent.
 */
package com.fenletor.goordercop.model

data class QueueItemTableValue (
  val text: String,
  val weight: Int,
  val textAlignment: String,
  val indent: Int
)
