/*
 * Describes one mathematics topic as teaching content: its class level, nullable exam-board codes,
 * scoring hints and three JSON-text fields. Those fields hold arrays of solution methods,
 * prerequisite IDs and exam shortcuts. The JSON is kept as raw strings, so readers must parse it.
 * In the shown entries each method object carries an id, a type of standard, alternative or
 * exam-hack, steps, a worked example and common errors. keywordIndex holds space-separated words
 * and relatedQuestionIds holds comma-separated IDs. PRELOADED_MATH_METHODS builds three such
 * records when the top-level value is initialized.
 */
package com.example.data.model

/**
 * The second and third preloaded entries pass their first sixteen values by position, from id
 * through status. Inserting or reordering any of these parameters would silently shift their data,
 * and adjacent Int fields such as difficulty and frequencyRank would still compile if swapped. For
 * example, the trailing "full-credit", 5, 8, "production" in the trigonometry entry lands as
 * creditRisk, estimatedTimeMin = 5, marksWeight = 8 and status. The defaulted JSON fields hold an
 * empty array, and createdAt is read from the clock when each record is built.
 */
data class MathMethod(
    val id: String,
    val topicSlug: String,
    val topicName: String,
    val ssLevel: Int,
    val waecCode: String?,
    val necoCode: String?,
    val jambCode: String?,
    val difficulty: Int = 2,
    val frequencyRank: Int = 1,
    val methodsJson: String,
    val prerequisitesJson: String = "[]",
    val examHacksJson: String = "[]",
    val creditRisk: String = "full-credit",
    val estimatedTimeMin: Int = 3,
    val marksWeight: Int = 5,
    val status: String = "production",
    val createdAt: Long = System.currentTimeMillis(),
    val reviewedBy: String = "teacher_001",
    val verifiedAgainstScheme: String = "WAEC/NECO/JAMB Consolidated",
    val keywordIndex: String = "",
    val relatedQuestionIds: String = ""
)

