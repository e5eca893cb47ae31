/*
 * Converts body measures between metric and imperial: centimetres to feet divides by 30.48, and
 * kilograms to pounds divides by 0.45359237.
 */
package com.rallarel.SwingCatalyst.presentation.tools.utils

private const val CM_PER_FT = 30.48
private const val KG_PER_LB = 0.45359237

fun cmToFt(cm: Double): Double = cm / CM_PER_FT

fun ftToCm(ft: Double): Double = ft * CM_PER_FT

fun kgToLbs(kg: Double): Double = kg / KG_PER_LB

fun lbsToKg(lbs: Double): Double = lbs * KG_PER_LB
