/*
 * Stand-in for the uni-app runtime (the host program that loads this component): the map type that
 * script receives as event data.
 */
package io.dcloud.uts

open class Map<K, V> : LinkedHashMap<K, V>()
