/*
 * Text weights, each paired with a lowercase string value.
 */
package com.fenletor.goordercop.model

enum class TextStyle(val value: String) {
    Normal("normal"),
    Bold("bold");
}
