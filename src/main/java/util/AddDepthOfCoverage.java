/*
 * Merges per-sample coverage depths from depth files into a tab-delimited variant depth matrix.
 * main reads the whole matrix into memory, mapping each sample name to its column indices and each
 * chromosome and position to its row indices. For each sample named in the sample list file, it
 * hands the matching depth file to processDepthFile, which rewrites the first comma field of that
 * sample's cells at matching sites. Two-field cells are padded with a leading "NA" during reading,
 * so the cells processDepthFile rewrites have three fields. The matrix is then written out, and
 * with the "overwrite" keyword safeOverwriteFile swaps the written file into the matrix path;
 * malformed matrix or sample-list lines abort the run, while unknown samples, unreadable depth
 * files and bad depth-file lines are only reported and skipped.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AddDepthOfCoverage
{
    /**
     * Runs the whole job in one pass: validate arguments, load the matrix, apply every listed
     * depth file to the in-memory rows, write the result, then optionally replace the input.
     */
    public static void main(String args[]) throws IOException
    {
        // Exactly four arguments are required: matrix path, variant column count, sample list
        // path, and an output path or the keyword "overwrite".
        if (args.length != 4)
        {
            printUsage();
            throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
        }

        // Collect command arguments
        String strVariantMatrixFile = args[0];
        String strVariantColumnCount = args[1];
        String strSampleListFile = args[2];
        String strOutputFile = args[3];

        // Check if output should be overwritten to input file
        boolean overwriteInput = strOutputFile.equals("overwrite");
        if (overwriteInput)
        {
            // Results are first written to a sibling file named by the input path plus a dot and
            // the current time in milliseconds, so the input is never truncated while it is still
            // being read.
            strOutputFile = strVariantMatrixFile + "." + System.currentTimeMillis();
        }

        // Check command arguments
        int variantColumnCount = PropertiesFileHandler.verifyInteger("variant_column_count", strVariantColumnCount, GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT, GetVariantInfoFromVCF.MAXIMUM_VARIANT_COLUMN_COUNT);
        // The column count must lie within the bounds that GetVariantInfoFromVCF defines, and both
        // checks run before any input file is opened.
        PropertiesFileHandler.verifyOutputFile(strOutputFile, "output_file");

        System.out.println(TimeMemoryUtil.getTimeStamp() + " AddDepthOfCoverage started...");

        // A sample name may appear in several header columns, so it maps to a list of indices and
        // every one of them is updated together.
        Map<String, ArrayList<Integer>> sampleColumnMap = new HashMap<>();
        // The TreeMap orders and matches keys only through VariantPositionComparator, so variants
        // at the same chromosome and position share one entry whose list holds every matching row;
        // this is also what lets the placeholder variant built in processDepthFile find real rows.
        Map<GetVariantInfoFromVCF.Variant, ArrayList<Integer>> variantRowMap = new TreeMap<>(new VariantPositionComparator());

        // Read variant depth matrix file
        ArrayList<String[]> variantDepthMatrix = new ArrayList<>(VARIANT_LIST_CAPACITY);
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading file " + strVariantMatrixFile);
        BufferedReader reader = new BufferedReader(new FileReader(strVariantMatrixFile));

        // Read the header line
        String line = reader.readLine();
        // An empty file has no header to take sample names from, so the run stops here.
        if (line == null)
        {
            reader.close();
            throw new RuntimeException("An error occurred while reading variant_depth_matrix: " +
                    "\nError details: File is empty");
        }
        String[] tokens = line.split("\t");
        // The header needs at least one sample column after the variant columns: with a count of
        // 5, a 5-column header is refused and a 6-column header accepted.
        if (tokens.length <= variantColumnCount)
        {
            reader.close();
            throw new RuntimeException("An error occurred while reading variant_depth_matrix: " + strVariantMatrixFile +
                    "\nAt line 1: " + line + "\nError details:\nInvalid number of columns" +
                    "\nExpected: >" + variantColumnCount + " columns\nFound: " + tokens.length);
        }
        // The header width becomes the required width of every data row, which keeps each stored
        // sample column index in range for all rows.
        int actualColumnCount = tokens.length;

        // Initialize the mapped sample name to column index of a sample
        for (int i = variantColumnCount; i < tokens.length; i++)
        {
            // Columns from variantColumnCount onward are sample columns: with a count of 5 and a
            // header ending "S1 S2 S1", S1 maps to [5, 7] and S2 to [6].
            String sampleId = tokens[i];
            ArrayList<Integer> sampleColumns = sampleColumnMap.get(sampleId);
            if (sampleColumns == null)
            {
                sampleColumns = new ArrayList<Integer>();
                sampleColumns.add(i);
                sampleColumnMap.put(sampleId, sampleColumns);
            }
            else
            {
                sampleColumns.add(i);
            }
        }
        // Add the header line of the Ralbezo variant depth matrix to the list of variant depths
        variantDepthMatrix.add(tokens);

        // Read the other lines of the matrix file
        line = reader.readLine();
        int lineNumber = 2;
        while (line != null)
        {
            // Put each variant position into a map based on position first and chromosome next
            tokens = line.split("\t");
            // A row with a different width would make the sample column indices from the header
            // unsafe to use, so the whole run stops.
            if (tokens.length != actualColumnCount)
            {
                reader.close();
                throw new RuntimeException("An error occurred while reading variant_depth_matrix: " + strVariantMatrixFile +
                        "\nAt line " + lineNumber + ": " + line + "\nError details:\nInvalid number of columns" +
                        "\nExpected: " + actualColumnCount + "\nFound: " + tokens.length);
            }

            // Add the variant depths, prepend "NA" for samples with only coverage depths (skip variant depths)
            GetVariantInfoFromVCF.Variant variant = null;
            // Any parse failure from fromVariantLine is rethrown with the file name, line number
            // and line text after the reader is closed.
            try
            {
                // Only the first five columns are used for creating a variant while the other columns are ignored
                variant = GetVariantInfoFromVCF.Variant.fromVariantLine(String.join("\t",
                        Arrays.copyOf(tokens, GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT)), GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT);
            }
            catch (RuntimeException re)
            {
                reader.close();
                throw new RuntimeException("An error occurred while reading variant_depth_matrix: " +
                        strVariantMatrixFile + "\nAt line " + lineNumber + ": " + line + "\nError details:\n" +
                        re.getMessage());
            }
            ArrayList<Integer> variantRows = variantRowMap.get(variant);
            if (variantRows == null)
            {
                variantRows = new ArrayList<Integer>();
                variantRows.add(lineNumber - 1); // variantDepthMatrix list starts at index 0 not line 1
                variantRowMap.put(variant, variantRows);
            }
            else
            {
                variantRows.add(lineNumber - 1); // variantDepthMatrix list starts at index 0 not line 1
            }
            // A cell with exactly two comma fields such as "12,30" becomes "NA,12,30"; cells with
            // any other number of fields are stored unchanged.
            for (int i = variantColumnCount; i < tokens.length; i++)
            {
                String[] tempDepth = tokens[i].split(",");
                if (tempDepth.length == 2) // add NA for the missing variant depth
                {
                    tokens[i] = "NA," + tokens[i];
                }
            }
            variantDepthMatrix.add(tokens);
            line = reader.readLine();
            lineNumber++;
        }
        reader.close();
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Finished reading file: " + strVariantMatrixFile +
                "\n" + variantDepthMatrix.size() + " rows and " + actualColumnCount + " columns found");
        // Memory is reported in units of 1000 * 1000 bytes.
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Memory used: " + TimeMemoryUtil.getMemUsage() / (1000 * 1000) + " Megabytes");

        // Parse the sample list file
        reader = new BufferedReader(new FileReader(strSampleListFile));
        line = reader.readLine();
        // The counter restarts at 1 for the sample list and advances past "#" comment lines too,
        // so reported numbers match the file.
        lineNumber = 1;
        while (line != null)
        {
            System.out.println(TimeMemoryUtil.getTimeStamp() + " Processing line " + lineNumber + " of sample_list_file");
            if (line.startsWith("#"))
            {
                line = reader.readLine();
                lineNumber++;
                continue;
            }
            tokens = line.split("\t");
            // Only the first column (sample id) and third column (depth file path) are used; the
            // second is ignored.
            if (tokens.length != 3)
            {
                reader.close();
                throw new RuntimeException("Invalid number of columns found while reading sample_list_file: " + strSampleListFile +
                        "\nAt line " + lineNumber + ": " + line + "\nExpected: 3 columns\nFound: " + tokens.length);
            }
            String sampleId = tokens[0];
            String depthFilePath = tokens[2];
            ArrayList<Integer> sampleColumns = sampleColumnMap.get(sampleId);
            // A sample absent from the matrix header has no columns to update, so its depth file
            // is skipped with a warning.
            if (sampleColumns == null)
            {
                System.err.println("Warning: Skipping file " + depthFilePath +
                        "\nbecause it doesn't associate with any sample in the variant_depth_matrix");
                line = reader.readLine();
                lineNumber++;
                continue;
            }
            System.out.println("Processing depth file: " + depthFilePath);
            // Check for depth file existence and read permission
            File file = new File(depthFilePath);
            // A missing or unreadable depth file is reported on standard output and skipped rather
            // than ending the run.
            if (file.isFile() && file.canRead()) {
                // Depth files are applied in list order, so if two list lines name the same
                // sample, the later file's values replace the earlier ones at shared sites.
                processDepthFile(depthFilePath, variantDepthMatrix, sampleColumns, variantRowMap);
            }
            else {

                System.out.println("Skipping depth file: " + depthFilePath + "\nbecause it doesn't exist or no read access to it.");
            }

            line = reader.readLine();
            lineNumber++;
        }
        reader.close();

        // Output variant depths
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Writing results to: " + strOutputFile);
        FileWriter writer = new FileWriter(strOutputFile);
        // Rows are written in their input order with the header first, not in TreeMap order, since
        // the map only indexes into this list.
        for (String[] lineTokens : variantDepthMatrix)
        {
            writer.write(lineTokens[0]);
            for (int i = 1; i < lineTokens.length; i++)
            {
                writer.write("\t" + lineTokens[i]);
            }
            writer.write(LINE_SEPARATOR);
        }
        writer.close();

        // Replace the input matrix file with the output file
        if (overwriteInput)
        {
            // The alias strings only appear in warning messages.
            safeOverwriteFile(strOutputFile, strVariantMatrixFile, "output", "input");
        }

        // Finish
        System.out.println(TimeMemoryUtil.getTimeStamp() + " AddDepthOfCoverage finished successfully");
    }

    /**
     * Replaces destinationPath with sourcePath by first renaming the destination to a timestamped
     * backup, then moving the source into place, and finally deleting the backup, or restoring it
     * if the move fails.
     */
    private static void safeOverwriteFile(String sourcePath, String destinationPath, String  sourceAlias, String destinationAlias) throws IOException {
        String strTempDestination = destinationPath + "." + System.currentTimeMillis();
        boolean destinationRenamed = new File(destinationPath).renameTo(
                new File(strTempDestination));
        // If the backup rename fails, nothing has moved and the results remain at sourcePath,
        // which the warning names.
        if (!destinationRenamed) {
            System.err.println("Warning: cannot overwrite " + sourceAlias + " to " + destinationAlias + " file.\n" +
                    sourceAlias + " file path: " + sourcePath);
        }
        else {
            boolean sourceRenamed = new File(sourcePath).renameTo(
                    new File(destinationPath));
            if (!sourceRenamed) {
                System.err.println("Warning: cannot overwrite " + sourceAlias + " to " + destinationAlias + " file.\n" +
                        sourceAlias + " file path: " + sourcePath);
                // Putting the backup back leaves the original destination in place; the results
                // stay at sourcePath.
                new File(strTempDestination).renameTo(new File(destinationPath));
            }
            else {
                // The backup is removed only after the source has taken the destination's name.
                new File(strTempDestination).delete();
            }
        }
    }

    /**
     * Applies one depth file to the given sample columns, editing the shared row arrays of
     * variantDepthMatrix in place; variantRowMap must come from the same matrix so its row indices
     * are valid.
     */
    private static void processDepthFile(String depthFilePath, ArrayList<String[]> variantDepthMatrix,
                                         ArrayList<Integer> sampleColumns,
                                         Map<GetVariantInfoFromVCF.Variant, ArrayList<Integer>> variantRowMap) throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(depthFilePath));
        // skip the first header line
        reader.readLine();
        // Process the second line that has the first depth line
        String line = reader.readLine();
        int lineNumber = 2;
        while (line != null)
        {
            // Any RuntimeException on a line becomes a warning and the next line is read, so one
            // bad line never stops the rest of the file.
            try {
                // Verify line tokens
                String[] tokens = line.split("\t");
                // Each line must have four tab columns: "chromosome:position" first and the depth
                // second; the last two are not used here.
                if (tokens.length != 4) {
                    throw new RuntimeException("Invalid number of line columns" +
                            "\nExpected: 4 columns\nFound: " + tokens.length);
                }

                // Verify the chromosome:position token
                String[] chrPositionEntry = tokens[0].split(":");
                // Exactly one colon is required: "chr1:100" is accepted, while "chr1:100:5" or
                // "chr1" is refused.
                if (chrPositionEntry.length != 2) {
                    throw new RuntimeException("Invalid (chromosome:position) entry: " + tokens[0]);
                }
                // The -1 sentinel sends a non-numeric position to the same error as zero or a
                // negative value.
                int position = -1;
                try {
                    position = Integer.parseInt(chrPositionEntry[1]);
                }
                catch (NumberFormatException e) {
                    // do nothing
                }
                if (position < 1) {
                    throw new RuntimeException("Invalid chromosome position" +
                            "\nExpected: A positive integer\nFound: " + chrPositionEntry[1]);
                }

                // Create a default ("Gene","Chr","Pos","A","T") variant for use as a lookup key
                String pseudoVariantLine = "Gene\t" + chrPositionEntry[0] + "\t" + chrPositionEntry[1] + "\tA\tT";
                // The gene and alleles are placeholders; the comparator looks only at position and
                // chromosome, so this key matches every matrix row at that site.
                GetVariantInfoFromVCF.Variant variant = GetVariantInfoFromVCF.Variant.fromVariantLine(pseudoVariantLine, GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT);

                // Find the variant position from the variant_depth_matrix
                ArrayList<Integer> variantRows = variantRowMap.get(variant);
                // Sites absent from the matrix are ignored without a warning.
                if (variantRows != null) {
                    // The same sentinel approach rejects non-numeric text and negative depths with
                    // one message; zero is accepted.
                    int variantDepth = -1;
                    try {
                        variantDepth = Integer.parseInt(tokens[1]);
                    }
                    catch (NumberFormatException e) {
                        // do nothing
                    }
                    if (variantDepth < 0) {
                        throw new RuntimeException("Invalid variant depth" +
                                "\nExpected: A non-negative integer\nFound: " + tokens[1]);
                    }

                    // Every matched cell is checked first, so the line is applied whole or not at all
                    for (int row : variantRows)
                        for (int column : sampleColumns)
                            if (variantDepthMatrix.get(row)[column].split(",").length < 3)
                                throw new RuntimeException("Unexpected depth cell: " + variantDepthMatrix.get(row)[column]);
                    // Replace variant depth of CoverageDepth column
                    for (int row : variantRows)
                    {
                        // The row array is the same object stored in variantDepthMatrix, so
                        // assigning into it changes what is later written.
                        String[] allRowColumns = variantDepthMatrix.get(row);
                        for (int column : sampleColumns) {
                            String oldDepth = allRowColumns[column];
                            String[] depthValues = oldDepth.split(",");
                            // Keeps the second and third comma fields and replaces only the first.
                            // This relies on every sample cell holding at least three fields,
                            // which the "NA," prefix during matrix reading guarantees for cells
                            // that had exactly two; a line matching a cell with fewer fields was
                            // refused above, and is only warned about and skipped.
                            String newDepth = "" + variantDepth + "," + depthValues[1] + "," + depthValues[2];
                            // For example, "NA,12,30" with a depth of 45 becomes "45,12,30"; a
                            // cell with more than three fields keeps only its second and third.
                            allRowColumns[column] = newDepth;
                        }
                    }
                }
            }
            catch (RuntimeException re) {
                System.err.println("Warning: unable to process line " + lineNumber + ": " + line +
                        "\nfrom depth file: " + depthFilePath + "\nDetails:\n" + re.getMessage());
            }
            line = reader.readLine();
            lineNumber++;
        }
        reader.close();
    }

    /**
     * Printed to standard output just before the argument-count exception is thrown.
     */
    private static void printUsage()
    {
        System.out.println("############################################################################################################################################");
        System.out.println("## Usage: java -Xmx32g -cp Ralbezo.jar util.AddDepthOfCoverage variant_depth_matrix variant_column_count sample_list_file output_file   ##");
        System.out.println("## Recommeneded JVM arguments: -Xmx32g, maximum Java memory to be passed right after the java command: see JVM documentation              ##");
        System.out.println("## Commad line arguments:                                                                                                                 ##");
        System.out.println("##    variant_depth_matrix:     tab-delimited file with 5 or more columns describing the variants followed by sample columns as follows:  ##");
        System.out.println("##                           Gene   Chromosome   Pos   Ref allele   Alt allele   Optional columns   More columns for samples              ##");
        System.out.println("##    variant_column_count:  the expected number of columns in the variant_list_file (5-30)                                               ##");
        System.out.println("##    sample_list_file:      tab-delimited file with three columns as follows:                                                            ##");
        System.out.println("##                           Sample id          VCF file path (not used in this program)          Depth for coverage file path            ##");
        System.out.println("##                           Lines starting with # will be ignored                                                                        ##");
        System.out.println("##    output_file:           Path to output file or keyword 'overwrite' to save the results in the same path of variant_depth_matrix      ##");
        System.out.println("##                           Outputs the variant_depth_matrix with variant depths added to the beginning of the VCF-derived depths        ##");
        System.out.println("############################################################################################################################################");
    }

    /**
     * Orders variants by position, then by chromosome name; two variants that differ only in gene
     * or alleles compare as equal.
     */
    public static class VariantPositionComparator implements Comparator<GetVariantInfoFromVCF.Variant>
    {
        @Override
        public int compare(GetVariantInfoFromVCF.Variant o1, GetVariantInfoFromVCF.Variant o2)
        {
            // For example, (chr2, 100) against (chr1, 100) gives 0 here, and the chromosome
            // comparison then returns a positive value, placing chr1 first.
            int result = o1.getPosition() - o2.getPosition();
            if (result == 0)
            {
                result = o1.getChromosome().compareTo(o2.getChromosome());
            }
            return result;
        }
    }

    /**
     * Uses the platform line separator, so output line endings follow the running system.
     */
    public static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * An initial capacity for the row list, so most matrices load without repeated array growth.
     */
    public static final int VARIANT_LIST_CAPACITY = 70000;
}
