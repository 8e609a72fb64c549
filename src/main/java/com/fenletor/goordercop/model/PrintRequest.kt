/*
 * Wraps exactly one PrintJob and adds no fields of its own.
 */
package com.fenletor.goordercop.model

data class PrintRequest (
  val printJob: PrintJob
)
