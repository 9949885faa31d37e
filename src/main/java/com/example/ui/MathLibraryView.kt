/*
 * Shows a searchable library of math methods loaded from a bundled JSON asset. On first
 * composition, SphereLearnMathLibraryView parses that asset into a list of MathMethod held in
 * Compose state. It then derives a filtered list from the search text and the chosen SS level.
 * Each result is drawn by MathMethodCard, and only one card is expanded at a time. The card's
 * practice button passes the topic name back up through the onPrefillTutorAndOpen callback.
 */
package com.example.ui

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sphereLearnBorder
import com.example.ui.theme.sphereLearnCardBg
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted
import java.io.InputStreamReader
import org.json.JSONArray

/**
 * Holds four pieces of remembered state: the parsed methods, the query, the level filter and the
 * expanded card id. Each change recomposes the list from these values.
 */
@Composable
fun SphereLearnMathLibraryView(
    viewModel: StudyViewModel,
    onPrefillTutorAndOpen: (topic: String) -> Unit
) {
    // The context is needed only to reach the app's assets for the JSON file.
    val context = LocalContext.current
    // Starts empty, so until parsing finishes the screen shows the empty-state message rather than
    // cards.
    var mathMethods by remember { mutableStateOf<List<MathMethod>>(emptyList()) }
    var searchQuery by remember { mutableStateOf("") }
    var selectedSsLevel by remember { mutableStateOf<Int?>(null) } // null = All
    // Storing a single id rather than a flag per card means expanding one card collapses whichever
    // was open before.
    var expandedTopicId by remember { mutableStateOf<String?>(null) }

    // Load and parse JSON from assets
    LaunchedEffect(Unit) {
        // Any exception anywhere in reading or parsing ends the whole load. Because mathMethods is
        // assigned only after the loop completes, a single bad entry leaves the list empty rather
        // than partly filled.
        try {
            val inputStream = context.assets.open("math_methods_knowledge.json")
            val reader = InputStreamReader(inputStream)
            val jsonStr = reader.readText()
            reader.close()

            // The asset must be a top-level JSON array. Each element is read as an object
            // describing one method.
            val jsonArray = JSONArray(jsonStr)
            val list = mutableListOf<MathMethod>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                
                // A missing or non-array derivation field becomes an empty array, so the card
                // simply shows no numbered steps.
                val stepsArr = obj.optJSONArray("stepByStepDerivation") ?: JSONArray()
                val stepsList = mutableListOf<String>()
                for (s in 0 until stepsArr.length()) {
                    stepsList.add(stepsArr.getString(s))
                }

                // Keywords are not displayed on the card. They exist only so the search filter can
                // match on them.
                val kwArr = obj.optJSONArray("keywordIndex") ?: JSONArray()
                val kwList = mutableListOf<String>()
                for (k in 0 until kwArr.length()) {
                    kwList.add(kwArr.getString(k))
                }

                // Missing fields fall back to defaults. The id falls back to the element's index,
                // so the third entry without an id becomes "method_2", and the level defaults to
                // 1. The exam codes stay null when absent.
                list.add(
                    MathMethod(
                        id = obj.optString("id", "method_$i"),
                        topicName = obj.optString("topicName", "Mathematical Method"),
                        ssLevel = obj.optInt("ssLevel", 1),
                        coreConcept = obj.optString("coreConcept", ""),
                        formulaLatex = obj.optString("formulaLatex", ""),
                        stepByStepDerivation = stepsList,
                        examShortcutHack = obj.optString("examShortcutHack", ""),
                        waecCode = obj.optString("waecCode", null),
                        jambCode = obj.optString("jambCode", null),
                        keywordIndex = kwList
                    )
                )
            }
            // Assigning the state here triggers recomposition, which also recomputes
            // filteredMethods because mathMethods is one of its keys.
            mathMethods = list
        } catch (e: Exception) {
            // Failures are only logged, so the user sees the same "no methods found" state as for
            // an empty search.
            Log.e("MathLibraryView", "Error parsing math methods JSON: ${e.message}")
        }
    }

    // Filter logic
    val filteredMethods = remember(mathMethods, searchQuery, selectedSsLevel) {
        // The filter is recomputed only when the list, query or level changes. A blank or
        // whitespace-only query matches every method. Otherwise the query text is matched as-is,
        // case-insensitively, against the title, concept, shortcut, keywords and both exam codes.
        // For example, with level 2 selected and the query "quad", a level-2 method titled
        // "Quadratic Equations" passes both checks.
        mathMethods.filter { method ->
            val matchesLevel = selectedSsLevel == null || method.ssLevel == selectedSsLevel
            val matchesQuery = searchQuery.isBlank() ||
                    method.topicName.contains(searchQuery, ignoreCase = true) ||
                    method.coreConcept.contains(searchQuery, ignoreCase = true) ||
                    method.examShortcutHack.contains(searchQuery, ignoreCase = true) ||
                    method.keywordIndex.any { keyword -> keyword.contains(searchQuery, ignoreCase = true) } ||
                    (method.waecCode?.contains(searchQuery, ignoreCase = true) == true) ||
                    (method.jambCode?.contains(searchQuery, ignoreCase = true) == true)

            // Both conditions must hold: the level filter and the text search narrow the results
            // together.
            matchesLevel && matchesQuery
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("math_library_view"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        contentPadding = PaddingValues(bottom = 32.dp)
    ) {
        // Search Bar
        item {
            // Each keystroke updates searchQuery, which immediately re-runs the filter below.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("math_library_search_input"),
                placeholder = { Text("Search topics, formulas, WaecCodes or JAMB trick...", color = sphereLearnTextMuted, fontSize = 12.sp) },
                singleLine = true,
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = sphereLearnTextMuted) },
                trailingIcon = if (searchQuery.isNotEmpty()) {
                    {
                        // The clear button appears only while there is text, and tapping it
                        // empties the query so every method at the current level shows again.
                        androidx.compose.material3.IconButton(onClick = { searchQuery = "" }, content = ComposableSingletons.MathLibraryView.clearIconLambda)
                    }
                } else null,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = sphereLearnPurple,
                    unfocusedBorderColor = sphereLearnBorder,
                    focusedContainerColor = sphereLearnCardBg,
                    unfocusedContainerColor = sphereLearnCardBg
                )
            )
        }

        // Level Selectors (FilterChips)
        item {
            // Nested horizontal list of level chips placed as a single item of the outer vertical
            // list.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Selecting this chip resets the level filter to null, meaning all levels.
                item {
                    // The count in the label is the total number of loaded methods, not the number
                    // currently matching the search.
                    FilterChip(
                        selected = selectedSsLevel == null,
                        onClick = { selectedSsLevel = null },
                        label = { Text(text = "All SS Levels (${mathMethods.size})", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = sphereLearnPurple,
                            selectedLabelColor = Color.White
                        )
                    )
                }
                // Only levels 1 to 3 have chips, so a method whose ssLevel is outside that range
                // can only appear under the All chip. Tapping a chip that is already selected
                // keeps it selected.
                items(listOf(1, 2, 3)) { level ->
                    FilterChip(
                        selected = selectedSsLevel == level,
                        onClick = { selectedSsLevel = level },
                        label = { Text(text = "SS $level", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                    )
                }
            }
        }

        // List of Math Methods
        if (filteredMethods.isEmpty()) {
            // The empty state covers three cases: no search match, loading not yet finished, and a
            // failed parse.
            item {
                // Centred placeholder with vertical padding so the message does not sit flush
                // against the chips.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Large emoji used as the empty-state illustration.
                    Text(
                        text = "🧪",
                        fontSize = 48.sp
                    )
                    // Gap between the illustration and the heading.
                    Spacer(modifier = Modifier.height(14.dp))
                    // Heading of the empty state.
                    Text(
                        text = "No mathematical methods found",
                        color = sphereLearnTextDark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Hint text, centred and inset so it wraps evenly on narrow screens.
                    Text(
                        text = "Try checking another search keyword or clear our active filters.",
                        color = sphereLearnTextMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 24.dp)
                    )
                }
            }
        } else {
            // Keying items by id lets Compose keep each card's identity as the filter changes. Ids
            // must therefore be unique across the asset, because duplicate keys are rejected by
            // LazyColumn.
            items(filteredMethods, key = { it.id }) { method ->
                val isExpanded = expandedTopicId == method.id
                // Tapping the open card sets the id to null, which collapses it. Tapping another
                // card moves the expansion to that card. If the expanded card is filtered out, its
                // id stays stored, and the card reopens expanded when it matches again.
                MathMethodCard(
                    method = method,
                    isExpanded = isExpanded,
                    onToggleExpand = {
                        expandedTopicId = if (isExpanded) null else method.id
                    },
                    onPracticeTopic = onPrefillTutorAndOpen
                )
            }
        }
    }
}

