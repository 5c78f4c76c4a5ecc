// Stand-in for io.dcloud.uts, the app framework's runtime, which no registry here serves. It holds
// only the members that the module calls, with the script language's meaning; JSON hands on to Gson.
package io.dcloud.uts

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

open class UTSObject

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    operator fun get(index: Number): E = get(index.toInt())

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun splice(start: Number, deleteCount: Number, vararg items: E): UTSArray<E> {
        val from = start.toInt().let { if (it < 0) maxOf(size + it, 0) else minOf(it, size) }
        val removed = subList(from, from + deleteCount.toInt().coerceIn(0, size - from))
        val result = UTSArray<E>()
        result.addAll(removed)
        removed.clear()
        addAll(from, items.asList())
        return result
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.push(*items)
    return array
}

object UTSAndroid {
    // Set by the host app that loads the module.
    var hostContext: Context? = null

    fun getAppContext(): Context? = hostContext
}

object JSON {
    inline fun <reified T> parse(text: String): T? = parseType(text, object : TypeToken<T>() {}.type)

    // Null when the text isn't JSON, or when a @JsonNotNull field, at any depth, is missing.
    fun <T> parseType(text: String, type: Type): T? {
        val value: T? = try {
            Gson().fromJson(text, type)
        } catch (e: JsonParseException) {
            null
        }
        return if (value != null && hasRequired(value)) value else null
    }

    private fun hasRequired(value: Any?): Boolean = when (value) {
        is UTSArray<*> -> value.all { hasRequired(it) }
        is UTSObject -> generateSequence<Class<*>>(value.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter { it.isAnnotationPresent(JsonNotNull::class.java) }
            .all {
                it.isAccessible = true
                val field = it.get(value)
                field != null && hasRequired(field)
            }
        else -> true
    }
}

// Numbers keep an Int while the value is whole, as the script language's one number type prints.
private fun num(d: Double): Number = if (d % 1.0 == 0.0 && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else d

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = num(toDouble() + 1)

operator fun Number.plus(other: Number): Number = num(toDouble() + other.toDouble())

operator fun Number.times(other: Number): Number = num(toDouble() * other.toDouble())

fun isNaN(n: Number): Boolean = n.toDouble().isNaN()

// Leading whitespace, a sign and decimal digits; NaN when no digit comes first.
fun parseInt(s: String): Number {
    val digits = Regex("^[+-]?[0-9]+").find(s.trim()) ?: return Double.NaN
    return num(digits.value.toDouble())
}

fun String.split(separator: String): UTSArray<String> =
    _uA(*split(Regex.fromLiteral(separator)).toTypedArray())

// Indices are clamped to the string, NaN counts as 0, and a start after the end swaps them.
fun String.substring(start: Number, end: Number): String {
    val a = clampIndex(start)
    val b = clampIndex(end)
    return subSequence(minOf(a, b), maxOf(a, b)).toString()
}

private fun String.clampIndex(n: Number): Int {
    val d = n.toDouble()
    return if (d.isNaN()) 0 else d.coerceIn(0.0, length.toDouble()).toInt()
}
