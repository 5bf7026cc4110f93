/*
 * The library's example: transcribes one mel window with a bundle on the CPU device and prints
 * the token ids on one line, then the native counters. Arguments: a manifest JSON file, a bundle
 * folder, a file of little-endian float32 mel values (nMels * melFrames), optional maxNewTokens.
 */
package sk.dorsarel.transformers.iree.android

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun main(args: Array<String>) {
    val contract = IreeWhisperSession.Contract.fromManifest(File(args[0]).readText())
    val files = IreeWhisperSession.filesIn(File(args[1]))
    val values = ByteBuffer.wrap(File(args[2]).readBytes())
        .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    val mel = FloatArray(values.remaining()).also { values.get(it) }
    val maxNewTokens = args.getOrNull(3)?.toInt() ?: 0
    IreeWhisperSession(IreeWhisperSession.CPU_DEVICE, files, contract).use { session ->
        println(session.decode(mel, maxNewTokens).joinToString(" "))
        println(session.stats())
    }
}
