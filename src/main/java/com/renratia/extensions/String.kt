package com.renratia.extensions

/**
 * True for text that parses as an Int, such as "8080" or "-1".
 */
fun String.isInteger(): Boolean = toIntOrNull() != null
