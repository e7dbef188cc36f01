package com.ixdafen.kaikou.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ixdafen.kaikou.net.Latency
import java.io.BufferedOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 16kHz / 16-bit / mono PCM. Mic → AudioRecord → peak level → either saved as WAV
 * or, in streaming mode, fed chunk-by-chunk to a callback (~20ms per chunk).
 */
class VoiceRecorder(private val ctx: Context) {
    private var rec: AudioRecord? = null
    @Volatile private var running = false

    var saveWav: Boolean = false
    private var tmp: File? = null            // streaming: single-shot temp
    private var bytes = 0L
    private var thread: Thread? = null
    val ctxRef: Context get() = ctx
    val isRecording get() = running
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written by the recording thread and read by stop().
     */
    @Volatile private var peak = -90f   // this shot's peak level (dBFS)
    private var startAt = 0L

    /** Start capture. If [onChunk] is set (streaming mode):
     *  each read() (~20ms) hands its PCM straight to the callback, so audio
     *  can be passed on while you're still speaking. */
    fun start(onChunk: ((ByteArray, Int) -> Unit)? = null, onLevel: (Float) -> Unit): Boolean {
        // A repeated call keeps the running capture and ignores the new callbacks.
        if (running) return true
        if (!hasPermission(ctx)) return false
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, SAMPLE_RATE / 5 * 2))   // ≥200ms buffer
        } catch (e: Exception) { Log.w("Kaikou", "AudioRecord init failed", e); return false }
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }

        val file = File(dir(ctx), "recording.tmp").also { tmp = it }
        bytes = 0; peak = -90f
        try { r.startRecording() } catch (e: Exception) { r.release(); return false }
        // startRecording() 不抛异常也可能没有进入录音状态；不是 RECORDING 就立刻放弃。
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            r.release()
            return false
        }
        rec = r
        running = true; startAt = System.currentTimeMillis(); Latency.mark("audio_record_started")

        thread = Thread({
            // 320 samples, 640 bytes of PCM.
            val buf = ShortArray(SAMPLE_RATE / 50)        // 20ms chunks
            val out = BufferedOutputStream(file.outputStream(), 32 * 1024)
            var level = -60f                              // tracked noise floor (dB)
            val pcmBuf = ByteArray(buf.size * 2)          // PCM 的 16-bit 字节，给流式回调复用
            // 调试注入源：当前为 null，直接使用麦克风样本。
            val dbg: ShortArray? = null
            var dbgOff = 0
            // header placeholder (44 bytes = wav header size)
            out.write(ByteArray(44))
            try {
                while (running) {
                    val n = r.read(buf, 0, buf.size)
                    if (n <= 0) continue
                    if (dbg != null) for (i in 0 until n) buf[i] = (if (dbgOff < dbg.size) dbg[dbgOff++] else 0)
                    // level for the UI
                    var sum = 0.0
                    for (i in 0 until n) { val s = buf[i].toDouble(); sum += s * s
                        // Little-endian split of each sample, so -2 (0xFFFE) becomes FE FF.
                        val ii = i * 2; pcmBuf[ii] = (buf[i].toInt() and 0xff).toByte(); pcmBuf[ii + 1] = (buf[i].toInt() shr 8 and 0xff).toByte() }
                    if (saveWav) out.write(pcmBuf, 0, n * 2)
                    // Counted even when no WAV is written, so stop() can still compute the
                    // duration.
                    bytes += n.toLong() * 2
                    // pcmBuf is overwritten by the next read, so the callback must use or copy it
                    // before returning.
                    onChunk?.invoke(pcmBuf, n * 2)
                    val rms = Math.sqrt(sum / n)
                    // An RMS below 1 is pinned to -90 so log10 never sees 0. An RMS of 3277 gives
                    // about -20 dBFS.
                    val raw = if (rms < 1.0) -90f else (20 * Math.log10(rms / 32768.0)).toFloat()
                    if (raw > peak) peak = raw
                    // Track the noise floor: drop quickly toward quieter input, creep up slowly
                    // otherwise, within a fixed range.
                    if (raw < level) level += (raw - level) * 0.30f else level += 0.03f
                    level = level.coerceIn(-72f, -38f)
                    // Map to the bar height:
                    //  1. hard-clip out the ambient noise floor (raw within 6 dB → 0, no fake height)
                    //  2. cap by absolute level: -52dB..-12dB maps onto 0..1
                    //  3. γ<1 curve lifts quieter levels
                    val above = raw - level - 6f
                    // With raw = -30 and level = -60: above = 24, so byRel = 0.8 and byAbs = 22/40
                    // = 0.55. norm = 0.55, and shape = 0.55^0.75 ≈ 0.64.
                    val byRel = (above / 30f).coerceIn(0f, 1f)
                    val byAbs = ((raw + 52f) / 40f).coerceIn(0f, 1f)
                    val norm = kotlin.math.min(byRel, byAbs)
                    val shape = Math.pow(norm.toDouble(), 0.75).toFloat()
                    // onLevel always runs on the main looper, never on the recording thread.
                    main.post { onLevel(shape) }
                }
            } finally { out.flush(); out.close() }
        }, "kaikou-rec").also { it.priority = Thread.MAX_PRIORITY; it.start() }
        return true
    }

    /** 调试注入 PCM: 读取 debug_feed.pcm（16-bit LE 原始 PCM），读后即删除。 */
    private fun debugFeed(): ShortArray? {
        val base = ctx.getExternalFilesDir(null) ?: return null
        val f = File(base, "debug_feed.pcm")
        if (!f.isFile) return null
        val b = f.readBytes(); f.delete()
        Log.i("Kaikou", "debug feed (one-shot, deleted) ${b.size / 2} samples")
        // Reassembles little-endian pairs. A trailing odd byte is dropped.
        return ShortArray(b.size / 2) { ((b[it * 2].toInt() and 0xff) or (b[it * 2 + 1].toInt() shl 8)).toShort() }
    }

    fun stop(cancel: Boolean): Result? {
        if (!running) return null
        running = false
        // Waits at most 500 ms. The loop ends after its current read returns.
        thread?.join(500); thread = null
        rec?.let { try { it.stop() } catch (e: Exception) { } ; it.release() }
        rec = null
        val f = tmp ?: return null
        // 32000 bytes per second at 16 kHz, 16-bit mono, so 4800 bytes give 150 ms, the shortest
        // clip kept.
        val durMs = bytes * 1000 / (SAMPLE_RATE * 2)
        if (cancel || durMs < 150) { f.delete(); return null }     // too short, or cancelled
        if (!saveWav) {
            // streaming mode: don't keep a local WAV
            f.delete()
            return Result(f, durMs, peak)
        }
        // Overwrites the 44 zero bytes reserved at the start, now that the data length is known.
        writeHeader(f, bytes)
        // Keep the last KEEP recordings; named by the moment recording started.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(startAt))
        val named = File(dir(ctx), "rec_$stamp.wav")
        f.renameTo(named)
        // list() is newest-first by modification time, so everything past the newest KEEP files is
        // deleted.
        list(ctx).drop(KEEP).forEach { it.delete() }
        Log.i("Kaikou", "saved ${named.name} ${durMs}ms peak=${"%.1f".format(peak)}dBFS")
        return Result(named, durMs, peak)
    }
    data class Result(val file: File, val durationMs: Long, val peakDb: Float)

    private fun writeHeader(f: File, dataLen: Long) {
        RandomAccessFile(f, "rw").use { r ->
            r.seek(0)
            val byteRate = SAMPLE_RATE * 2
            // The RIFF chunk size is the file length minus 8: 36 header bytes after it plus the
            // data.
            r.write("RIFF".toByteArray()); r.write(le32(36 + dataLen))
            r.write("WAVE".toByteArray()); r.write("fmt ".toByteArray()); r.write(le32(16))
            // Format 1 (PCM), 1 channel, 16000 Hz, 32000 bytes per second.
            r.write(le16(1)); r.write(le16(1)); r.write(le32(SAMPLE_RATE.toLong())); r.write(le32(byteRate.toLong()))
            // Block align is 2 bytes per frame, at 16 bits per sample.
            r.write(le16(2)); r.write(le16(16))
            r.write("data".toByteArray()); r.write(le32(dataLen))
        }
    }
    private fun le32(v: Long) = byteArrayOf((v and 0xff).toByte(), (v shr 8 and 0xff).toByte(), (v shr 16 and 0xff).toByte(), (v shr 24 and 0xff).toByte())
    private fun le16(v: Int) = byteArrayOf((v and 0xff).toByte(), (v shr 8 and 0xff).toByte())

    companion object {
        const val SAMPLE_RATE = 16000
        const val KEEP = 20                     // keep the last N recordings; older ones are pruned
        fun hasPermission(ctx: Context) =
            ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        fun dir(ctx: Context) = File(ctx.filesDir, "recordings").also { it.mkdirs() }
        fun list(ctx: Context) = dir(ctx).listFiles { f -> f.name.endsWith(".wav") }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
}
