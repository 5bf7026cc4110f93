/*
 * Runs decode on a tiny contract whose mel window is 4 bins by 6 frames. It checks the tokens
 * chosen, the token cap, the n-gram ban, the prompt override, the window size check, the stats
 * counters and closing. Sessions put the encoder on the Vulkan device and the decoder on the CPU
 * device.
 */
package sk.dorsarel.transformers.iree.android

import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import sk.dorsarel.transformers.iree.android.IreeWhisperSession.Companion.CPU_DEVICE
import sk.dorsarel.transformers.iree.android.IreeWhisperSession.Companion.VULKAN_DEVICE

class IreeWhisperSessionTest {
    @TempDir
    lateinit var dir: Path

    private val contract = IreeWhisperSession.Contract(
        encoderFunction = "encode", prefillFunction = "prefill", stepFunction = "step",
        parameterScope = "model", nLayers = 1, dModel = 8, audioCtx = 3, nMels = 4, melFrames = 6,
        maxPositions = 16, vocab = 100, eot = 99, promptIds = intArrayOf(7),
    )

    // Bin 1 leads bin 2 in every frame but frame 4, which has no candidate and so gives eot before
    // frame 5's bin 3 is reached.
    private val mel = FloatArray(4 * 6).also {
        for (t in 0 until 6) if (t != 4) {
            // The mel is stored bin by bin, 6 frames each, so a value sits at bin * melFrames +
            // frame.
            it[1 * 6 + t] = 0.9f
            it[2 * 6 + t] = 0.5f
        }
        it[3 * 6 + 5] = 0.7f
    }

    private fun open(): IreeWhisperSession {
        // Each bundle file is created empty in the temporary folder so that filesIn finds every
        // name.
        IreeWhisperSession.FILE_NAMES.forEach { File(dir.toFile(), it).createNewFile() }
        val files = IreeWhisperSession.filesIn(dir.toFile())
        return IreeWhisperSession(VULKAN_DEVICE, files, contract, decoderDevice = CPU_DEVICE)
    }

    @Test
    fun `decode follows the mel and honours the caps, the n-gram ban and a prompt override`() {
        // All calls below share one session. With repeatNgram = 2, a third 1 would repeat the pair
        // (1, 1), so bin 2 takes third place.
        open().use { session ->
            assertContentEquals(intArrayOf(1, 1, 1, 2), session.decode(mel))
            assertContentEquals(intArrayOf(1, 1, 2, 1), session.decode(mel, repeatNgram = 2))
            // The cap of 2 stops decoding before frame 4 could give eot.
            assertContentEquals(intArrayOf(1, 1), session.decode(mel, maxNewTokens = 2))
            // With (1, 1) in the prompt, frame 2 finds both of its bins banned and gives eot.
            assertContentEquals(
                intArrayOf(2, 1), session.decode(mel, repeatNgram = 2, promptIds = intArrayOf(1, 1)),
            )
            // 20 values instead of nMels * melFrames = 24 are refused.
            assertFailsWith<IllegalArgumentException> { session.decode(FloatArray(4 * 5)) }
            // Four decodes of 4 + 4 + 2 + 2 tokens give 12. The refused short window adds to
            // neither count.
            assertEquals(
                mapOf(
                    "decodes" to "4", "tokens" to "12",
                    "device" to VULKAN_DEVICE, "decoderDevice" to CPU_DEVICE,
                ),
                session.stats(),
            )
        }
    }

    @Test
    fun `close ends the session once`() {
        val session = open()
        session.close()
        assertFailsWith<IllegalStateException> { session.decode(mel) }
        // After close, stats is an empty map, and the second close below must not throw.
        assertTrue(session.stats().isEmpty())
        session.close()
    }
}
