/*
 * Reads tab-separated text and passes each record to a callback. The first non-comment line
 * supplies the headers, and lines starting with '#' are skipped.
 */
package org.gradle.ci.common.utils

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord

class FileUtils {

    private FileUtils() {
    }

    static void withCsvRecord(InputStream inputStream, Closure c) {
        inputStream.withReader {reader ->
            CSVParser csv = new CSVParser(reader, CSVFormat.TDF.withHeader().withCommentMarker('#' as char))

            // Records reach the closure in file order, and withReader closes the reader even if
            // the closure throws.
            for (CSVRecord record : csv.iterator()) {
                c(record)
            }
        }
    }
}
