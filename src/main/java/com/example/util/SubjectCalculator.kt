/*
 * Holds a fixed catalogue of syllabus formulas and evaluates each one with hand-written arithmetic
 * chosen by formula id. A caller can first find a formula loosely, by subject and words from its
 * name, through findFormula, then pass its id and a map of named inputs to calculate. calculate
 * checks that every required input is present, guards divisors and domain limits, and returns null
 * for anything it cannot compute. A successful result becomes a Calculation holding the inputs, a
 * substituted-values string and the raw and rounded result, which auditLine renders as one line.
 * The only shared state is the read-only formulas list, and each id in it needs a matching branch
 * in calculate, otherwise calculate returns null for that id.
 */
package com.example.util

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Safe subject-specific arithmetic for syllabus formulas.
 * No script is executed; every supported formula has a fixed numeric implementation.
 */
object SubjectCalculator {
    /**
     * Describes one catalogue entry. id is the exact key that calculate matches on. requiredValues
     * names the map keys calculate insists on before doing any arithmetic. expression is display
     * text only: it is never parsed, and appears only in auditLine. unit is null for dimensionless
     * results such as ratios and probabilities.
     */
    data class Formula(
        val id: String,
        val subject: String,
        val name: String,
        val expression: String,
        val requiredValues: List<String>,
        val unit: String? = null
    )

    /**
     * Result of a successful calculate call. values is the caller's map as passed in, so keys
     * beyond requiredValues are kept and also show up in substituted. result is the unrounded
     * Double, while formatted is the same number after six-decimal rounding by formatNumber. unit
     * is copied from the formula.
     */
    data class Calculation(
        val formula: Formula,
        val values: Map<String, Double>,
        val substituted: String,
        val result: Double,
        val formatted: String,
        val unit: String?
    ) {
        /**
         * Renders the calculation as one text line. For the percentage formula with part=25 and
         * whole=200, it gives "CALCULATION: Percentage; percentage = part / whole × 100; part=25,
         * whole=200 = 12.5 %".
         */
        fun auditLine() = buildString {
            append("CALCULATION: ${formula.name}; ${formula.expression}; $substituted = $formatted")
            // The unit and its leading space are appended only when the formula has a unit, so a
            // unitless result line ends right at the formatted number.
            if (unit != null) append(" $unit")
        }
    }

