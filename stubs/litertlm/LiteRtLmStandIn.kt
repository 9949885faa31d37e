// A plain stand-in for the parts of LiteRT-LM (com.google.ai.edge.litertlm, litertlm-android 0.19.0)
// that the app calls. The real engine is native Android code that cannot load on this JVM, so the
// test and run class path puts these classes ahead of the real jar; the app still compiles against
// the jar, and each class here keeps the jar's constructor and method signatures for what the app
// uses. It is not a language model: Engine.initialize() needs the model file to exist (non-empty),
// and a Conversation answers each message with text made from that message (its "Current
// Question:" line, or its last line).
package com.google.ai.edge.litertlm

import java.io.File

@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalApi

@ExperimentalApi
object ExperimentalFlags {
    var enableSpeculativeDecoding: Boolean? = null
}

sealed class Backend(val name: String) {
    data class CPU(val threadCount: Int? = null, val numOfThreads: Int? = null) : Backend("CPU")
}

data class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val visionBackend: Backend? = null,
    val audioBackend: Backend? = null,
    val maxNumTokens: Int? = null,
    val maxNumImages: Int? = null,
    val cacheDir: String? = null,
    val activationDataType: ActivationDataType? = null,
    val speculativeDecodingConfig: SpeculativeDecodingConfig? = null,
)

data class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double, val seed: Int = 0)

data class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val tools: List<ToolProvider> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
    val automaticToolCalling: Boolean = true,
    val channels: List<Channel>? = null,
    val extraContext: Map<String, Any> = emptyMap(),
    val loraConfig: LoraConfig? = null,
    val prefillPrefaceOnInit: Boolean = false,
    val maxOutputToken: Int? = null,
    val thinkingConfig: ThinkingConfig? = null,
    val enableResponseFormat: Boolean = false,
    val enableSpeculativeDecoding: Boolean? = null,
    val chatTemplate: String? = null,
    val speculativeDecodingConfig: SpeculativeDecodingConfig? = null,
)

sealed class Content {
    data class Text(val text: String) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    companion object {
        fun of(text: String): Contents = Contents(listOf(Content.Text(text)))
    }
}

class Message private constructor(val contents: Contents) {
    companion object {
        fun model(text: String): Message = Message(Contents.of(text))
    }
}

class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    private var initialized = false
    private var closed = false

    fun isInitialized(): Boolean = initialized

    fun initialize() {
        val model = File(engineConfig.modelPath)
        check(!closed) { "Engine is closed" }
        // Any non-empty file passes this check, but the real Engine.initialize must also load the
        // file as a model, so a file that is not a model fails there and not here.
        check(model.isFile && model.length() > 0L) { "Failed to open model file: ${engineConfig.modelPath}" }
        initialized = true
    }

    fun createConversation(conversationConfig: ConversationConfig = ConversationConfig()): Conversation {
        check(initialized && !closed) { "Engine is not initialized" }
        return Conversation(conversationConfig)
    }

    override fun close() {
        closed = true
        initialized = false
    }
}

class Conversation internal constructor(private val config: ConversationConfig) : AutoCloseable {
    private var alive = true
    private val turns = mutableListOf<String>()

    fun isAlive(): Boolean = alive

    /**
     * Every argument but message is ignored here, and so is the ConversationConfig kept in config.
     * Sampler, system instruction and token limits never change the answer, whereas the real
     * Conversation passes them to the model.
     */
    fun sendMessage(
        message: String,
        extraContext: Map<String, Any> = emptyMap(),
        repetitionPenaltyConfig: RepetitionPenaltyConfig? = null,
        noRepeatNgramConfig: NoRepeatNgramConfig? = null,
        suppressTokensConfig: SuppressTokensConfig? = null,
        maxOutputToken: Int? = null,
        thinkingConfig: ThinkingConfig? = null,
        responseFormat: ResponseFormat? = null,
    ): Message {
        check(alive) { "Conversation is closed" }
        turns += message
        val lines = message.lines().map { it.trim() }.filter { it.isNotEmpty() && it != "Answer:" }
        val question = lines.lastOrNull { it.startsWith("Current Question:") }?.removePrefix("Current Question:")?.trim()
            ?: lines.lastOrNull().orEmpty()
        return Message.model("Answer (turn ${turns.size}): $question")
    }

    override fun close() {
        alive = false
    }
}
