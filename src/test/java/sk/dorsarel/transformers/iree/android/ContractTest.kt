/*
 * Checks how a manifest JSON string becomes a Contract, which manifests it refuses, and that
 * filesIn maps a bundle folder to its four file paths. Each refusal is matched on a piece of its
 * message, so rewording those messages breaks these tests.
 */
package sk.dorsarel.transformers.iree.android

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import sk.dorsarel.transformers.iree.android.IreeWhisperSession.Contract

class ContractTest {
    private val manifest = """
        {
          "functions": { "step": "decode_step", "prefill": "decode_prefill", "encoder": "encode" },
          "parameterScope": "model",
          "contractVersion": 2,
          "eot": 50257, "vocab": 51865, "maxPositions": 448, "melFrames": 3000,
          "audioCtx": 1500, "dModel": 384, "nLayers": 4,
          "promptIds": [1, 2 ,3]
        }
    """.trimIndent()

    /**
     * Returns the message of the IllegalArgumentException that fromManifest must throw for json.
     * The test fails if the manifest parses or if anything else is thrown.
     */
    private fun refusal(json: String) =
        assertFailsWith<IllegalArgumentException> { Contract.fromManifest(json) }.message!!

    @Test
    fun `fromManifest reads every field and takes nMels from the host`() {
        val contract = Contract.fromManifest(manifest)
        assertEquals(
            listOf("encode", "decode_prefill", "decode_step", "model"),
            with(contract) { listOf(encoderFunction, prefillFunction, stepFunction, parameterScope) },
        )
        // Geometry runs nLayers, dModel, audioCtx, nMels, melFrames, maxPositions, vocab. nMels is
        // 80 although the manifest has no such key.
        assertContentEquals(intArrayOf(4, 384, 1500, 80, 3000, 448, 51865), contract.geometry())
        assertEquals(50257, contract.eot)
        assertContentEquals(intArrayOf(1, 2, 3), contract.promptIds)
        assertEquals(128, Contract.fromManifest(manifest, nMels = 128).nMels)
    }

    @Test
    fun `fromManifest refuses a wrong version, a missing key, a quoted number and a bad prompt`() {
        assertContains(refusal("""{ "contractVersion": 3 }"""), "version 3")
        assertContains(refusal(manifest.replace("parameterScope", "scope")), "'parameterScope'")
        // A number written as a string is refused and named by its key, not converted.
        assertContains(refusal(manifest.replace("51865", "\"51865\"")), "'vocab'")
        assertContains(refusal(manifest.replace("[1, 2 ,3]", "[]")), "prompt of 0 tokens")
        // With maxPositions at 3, a 3-token prompt is refused, so the prompt must be shorter than
        // maxPositions.
        assertContains(refusal(manifest.replace("448", "3")), "prompt of 3 tokens does not fit 3")
    }

    @Test
    fun `filesIn resolves the bundle names in order`() {
        val dir = File("bundle")
        val paths = listOf("encoder.vmfb", "prefill.vmfb", "step.vmfb", "params.irpa")
            .map { File(dir, it).absolutePath }
        // The paths come out absolute and in encoder, prefill, step, parameters order, even though
        // the folder does not exist.
        assertEquals(
            IreeWhisperSession.Files(paths[0], paths[1], paths[2], paths[3]),
            IreeWhisperSession.filesIn(dir),
        )
    }
}
