/*
 * Defines two request kinds, each carrying a fixed camel-case string value.
 */
package com.fenletor.goordercop.model

enum class PrintRequestType(val value: String) {
  Kitchen("kitchenSlip"),
  Queue("queueTicket")
}
