/*
 * Runs Whisper transcription through a native runtime held behind one Long handle. The init block
 * loads the shared library before the handle initializer calls nativeCreate with the bundle paths,
 * export names and an integer geometry array. decode checks the mel size and passes everything to
 * the native side in one call. stats parses the native counter string. close destroys the handle
 * once and zeroes it, which turns later decodes into errors and later stats into an empty map.
 * Contract.fromManifest builds the contract from manifest JSON with regexes, and Contract's init
 * rejects a prompt that does not fit.
 */
package sk.dorsarel.transformers.iree.android

import java.io.File

// Whisper speech-to-text through the Whisper contract v2: the encoder encodes
// one log-mel window; the prefill module consumes the prompt; the step module
// decodes one token at a time. The bundle is three vmfbs plus one params
// scope behind a single native handle; the encoder and the decoder modules
// may run on different devices.
class IreeWhisperSession(
    device: String, files: Files, val contract: Contract,
    decoderDevice: String = device,
) : AutoCloseable {
    /**
     * Kotlin runs initializers in declaration order, so this block loads the library before the
     * handle initializer below calls nativeCreate.
     */
    init {
        loadNativeLibrary()
    }

    /**
     * Zero means closed; decode, stats and close all test for it before touching the native side.
     */
    private var handle: Long =
        nativeCreate(
            device, decoderDevice, files.encoderVmfb, files.prefillVmfb, files.stepVmfb,
            files.paramsIrpa, contract.parameterScope, contract.encoderFunction,
            contract.prefillFunction, contract.stepFunction,
            contract.geometry(),
        )

    /**
     * Transcribe one captured window in a single native call.
     *
     * @param mel       `nMels * melFrames` log-mel values — the encoder's one
     *                  input.
     * @param maxNewTokens  host cap on emitted tokens.
     * @param repeatNgram   size of the n-grams banned from repeating.
     * @param promptIds override for the contract's decoder conditioning prompt.
     */
    fun decode(
        mel: FloatArray,
        maxNewTokens: Int = 0,
        repeatNgram: Int = DEFAULT_REPEAT_NGRAM,
        promptIds: IntArray = contract.promptIds,
    ): IntArray {
        // After close this throws IllegalStateException instead of passing a zero handle to native
        // code.
        check(handle != 0L) { "IreeWhisperSession is closed" }
        // For example, nMels 80 and melFrames 3000 demand exactly 240000 floats; any other length
        // throws IllegalArgumentException.
        require(mel.size == contract.nMels * contract.melFrames) {
            "mel has ${mel.size} values, the encoder takes " +
                "${contract.nMels} x ${contract.melFrames}"
        }
        return nativeDecode(
            handle, mel, promptIds, contract.eot, maxNewTokens, repeatNgram,
        )
    }

    /** Native counters parsed from comma-separated `key=value` pairs; empty once closed. */
    fun stats(): Map<String, String> {
        // Skips the native call once closed.
        if (handle == 0L) return emptyMap()
        return nativeStats(handle)
            ?.split(",")
            ?.mapNotNull { pair ->
                val key = pair.substringBefore('=', "")
                // A pair with no '=' yields an empty key and is dropped; "a=1,b,c=x=y" gives a→1
                // and c→x=y, and a repeated key keeps its last value.
                if (key.isEmpty()) null else key to pair.substringAfter('=')
            }
            ?.toMap()
            ?: emptyMap()
    }

    override fun close() {
        // The zero check makes a second close a no-op, so the native handle is destroyed at most
        // once.
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    data class Files(
        val encoderVmfb: String,
        val prefillVmfb: String,
        val stepVmfb: String,
        val paramsIrpa: String,
    )

    /**
     * Geometry + export names per the v2 contract. [nMels] stays host-side:
     * it sizes the mel buffer the host feeds the encoder. [promptIds] is the
     * decoder conditioning sequence; it must be non-empty and shorter than
     * [maxPositions].
     */
    data class Contract(
        val encoderFunction: String,
        val prefillFunction: String,
        val stepFunction: String,
        val parameterScope: String,
        val nLayers: Int,
        val dModel: Int,
        val audioCtx: Int,
        val nMels: Int,
        val melFrames: Int,
        val maxPositions: Int,
        val vocab: Int,
        val eot: Int,
        val promptIds: IntArray,
    ) {
        init {
            // With maxPositions 448, prompts of 1 to 447 tokens pass; an empty prompt or one of
            // 448 tokens throws.
            require(promptIds.isNotEmpty() && promptIds.size < maxPositions) {
                "prompt of ${promptIds.size} tokens does not fit $maxPositions positions"
            }
        }

        /**
         * The values are told apart only by position in the array handed to nativeCreate, so this
         * order must not change.
         */
        internal fun geometry() = intArrayOf(
            nLayers, dModel, audioCtx, nMels, melFrames, maxPositions, vocab,
        )

        companion object {
            // The contract version this runtime reads: a wrong-version
            // manifest is a distinct error from a missing key.
            const val VERSION = 2

            /**
             * Parse the contract from a manifest JSON. A missing key or a
             * wrong contractVersion throws IllegalArgumentException — never a
             * default. [nMels] is supplied by the host, not read from the
             * manifest.
             */
            fun fromManifest(json: String, nMels: Int = 80): Contract {
                // Matches the first "name": integer anywhere in the text, whatever its nesting; a
                // quoted number does not match and throws. An overflowing value throws
                // NumberFormatException, which is itself an IllegalArgumentException.
                fun intField(name: String) =
                    Regex("\"$name\"\\s*:\\s*(-?\\d+)").find(json)?.groupValues?.get(1)
                        ?.toInt() ?: throw IllegalArgumentException(
                        "whisper manifest: no integer '$name'"
                    )

                // The capture stops at the next double quote, so the value is the raw text between
                // the first pair of quotes after the key.
                fun strField(name: String) =
                    Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)
                        ?: throw IllegalArgumentException(
                            "whisper manifest: no string '$name'"
                        )

                // The version is read and compared before any other field, so a wrong-version
                // manifest reports its version rather than whichever key is missing.
                val version = intField("contractVersion")
                if (version != VERSION) {
                    throw IllegalArgumentException(
                        "whisper contract version $version; this runtime " +
                            "reads version $VERSION"
                    )
                }
                // Captures everything between the brackets; "[1, 2 ,3]" gives 1, 2, 3, while "[]"
                // gives an empty array that the Contract init then rejects.
                val prompt = Regex(
                    """"promptIds"\s*:\s*\[([^\]]*)]"""
                ).find(json)?.groupValues?.get(1)
                    ?: throw IllegalArgumentException(
                        "whisper manifest: no 'promptIds'"
                    )
                // Every field lookup here throws on absence, so no field can fall back to a
                // default.
                return Contract(
                    encoderFunction = strField("encoder"),
                    prefillFunction = strField("prefill"),
                    stepFunction = strField("step"),
                    parameterScope = strField("parameterScope"),
                    nLayers = intField("nLayers"),
                    dModel = intField("dModel"),
                    audioCtx = intField("audioCtx"),
                    nMels = nMels,
                    melFrames = intField("melFrames"),
                    maxPositions = intField("maxPositions"),
                    vocab = intField("vocab"),
                    eot = intField("eot"),
                    promptIds = prompt.split(",")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .map { it.toInt() }
                        .toIntArray(),
                )
            }
        }
    }

    companion object {
        const val VULKAN_DEVICE = "vulkan"
        const val CPU_DEVICE = "local-task"

        // Default no-repeat n-gram size for decoding.
        const val DEFAULT_REPEAT_NGRAM = 3

        // Fixed file names of a model bundle.
        val FILE_NAMES = listOf("encoder.vmfb", "prefill.vmfb", "step.vmfb", "params.irpa")

        /** Resolves [FILE_NAMES] in [dir]. */
        fun filesIn(dir: File) = FILE_NAMES.map { File(dir, it).absolutePath }.let {
            // The indices follow FILE_NAMES order: encoder, prefill, step, params.
            Files(it[0], it[1], it[2], it[3])
        }

        /**
         * The unlocked check skips the lock once the library is loaded; the second check inside
         * the lock keeps two racing threads from loading it twice.
         */
        @Volatile
        private var loaded = false

        private fun loadNativeLibrary() {
            if (loaded) return
            synchronized(this) {
                if (!loaded) {
                    System.loadLibrary("skainet_whisper_session")
                    loaded = true
                }
            }
        }
    }

    private external fun nativeCreate(
        device: String,
        decoderDevice: String,
        encoderVmfb: String,
        prefillVmfb: String,
        stepVmfb: String,
        paramsIrpa: String,
        scope: String,
        encoder: String,
        prefill: String,
        step: String,
        geometry: IntArray,
    ): Long

    private external fun nativeDecode(
        handle: Long,
        mel: FloatArray,
        promptIds: IntArray,
        eot: Int,
        maxNewTokens: Int,
        repeatNgram: Int,
    ): IntArray

    /**
     * A null result is turned into an empty map by stats.
     */
    private external fun nativeStats(handle: Long): String?

    private external fun nativeDestroy(handle: Long)
}
