/*
 * Loads a translation table from a classpath CSV resource into one key-to-text map per language.
 * readCSV opens the resource through the Charset.UTF_8 entry and a parser that takes the first
 * record as the header row. It then hands the parser to parseRecords, which fills the caller's map
 * in place. Every row is keyed by its first header column, and each language's text comes from the
 * column position its Language entry gives. Errors in either method are logged and not thrown, so
 * callers get back whatever map was built, possibly empty.
 */
package com.renvalor.lang.util;

import com.renvalor.entity.Charset;
import com.renvalor.lang.entity.Language;
import com.renvalor.util.ExceptionUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class I18NUtility {

    private static final Logger s_logger = LogManager.getLogger(I18NUtility.class);

    public static Map<Language, Map<String, String>> readCSV(String filePath) {
        Map<Language, Map<String, String>> translatedContent = new HashMap<>();
        try (InputStream is = I18NUtility.class.getClassLoader().getResourceAsStream(filePath);
             CSVParser parser = new CSVParser(
                    new InputStreamReader(is, Charset.UTF_8.getCharset()),
                    CSVFormat.DEFAULT.withHeader())) {

            // parseRecords writes into translatedContent rather than returning a map, and it
            // catches its own errors.
            parseRecords(parser, translatedContent);
        } catch (Exception e) {
            s_logger.error("Failed to read CSV file for i18n.");
        }

        // Returned even when opening or parsing failed, so a bad resource gives an empty map
        // rather than an exception.
        return translatedContent;
    }

    private static void parseRecords(
            CSVParser parser, Map<Language, Map<String, String>> translatedContent) {
        try {
            List<String> headers = parser.getHeaderNames();
            List<String> allLanguages = Stream.of(Language.values())
                    .map(Language::name).collect(Collectors.toList());
            Map<String, String> enContent = new HashMap<>();
            Map<String, String> cnContent = new HashMap<>();

            // Each row goes through every Language value, but only EN and CN match a case; any
            // other value falls through the switch and stores nothing.
            for (CSVRecord record : parser) {
                for (String language : allLanguages) {
                    Language lang = Language.lineantValueOf(language);
                    int colNumber = lang.getColumnNumber();
                    switch (lang) {
                        case EN:
                            // The key is the row's value under the first header, and the text is
                            // read by column position. If EN's column number were 1, a row
                            // "greeting,Hello" would store greeting→Hello. A repeated key
                            // overwrites the text of the earlier row.
                            enContent.put(record.get(headers.get(0)), record.get(colNumber));
                            break;
                        case CN:
                            cnContent.put(record.get(headers.get(0)), record.get(colNumber));
                            break;
                    }
                }
            }

            // Both maps are stored only after all rows are read, so a failure partway through the
            // file stores neither language.
            translatedContent.put(Language.EN, enContent);
            translatedContent.put(Language.CN, cnContent);
        } catch (Exception e) {
            s_logger.error("Failed to read CSV records - " + ExceptionUtil.getDetails(e));
        }
    }
}
