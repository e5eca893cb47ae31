/*
 * Describes a failure by numeric code, optional message and causing Throwable.
 */
package com.rallarel.SwingCatalyst.domain.base

data class Error(
    val code:Int,
    val message:String?,
    val exception: Throwable
)
