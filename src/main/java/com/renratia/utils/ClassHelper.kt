/*
 * Creates an instance of a class given by name and returns it as the requested type, or null on
 * any failure.
 */
package com.renratia.utils

import com.renratia.Logging

fun <T> loadInstance(className: String, type: Class<T>): T? =
    try {
        // The cast throws if the object is not a T. The catch below turns that error, like a
        // missing class or a failed constructor, into null.
        type.cast(Class.forName(className).newInstance())
    } catch (e: Exception) {
        Logging.logErrorWithException("ClassHelper", "Exception while instantiating Partner Licensing Class for classname: $className. Exception: ${e.message}", e)
        null
    }
