package com.ixdafen.kaikou.stubs

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * 后端替身的锦囊包部分（identity packs）：`GET /packs/v1/index[?sid=..]` 与
 * `GET /packs/v1/pack/<id>`。包文件取自 stubs/packs/ 下的 .json 文件；索引由包字节现算
 * （size、sha256 与应用校验的一致），格式同 assets/identity/idindex.json：
 * ```
 * {"format":"kaikou-identity-index","version":1,
 *  "packs":[{"id","name","name_en","order","keywords","size","sha256","strong","weak"}],
 *  "recs":[{"id","score"}]}
 * ```
 * 替身没有使用统计，不按 sid 推荐：recs 为空。
 */
object PackRoutes {
    private val dir: File get() = File(System.getProperty("user.dir"), "stubs/packs")

    private fun packs(): Map<String, ByteArray> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .sortedBy { it.name }.associate { it.name.removeSuffix(".json") to it.readBytes() }

    /** 与 BackendStub 约定的入口：path 为 base 之后的部分；不是本部分的路径返回 null。 */
    fun respond(path: String): MockResponse? {
        val p = path.substringBefore('?')
        return when {
            p == "/packs/v1/index" -> {
                val body = index().toString()
                MockResponse().setHeader("Content-Type", "application/json")
                    .setHeader("ETag", "\"" + sha256(body.toByteArray()).take(16) + "\"").setBody(body)
            }
            p.startsWith("/packs/v1/pack/") -> {
                val b = packs()[p.removePrefix("/packs/v1/pack/")]
                    ?: return MockResponse().setResponseCode(404).setBody("{\"error\":\"no such pack\"}")
                MockResponse().setHeader("Content-Type", "application/json").setBody(okio.Buffer().write(b))
            }
            else -> null
        }
    }

    /** 由包文件现算的索引（IndexEntry 的字段：强信号 sig ≥ 2，否则 hot；不足两字的词不列）。 */
    fun index(): JSONObject {
        val arr = JSONArray()
        for ((id, b) in packs()) {
            val o = JSONObject(String(b))
            val strong = JSONArray(); val weak = JSONArray()
            val entries = o.optJSONArray("entries") ?: JSONArray()
            for (i in 0 until entries.length()) {
                val e = entries.getJSONObject(i)
                val w = e.optString("w")
                if (w.length < 2) continue
                val isStrong = if (e.has("sig")) e.optInt("sig") >= 2 else e.optInt("hot") != 0
                (if (isStrong) strong else weak).put(w)
            }
            arr.put(JSONObject().put("id", id).put("name", o.optString("name", id))
                .put("name_en", o.optString("name_en", id)).put("order", o.optInt("order", 999))
                .put("keywords", o.optJSONArray("keywords") ?: JSONArray())
                .put("size", b.size).put("sha256", sha256(b)).put("strong", strong).put("weak", weak))
        }
        return JSONObject().put("format", "kaikou-identity-index").put("version", 1)
            .put("packs", arr).put("recs", JSONArray())
    }

    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
