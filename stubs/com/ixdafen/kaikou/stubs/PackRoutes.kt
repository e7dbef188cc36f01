/*
 * Rereads the .json files under stubs/packs in the working directory on every request. It serves
 * either one pack's bytes or an index computed from all of them, and tags the index with an ETag
 * taken from its hash.
 */
package com.ixdafen.kaikou.stubs

import com.ixdafen.kaikou.identity.IdentityPack
import com.ixdafen.kaikou.identity.IndexEntry
import com.ixdafen.kaikou.identity.PackSyncCore
import java.io.File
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
                    .setHeader("ETag", "\"" + PackSyncCore.sha256(body.toByteArray()).take(16) + "\"").setBody(body)
            }
            p.startsWith("/packs/v1/pack/") -> {
                val b = packs()[p.removePrefix("/packs/v1/pack/")]
                    ?: return MockResponse().setResponseCode(404).setBody("{\"error\":\"no such pack\"}")
                MockResponse().setHeader("Content-Type", "application/json").setBody(okio.Buffer().write(b))
            }
            else -> null
        }
    }

    /** 由包文件现算的索引：条目按应用自己的 IndexEntry.of 取词，size 与 sha256 照包字节算。 */
    fun index(): JSONObject {
        val arr = JSONArray()
        for (b in packs().values) {
            val e = IndexEntry.of(IdentityPack.parse(String(b))!!)
            arr.put(JSONObject().put("id", e.id).put("name", e.name).put("name_en", e.nameEn).put("order", e.order)
                .put("keywords", JSONArray(e.keywords)).put("size", b.size).put("sha256", PackSyncCore.sha256(b))
                .put("strong", JSONArray(e.strong)).put("weak", JSONArray(e.weak)))
        }
        return JSONObject().put("format", "kaikou-identity-index").put("version", 1)
            .put("packs", arr).put("recs", JSONArray())
    }
}