    /**
     * Search order matters: findFormula returns the first entry that matches. Some names repeat
     * across subjects, such as "Percentage change" under Biology and Economics, and "Population
     * density" under Biology and Geography. With no subject filter, the entry listed earlier wins.
     * Several ids share one branch in calculate, so the required keys of those entries must stay
     * identical or consistent with that branch.
     */
    val formulas = listOf(
        Formula("math.percentage", "Mathematics", "Percentage", "percentage = part / whole × 100",
            listOf("part", "whole"), "%"),
        Formula("math.ratio", "Mathematics", "Ratio", "ratio = first / second", listOf("first", "second")),
        Formula("math.simple_interest", "Mathematics", "Simple interest", "I = P × r × t",
            listOf("principal", "rate", "time")),
        Formula("math.compound_amount", "Mathematics", "Compound amount", "A = P × (1 + r)^t",
            listOf("principal", "rate", "time")),
        Formula("math.distance", "Mathematics", "Distance", "d = √((x₂−x₁)² + (y₂−y₁)²)",
            listOf("x1", "y1", "x2", "y2")),
        Formula("math.mean", "Mathematics", "Mean", "mean = sum / count", listOf("sum", "count")),
        Formula("math.probability", "Mathematics", "Probability", "P(E) = favourable / total",
            listOf("favourable", "total")),
        Formula("math.linear_equation", "Mathematics", "Linear equation", "x = −b / a", listOf("a", "b")),
        Formula("math.discriminant", "Mathematics", "Discriminant", "D = b² − 4ac", listOf("a", "b", "c")),
        Formula("math.quadratic_root_plus", "Mathematics", "Quadratic positive root",
            "x = (−b + √D) / 2a", listOf("a", "b", "c")),
        Formula("math.quadratic_root_minus", "Mathematics", "Quadratic negative root",
            "x = (−b − √D) / 2a", listOf("a", "b", "c")),
        Formula("math.ap_term", "Mathematics", "Arithmetic progression term", "aₙ = a + (n−1)d",
            listOf("first", "term_number", "difference")),
        Formula("math.ap_sum", "Mathematics", "Arithmetic progression sum", "Sₙ = n/2 × [2a + (n−1)d]",
            listOf("term_number", "first", "difference")),
        Formula("math.gp_term", "Mathematics", "Geometric progression term", "aₙ = arⁿ⁻¹",
            listOf("first", "ratio", "term_number")),
        Formula("math.gp_sum", "Mathematics", "Geometric progression sum", "Sₙ = a(rⁿ−1)/(r−1)",
            listOf("first", "ratio", "term_number")),
        Formula("math.infinite_gp", "Mathematics", "Infinite geometric sum", "S∞ = a/(1−r)", listOf("first", "ratio")),
        Formula("math.rectangle_area", "Mathematics", "Rectangle area", "A = l × w", listOf("length", "width"), "square units"),
        Formula("math.triangle_area", "Mathematics", "Triangle area", "A = ½bh", listOf("base", "height"), "square units"),
        Formula("math.circle_area", "Mathematics", "Circle area", "A = πr²", listOf("radius"), "square units"),
        Formula("math.cylinder_volume", "Mathematics", "Cylinder volume", "V = πr²h",
            listOf("radius", "height"), "cubic units"),
        Formula("math.cone_volume", "Mathematics", "Cone volume", "V = ⅓πr²h",
            listOf("radius", "height"), "cubic units"),
        Formula("math.sphere_volume", "Mathematics", "Sphere volume", "V = 4/3πr³", listOf("radius"), "cubic units"),
        Formula("math.sine_rule", "Mathematics", "Sine rule ratio", "a/sin A", listOf("side", "angle")),
        Formula("math.triangle_sas_area", "Mathematics", "Triangle SAS area", "A = ½ab sin C",
            listOf("side_a", "side_b", "angle_c"), "square units"),
        Formula("math.variance_population", "Mathematics", "Population variance",
            "sum squared deviations / count", listOf("squared_deviation_sum", "count")),
        Formula("math.permutation", "Mathematics", "Permutation", "nPr = n!/(n−r)!", listOf("n", "r")),
        Formula("math.combination", "Mathematics", "Combination", "nCr = n!/[r!(n−r)!]", listOf("n", "r")),

        Formula("physics.speed", "Physics", "Average speed", "v = distance / time",
            listOf("distance", "time"), "m/s"),
        Formula("physics.acceleration", "Physics", "Acceleration",
            "a = (final velocity − initial velocity) / time",
            listOf("final_velocity", "initial_velocity", "time"), "m/s²"),
        Formula("physics.force", "Physics", "Force", "F = m × a", listOf("mass", "acceleration"), "N"),
        Formula("physics.momentum", "Physics", "Momentum", "p = m × v", listOf("mass", "velocity"), "kg·m/s"),
        Formula("physics.work", "Physics", "Work", "W = F × d", listOf("force", "distance"), "J"),
        Formula("physics.power", "Physics", "Power", "P = work / time", listOf("work", "time"), "W"),
        Formula("physics.pressure", "Physics", "Pressure", "p = force / area", listOf("force", "area"), "Pa"),
        Formula("physics.density", "Physics", "Density", "ρ = mass / volume", listOf("mass", "volume"), "kg/m³"),
        Formula("physics.ohms_law", "Physics", "Ohm's law", "V = I × R", listOf("current", "resistance"), "V"),
        Formula("physics.electrical_power", "Physics", "Electrical power", "P = V × I",
            listOf("voltage", "current"), "W"),
        Formula("physics.electrical_energy", "Physics", "Electrical energy", "E = P × t",
            listOf("power", "time"), "J"),
        Formula("physics.gravitational_potential", "Physics", "Gravitational potential energy",
            "Eₚ = m × g × h", listOf("mass", "gravity", "height"), "J"),
        Formula("physics.kinetic_energy", "Physics", "Kinetic energy", "Eₖ = ½mv²", listOf("mass", "velocity"), "J"),
        Formula("physics.wave_speed", "Physics", "Wave speed", "v = f × λ",
            listOf("frequency", "wavelength"), "m/s"),
        Formula("physics.magnification", "Physics", "Optical magnification", "M = image height / object height",
            listOf("image_height", "object_height")),
        Formula("physics.motion_velocity", "Physics", "Motion velocity", "v = u + at",
            listOf("initial_velocity", "acceleration", "time"), "m/s"),
        Formula("physics.motion_distance", "Physics", "Motion distance", "s = ut + ½at²",
            listOf("initial_velocity", "acceleration", "time"), "m"),
        Formula("physics.motion_velocity_squared", "Physics", "Motion velocity squared", "v² = u² + 2as",
            listOf("initial_velocity", "acceleration", "distance"), "m²/s²"),
        Formula("physics.weight", "Physics", "Weight", "W = mg", listOf("mass", "gravity"), "N"),
        Formula("physics.impulse", "Physics", "Impulse", "J = Ft", listOf("force", "time"), "N·s"),
        Formula("physics.moment", "Physics", "Moment", "M = Fd", listOf("force", "distance"), "N·m"),
        Formula("physics.heat_energy", "Physics", "Heat energy", "Q = mc\u0394T",
            listOf("mass", "specific_heat", "temperature_change"), "J"),
        Formula("physics.latent_heat", "Physics", "Latent heat", "Q = mL",
            listOf("mass", "specific_latent_heat"), "J"),
        Formula("physics.efficiency", "Physics", "Efficiency", "useful output / input × 100",
            listOf("useful_output", "input"), "%"),
        Formula("physics.frequency", "Physics", "Frequency", "f = 1/T", listOf("period"), "Hz"),
        Formula("physics.charge", "Physics", "Electric charge", "Q = It", listOf("current", "time"), "C"),
        Formula("physics.resistivity", "Physics", "Resistance from resistivity", "R = ρL/A",
            listOf("resistivity", "length", "area"), "Ω"),
        Formula("physics.series_resistance", "Physics", "Series resistance", "RT = R1 + R2",
            listOf("resistance_1", "resistance_2"), "Ω"),
        Formula("physics.parallel_resistance", "Physics", "Two-resistor parallel resistance", "RT = R1R2/(R1+R2)",
            listOf("resistance_1", "resistance_2"), "Ω"),
        Formula("physics.coulomb_force", "Physics", "Coulomb force", "F = kq₁q₂/r²",
            listOf("k", "charge_1", "charge_2", "distance"), "N"),
        Formula("physics.gravitational_force", "Physics", "Gravitational force", "F = Gm₁m₂/r²",
            listOf("g_constant", "mass_1", "mass_2", "distance"), "N"),
        Formula("physics.lens", "Physics", "Lens formula image distance", "v = fu/(u−f)",
            listOf("focal_length", "object_distance"), "distance"),

        Formula("chemistry.moles", "Chemistry", "Amount of substance", "n = mass / molar mass",
            listOf("mass", "molar_mass"), "mol"),
        Formula("chemistry.molarity", "Chemistry", "Molar concentration", "c = moles / volume",
            listOf("moles", "volume"), "mol/L"),
        Formula("chemistry.dilution", "Chemistry", "Dilution", "C₁V₁ = C₂V₂",
            listOf("c1", "v1", "c2"), "L"),
        Formula("chemistry.percentage_composition", "Chemistry", "Percentage composition",
            "% = mass of element / total mass × 100", listOf("element_mass", "total_mass"), "%"),
        Formula("chemistry.gas_volume", "Chemistry", "Molar gas volume", "V = n × molar volume",
            listOf("moles", "molar_volume"), "L"),
        Formula("chemistry.ph", "Chemistry", "pH", "pH = −log₁₀[H⁺]", listOf("hydrogen_concentration")),
        Formula("chemistry.poh", "Chemistry", "pOH", "pOH = −log₁₀[OH⁻]", listOf("hydroxide_concentration")),
        Formula("chemistry.empirical_ratio", "Chemistry", "Empirical formula ratio", "ratio = mass / atomic mass",
            listOf("mass", "atomic_mass")),
        Formula("chemistry.particles", "Chemistry", "Number of particles", "N = nNA",
            listOf("moles", "avogadro"), "particles"),
        Formula("chemistry.ideal_gas", "Chemistry", "Ideal gas law", "PV = nRT",
            listOf("moles", "gas_constant", "temperature"), "Pa·m³"),
        Formula("chemistry.boyle", "Chemistry", "Boyle law final volume", "V₂ = P₁V₁/P₂",
            listOf("pressure_1", "volume_1", "pressure_2"), "volume"),
        Formula("chemistry.charles", "Chemistry", "Charles law final volume", "V₂ = V₁T₂/T₁",
            listOf("volume_1", "temperature_1", "temperature_2"), "volume"),
        Formula("chemistry.percent_yield", "Chemistry", "Percentage yield", "actual/theoretical × 100",
            listOf("actual_yield", "theoretical_yield"), "%"),
        Formula("chemistry.percent_purity", "Chemistry", "Percentage purity", "pure/sample × 100",
            listOf("pure_mass", "sample_mass"), "%"),
        Formula("chemistry.electrolysis_mass", "Chemistry", "Electrolysis mass", "m = EIt/F",
            listOf("electrochemical_equivalent", "current", "time", "faraday"), "mass"),
        Formula("chemistry.cell_potential", "Chemistry", "Cell potential", "Ecathode − Eanode",
            listOf("cathode_potential", "anode_potential"), "V"),
        Formula("chemistry.enthalpy_per_mole", "Chemistry", "Molar enthalpy", "\u0394H = q/n",
            listOf("heat", "moles"), "J/mol"),

        Formula("biology.magnification", "Biology", "Biological magnification",
            "M = image size / actual size", listOf("image_size", "actual_size"), "×"),
        Formula("biology.percentage_change", "Biology", "Percentage change", "% change = (new − old) / old × 100",
            listOf("new_value", "old_value"), "%"),
        Formula("biology.population_density", "Biology", "Population density", "density = population / area",
            listOf("population", "area"), "per area"),
        Formula("biology.genetic_probability", "Biology", "Genetic probability", "P = favourable outcomes / total outcomes",
            listOf("favourable", "total")),
        Formula("biology.actual_size", "Biology", "Actual biological size", "actual size = image size / magnification",
            listOf("image_size", "magnification"), "size units"),
        Formula("biology.bmi", "Biology", "Body mass index", "BMI = mass / height²",
            listOf("mass", "height"), "kg/m²"),
        Formula("biology.cardiac_output", "Biology", "Cardiac output", "heart rate × stroke volume",
            listOf("heart_rate", "stroke_volume"), "volume/time"),

        Formula("economics.percentage_change", "Economics", "Percentage change", "% change = (new − old) / old × 100",
            listOf("new_value", "old_value"), "%"),
        Formula("economics.elasticity", "Economics", "Price elasticity",
            "PED = percentage change in quantity / percentage change in price",
            listOf("quantity_change_percent", "price_change_percent")),
        Formula("economics.revenue", "Economics", "Total revenue", "TR = price × quantity",
            listOf("price", "quantity"), "currency"),
        Formula("economics.profit", "Economics", "Profit", "profit = total revenue − total cost",
            listOf("revenue", "cost"), "currency"),
        Formula("economics.break_even", "Economics", "Break-even quantity",
            "Q = fixed cost / (price − variable cost per unit)",
            listOf("fixed_cost", "price", "variable_cost"), "units"),
        Formula("economics.inflation", "Economics", "Inflation rate",
            "inflation = (new index − old index) / old index × 100",
            listOf("new_index", "old_index"), "%"),
        Formula("economics.average_revenue", "Economics", "Average revenue", "AR = TR/Q",
            listOf("revenue", "quantity"), "currency/unit"),
        Formula("economics.average_cost", "Economics", "Average cost", "AC = TC/Q",
            listOf("cost", "quantity"), "currency/unit"),
        Formula("economics.marginal_cost", "Economics", "Marginal cost", "MC = \u0394TC/\u0394Q",
            listOf("change_in_cost", "change_in_quantity"), "currency/unit"),
        Formula("economics.income_elasticity", "Economics", "Income elasticity", "%\u0394Qd/%\u0394Y",
            listOf("quantity_change_percent", "income_change_percent")),
        Formula("economics.cross_elasticity", "Economics", "Cross elasticity", "%\u0394QA/%\u0394PB",
            listOf("quantity_a_change_percent", "price_b_change_percent")),
        Formula("economics.gdp", "Economics", "GDP expenditure", "C + I + G + (X − M)",
            listOf("consumption", "investment", "government", "exports", "imports"), "currency"),
        Formula("economics.real_gdp", "Economics", "Real GDP", "nominal GDP / deflator × 100",
            listOf("nominal_gdp", "deflator"), "currency"),

        Formula("accounting.gross_profit", "Accounting", "Gross profit", "gross profit = sales − cost of goods sold",
            listOf("sales", "cost_of_goods_sold"), "currency"),
        Formula("accounting.net_profit", "Accounting", "Net profit", "net profit = gross profit − expenses",
            listOf("gross_profit", "expenses"), "currency"),
        Formula("accounting.markup", "Accounting", "Markup", "markup = (profit / cost) × 100",
            listOf("profit", "cost"), "%"),
        Formula("accounting.margin", "Accounting", "Profit margin", "margin = (profit / sales) × 100",
            listOf("profit", "sales"), "%"),
        Formula("accounting.current_ratio", "Accounting", "Current ratio",
            "current ratio = current assets / current liabilities",
            listOf("current_assets", "current_liabilities")),
        Formula("accounting.quick_ratio", "Accounting", "Quick ratio",
            "quick ratio = (current assets − inventory) / current liabilities",
            listOf("current_assets", "inventory", "current_liabilities")),
        Formula("accounting.working_capital", "Accounting", "Working capital",
            "working capital = current assets − current liabilities",
            listOf("current_assets", "current_liabilities"), "currency"),
        Formula("accounting.depreciation", "Accounting", "Straight-line depreciation",
            "depreciation = (cost − residual value) / useful life",
            listOf("cost", "residual_value", "useful_life"), "currency/year"),
        Formula("accounting.net_book_value", "Accounting", "Net book value",
            "cost − accumulated depreciation", listOf("cost", "accumulated_depreciation"), "currency"),
        Formula("accounting.contribution", "Accounting", "Contribution",
            "selling price − variable cost", listOf("selling_price", "variable_cost"), "currency/unit"),
        Formula("accounting.break_even_units", "Accounting", "Break-even units",
            "fixed costs / contribution per unit",
            listOf("fixed_cost", "contribution_per_unit"), "units"),

        Formula("geography.scale_distance", "Geography", "Map scale distance",
            "ground distance = map distance × scale denominator",
            listOf("map_distance", "scale_denominator"), "distance units"),
        Formula("geography.gradient", "Geography", "Gradient",
            "gradient = vertical interval / horizontal equivalent",
            listOf("vertical_interval", "horizontal_distance")),
        Formula("geography.population_density", "Geography", "Population density", "density = population / area",
            listOf("population", "area"), "per area"),
        Formula("geography.population_growth", "Geography", "Population growth",
            "growth = (new population − old population) / old population × 100",
            listOf("new_population", "old_population"), "%"),
        Formula("geography.birth_rate", "Geography", "Crude birth rate", "CBR = births / population × 1000",
            listOf("births", "population"), "per 1000"),
        Formula("geography.death_rate", "Geography", "Crude death rate", "CDR = deaths / population × 1000",
            listOf("deaths", "population"), "per 1000"),
        Formula("geography.scale_ratio", "Geography", "Scale ratio ground distance", "ground distance = map distance / scale",
            listOf("map_distance", "scale_denominator"), "distance units"),
        Formula("geography.natural_increase", "Geography", "Natural increase", "birth rate \u2212 death rate",
            listOf("birth_rate", "death_rate"), "per 1000"),
        Formula("geography.time_difference", "Geography", "Longitude time difference", "longitude difference / 15",
            listOf("longitude_difference"), "hours"),
    )

