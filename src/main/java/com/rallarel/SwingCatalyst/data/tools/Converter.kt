/*
 * Contract for a response model that converts itself into a value that may be null.
 */
package com.rallarel.SwingCatalyst.data.tools

interface Converter<T> {

    fun convert(): T?
}
