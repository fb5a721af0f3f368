/*
 * Merges VEP annotations into a tab-separated table. It first reads every non-comment VEP line
 * into a TreeMap keyed by variant, collapsing duplicates so each variant keeps one impact and one
 * SIFT value. It then streams file1 and writes each line to the output with two extra columns
 * inserted before a chosen column number. A three-state mode separates file1's leading metadata
 * lines, its single header line and its data rows, and each kind gets different inserted values.
 * The two phases must run in this order, because lookups in the second phase need the complete
 * map.
 */
package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class MergeVEPResults {

    /**
     * Expects exactly four arguments in the order file1, insertion_column, vep_file, output_file.
     * A wrong count or a non-positive column prints the usage text and throws before any file is
     * opened.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            printUsage();
            throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
        }

        String strFile1 = args[0];
        String strInsertionColumn = args[1];
        String strVEPFile = args[2];
        String strOutputFile = args[3];

        // The -1 start value means a non-numeric argument, whose parse exception is swallowed,
        // still fails the positive-integer check below.
        int insertionColumn = -1;
        try {
            insertionColumn = Integer.parseInt(strInsertionColumn);
        }
        catch (NumberFormatException ex) {} // an invalid value is reported below

        if (insertionColumn < 1) {
            printUsage();
            throw new IllegalArgumentException("Invalid value found for argument insertion_column\n" +
                                               "Found: " + strInsertionColumn + "\n" +
                                               "Expected: a positive integer");
        }

        System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading VEP file...");
        // The TreeMap matches keys through VariantComparator, so two Variant objects are the same
        // entry whenever the comparator returns zero, whatever equals or hashCode say.
        Map<GetVariantInfoFromVCF.Variant, String[]> vepInfoMap = new TreeMap<>(new GetVariantInfoFromVCF.VariantComparator());
        BufferedReader vepReader = new BufferedReader(new FileReader(strVEPFile));
        String line = vepReader.readLine();
        int lineNumber = 1;
        while (line != null) {
            if (!line.startsWith("#")) {
                try {
                    GetVariantInfoFromVCF.Variant residue = GetVariantInfoFromVCF.Variant.fromVEPLine(line, true);
                    String[] existingResidueInfo = vepInfoMap.get(residue);
                    // The first occurrence stores its own additional-columns array. Later
                    // duplicates are merged into that same array in place by updateVEPInfo, so no
                    // second put is needed.
                    if (existingResidueInfo == null) {
                        vepInfoMap.put(residue, residue.getAdditionalColumns());
                    }
                    else {
                        updateVEPInfo(existingResidueInfo, residue.getAdditionalColumns());
                    }
                }
                catch (RuntimeException re) {
                    // Any runtime failure while parsing a line closes the reader and rethrows with
                    // the file path, the 1-based line number and the line text.
                    if (vepReader != null) {
                        vepReader.close();
                    }
                    throw new RuntimeException("An error occurred while reading residue_list_file: " + strVEPFile + "\n" +
                                               "At line " + lineNumber + ": " + line + "\n" +
                                               "Error details:\n" + re.getMessage());
                }
            }
            line = vepReader.readLine();
            lineNumber++;
        }
        vepReader.close();

        System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading file1 and writing output...");
        BufferedReader reader = new BufferedReader(new FileReader(strFile1));
        FileWriter writer = new FileWriter(strOutputFile);
        // The mode only moves forward: metadata until a line starting with "Gene", that line
        // itself as the header, and every following line as data. For example the lines "##x",
        // "Gene\tChr", "1\t..." are handled as metadata, header and data.
        int readingMode = READING_METADATA;
        line = reader.readLine();
        lineNumber = 1;
        while (line != null) {
            String[] file1Columns = line.split("\t");
            if (readingMode != READING_RESIDUE_DATA) {
                if (readingMode == READING_METADATA) {
                    if (line.startsWith("Gene")) {
                        readingMode = READING_HEADER;
                    }
                }
                else {
                    readingMode = READING_RESIDUE_DATA;
                }
            }
            if (readingMode == READING_RESIDUE_DATA) {
                // A data row shorter than MINIMUM_VARIANT_COLUMN_COUNT closes both streams and
                // aborts with a message-less exception, leaving the output file holding only the
                // lines written so far.
                if (file1Columns.length < GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT) {
                    if (reader != null) {
                        reader.close();
                    }
                    if (writer != null) {
                        writer.close();
                    }
                    throw new RuntimeException();
                }
                // Only the leading MINIMUM_VARIANT_COLUMN_COUNT fields are rejoined and parsed
                // into the lookup key; the full row is still written below.
                String newLine = String.join("\t", Arrays.copyOfRange(file1Columns, 0, GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT));
                GetVariantInfoFromVCF.Variant residue = GetVariantInfoFromVCF.Variant.fromVariantLine(newLine, GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT);
                String[] insertedColumns = vepInfoMap.get(residue);
                // Variants with no VEP entry get NA in both inserted columns.
                if (insertedColumns == null) {
                    insertedColumns = new String[] {"NA", "NA"};
                }
                writeOutputLine(writer, file1Columns, insertedColumns, insertionColumn);
            }
            else if (readingMode == READING_METADATA) {
                // Metadata lines repeat their first field in both inserted columns. Because split
                // always yields at least one element, an empty line gives two empty fields.
                String[] insertedColumns = new String[] {file1Columns[0], file1Columns[0]};
                writeOutputLine(writer, file1Columns, insertedColumns, insertionColumn);
            }
            else {
                String[] insertedColumns = new String[] {"VEP_IMPACT", "SIFT"};
                writeOutputLine(writer, file1Columns, insertedColumns, insertionColumn);
            }
            line = reader.readLine();
            lineNumber++;
        }
        reader.close();
        writer.close();        

        System.out.println(TimeMemoryUtil.getTimeStamp() + " Program completed successfully...");
    }


    /**
     * Writes file1's first insertionColumn-1 fields, then the inserted fields, then the rest, all
     * tab-separated. With five fields and insertionColumn 3 it writes fields 0 and 1, both
     * inserted values, then fields 2 to 4. With insertionColumn 10 the pause is capped at 5, so
     * the inserted values are appended at the end. insertedColumns must not be empty.
     */
    public static void writeOutputLine(FileWriter writer, String[] file1Columns, String[] insertedColumns, int insertionColumn) throws IOException {
        int pauseColumn = Math.min(file1Columns.length, insertionColumn - 1);
        for (int i = 0; i < pauseColumn; i++) {
            writer.write(file1Columns[i] + "\t");
        }
        for (int i = 0; i < insertedColumns.length - 1; i++) {
            writer.write(insertedColumns[i] + "\t");
        }
        writer.write(insertedColumns[insertedColumns.length - 1]);
        for (int i = pauseColumn; i < file1Columns.length; i++) {
            writer.write("\t" + file1Columns[i]);
        }
        writer.write(LINE_SEPARATOR);
    }


    /**
     * Merges a duplicate VEP entry into oldInfo in place. Index 0 holds the impact and index 1 the
     * SIFT text, so both arrays need at least two elements.
     */
    private static void updateVEPInfo(String[] oldInfo, String[] newInfo) {
        // compare impact
        int oldIndex = -1;
        int newIndex = -1;
        // The loop stops as soon as both values are found. A value not in ORDERED_IMPACT keeps
        // index -1, so an unknown new impact never replaces the old one, while a known new impact
        // always replaces an unknown old one.
        for (int i = 0; i < ORDERED_IMPACT.length && (oldIndex < 0 || newIndex < 0); i++) {
            if (oldIndex < 0 && ORDERED_IMPACT[i].equals(oldInfo[0])) {
                oldIndex = i;
            }
            if (newIndex < 0 && ORDERED_IMPACT[i].equals(newInfo[0])) {
                newIndex = i;
            }
        }
        // Only a strictly later position wins; equal ranks leave the old string.
        if (newIndex > oldIndex) {
            oldInfo[0] = ORDERED_IMPACT[newIndex];
        }

        // compare SIFT
        float newSift = -1;
        // The score is the text between the first "(" and the first ")", so "deleterious(0.02)"
        // yields 0.02. Text without a parenthesis leaves -1, and the old value stands.
        if (newInfo[1].contains("(")) {
            newSift = (float) Double.parseDouble(newInfo[1].substring(newInfo[1].indexOf("(") + 1, newInfo[1].indexOf(")")));
        }
        if (newSift >= 0) {
            // Any parsed new score replaces an old value that has no parenthesis. Otherwise the
            // smaller score wins, so with old 0.3 and new 0.02 the 0.02 text is kept.
            if (! oldInfo[1].contains("(")) {
                oldInfo[1] = newInfo[1];
            }
            else {
                float oldSift = (float) Double.parseDouble(oldInfo[1].substring(oldInfo[1].indexOf("(") + 1, oldInfo[1].indexOf(")")));
                if (oldSift >= 0 && newSift < oldSift) { // found a SIFT value smaller than existing SIFT value
                    oldInfo[1] = newInfo[1];
                }
            }
        }
        
    }


    private static void printUsage() {
        System.out.println("#####################################################################################################################");
        System.out.println("## Usage: java -cp Ralbezo.jar util.MergeVEPResults file1 insertion_column vep_file output_file                  ##");
        System.out.println("## Commad line arguments:                                                                                          ##");
        System.out.println("##    file1:             path to file1                                                                             ##");
        System.out.println("##    insertion_column:  column number before which VEP columns should be inserted (larger than or equal to 1)     ##");
        System.out.println("##                       If larger than the actual number of columns in file1, the VEP columns will be appended    ##");
        System.out.println("##                       to the end in the output file.                                                            ##");
        System.out.println("##    vep_file:          path to VEP file                                                                          ##");
        System.out.println("##    output_file:       output of all information in file1 in addition to two columns from VEP (IMPACT and SIFT)  ##");
        System.out.println("#####################################################################################################################");
    }


    public static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Ranks impacts by array position; updateVEPInfo keeps whichever value sits later in this
     * array.
     */
    public static final String[] ORDERED_IMPACT = new String[] {"Not evaluated", "MODIFIER", "LOW", "MODERATE", "HIGH"};
    /**
     * Modes for the file1 loop in main, advanced only from 0 to 1 to 2.
     */
    public static final int READING_METADATA = 0;
    public static final int READING_HEADER = 1;
    public static final int READING_RESIDUE_DATA = 2;

}
