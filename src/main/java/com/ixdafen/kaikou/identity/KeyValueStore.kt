/*
 * String key-value contract; put accepts a null value.
 */
package com.ixdafen.kaikou.identity

/** 极薄键值接口。 */
interface KeyValueStore {
    fun get(k: String): String?
    fun put(k: String, v: String?)
}
