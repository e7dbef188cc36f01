/*
 * Serves pinyin candidate lookups and bigram scores from a read-only SQLite copy of the bundled
 * pinyin database. The companion copies the asset to a versioned file once, opens it, loads the
 * bigram data and keeps one shared instance per process. Queries go straight to the tables d, i
 * and a through a common helper. The highest-frequency reading of each single character is built
 * lazily and cached for knownWord and pinyinOf.
 */
package com.ixdafen.kaikou.pinyin

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * 打包进 APK 的拼音词库（assets/pinyin.db）。
 *
 * 首次启动从 assets 拷到可写盘，再 openDatabase。
 */
class SqliteLexicon private constructor(private val db: SQLiteDatabase) : Lexicon {
    /**
     * Starts as EMPTY and is replaced once by loadBigrams; volatile so other threads see the
     * loaded value.
     */
    @Volatile private var bigramPmi: BigramPmi = BigramPmi.EMPTY
    override val boundaryLm: Boolean get() = bigramPmi.boundary

    private fun loadBigramBlob(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Joins the chunks in part order into one byte array; a name with no rows gives an empty
        // array.
        db.rawQuery("SELECT data FROM bgp WHERE name=? ORDER BY part", arrayOf(name)).use { c ->
            while (c.moveToNext()) out.write(c.getBlob(0))
        }
        return out.toByteArray()
    }

    private fun loadBigrams() {
        val loaded = runCatching {
            // A non-empty "ios" blob is used if present, otherwise the "w" and "c" blobs are
            // parsed together; any exception falls back to EMPTY, so lookups still work without
            // bigram scores.
            loadBigramBlob("ios").takeIf { it.isNotEmpty() }?.let { BigramPmi.parseIos(it) }
                ?: BigramPmi.parse(loadBigramBlob("w"), loadBigramBlob("c"))
        }.getOrElse {
            Log.w("Kaikou", "bigram load failed", it)
            BigramPmi.EMPTY
        }
        bigramPmi = loaded
        Log.i("Kaikou", "pinyin bigrams loaded words=${bigramPmi.words} chars=${bigramPmi.chars}")
    }

    override fun bigram(prev: String, next: String): Double = bigramPmi.pmi(prev, next)

    private fun query(sql: String, vararg args: String): List<Pair<String, Double>> {
        val out = ArrayList<Pair<String, Double>>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) out.add(c.getString(0) to c.getLong(1).toDouble())
        }
        return out
    }

    /** 词库中是否有该词：按各字最高频读音拼出检索键再查；有字无读音即为 false。 */
    fun knownWord(word: String): Boolean {
        val cp = charPyMap()
        // Returning inside the lambda exits knownWord, so one character without a reading makes
        // the whole result false.
        val k = word.map { cp[it] ?: return false }.joinToString("")
        return db.rawQuery(
            "SELECT 1 FROM d WHERE k=? AND w=? LIMIT 1", arrayOf(k, word)
        ).use { it.moveToFirst() }
    }

    /** 单字 → 最高频 pinyin（懒建）。 */
    @Volatile private var charPy: Map<Char, String>? = null
    /**
     * Two threads calling this first may each build the map; the last assignment wins, and both
     * maps come from the same query.
     */
    private fun charPyMap(): Map<Char, String> = charPy ?: run {
        val m = HashMap<Char, Pair<String, Long>>()
        db.rawQuery("SELECT k,w,f FROM d WHERE length(w)=1", null).use { c ->
            while (c.moveToNext()) {
                val ch = c.getString(1)[0]
                val f = c.getLong(2)
                val cur = m[ch]
                // The strictly higher frequency replaces the stored one, so on a tie the first row
                // read is kept.
                if (cur == null || cur.second < f) m[ch] = c.getString(0) to f
            }
        }
        m.mapValues { it.value.first }.also { charPy = it }
    }

    /** 词 → 拼音：先取整词最高频读音，查不到则逐字拼接（多音字用最高频读音，无读音的字记为空）。 */
    fun pinyinOf(word: String): String {
        query("SELECT k,f FROM d WHERE w=? ORDER BY f DESC LIMIT 1", word).firstOrNull()?.let { return it.first }
        val m = charPyMap()
        // A character with no reading adds an empty string, so the result can be shorter than the
        // word.
        return word.map { m[it] ?: "" }.joinToString("")
    }

    override fun exact(key: String, limit: Int) =
        query("SELECT w,f FROM d WHERE k=? ORDER BY f DESC LIMIT ?", key, limit.toString())

    // '{' 紧随 'z' 之后，作前缀范围的上界
    override fun completions(prefix: String, limit: Int, scanCap: Int) = query(
        "SELECT w,f FROM (SELECT w,f FROM d WHERE k>=? AND k<? LIMIT ?) ORDER BY f DESC LIMIT ?",
        prefix, "$prefix{", scanCap.toString(), limit.toString()
    )

    override fun initials(key: String, limit: Int) =
        query("SELECT w,f FROM i WHERE k=? ORDER BY f DESC LIMIT ?", key, limit.toString())

    override fun associations(prefix: String, limit: Int) =
        query("SELECT w,f FROM a WHERE p=? ORDER BY f DESC LIMIT ?", prefix, limit.toString())

    companion object {
        private const val ASSET = "pinyin.db"
        // Part of the file name, so raising it makes load copy the asset again.
        private const val VERSION = 5 // 词库变更时提版本号，自动重拷

        @Volatile private var shared: SqliteLexicon? = null

        /** 进程内只打开一次，之后返回同一实例。 */
        fun open(ctx: Context): SqliteLexicon =
            shared ?: synchronized(this) { shared ?: load(ctx).also { shared = it } }

        private fun load(ctx: Context): SqliteLexicon {
            // 放在 no_backup 目录，不参与备份；旧版本文件先删除。
            val out = File(ctx.noBackupFilesDir, "pinyin_v$VERSION.db")
            if (!out.exists()) {
                // Other versioned copies are removed only when the current file is missing.
                ctx.noBackupFilesDir.listFiles { f -> f.name.startsWith("pinyin_v") && f.name != out.name }
                    ?.forEach { it.delete() }
                val t0 = System.nanoTime()
                // The copy is written to a temp file and then renamed, so an interrupted copy
                // never sits under the final name.
                val tmp = File("${out.path}.tmp")
                ctx.assets.open(ASSET).use { inp -> FileOutputStream(tmp).use { inp.copyTo(it, 65536) } }
                tmp.renameTo(out)
                Log.i("Kaikou", "pinyin.db copied ${out.length()} bytes in ${(System.nanoTime() - t0) / 1_000_000}ms")
            }
            val db = SQLiteDatabase.openDatabase(
                out.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
            )
            val lexicon = SqliteLexicon(db)
            // Bigrams are loaded before the instance is returned, so the shared instance already
            // holds them.
            lexicon.loadBigrams()
            return lexicon
        }
    }
}
