/*
 * Reads CSV text for the import dialogs: splits it into records of fields, and turns a header cell
 * into the key the dialogs look their column names up by.
 */
package com.ixrelio.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CsvText {

    private CsvText() {
    }

    /** Lower-cases a header cell and drops a byte-order mark, spaces, '_' and '-'. */
    public static String normalise(String header) {
        return header.replace("\uFEFF", "").trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-]", "");
    }

    /**
     * Splits CSV text into records of fields: commas separate fields, double quotes may wrap a
     * field (then commas and line breaks inside it are kept and "" stands for one quote), and
     * CRLF, LF or CR end a record.
     */
    public static List<List<String>> parseCsv(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int start = text.startsWith("\uFEFF") ? 1 : 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                record.add(field.toString());
                field.setLength(0);
            } else if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                record.add(field.toString());
                field.setLength(0);
                records.add(record);
                record = new ArrayList<>();
            } else {
                field.append(c);
            }
        }
        if (field.length() > 0 || !record.isEmpty()) {
            record.add(field.toString());
            records.add(record);
        }
        return records;
    }
}
