/*
 * A QueueTicketLayout table that holds shared spacing and text styling, a totalWeight and an array
 * of weighted cells.
 */
package com.fenletor.goordercop.model

data class QueueItemTable (
  val type: String,
  val spacing: Int,
  val textSize: Int,
  val textStyle: String,
  val totalWeight: Int,
  val values: Array<QueueItemTableValue>
): QueueTicketLayout
