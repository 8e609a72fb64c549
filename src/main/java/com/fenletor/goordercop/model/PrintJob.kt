/*
 * Describes one print job: its printer, queue-ticket content, optional retry limit and reprint
 * count.
 */
package com.fenletor.goordercop.model

data class PrintJob(
  val _id: String,
  val type: String,
  val maxOfRetry: Int?,
  val printer: String,
  val content: QueueTicketContent,
  val createdAt: String,
  val numOfReprint: Int
)