    /**
     * Scans formulas in list order and returns the first one that passes both tests. The subject
     * test passes when subject is null or blank, or equals the formula's subject ignoring case.
     * The name test passes when some word of the lowercased name, longer than three characters,
     * occurs as a substring of the query. With subject "Physics", the query "kinetic energy"
     * returns Electrical energy, because that entry comes earlier and its word "energy" appears in
     * the query. Names made only of short words, such as "pH" or "pOH", can never match. Returns
     * null when nothing matches, including for an empty query.
     */
    fun findFormula(subject: String?, query: String): Formula? {
        // The query is lowercased once, here, and each name is lowercased in the loop, so the
        // substring test ignores case on both sides.
        val lower = query.lowercase()
        // The match is a plain substring test, not a whole-word test: the name word "mean" also
        // matches a query containing "meaning".
        return formulas.firstOrNull { formula ->
            (subject.isNullOrBlank() || formula.subject.equals(subject, ignoreCase = true)) &&
                formula.name.lowercase().split(' ').any { it.length > 3 && lower.contains(it) }
        }
    }

    /**
     * Returns null in each of these cases: the id is unknown, a required key is missing, a guarded
     * divisor is near zero, a domain check fails, or the result is not finite. Extra keys in
     * values never take part in the arithmetic, but they are listed in substituted.
     */
    fun calculate(formulaId: String, values: Map<String, Double>): Calculation? {
        // Ids are compared exactly, including case. findFormula, by contrast, ignores case.
        val formula = formulas.firstOrNull { it.id == formulaId } ?: return null
        // This check is what lets v use getValue without throwing. getValue raises
        // NoSuchElementException for an absent key, so every branch below must read only keys
        // listed in its formula's requiredValues.
        if (formula.requiredValues.any { it !in values }) return null

        // Reads a required input. A key missing from values throws here rather than returning
        // null.
        fun v(key: String) = values.getValue(key)
        // Returns the value, sign included, only when its magnitude exceeds 1e-12. Otherwise it
        // returns null, and each branch turns that into an early null result through ?: return
        // null, which exits calculate itself. A NaN input also yields null, because abs(NaN) >
        // 1e-12 is false. For example, whole=1e-13 makes the percentage calculation return null
        // instead of a huge quotient.
        fun nonZero(key: String): Double? = v(key).takeIf { abs(it) > 1e-12 }
        // Invalid input yields NaN, which is rejected by the finite check below.
        fun factorial(n: Double): Double {
            // Accepts only whole numbers from 0 to 170, because 171! already exceeds the largest
            // Double. For permutation with n=5 and r=2, this gives 120 / 3! = 120 / 6 = 20. When r
            // is greater than n, n−r is negative, the denominator is NaN, and calculate ends up
            // returning null.
            if (n.isNaN() || n < 0 || n > 170 || n != floor(n)) return Double.NaN
            var result = 1.0
            // For n of 0 or 1, the range 2..n is empty, so the result stays 1.0, which matches 0!
            // = 1! = 1.
            for (i in 2..n.toInt()) result *= i
            return result
        }

        // Each branch computes its formula directly from named inputs. Ids that share a formula
        // are listed together on one branch. An id from the list with no branch falls to else and
        // returns null.
        val result = when (formulaId) {
            "math.percentage" -> v("part") / (nonZero("whole") ?: return null) * 100.0
            "math.ratio" -> v("first") / (nonZero("second") ?: return null)
            "math.simple_interest" -> v("principal") * v("rate") * v("time")
            "math.compound_amount" -> v("principal") * (1.0 + v("rate")).pow(v("time"))
            "math.distance" -> sqrt((v("x2") - v("x1")).pow(2) + (v("y2") - v("y1")).pow(2))
            "math.mean" -> v("sum") / (nonZero("count") ?: return null)
            "math.probability", "biology.genetic_probability" -> v("favourable") / (nonZero("total") ?: return null)
            "math.linear_equation" -> -v("b") / (nonZero("a") ?: return null)
            "math.discriminant" -> v("b").pow(2) - 4.0 * v("a") * v("c")
            "math.quadratic_root_plus", "math.quadratic_root_minus" -> {
                // a must be nonzero for both roots, since the expression divides by 2a and a=0
                // leaves a linear equation.
                val a = nonZero("a") ?: return null
                // The discriminant is worked out again here rather than taken from the
                // math.discriminant branch. With a=1, b=−3 and c=2, it is 9 − 8 = 1.
                val discriminant = v("b").pow(2) - 4.0 * a * v("c")
                // A negative discriminant means there is no real root, so null is returned instead
                // of the NaN that sqrt would produce.
                if (discriminant < 0) return null
                // The sign depends on the id suffix, and only the two quadratic ids reach this
                // branch. For a=1, b=−3 and c=2, the plus root is (3 + 1) / 2 = 2 and the minus
                // root is (3 − 1) / 2 = 1.
                val sign = if (formulaId.endsWith("plus")) 1.0 else -1.0
                (-v("b") + sign * sqrt(discriminant)) / (2.0 * a)
            }
            "math.ap_term" -> v("first") + (v("term_number") - 1) * v("difference")
            "math.ap_sum" -> v("term_number") / 2.0 * (2.0 * v("first") + (v("term_number") - 1) * v("difference"))
            "math.gp_term" -> v("first") * v("ratio").pow(v("term_number") - 1)
            "math.gp_sum" -> {
                // A ratio of zero, or within 1e-12 of zero, returns null.
                val ratio = nonZero("ratio") ?: return null
                // A ratio of 1 would make the denominator r−1 zero, so it is rejected within the
                // same tolerance.
                if (abs(ratio - 1.0) < 1e-12) return null
                // With first=2, ratio=3 and term_number=4, this gives 2 × (81 − 1) / 2 = 80.
                v("first") * (ratio.pow(v("term_number")) - 1) / (ratio - 1)
            }
            "math.infinite_gp" -> {
                // Zero ratios are rejected by nonZero here as well, so ratio=0 returns null rather
                // than first.
                val ratio = nonZero("ratio") ?: return null
                // The infinite sum converges only when |r| < 1. Magnitudes of 1 or more return
                // null.
                if (abs(ratio) >= 1.0) return null
                // With first=6 and ratio=0.5, this gives 6 / 0.5 = 12.
                v("first") / (1.0 - ratio)
            }
            "math.rectangle_area" -> v("length") * v("width")
            "math.triangle_area" -> v("base") * 0.5 * v("height")
            "math.circle_area" -> PI * v("radius").pow(2)
            "math.cylinder_volume" -> PI * v("radius").pow(2) * v("height")
            "math.cone_volume" -> PI * v("radius").pow(2) * v("height") / 3.0
            "math.sphere_volume" -> 4.0 * PI * v("radius").pow(3) / 3.0
            "math.sine_rule" -> {
                // The angle is taken in degrees and converted to radians. An angle of zero is
                // rejected because sin 0 would be the divisor.
                val angle = nonZero("angle") ?: return null
                // With side=10 and angle=30, sin comes out just under 0.5 and the raw result is
                // slightly above 20. formatNumber's rounding then prints "20".
                v("side") / sin(Math.toRadians(angle))
            }
            "math.triangle_sas_area" -> 0.5 * v("side_a") * v("side_b") * sin(Math.toRadians(v("angle_c")))
            "math.variance_population" -> v("squared_deviation_sum") / (nonZero("count") ?: return null)
            "math.permutation" -> factorial(v("n")) / factorial(v("n") - v("r"))
            "math.combination" -> factorial(v("n")) / (factorial(v("r")) * factorial(v("n") - v("r")))

            "physics.speed" -> v("distance") / (nonZero("time") ?: return null)
            "physics.acceleration" -> (v("final_velocity") - v("initial_velocity")) / (nonZero("time") ?: return null)
            "physics.force" -> v("mass") * v("acceleration")
            "physics.momentum" -> v("mass") * v("velocity")
            "physics.work" -> v("force") * v("distance")
            "physics.power" -> v("work") / (nonZero("time") ?: return null)
            "physics.pressure" -> v("force") / (nonZero("area") ?: return null)
            "physics.density" -> v("mass") / (nonZero("volume") ?: return null)
            "physics.ohms_law" -> v("current") * v("resistance")
            "physics.electrical_power" -> v("voltage") * v("current")
            "physics.electrical_energy" -> v("power") * v("time")
            "physics.gravitational_potential" -> v("mass") * v("gravity") * v("height")
            "physics.kinetic_energy" -> 0.5 * v("mass") * v("velocity").pow(2)
            "physics.wave_speed" -> v("frequency") * v("wavelength")
            "physics.magnification" -> v("image_height") / (nonZero("object_height") ?: return null)
            "physics.motion_velocity" -> v("initial_velocity") + v("acceleration") * v("time")
            "physics.motion_distance" -> v("initial_velocity") * v("time") + 0.5 * v("acceleration") * v("time").pow(2)
            "physics.motion_velocity_squared" -> v("initial_velocity").pow(2) + 2.0 * v("acceleration") * v("distance")
            "physics.weight" -> v("mass") * v("gravity")
            "physics.impulse" -> v("force") * v("time")
            "physics.moment" -> v("force") * v("distance")
            "physics.heat_energy" -> v("mass") * v("specific_heat") * v("temperature_change")
            "physics.latent_heat" -> v("mass") * v("specific_latent_heat")
            "physics.efficiency" -> v("useful_output") / (nonZero("input") ?: return null) * 100.0
            "physics.frequency" -> 1.0 / (nonZero("period") ?: return null)
            "physics.charge" -> v("current") * v("time")
            "physics.resistivity" -> v("resistivity") * v("length") / (nonZero("area") ?: return null)
            "physics.series_resistance" -> v("resistance_1") + v("resistance_2")
            "physics.parallel_resistance" -> {
                // Each resistance must be nonzero on its own.
                val r1 = nonZero("resistance_1") ?: return null
                val r2 = nonZero("resistance_2") ?: return null
                // This also catches sums near zero, which happens when one resistance is the
                // negative of the other, such as 5 and −5.
                if (abs(r1 + r2) < 1e-12) return null
                // With resistances of 6 and 3, this gives 18 / 9 = 2.
                r1 * r2 / (r1 + r2)
            }
            "physics.coulomb_force" -> v("k") * v("charge_1") * v("charge_2") / (nonZero("distance") ?: return null).pow(2)
            "physics.gravitational_force" -> v("g_constant") * v("mass_1") * v("mass_2") /
                (nonZero("distance") ?: return null).pow(2)
            "physics.lens" -> {
                // v = fu/(u−f) is undefined when the object sits at the focal point.
                val denominator = v("object_distance") - v("focal_length")
                // When object_distance equals focal_length, the denominator is within 1e-12 of
                // zero, so null is returned.
                if (abs(denominator) < 1e-12) return null
                // With focal_length=10 and object_distance=30, this gives 300 / 20 = 15.
                v("focal_length") * v("object_distance") / denominator
            }

            "chemistry.moles" -> v("mass") / (nonZero("molar_mass") ?: return null)
            "chemistry.molarity" -> v("moles") / (nonZero("volume") ?: return null)
            "chemistry.dilution" -> v("c1") * v("v1") / (nonZero("c2") ?: return null)
            "chemistry.percentage_composition" -> v("element_mass") / (nonZero("total_mass") ?: return null) * 100.0
            "chemistry.gas_volume" -> v("moles") * v("molar_volume")
            "chemistry.ph" -> -log10(v("hydrogen_concentration"))
            "chemistry.poh" -> -log10(v("hydroxide_concentration"))
            "chemistry.empirical_ratio" -> v("mass") / (nonZero("atomic_mass") ?: return null)
            "chemistry.particles" -> v("moles") * v("avogadro")
            "chemistry.ideal_gas" -> v("moles") * v("gas_constant") * v("temperature")
            "chemistry.boyle" -> v("pressure_1") * v("volume_1") / (nonZero("pressure_2") ?: return null)
            "chemistry.charles" -> v("volume_1") * v("temperature_2") / (nonZero("temperature_1") ?: return null)
            "chemistry.percent_yield" -> v("actual_yield") / (nonZero("theoretical_yield") ?: return null) * 100.0
            "chemistry.percent_purity" -> v("pure_mass") / (nonZero("sample_mass") ?: return null) * 100.0
            "chemistry.electrolysis_mass" -> v("electrochemical_equivalent") * v("current") * v("time") /
                (nonZero("faraday") ?: return null)
            "chemistry.cell_potential" -> v("cathode_potential") - v("anode_potential")
            "chemistry.enthalpy_per_mole" -> v("heat") / (nonZero("moles") ?: return null)

            "biology.magnification" -> v("image_size") / (nonZero("actual_size") ?: return null)
            "geography.population_density", "biology.population_density" -> v("population") / (nonZero("area") ?: return null)
            "geography.population_growth", "economics.inflation", "economics.percentage_change",
            "biology.percentage_change" -> {
                // The four percentage-change ids share one calculation but use different input
                // names. These two mappings must agree with each id's requiredValues, or v would
                // throw. Any id not named explicitly falls back to old_value and new_value.
                val oldKey = when (formulaId) {
                    "geography.population_growth" -> "old_population"
                    "economics.inflation" -> "old_index"
                    else -> "old_value"
                }
                val newKey = when (formulaId) {
                    "geography.population_growth" -> "new_population"
                    "economics.inflation" -> "new_index"
                    else -> "new_value"
                }
                // The old value is the divisor, so it must be nonzero. With old=80 and new=100,
                // the change is 20 / 80 × 100 = 25. Swapping the two inputs gives −20.
                val old = nonZero(oldKey) ?: return null
                (v(newKey) - old) / old * 100.0
            }
            "biology.actual_size" -> v("image_size") / (nonZero("magnification") ?: return null)
            "biology.bmi" -> v("mass") / (nonZero("height")?.pow(2) ?: return null)
            "biology.cardiac_output" -> v("heart_rate") * v("stroke_volume")

            "economics.elasticity" -> v("quantity_change_percent") / (nonZero("price_change_percent") ?: return null)
            "economics.revenue" -> v("price") * v("quantity")
            "economics.profit" -> v("revenue") - v("cost")
            "economics.break_even" -> {
                // Price is checked for zero first. Then the per-unit contribution is worked out as
                // price minus variable cost.
                val contribution = (nonZero("price") ?: return null) - v("variable_cost")
                // A price equal to the variable cost gives no contribution, so there is no
                // break-even quantity and null is returned.
                if (abs(contribution) < 1e-12) return null
                // With fixed_cost=1000, price=15 and variable_cost=10, this gives 1000 / 5 = 200.
                v("fixed_cost") / contribution
            }
            "economics.average_revenue" -> v("revenue") / (nonZero("quantity") ?: return null)
            "economics.average_cost" -> v("cost") / (nonZero("quantity") ?: return null)
            "economics.marginal_cost" -> v("change_in_cost") / (nonZero("change_in_quantity") ?: return null)
            "economics.income_elasticity" -> v("quantity_change_percent") / (nonZero("income_change_percent") ?: return null)
            "economics.cross_elasticity" -> v("quantity_a_change_percent") / (nonZero("price_b_change_percent") ?: return null)
            "economics.gdp" -> v("consumption") + v("investment") + v("government") + v("exports") - v("imports")
            "economics.real_gdp" -> v("nominal_gdp") / (nonZero("deflator") ?: return null) * 100.0

            "accounting.gross_profit" -> v("sales") - v("cost_of_goods_sold")
            "accounting.net_profit" -> v("gross_profit") - v("expenses")
            "accounting.markup" -> v("profit") / (nonZero("cost") ?: return null) * 100.0
            "accounting.margin" -> v("profit") / (nonZero("sales") ?: return null) * 100.0
            "accounting.current_ratio" -> v("current_assets") / (nonZero("current_liabilities") ?: return null)
            "accounting.quick_ratio" -> (v("current_assets") - v("inventory")) /
                (nonZero("current_liabilities") ?: return null)
            "accounting.working_capital" -> v("current_assets") - v("current_liabilities")
            "accounting.depreciation" -> (v("cost") - v("residual_value")) / (nonZero("useful_life") ?: return null)
            "accounting.net_book_value" -> v("cost") - v("accumulated_depreciation")
            "accounting.contribution" -> v("selling_price") - v("variable_cost")
            "accounting.break_even_units" -> v("fixed_cost") / (nonZero("contribution_per_unit") ?: return null)

            "geography.scale_distance" -> v("map_distance") * v("scale_denominator")
            "geography.gradient" -> v("vertical_interval") / (nonZero("horizontal_distance") ?: return null)
            "geography.birth_rate" -> v("births") / (nonZero("population") ?: return null) * 1000.0
            "geography.death_rate" -> v("deaths") / (nonZero("population") ?: return null) * 1000.0
            "geography.scale_ratio" -> v("map_distance") * (nonZero("scale_denominator") ?: return null)
            "geography.natural_increase" -> v("birth_rate") - v("death_rate")
            "geography.time_difference" -> v("longitude_difference") / 15.0
            else -> return null
        }
        // This catches non-finite results from branches without a guard. In pH, for example,
        // −log10(0) is Infinity and the log of a negative concentration is NaN. The same applies
        // to factorial's NaN and to pow results that overflow. All of these become null instead of
        // a Calculation.
        if (!result.isFinite()) return null
        // Lists every entry of the caller's map, in that map's iteration order, each as key=value
        // with formatNumber applied. Keys not in requiredValues are included too.
        val substituted = values.entries.joinToString(", ") { (key, value) ->
            "$key=${formatNumber(value)}"
        }
        // The same formatNumber rounding is applied to the result, while the unrounded value stays
        // in result.
        return Calculation(formula, values, substituted, result, formatNumber(result), formula.unit)
    }

    /**
     * Rounds to six decimal places and prints whole numbers without a fractional part.
     */
    private fun formatNumber(value: Double): String {
        // kotlin.math.round sends halves to the even integer. Here that acts at the sixth decimal:
        // 2.0000004 becomes 2000000.4, then 2000000, then 2.0.
        val rounded = round(value * 1_000_000) / 1_000_000
        // toLong truncates, so a rounded value with no fractional part is printed as an integer,
        // such as 2.0 becoming "2", while 12.5 stays "12.5". A value beyond Long range, such as
        // 1e20, differs from its saturated toLong and keeps Double notation: "1.0E20".
        return if (abs(rounded - rounded.toLong()) < 1e-9) rounded.toLong().toString() else rounded.toString()
    }
}
