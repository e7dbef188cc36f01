package com.ixdafen.kaikou

// Orders Triples by their first (Long) element.
internal class TripleFirstComparator<T> : Comparator<T> { @Suppress("UNCHECKED_CAST")
/**
 * Any element that is not a Triple throws ClassCastException. compareValues places a null first
 * before every non-null value.
 */
override fun compare(a: T, b: T): Int = compareValues((a as Triple<Long?,*,*>).first, (b as Triple<Long?,*,*>).first) }
