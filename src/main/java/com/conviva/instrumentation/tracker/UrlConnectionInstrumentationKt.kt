@file:JvmName("UrlConnectionInstrumentationKt")

package com.conviva.instrumentation.tracker

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.reflect.KFunction

fun Float.roundTo(numFractionDigits: Int): Float {
    try {
        val factor = 10.0.pow(numFractionDigits.toDouble())
        // Example: 3.14159f.roundTo(2) scales by 100 to 314.159, rounds to 314, then divides back
        // to 3.14.
        return (this * factor).roundToInt() / factor.toFloat()
    } catch (e: Exception) {
        // roundToInt throws on NaN, which then comes back unchanged.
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
