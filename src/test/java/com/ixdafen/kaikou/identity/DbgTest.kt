package com.ixdafen.kaikou.identity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
@RunWith(RobolectricTestRunner::class)
class DbgTest {
    @Test fun dbg() {
        val app = RuntimeEnvironment.getApplication()
        val t = runCatching { app.assets.open("identity/idindex.json").use { it.bufferedReader().readText() } }
        println("DBG asset=" + t.map { it.length } )
        println("DBG list=" + app.assets.list("")?.toList() + " sub=" + app.assets.list("identity")?.toList() + runCatching { app.assets.open("pinyin.db").available() })
        println("DBG seed=" + t.getOrNull()?.let { IdentityIndex.parseSeed(it) })
        println("DBG err=" + t.getOrNull()?.let { runCatching { org.json.JSONObject(it).getJSONArray("packs").getJSONObject(0).getString("id") } })
    }
}
