package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Program that combines several mutation annotation files into a single matrix
 * of samples x variants. Cell value is binary and assignment is based on
 * whether variant was present or absent in that sample.
 * <p>
 * This results is a matrix with less columns since samples are treated as a
 * single entity.
 *
 */
public class CreateSomaticMatrix
{
    /**
     * The usage line suggests a 32 GB heap because every distinct variant holds a byte row with
     * one entry per sample.
     */
    public static void main(String[] args) throws IOException
    {
        System.out.println("Usage: java -Xmx32g -cp Ralbezo.jar util.CreateSomaticMatrix input_file_path output_file_path [include_synonymous]");
        System.out.println("Input file must have 2 columns: sample_name, path_to_annova_mutations_with_gene_names");
        System.out.println("Optional flag: include_synonymous must be the last argument. If missing, synonymous mutations will be excluded.");
        // The third argument may only be the include_synonymous flag, matched without regard to
        // case.
        if (args.length < 2 || args.length > 3)
        {
            throw new IllegalArgumentException("Invalid number of arguments found. See usage!");
        }
        boolean includeSynoymous = false;
        if (args.length == 3)
        {
            if (!args[2].equalsIgnoreCase("include_synonymous"))
            {
                throw new IllegalArgumentException("Invalid third argument found.\n"
                        + "Expected: include_synonymous or no third argument\n"
                        + "Found: " + args[2]);
            }
            includeSynoymous = true;
        }
        PropertiesFileHandler.verifyOutputFile(args[1], "output_file_path");
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Processing input file: " + args[0]);
        //read all file paths from the input list file
        Set<String> fileSet = new TreeSet<>();
        //mapping between sample names and their files
        Map<String, ArrayList<String>> sampleFileMap = new TreeMap<>();
        //used to maintain same sample order in the output file
        ArrayList<String> samplesNames = new ArrayList<>();
        // Lines starting with '#' are skipped; every other line must have exactly two
        // tab-separated columns.
        BufferedReader fileListReader = new BufferedReader(new FileReader(args[0]));
        String line = fileListReader.readLine();
        int lineNumber = 1;
        while (line != null)
        {
            if (!line.startsWith("#"))
            {
                String[] tokens = line.split("\t");
                if (tokens.length != 2)
                {
                    fileListReader.close();
                    throw new RuntimeException("Invalid number of columns found while reading input file: " + args[0] + "\n"
                            + "At line " + lineNumber + ": " + line + "\nExpected: 2 columns, found: " + tokens.length);
                }
                // Several lines can name the same sample; all of its files are merged into one
                // column of the matrix.
                ArrayList<String> sampleFiles = sampleFileMap.get(tokens[0]);
                if (sampleFiles == null)
                {
                    sampleFiles = new ArrayList<>();
                    sampleFileMap.put(tokens[0], sampleFiles);
                    // Samples are kept in the order they first appear, and this order fixes both
                    // the header columns and the row byte indexes.
                    samplesNames.add(tokens[0]);
                }
                sampleFiles.add(tokens[1]);
                // A duplicate path only triggers a warning; it is still added to the sample list
                // and read again, which sets the same cell to 1.
                if (!fileSet.add(tokens[1]))
                {
                    System.err.println("Warning: duplicated file path found:\n" + tokens[1]);
                }
            }
            line = fileListReader.readLine();
            lineNumber++;
        }
        fileListReader.close();
        //confirm the number of files and samples
        int numberOfSamples = samplesNames.size();
        // Counts distinct paths, which can be fewer than the total list entries.
        int numberOfFiles = fileSet.size();

        System.out.println("" + numberOfFiles + " unique files found belonging to " + numberOfSamples + " unique samples.");
        //read residues from all files
        GetVariantInfoFromVCF.VariantComparator comparator = new GetVariantInfoFromVCF.VariantComparator();
        Map<GetVariantInfoFromVCF.Variant, byte[]> finalResidueMatrix = new TreeMap<>(comparator);

        //process each sample individally
        int sampleCounter = 1;
        for (String sampleName : samplesNames)
        {
            ArrayList<String> sampleFiles = sampleFileMap.get(sampleName);
            System.out.println(TimeMemoryUtil.getTimeStamp() + " Processing sample (" + sampleCounter + " of " + samplesNames.size() + "): " + sampleFiles.size() + " file(s)");
            //iterate over all files for this sample
            for (String filePath : sampleFiles)
            {
                File file = new File(filePath);
                // Missing or unreadable files are skipped without any message, leaving that
                // sample's cells at 0.
                if (!file.isFile() || !file.canRead())
                {
                    //skip inaccessible files
                    continue;
                }
                //add all residues of the file to the final list
                BufferedReader reader = new BufferedReader(new FileReader(file));
                line = reader.readLine();
                // lineNumber is reused from the list-file loop and reset for each data file so
                // warnings report positions within that file.
                lineNumber = 1;

                while (line != null)
                {
                    try
                    {
                        // A null result means the line is not a reportable variant, for example a
                        // synonymous change when the flag is absent.
                        GetVariantInfoFromVCF.Variant residue = GetVariantInfoFromVCF.Variant.fromAnnovaLine(line, includeSynoymous);
                        if (residue != null)
                        {
                            byte[] residueMutations = finalResidueMatrix.get(residue);
                            if (residueMutations == null)
                            {
                                // A new row starts at all zeros, so a sample without the variant
                                // stays 0.
                                residueMutations = new byte[numberOfSamples];
                                finalResidueMatrix.put(residue, residueMutations);
                            }
                            //mark this variant as present
                            residueMutations[sampleCounter - 1] = 1;
                        }
                    }
                    catch (RuntimeException re)
                    {
                        // A bad line produces a warning and is skipped, so one malformed record
                        // does not stop the run.
                        System.err.println("Warning: unable to process variant information at line " + lineNumber + ": " + line + "\n" + "from file: " + file.getPath() + "\nDetails: " + re.getMessage());
                    }
                    line = reader.readLine();
                    lineNumber++;
                }
                reader.close();
            }
            sampleCounter++;
        }
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Writing results to: " + args[1]);
        FileWriter writer = new FileWriter(args[1]);
        //write header line first
        writer.write("Gene\tChromosome\tPosition\tRef\tAlt\tProtein\tMutationType");
        //list all sample names
        for (String sample : samplesNames)
        {
            writer.write("\t" + sample);
        }
        // The header lists seven variant fields followed by one column per sample, in first-seen
        // order.
        writer.write(LINE_SEPARATOR);
        //for each variant, write variant information first (not as an id)
        for (Map.Entry<GetVariantInfoFromVCF.Variant, byte[]> residueEntry : finalResidueMatrix.entrySet())
        {
            // Rows come out in comparator order, with the variant fields written first to match
            // the header.
            writer.write(residueEntry.getKey().toString());
            //then write the variant precence in each sample
            byte[] values = residueEntry.getValue();
            for (byte value : values)
            {
                // Each cell is written as the number 0 or 1.
                writer.write("\t" + value);
            }
            writer.write(LINE_SEPARATOR);
        }
        writer.close();
        System.out.println(TimeMemoryUtil.getTimeStamp() + " CreateSomaticMatrix finished successfully");
    }

    /**
     * Constant representing system's newline character(s).
     */
    public static final String LINE_SEPARATOR = System.lineSeparator();

}
