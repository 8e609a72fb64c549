package com.fenletor.goordercop

/* Returns this value if it is not null or the result of calling [block] with this value */
inline fun <T> T?.guard(block: (T?) -> T?): T? = this ?: block(this)

/* Returns this value if it is not null or the result of calling [block] with this value */
inline fun <T> T?.ifNull(block: (T?) -> T?): T? = this ?: block(this)