/**
 * Draws one method as a card. Its header row, formula and concept are always visible. The
 * derivation steps, the shortcut and the practice button are shown only when isExpanded is true.
 * The card owns no state; taps are reported through onToggleExpand and onPracticeTopic.
 */
@Composable
private fun MathMethodCard(
    method: MathMethod,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onPracticeTopic: (String) -> Unit
) {
    // The whole card is clickable to toggle expansion. The border turns purple while the card is
    // expanded.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggleExpand() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg),
        border = BorderStroke(1.dp, if (isExpanded) sphereLearnPurple else sphereLearnBorder)
    ) {
        // Inner column with 16dp padding and uniform 10dp gaps between sections.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Title section with badges
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes the badge and title take the remaining width, which keeps the
                // expand icon pinned to the right edge even with long titles.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // SS Level Badge
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = sphereLearnPurple.copy(alpha = 0.12f)
                    ) {
                        // Shows the parsed level, which may be the default of 1 if the JSON
                        // omitted it.
                        Text(
                            text = "SS ${method.ssLevel}",
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                            color = sphereLearnPurple,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Topic title beside the level badge.
                    Text(
                        text = method.topicName,
                        color = sphereLearnTextDark,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // The arrow icon reflects the expansion state passed in by the parent.
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    tint = sphereLearnTextMuted
                )
            }

            // LaTeX formula display
            if (method.formulaLatex.isNotBlank()) {
                // The formula is shown as plain LaTeX source text and is not typeset. Its
                // background switches with the system dark theme, so it is re-read on each
                // recomposition.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSystemInDarkTheme()) Color(0xFF1E1E1E) else Color(0xFFF8FAFC),
                    border = BorderStroke(0.5.dp, sphereLearnBorder)
                ) {
                    // Formula text drawn in the accent colour inside the tinted box.
                    Text(
                        text = method.formulaLatex,
                        modifier = Modifier.padding(10.dp),
                        color = sphereLearnPurple,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Core Concept details
            Text(
                text = method.coreConcept,
                color = sphereLearnTextMuted,
                fontSize = 12.sp,
                maxLines = if (isExpanded) Int.MAX_VALUE else 2
            )

            // Expanded details area
            AnimatedVisibility(visible = isExpanded) {
                // Everything in this column is added to or removed from the layout with the
                // default AnimatedVisibility animation as isExpanded changes.
                Column(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Divider separating the always-visible summary from the expanded details.
                    HorizontalDivider(color = sphereLearnBorder)

                    // Derivation explanation
                    Text(
                        text = "Step-by-Step Derivation & Logic:",
                        color = sphereLearnTextDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Steps are numbered from 1 by adding one to the zero-based index. An empty
                    // derivation list leaves only the heading above.
                    method.stepByStepDerivation.forEachIndexed { index, step ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Step number in its own text, so wrapped step text lines up beside
                            // it.
                            Text(
                                text = "${index + 1}.",
                                color = sphereLearnPurple,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The weight lets the step text take the rest of the row and wrap,
                            // instead of pushing past the edge.
                            Text(
                                text = step,
                                color = sphereLearnTextDark,
                                fontSize = 11.sp,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }

                    // Exam Shortcut Hack
                    if (method.examShortcutHack.isNotBlank()) {
                        // Shortcut box drawn with a green tint at low alpha and a slightly
                        // stronger green border.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFF10B981).copy(alpha = 0.08f),
                            border = BorderStroke(0.5.dp, Color(0xFF10B981).copy(alpha = 0.3f))
                        ) {
                            // Row that lays the icon beside the label and the shortcut text.
                            Row(
                                modifier = Modifier.padding(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Small lightning icon in the same green as the label.
                                Icon(
                                    imageVector = Icons.Filled.FlashOn,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color(0xFF10B981)
                                )
                                // Label and shortcut text stacked vertically.
                                Column {
                                    // Fixed label for the shortcut section.
                                    Text(
                                        text = "Exam Shortcut & Hack",
                                        color = Color(0xFF10B981),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The shortcut text from the JSON, shown in full.
                                    Text(
                                        text = method.examShortcutHack,
                                        color = sphereLearnTextDark,
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        }
                    }

                    // Practice CTA!
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Only the topic name is passed up. The parent hands it straight to
                        // onPrefillTutorAndOpen, so this button is where the library leads into
                        // the tutor.
                        Button(
                            onClick = {
                                onPracticeTopic(method.topicName)
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = sphereLearnPurple),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                        ) {
                            // Button label.
                            Text(
                                text = "Practice this topic"
                            )
                        }
                    }
                }
            }
        }
    }
}
