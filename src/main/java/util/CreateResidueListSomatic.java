/*
 * Reads a two-column list of samples and annotation-file paths, gathers the variants from every
 * listed file, and writes the sorted, deduplicated variants one per line with no sample matrix.
 * Only the path column is used, and the paths go into a sorted set first, so a path listed twice
 * is read once, in path order. Each readable file is parsed by
 * CreateVariantList.populateNewResidues into its own set, which is then merged into the shared
 * result set ordered by GetVariantInfoFromVCF.VariantComparator.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public class CreateResidueListSomatic
{
    public static void main(String[] args) throws IOException
    {
        // Usage is printed on every run, before the arguments are checked.
        System.out.println("Usage: java -cp Ralbezo.jar util.CreateResidueListSomatic input_file_path output_file_path [include_synonymous]");
        System.out.println("Input file must have 2 columns: sample_name, path_to_annova_mutations_with_gene_names");
        System.out.println("Optional flag: include_synonymous must be the last argument. If missing, synonymous mutations will be excluded.");
        if (args.length < 2 || args.length > 3)
        {
            throw new IllegalArgumentException("Invalid number of arguments found. See usage!");
        }
        boolean includeSynoymous = false;
        if (args.length == 3)
        {
            // Only this flag, in any letter case, is accepted as a third argument; any other value
            // stops the program.
            if (!args[2].equalsIgnoreCase("include_synonymous"))
            {
                throw new IllegalArgumentException("Invalid third argument found.\n"
                        + "Expected: include_synonymous or no third argument\n"
                        + "Found: " + args[2]);
            }
            includeSynoymous = true;
        }
        // The output path is checked before any input file is opened.
        PropertiesFileHandler.verifyOutputFile(args[1], "output_file_path");
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Processing input file: " + args[0]);
        //read all file paths from the input list file
        Set<String> fileSet = new TreeSet<>();
        BufferedReader fileListReader = new BufferedReader(new FileReader(args[0]));
        String line = fileListReader.readLine();
        int lineNumber = 1;
        while (line != null)
        {
            if (!line.startsWith("#"))
            {
                String[] tokens = line.split("\t");
                // Lines starting with "#" are skipped, but a blank line splits into one token and
                // stops the program here.
                if (tokens.length != 2)
                {
                    fileListReader.close();
                    throw new RuntimeException("Invalid number of columns found while reading input file: " + args[0] + "\n"
                            + "At line " + lineNumber + ": " + line + "\nExpected: 2 columns, found: " + tokens.length);
                }
                // A repeated path only triggers a warning; the set keeps one copy.
                if (!fileSet.add(tokens[1]))
                {
                    System.err.println("Warning: duplicated file path found:\n" + tokens[1]);
                }
            }
            line = fileListReader.readLine();
            lineNumber++;
        }
        fileListReader.close();
        //read residues from all files
        GetVariantInfoFromVCF.VariantComparator comparator = new GetVariantInfoFromVCF.VariantComparator();
        // Variants the comparator treats as equal collapse into one entry.
        Set<GetVariantInfoFromVCF.Variant> finalResidueList = new TreeSet<>(comparator);

        //process each file individually
        int fileCounter = 1;
        for (String filePath : fileSet)
        {
            System.out.println(TimeMemoryUtil.getTimeStamp() + " Processing file (" + fileCounter + " of " + fileSet.size() + "): " + filePath);
            File file = new File(filePath);
            if (file.isFile() && file.canRead())
            {
                //collect all residues in this file which are compatible with inputs
                //format
                Set<GetVariantInfoFromVCF.Variant> fileResidues = new TreeSet<>(comparator);
                // The list built from earlier files is passed in before this file's residues are
                // merged into it.
                CreateVariantList.populateNewResidues(file, finalResidueList, null, fileResidues, includeSynoymous);
                for (GetVariantInfoFromVCF.Variant residue : fileResidues)
                {
                    finalResidueList.add(residue);
                }
            }
            else
            {
                // The counter still advances after a skipped file, so progress reads "k of n" over
                // all paths.
                System.out.println("Skipping file " + filePath + " because it doesn't exist or no read access to it.");
            }
            fileCounter++;
        }
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Writing results to: " + args[1]);
        FileWriter writer = new FileWriter(args[1]);
        //no matrix just the mutations
        for (GetVariantInfoFromVCF.Variant residue : finalResidueList)
        {
            // No header line is written, only each variant's text form.
            writer.write(residue.toString());
            writer.write(CreateVariantList.LINE_SEPARATOR);
        }
        writer.close();
        System.out.println(TimeMemoryUtil.getTimeStamp() + " CreateResidueListSomatic finished successfully");
    }

}
