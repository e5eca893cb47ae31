/*
 * Pairs an optional result with an optional Error, both defaulting to null.
 */
package com.rallarel.SwingCatalyst.domain.base

class DataWrapper<T>(
    val data: T? = null,
    val error: Error? = null
)
