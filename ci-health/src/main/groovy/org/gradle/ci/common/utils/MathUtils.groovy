/*
 * Formats the ratio of two counts as a percentage string with at most one decimal place.
 */
package org.gradle.ci.common.utils

import java.math.RoundingMode
import java.text.DecimalFormat

final class MathUtils {

    private MathUtils() {}

    static String calculatePercentage(Long x, Long y) {
        // Null or zero operands return "0", because Groovy coerces the int to the String return
        // type.
        if (x == null || y == null) return 0
        if (x == 0 || y == 0) {
            return 0
        } else {
            // Groovy divides Longs as BigDecimal, so 1 and 3 give 33.333..., which is formatted as
            // "33.4".
            Double rate = 100 * (x / y)
            return formatDecimalNumber(rate)
        }
    }

    static String formatDecimalNumber(Double number) {
        DecimalFormat df = new DecimalFormat("#.#")
        df.setRoundingMode(RoundingMode.CEILING)

        return df.format(number)
    }
}
