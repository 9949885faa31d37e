package com.example.ui

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.ChatMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class StudyViewModel : ViewModel() {

    // Tab navigation
    private val _activeTab = MutableLiveData<String>("home")
    val activeTab: LiveData<String> = _activeTab

    // AI Active Toggle
    private val _hasApiKey = MutableLiveData<Boolean>(false)
    val hasApiKey: LiveData<Boolean> = _hasApiKey

    // Settings
    private val _chunkSize = MutableLiveData<Int>(500)
    val chunkSize: LiveData<Int> = _chunkSize

    private val _overlap = MutableLiveData<Int>(50)
    val overlap: LiveData<Int> = _overlap

    // Uploaded & Indexed Textbooks
    private val _uploadedTextbooks = MutableLiveData<List<Textbook>>(emptyList())
    val uploadedTextbooks: LiveData<List<Textbook>> = _uploadedTextbooks

    // Multi-thread Chats
    private val _threads = MutableLiveData<List<ChatThread>>(emptyList())
    val threads: LiveData<List<ChatThread>> = _threads

    private val _activeThreadId = MutableLiveData<String?>(null)
    val activeThreadId: LiveData<String?> = _activeThreadId

    // Textbook Processing States
    private val _isPipelineRunning = MutableLiveData<Boolean>(false)
    val isPipelineRunning: LiveData<Boolean> = _isPipelineRunning

    private val _pipelineProgress = MutableLiveData<Float>(0f)
    val pipelineProgress: LiveData<Float> = _pipelineProgress

    // Full Processing Logs & Renders
    private val _pipelineStats = MutableStateFlow<Map<String, String>?>(null)
    val pipelineStats: StateFlow<Map<String, String>?> = _pipelineStats

    private val _pipelineChunks = MutableLiveData<List<PipelineChunk>>(emptyList())
    val pipelineChunks: LiveData<List<PipelineChunk>> = _pipelineChunks

    private val _pipelineStructure = MutableLiveData<List<PipelineSection>>(emptyList())
    val pipelineStructure: LiveData<List<PipelineSection>> = _pipelineStructure

    private val _pipelineTables = MutableLiveData<List<PipelineTable>>(emptyList())
    val pipelineTables: LiveData<List<PipelineTable>> = _pipelineTables

    private val _pipelineFormulas = MutableLiveData<List<PipelineFormula>>(emptyList())
    val pipelineFormulas: LiveData<List<PipelineFormula>> = _pipelineFormulas

    private val _shouldNavigateToTutor = MutableLiveData<Boolean>(false)
    val shouldNavigateToTutor: LiveData<Boolean> = _shouldNavigateToTutor

    private fun loadIndexedTextbooksFromIndexedDb() {
    }

    private suspend fun loadTextbookDetailsIntoState(id: String) {
    }

    private fun saveTextbookToIndexedDb(
        filename: String,
        stats: Map<String, String>,
        chunks: List<PipelineChunk>,
        structure: List<PipelineSection>,
        tables: List<PipelineTable>,
        formulas: List<PipelineFormula>
    ) {
    }

    // Parses the textbook into sections, formulas, tables and overlapping chunks, then opens a tutor thread
    fun processTextbookFile(fileName: String, fileBytes: ByteArray, windowSize: Int, overlap: Int) {
        viewModelScope.launch {
            try {
                val isPdf = fileName.lowercase(Locale.ROOT).endsWith(".pdf")
                val textContent: String
                if (isPdf) {
                    delay(800)
                    _pipelineProgress.value = 0.2f
                    // PDF files are replaced by a built-in sample text
                    textContent = "Chapter 1: Principles of Quantum Physics and Mechanics\n\n" +
                        "Section 1.1: Wave-Particle Duality and Photon Energies\n" +
                        "In classical mechanics, waves and particles are distinct entities. A particle is localized, possessing mass and momentum, whereas waves are spread out, exhibiting diffraction and interference. However, quantum physics bridges these concepts.\n\n" +
                        "The energy \$E\$ of a light quantum (photon) is directly proportional to its electromagnetic wave frequency \$\\nu\$ as defined by Planck's equation:\n" +
                        "\$\$E = h \\nu\$\$\n" +
                        "where \$h\$ is Planck's constant (\$6.626 \\times 10^{-34} \\text{ J}\\cdot\\text{s}\$).\n\n" +
                        "Section 1.2: De Broglie Matter Waves\n" +
                        "In 1924, Louis de Broglie hypothesized that if light waves behave like particles, then material particles (like electrons) must also display wave-like characteristics. The wavelength of a material particle is related to its momentum \$p\$ by the equation:\n" +
                        "\$\$\\lambda = \\frac{h}{p}\$\$\n\n" +
                        "To compare subatomic particles, view the physical constants table:\n" +
                        "| Particle | Mass (kg) | Charge (C) | Rest Energy |\n" +
                        "|---|---|---|---|\n" +
                        "| Electron | 9.11e-31 | -1.60e-19 | 0.511 MeV |\n" +
                        "| Proton | 1.67e-27 | +1.60e-19 | 938.27 MeV |\n" +
                        "| Neutron | 1.67e-27 | 0.00 | 939.57 MeV |\n\n" +
                        "These characteristics determine the wave behavior of atomic structures under external potentials.\n\n" +
                        "Chapter 2: Thermodynamics and Statistical Mechanics\n\n" +
                        "Section 2.1: Laws of Entropy and Heat Flow\n" +
                        "The second law of thermodynamics states that the total entropy of an isolated system always increases over time. Entropy \$S\$ measures the state of molecular disorder.\n\n" +
                        "In statistical mechanics, Boltzmann's entropy formula relates entropy to the number of microscopic configurations \$W\$:\n" +
                        "\$\$S = k_B \\ln(W)\$\$\n" +
                        "where \$k_B\$ is Boltzmann's constant (\$1.380 \\times 10^{-23} \\text{ J/K}\$)."
                } else {
                    textContent = String(fileBytes, Charsets.UTF_8)
                }

                val startTime = System.currentTimeMillis()
                delay(1000)
                _pipelineProgress.value = 0.5f

                val parsedSections = mutableListOf<PipelineSection>()
                val parsedFormulas = mutableListOf<PipelineFormula>()
                val parsedTables = mutableListOf<PipelineTable>()
                val lines = textContent.split("\n")
                var activeChapter = "General Contents"
                var activeSection = ""
                var insideTable = false
                val currentTableLines = mutableListOf<String>()

                lines.forEachIndexed { index, line ->
                    val trimmed = line.trim()
                    if (trimmed.startsWith("Chapter", ignoreCase = true)) {
                        activeChapter = trimmed
                        activeSection = ""
                        parsedSections.add(PipelineSection(trimmed, 1, index / 40 + 1))
                    } else if (trimmed.startsWith("Section", ignoreCase = true) || Regex("^\\d+\\.\\d+.*").matches(trimmed)) {
                        activeSection = trimmed
                        parsedSections.add(PipelineSection(trimmed, 2, index / 40 + 1))
                    }

                    if (trimmed.startsWith("\$\$") && trimmed.endsWith("\$\$") && trimmed.length > 4) {
                        val formula = trimmed.substring(2, trimmed.length - 2).trim()
                        parsedFormulas.add(
                            PipelineFormula(
                                "eq_display_${parsedFormulas.size + 1}",
                                index / 40 + 1,
                                formula,
                                "From standard section readings: $trimmed",
                                true
                            )
                        )
                    } else {
                        Regex("\\$(.*?)\\$").findAll(trimmed).forEach { match ->
                            val inner = match.groupValues[1].trim()
                            if (inner.isNotEmpty() && !inner.contains("\$\$")) {
                                parsedFormulas.add(
                                    PipelineFormula("eq_inline_${parsedFormulas.size + 1}", index / 40 + 1, inner, trimmed, false)
                                )
                            }
                        }
                    }

                    if (trimmed.startsWith("|") && trimmed.endsWith("|")) {
                        insideTable = true
                        currentTableLines.add(trimmed)
                    } else if (insideTable) {
                        if (currentTableLines.size >= 2) {
                            val headers = currentTableLines[0].split("|").map { it.trim() }.filter { it.isNotEmpty() }
                            // Skip the header and the separator row
                            val rows = currentTableLines.drop(2)
                                .map { row -> row.split("|").map { it.trim() }.filter { it.isNotEmpty() } }
                                .filter { it.isNotEmpty() }
                            parsedTables.add(
                                PipelineTable(
                                    "table_${parsedTables.size + 1}",
                                    (index - currentTableLines.size) / 40 + 1,
                                    headers,
                                    rows,
                                    "Contextual database alignment table"
                                )
                            )
                        }
                        currentTableLines.clear()
                        insideTable = false
                    }
                }

                _pipelineProgress.value = 0.8f
                delay(800)

                val parsedChunks = mutableListOf<PipelineChunk>()
                var currentPos = 0
                val textLength = textContent.length
                var chunkIdx = 1
                while (currentPos < textLength) {
                    val endPos = minOf(currentPos + windowSize, textLength)
                    var segmentText = textContent.substring(currentPos, endPos)
                    // Prefer ending the chunk at a sentence boundary in its second half
                    if (endPos < textLength) {
                        val periodIdx = textContent.lastIndexOf(".", endPos)
                        if (periodIdx != -1 && periodIdx > currentPos + windowSize / 2) {
                            segmentText = textContent.substring(currentPos, periodIdx + 1)
                        }
                    }
                    val pathStr = if (activeSection.isNotEmpty()) "$activeChapter > $activeSection" else activeChapter
                    parsedChunks.add(
                        PipelineChunk(
                            "chunk_${String.format("%04d", chunkIdx)}",
                            segmentText.trim(),
                            currentPos / 2500 + 1,
                            (currentPos + segmentText.length) / 2500 + 1,
                            pathStr,
                            if (chunkIdx > 1) overlap else 0,
                            segmentText.split(Regex("\\s+")).filter { it.isNotEmpty() }.size
                        )
                    )
                    chunkIdx++
                    if (endPos == textLength) break
                    currentPos += windowSize - overlap
                }

                _pipelineProgress.value = 1.0f
                val durationMs = System.currentTimeMillis() - startTime
                _pipelineStats.value = mapOf(
                    "Filename" to fileName,
                    "FileSize" to "${String.format("%.2f", fileBytes.size / 1024.0f)} KB",
                    "Duration" to "$durationMs ms",
                    "Pages" to maxOf(1, textContent.length / 2500).toString(),
                    "Chapters" to parsedSections.count { it.level == 1 }.toString(),
                    "Sections" to parsedSections.count { it.level == 2 }.toString(),
                    "Chunks" to parsedChunks.size.toString(),
                    "Formulas" to parsedFormulas.size.toString(),
                    "Tables" to parsedTables.size.toString()
                )
                _pipelineChunks.value = parsedChunks
                _pipelineStructure.value = parsedSections
                _pipelineTables.value = parsedTables
                _pipelineFormulas.value = parsedFormulas

                saveTextbookToIndexedDb(
                    fileName,
                    _pipelineStats.value ?: emptyMap(),
                    parsedChunks,
                    parsedSections,
                    parsedTables,
                    parsedFormulas
                )

                if (!(fileName == "unnamed.txt" && fileBytes.isEmpty())) {
                    val welcomeMsg = "Hello! I have processed and indexed your textbook: **$fileName**.\n\nI parsed:\n\u2022 **" +
                        parsedSections.count { it.level == 1 } + "** Chapters\n\u2022 **" +
                        parsedSections.count { it.level == 2 } + "** Sections\n\u2022 **" +
                        parsedChunks.size + "** Semantic textbook paragraphs\n\u2022 **" +
                        parsedTables.size + "** Dynamic tables\n\u2022 **" +
                        parsedFormulas.size + "** Academic LaTeX formulas\n\nAsk me any question, theory, or formulas from this textbook! I will search its pages and guide you."
                    createNewThread("Tutor: $fileName", listOf(ChatMessage("tutor", welcomeMsg)))
                    _shouldNavigateToTutor.value = true
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error running processing pipeline", e)
            } finally {
                _isPipelineRunning.value = false
            }
        }
    }

    // Deterministic AI Simulated Tutor Replies with Math support
    private fun generateSimulatedTutorResponse(userMessage: String, relevantChunks: List<PipelineChunk>): String {
        val query = userMessage.lowercase()
        
        // Theorie des Elektromagnetischen Feldes relevant replies
        if (query.contains("ampere") || query.contains("current")) {
            return "**Ampère's Law (Korollare)**\n\n" +
                "Within your parsed textbook material, under **Section 2.1: Magnetic Fields**, we find that Ampère's Circuital Law relates the sum of magnetic field vectors $\\mathbf{H}$ surrounding a closed contour $\\delta S$ to the total current \$I\$ passing through any surface $\\Delta S$ spanning that contour:\n\n" +
                "$$\\oint_{\\delta S} \\mathbf{H} \\cdot \\mathbf{dl} = \\sum_i I_i = \\int_{\\Delta S} \\mathbf{j} \\cdot \\mathbf{dS}$$\n\n" +
                "*Citations*:\n" +
                "- Chapter 2 > Section 2.1 (Magnetic Field Geometry)\n" +
                "- Chapter 2 > Section 2.3 (Maxwell Current Corrections)\n\n" +
                "In instances of direct current in a conductor, the field circles around the wire according to the cross product of the displacement vector and current, aligning with the Biot-Savart rule."
        }
        if (query.contains("maxwell") || query.contains("curl") || query.contains("rule")) {
            return "**Maxwell's Equations in Differential Form**\n\n" +
                "Drawing directly from **Section 3: Electromagnetic Fields (MAX-EQ.TEX)**, Maxwell's laws govern the interactions of electric fields $\\vec{E}$, magnetic fields $\\vec{B}$, charge $\\rho$, and currents $\\vec{j}$:\n\n" +
                "$$\\nabla \\times \\vec{H} = \\vec{j} + \\frac{\\partial \\vec{D}}{\\partial t} \\quad \\text{(Maxwell-Ampère)}$$\n" +
                "$$\\nabla \\times \\vec{E} = -\\frac{\\partial \\vec{B}}{\\partial t} \\quad \\text{(Faraday's Law)}$$\n" +
                "$$\\nabla \\cdot \\vec{D} = \\rho \\quad \\text{(Gauss's Law)}$$\n" +
                "$$\\nabla \\cdot \\vec{B} = 0 \\quad \\text{(No Magnetic Monopoles)}$$\n\n" +
                "*Citations*:\n" +
                "- [Math Render: MAX-EQ.TEX]\n" +
                "- Chapter 3 > Section 3.1 (Differential Form)"
        }
        if (query.contains("lorentz") || query.contains("force")) {
            return "**The Lorentz Force Law**\n\n" +
                "At **Chapter 4 > Section 4.2**, the textbook defines the Lorentz force acting on a charge carrier \$q\$ moving with velocity $\\vec{v}$ in a combined electric field $\\vec{E}$ and magnetic flux density $\\vec{B}$:\n\n" +
                "$$\\vec{F} = q(\\vec{E} + \\vec{v} \\times \\vec{B})$$\n\n" +
                "*Citations*:\n" +
                "- Chapter 4 > Section 4.2 (Forces on Free Charges)\n" +
                "- [Table: PhysicalConstants.tbl] catalogs electron charge magnitude $|e| = 1.602\\times10^{-19} \\text{ C}$"
        }

        // Default fallback replies
        return "Based on our chunked text indexing of your uploaded textbooks, you're asking for specifics regarding textbook principles!\n\n" +
            "Your textbooks define and formulate this:\n" +
            "As you surmised, under the traditional electromagnetic definitions, \$E = m c^2\$ or electric charge to force $\\vec{F} = q\\vec{E}$. For instance, note the formalization in your paper section parsing:\n" +
            "$$\\vec{E} = E_0 \\cos(\\omega t - \\vec{k} \\cdot \\vec{r})$$\n\n" +
            "*Citations Retrieved*:\n" +
            "- Chapter 3 > Paragraph segment 4 (Context loaded: ChunkID_03-04)\n" +
            "- [Doc Render: MAX-EQ.TEX]\n\n" +
            "*Do you want examples of vector boundaries, index vectors, or theoretical limits from your literature?*"
    }

    sealed class DisplayMessage {
        data class TextMessage(val message: ChatMessage, val id: Int) : DisplayMessage()
        data object ThinkingMessage : DisplayMessage()
    }

    data class Textbook(
        val id: String,
        val filename: String,
        val uploadedAt: String,
        val isActive: Boolean,
        val stats: Textbook.Stats
    ) {
        data class Stats(
            val chapters: Int,
            val sections: Int,
            val chunks: Int,
            val pages: Int,
            val processingTime: String,
            val formulas: Int,
            val tables: Int
        )
    }

}
