/*
 * Tests identity packs: evidence from committed text lights a pack, sync fetches the pack index
 * and pack bytes from BackendStub, a metered network defers new downloads, bytes that fail the
 * sha256 check are rejected and backed off, and IdentityAuto's selection thresholds and
 * server-recommendation decay are checked directly. The first test goes through IdentityRepo with
 * the app's own storage; the others build PackSyncCore or IdentityAuto by hand over an in-memory
 * KeyValueStore, with a fixed clock where time matters.
 */
package com.ixdafen.kaikou.identity

import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.ixdafen.kaikou.net.Backend
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.stubs.BackendStub
import com.ixdafen.kaikou.stubs.PackRoutes
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class IdentitySyncTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** 提交的文字积累证据点亮医护包；同步从后端替身取索引和包（计费网络上新包先等），供键盘使用。 */
    @Test
    fun packSelectedFromEvidenceIsSynced() = runBlocking {
        BackendStub.start()
        Consent.grant(ctx)
        // Starting from a reset repo means the evidence totals below begin at zero.
        IdentityRepo.reset(ctx)
        var changed = 0
        // onChanged is a global hook, so it is cleared in finally so that later tests are not
        // counted.
        IdentityRepo.onChanged = { changed++ }
        try {
            // 单次提交的证据封顶 1.5：前两次不到点亮线 4.0，第三次点亮。
            val text = "今天查房，安排心电图和血常规"
            // Evidence piles up 1.5, 3.0, 4.5: only the third submission passes 4.0.
            assertEquals(listOf(false, false, true), (1..3).map { IdentityRepo.observe(ctx, text) })
            assertEquals(listOf("medical"), IdentityRepo.auto(ctx).selected)

            // Robolectric's default network counts as metered here, so the index updates but the
            // new pack is skipped, reported as "id:reason".
            val first = IdentityRepo.sync(ctx, force = true)!!
            assertTrue(first.indexUpdated)
            assertEquals(listOf("medical:metered"), first.skipped)

            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // A connected Wi-Fi network makes the next sync treat the connection as unmetered and
            // download the pack.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            assertEquals(listOf("medical"), IdentityRepo.sync(ctx, force = true)!!.downloaded)
            val packs = IdentityRepo.activePacks(ctx)
            assertEquals(listOf("medical"), packs.map { it.id })
            assertEquals(listOf("心电图", "血常规", "核磁共振"), hotwordsOf(packs))
            assertNotNull(layerOf(packs))
            // packIndex maps each hotword to the ids of the packs that hold it.
            assertEquals(listOf("medical"), IdentityRepo.packIndex(ctx)["心电图"])
            // Across the three observes and two syncs, onChanged has fired exactly twice.
            assertEquals(2, changed)
            // 已校验在盘的包不再下载；强制同步在一天之内也重取索引。
            val again = IdentityRepo.sync(ctx, force = true)!!
            // A verified pack already on disk is not fetched again.
            assertEquals(emptyList<String>(), again.downloaded)
            assertTrue(again.indexUpdated)
        } finally {
            IdentityRepo.onChanged = null
        }
    }

    /**
     * put with null removes the key, so an absent value and a cleared one read the same way.
     */
    private class MapKv : KeyValueStore {
        val m = HashMap<String, String>()
        override fun get(k: String) = m[k]
        override fun put(k: String, v: String?) { if (v == null) m.remove(k) else m[k] = v }
    }

    /** 索引的 sha256 与包字节不符时拒收，不落盘，按退避重试。 */
    @Test
    fun packWithWrongSha256IsRejected() {
        val server = MockWebServer()
        // Index requests get the stub's index with every pack's sha256 overwritten and a recs
        // entry recommending coding at score 1.0; every other path is answered by PackRoutes, and
        // !! makes an unknown path fail the test.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                if (!path.startsWith("/packs/v1/index")) return PackRoutes.respond(path)!!
                val idx = PackRoutes.index()
                val packs = idx.getJSONArray("packs")
                for (i in 0 until packs.length()) packs.getJSONObject(i).put("sha256", "0".repeat(64))
                idx.put("recs", org.json.JSONArray().put(org.json.JSONObject().put("id", "coding").put("score", 1.0)))
                return MockResponse().setBody(idx.toString())
            }
        }
        server.start()
        try {
            val kv = MapKv()
            val auto = IdentityAuto(kv)
            val dir = File(ctx.filesDir, "sha_test")
            // The base URL comes from the mock server, and files land in a directory of their own
            // under filesDir.
            val core = PackSyncCore(Backend.http, server.url("/").toString(), kv, dir, null, auto)
            // unmetered = true, so any skip can only come from the hash check or backoff.
            val r = core.run("tok", unmetered = true)
            assertEquals(listOf("coding"), auto.selected)   // 服务端推荐点亮
            // failed maps each pack id to the reason it was rejected.
            assertEquals(mapOf("coding" to "sha256"), r.failed)
            assertFalse(core.cachedFile("coding").exists())
            assertEquals(emptyList<IdentityPack>(), core.cachedPacks(listOf("coding")))
            // 退避中：下一轮不再请求该包。
            assertEquals(listOf("coding:backoff"), core.run("tok", unmetered = true).skipped)
        } finally {
            server.shutdown()
        }
    }

    /** 选择阈值：点亮 4.0、已亮保持到 1.5、第二个包需首位的一半（已亮的四分之一）、至多 2 个。 */
    @Test
    fun selectionThresholds() {
        // choose takes scores, the ids already selected, and an optional set of allowed ids.
        val choose = IdentityAuto.Companion::choose
        assertEquals(emptyList<String>(), choose(mapOf("a" to 3.9), emptyList(), null))
        assertEquals(listOf("a"), choose(mapOf("a" to 4.0), emptyList(), null))
        assertEquals(listOf("a"), choose(mapOf("a" to 1.5), listOf("a"), null))
        assertEquals(emptyList<String>(), choose(mapOf("a" to 1.4), listOf("a"), null))
        // A second pack needs half of the top score: with a at 10.0, b needs 5.0, so 4.9 fails and
        // 5.0 passes.
        assertEquals(listOf("a"), choose(mapOf("a" to 10.0, "b" to 4.9), emptyList(), null))
        assertEquals(listOf("a", "b"), choose(mapOf("a" to 10.0, "b" to 5.0), emptyList(), null))
        // An already lit b needs only a quarter of the top score: 10.0 / 4 = 2.5.
        assertEquals(listOf("a", "b"), choose(mapOf("a" to 10.0, "b" to 2.5), listOf("b"), null))
        // a and b are tied at 9.0 and a comes first, although b was inserted first; c at 8.0 is
        // cut by the two-pack cap.
        assertEquals(listOf("a", "b"), choose(mapOf("c" to 8.0, "b" to 9.0, "a" to 9.0), emptyList(), null))
        // Only ids in the third argument are candidates: a at 9.0 is left out, and b at 5.0 passes
        // 4.0 on its own.
        assertEquals(listOf("b"), choose(mapOf("a" to 9.0, "b" to 5.0), emptyList(), setOf("b")))
        // 服务端推荐：score 封顶 1.0 乘 6，单独即可点亮；14 天半衰。
        val kv = MapKv()
        var now = 1_000_000_000_000L
        // The clock is injected so the test can move time by hand.
        val auto = IdentityAuto(kv) { now }
        // a scores 0.7 × 6 = 4.2 and lights; b scores 0.5 × 6 = 3.0 and stays dark; true means the
        // selection changed.
        assertTrue(auto.updateFromServer(listOf(PackRecommendation("a", 0.7), PackRecommendation("b", 0.5)), setOf("a", "b")))
        assertEquals(listOf("a"), auto.selected)
        now += 28 * 86_400_000L   // 4.2 → 1.05 < 1.5：熄
        assertTrue(auto.refresh(setOf("a", "b")))
        assertEquals(emptyList<String>(), auto.selected)
    }
}