// ─── Preloaded Math Methods ────────────────────────────────────────────────────
val PRELOADED_MATH_METHODS = listOf(
    MathMethod(
        id = "MTH-QUAD-001",
        topicSlug = "quadratic-equations",
        topicName = "Quadratic Equations",
        ssLevel = 2,
        waecCode = "SS2-MT-4.2",
        necoCode = "NECO-SS2-ALG-04",
        jambCode = "JAMB-MAT-012",
        difficulty = 2,
        frequencyRank = 3,
        methodsJson = """[
          {
            "methodId": "MTH-QUAD-001-A",
            "type": "standard",
            "name": "Factorization by Inspection",
            "whenToUse": "When quadratic factors easily (small integer coefficients)",
            "steps": [
              "Write in standard form: ax² + bx + c = 0",
              "Find two numbers that multiply to ac and add to b",
              "Rewrite middle term using these numbers",
              "Factor by grouping",
              "Solve each linear factor = 0"
            ],
            "workedExample": {
              "problem": "Solve x² - 5x + 6 = 0",
              "solutionLines": [
                "x² - 5x + 6 = 0",
                "Find numbers: -2 and -3 (multiply: 6, add: -5)",
                "x² - 2x - 3x + 6 = 0",
                "x(x - 2) - 3(x - 2) = 0",
                "(x - 2)(x - 3) = 0",
                "∴ x = 2 or x = 3"
              ],
              "timeEstimateSeconds": 90
            },
            "commonErrors": [
              "Sign errors when finding factor pairs",
              "Forgetting to set each factor to zero",
              "Not checking solutions by substitution"
            ],
            "visualAidDescription": "Area model showing rectangle split into four regions"
          },
          {
            "methodId": "MTH-QUAD-001-B",
            "type": "alternative",
            "name": "Quadratic Formula",
            "whenToUse": "When factorization is difficult or coefficients are large/decimal",
            "steps": [
              "Identify a, b, c from ax² + bx + c = 0",
              "Substitute into x = (-b ± √(b²-4ac)) / 2a",
              "Calculate discriminant D = b² - 4ac",
              "If D ≥ 0, find two real roots",
              "If D < 0, state 'no real roots'"
            ],
            "workedExample": {
              "problem": "Solve 2x² - 7x + 3 = 0",
              "solutionLines": [
                "a=2, b=-7, c=3",
                "D = (-7)² - 4(2)(3) = 49 - 24 = 25",
                "x = (7 ± √25) / 4 = (7 ± 5) / 4",
                "x = 12/4 = 3 or x = 2/4 = 0.5",
                "∴ x = 3 or x = ½"
              ],
              "timeEstimateSeconds": 120
            },
            "commonErrors": [
              "Forgetting negative sign on -b",
              "Error in discriminant calculation",
              "Not simplifying final fraction"
            ],
            "visualAidDescription": "Number line showing roots and parabola orientation"
          },
          {
            "methodId": "MTH-QUAD-001-C",
            "type": "exam-hack",
            "name": "Coefficient-Sum Shortcut",
            "whenToUse": "JAMB CBT when a + b + c = 0 (e.g., 2x² - 5x + 3 = 0, check: 2-5+3=0)",
            "steps": [
              "Verify: a + b + c = 0",
              "First root is always x = 1",
              "Second root is x = c/a"
            ],
            "workedExample": {
              "problem": "Solve 3x² + 2x - 5 = 0 (JAMB 2019)",
              "solutionLines": [
                "Check: 3 + 2 + (-5) = 0 ✓",
                "Root 1: x = 1",
                "Root 2: x = c/a = -5/3",
                "∴ x = 1 or x = -5/3"
              ],
              "timeEstimateSeconds": 30
            },
            "commonErrors": [
              "Applying when a + b + c ≠ 0",
              "Sign error on c/a"
            ],
            "visualAidDescription": "Quick-check flowchart"
          }
        ]""",
        prerequisitesJson = """["MTH-ALG-001", "MTH-ALG-002"]""",
        examHacksJson = """[
          {
            "hackId": "HK-QUAD-001",
            "name": "Sum-of-Coefficients Check",
            "description": "If a+b+c=0, roots are 1 and c/a",
            "validatedInSchemes": ["WAEC-2018-May-Q12", "JAMB-2019-UTME-Q23"],
            "creditRisk": "full-credit",
            "cbtRelevance": "high"
          },
          {
            "hackId": "HK-QUAD-002",
            "name": "Discriminant Quick-Check",
            "description": "If b²-4ac is perfect square, factors exist → use factorization",
            "validatedInSchemes": ["NECO-2020-Q8"],
            "creditRisk": "full-credit",
            "cbtRelevance": "medium"
          }
        ]""",
        creditRisk = "full-credit",
        estimatedTimeMin = 3,
        marksWeight = 5,
        status = "production",
        reviewedBy = "teacher_001",
        verifiedAgainstScheme = "WAEC-2018-2023-Consolidated",
        keywordIndex = "quadratic equation factorization formula completing square roots parabola discriminant ax²+bx+c=0",
        relatedQuestionIds = "Q-2018-001,Q-2019-045,Q-2020-112"
    ),
    MathMethod(
        "MTH-SIM-001", "simultaneous-equations", "Simultaneous Equations (Linear)",
        2, "SS2-MT-4.1", "NECO-SS2-ALG-03", "JAMB-MAT-008", 2, 5,
        """[
          {
            "methodId": "MTH-SIM-001-A",
            "type": "standard",
            "name": "Elimination Method",
            "whenToUse": "When coefficients are simple integers, easy to match",
            "steps": [
              "Align equations: ax + by = c, dx + ey = f",
              "Multiply to make one coefficient equal",
              "Add or subtract to eliminate one variable",
              "Solve for remaining variable",
              "Substitute back to find other variable"
            ],
            "workedExample": {
              "problem": "Solve: 2x + 3y = 12, x - y = 1",
              "solutionLines": [
                "Eq1: 2x + 3y = 12",
                "Eq2: x - y = 1 → multiply by 2: 2x - 2y = 2",
                "Subtract: (2x+3y) - (2x-2y) = 12 - 2",
                "5y = 10 → y = 2",
                "Substitute: x - 2 = 1 → x = 3",
                "∴ x = 3, y = 2"
              ],
              "timeEstimateSeconds": 120
            },
            "commonErrors": [
              "Wrong choice of multiply factor",
              "Sign error when subtracting",
              "Arithmetic in final substitution"
            ],
            "visualAidDescription": "Two lines intersecting at solution point"
          },
          {
            "methodId": "MTH-SIM-001-B",
            "type": "alternative",
            "name": "Substitution Method",
            "whenToUse": "When one variable has coefficient 1 or -1",
            "steps": [
              "Isolate variable with coefficient ±1",
              "Substitute expression into other equation",
              "Solve resulting single-variable equation",
              "Back-substitute to find second variable"
            ],
            "workedExample": {
              "problem": "Solve: 3x + 2y = 14, x + 4y = 10",
              "solutionLines": [
                "From Eq2: x = 10 - 4y",
                "Substitute into Eq1: 3(10-4y) + 2y = 14",
                "30 - 12y + 2y = 14",
                "-10y = -16 → y = 1.6",
                "x = 10 - 4(1.6) = 10 - 6.4 = 3.6",
                "∴ x = 3.6, y = 1.6 or x=18/5, y=8/5"
              ],
              "timeEstimateSeconds": 150
            },
            "commonErrors": [
              "Bracket expansion errors",
              "Not simplifying fractions",
              "Forgetting to find both variables"
            ],
            "visualAidDescription": "Step-by-step substitution chain"
          },
          {
            "methodId": "MTH-SIM-001-C",
            "type": "exam-hack",
            "name": "Answer Verification Shortcut",
            "whenToUse": "JAMB CBT — after solving, quickly verify before moving on",
            "steps": [
              "Solve normally (30 seconds)",
              "Plug x and y back into BOTH original equations",
              "If both check → 100% confident move on",
              "If mismatch → recheck elimination step first"
            ],
            "workedExample": {
              "problem": "Verify: x=3, y=2 in 2x+3y=12 and x-y=1",
              "solutionLines": [
                "Check 1: 2(3) + 3(2) = 6 + 6 = 12 ✓",
                "Check 2: 3 - 2 = 1 ✓",
                "Both verified in 10 seconds"
              ],
              "timeEstimateSeconds": 40
            },
            "commonErrors": [
              "Skipping verification on 'easy' problems",
              "Only checking one equation"
            ],
            "visualAidDescription": "Two-check checkbox UI"
          }
        ]""",
        """["MTH-ALG-001"]""",
        """[
          {
            "hackId": "HK-SIM-001",
            "name": "Coefficient-1 Priority",
            "description": "Always check if substitution is faster before defaulting to elimination",
            "validatedInSchemes": ["WAEC-2020-May-Q5"],
            "creditRisk": "full-credit",
            "cbtRelevance": "high"
          }
        ]""",
        "full-credit", 4, 6, "production",
        reviewedBy = "teacher_002",
        verifiedAgainstScheme = "WAEC-2019-2023-Consolidated",
        keywordIndex = "simultaneous linear equations substitution elimination solve pair variables intersect",
        relatedQuestionIds = "Q-2019-023,Q-2021-089,Q-2022-156"
    ),
    MathMethod(
        "MTH-TRIG-001", "trigonometry-sine-cosine-rules", "Sine and Cosine Rules",
        3, "SS3-MT-6.3", "NECO-SS3-TRIG-02", "JAMB-MAT-028", 3, 12,
        """[
          {
            "methodId": "MTH-TRIG-001-A",
            "type": "standard",
            "name": "Sine Rule for Angles",
            "whenToUse": "Given two angles and one side (AAS or ASA), or two sides and non-included angle (SSA — ambiguous case)",
            "steps": [
              "Label triangle: sides a,b,c opposite angles A,B,C",
              "Write sine rule: a/sinA = b/sinB = c/sinC",
              "Identify known values",
              "Set up proportion with unknown",
              "Cross-multiply and solve"
            ],
            "workedExample": {
              "problem": "In ΔABC, A=40°, B=60°, a=8cm. Find b.",
              "solutionLines": [
                "a/sinA = b/sinB",
                "8/sin40° = b/sin60°",
                "b = 8 × sin60° / sin40°",
                "b = 8 × 0.8660 / 0.6428",
                "b = 10.77 cm (2 d.p.)"
              ],
              "timeEstimateSeconds": 90
            },
            "commonErrors": [
              "Using wrong pairing (side not opposite angle)",
              "Calculator in radian mode",
              "Premature rounding"
            ],
            "visualAidDescription": "Labelled triangle with arc marks for angles"
          },
          {
            "methodId": "MTH-TRIG-001-B",
            "type": "alternative",
            "name": "Cosine Rule for Sides",
            "whenToUse": "Given two sides and included angle (SAS), or three sides (SSS)",
            "steps": [
              "Identify if you need to find side or angle",
              "For side: c² = a² + b² - 2ab cosC",
              "For angle: cosC = (a² + b² - c²) / 2ab",
              "Substitute known values",
              "Solve and check reasonableness"
            ],
            "workedExample": {
              "problem": "Find side c if a=5, b=7, C=50°",
              "solutionLines": [
                "c² = 5² + 7² - 2(5)(7)cos50°",
                "c² = 25 + 49 - 70(0.6428)",
                "c² = 74 - 44.996 = 29.004",
                "c = √29.004 = 5.39 cm (2 d.p.)"
              ],
              "timeEstimateSeconds": 120
            },
            "commonErrors": [
              "Confusing which angle is included",
              "Sign error: forgetting to subtract 2ab cosC",
              "Taking square root of negative (impossible triangle)"
            ],
            "visualAidDescription": "Triangle with highlighted included angle"
          },
          {
            "methodId": "MTH-TRIG-001-C",
            "type": "exam-hack",
            "name": "Rule Selector Flow",
            "whenToUse": "First 10 seconds of any triangle problem — decide rule before calculating",
            "steps": [
              "Count given values: sides (S) and angles (A)",
              "Pattern SSA or AAS → Sine Rule",
              "Pattern SAS or SSS → Cosine Rule",
              "Pattern AAA → Similar triangles, not sine/cosine"
            ],
            "workedExample": {
              "problem": "Given: two sides 5cm, 7cm and angle 50° between them → SAS → Cosine",
              "solutionLines": [
                "Identify: 2 sides, angle BETWEEN → SAS",
                "Select: Cosine Rule",
                "Execute: c² = a² + b² - 2ab cosC",
                "Decision time: 5 seconds"
              ],
              "timeEstimateSeconds": 15
            },
            "commonErrors": [
              "Starting calculation before selecting rule",
              "Misidentifying included vs non-included angle"
            ],
            "visualAidDescription": "Decision tree: SAS→Cosine, SSA→Sine, etc."
          }
        ]""",
        """["MTH-TRIG-000", "MTH-ALG-003"]""",
        """[
          {
            "hackId": "HK-TRIG-001",
            "name": "Ambiguous Case Alert",
            "description": "SSA with sine rule may give two solutions — WAEC often tests this",
            "validatedInSchemes": ["WAEC-2021-May-Q18", "NECO-2022-Q14"],
            "creditRisk": "full-credit",
            "cbtRelevance": "medium"
          },
          {
            "hackId": "HK-TRIG-002",
            "name": "Pythagorean Check",
            "description": "For right triangles, verify with a²+b²=c² before using complex rules",
            "validatedInSchemes": ["JAMB-2020-UTME-Q31"],
            "creditRisk": "full-credit",
            "cbtRelevance": "high"
          }
        ]""",
        "full-credit", 5, 8, "production",
        reviewedBy = "teacher_003",
        verifiedAgainstScheme = "WAEC-2020-2023-Consolidated",
        keywordIndex = "sine rule cosine rule triangle trigonometry AAS ASA SAS SSA ambiguous case solve angle side",
        relatedQuestionIds = "Q-2020-201,Q-2021-178,Q-2023-045"
    )
)
