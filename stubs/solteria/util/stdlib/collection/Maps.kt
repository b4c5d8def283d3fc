// Stand-in for the maker's collection helper library, which can't be had.
package solteria.util.stdlib.collection

fun <K, V : Any> Map<K, V?>.filterNotNullValues(): Map<K, V> =
  buildMap { this@filterNotNullValues.forEach { (key, value) -> if (value != null) put(key, value) } }
