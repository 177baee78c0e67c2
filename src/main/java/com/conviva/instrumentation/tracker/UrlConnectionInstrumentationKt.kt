@file:JvmName("UrlConnectionInstrumentationKt")

package com.conviva.instrumentation.tracker

import kotlin.math.floor
import kotlin.math.pow
import kotlin.reflect.KFunction

fun Float.roundTo(numFractionDigits: Int): Float {
    try {
        val factor = 10.0.pow(numFractionDigits.toDouble())
        // Example: 3.14159f.roundTo(2) scales by 100 to 314.159, rounds to 314, then divides back
        // to 3.14.
        // Rounding stays in Double, so large values are not clamped and NaN and infinity pass
        // through unchanged.
        return (floor(this * factor + 0.5) / factor).toFloat()
    } catch (e: Exception) {
        return this
    }
}

// Runs function; on failure reports param and the exception to fallback, then rethrows.
fun <T> wrapWithTryCatch(param: Any?, fallback: KFunction<Unit>, function: () -> T): T {
    try {
        return function()
    } catch (e: Exception) {
        @Suppress("UNCHECKED_CAST")
        (fallback as (Any?, Exception) -> Unit)(param, e)
        throw e
    }
}
