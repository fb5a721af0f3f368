package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Program to add human missense variant that corresponds to a canine mutation
 * from a residue_file returned by annova. The human variant can be inferred
 * from alignment files between canine and human proteins.
 *
 */
public class AddHumanVariant
{

    /**
     * Class that stores the protein length and its alignment of a canine and
     * human proteins.
     */
    static class AlignmentInfo
    {
        /**
         * Canine protein length
         */
        private int length;
        /**
         * The alignment of canine and human proteins
         */
        private char[][] alignment;

        /**
         * Class constructor specifying protein length and the sequences of the
         * aligned proteins.
         *
         * @param length the canine protein length
         * @param humanSequence a string representing the aligned sequence of
         * the human protein
         * @param canineSequence a string representing the aligned sequence of
         * the canine protein
         */
        public AlignmentInfo(int length, String humanSequence, String canineSequence)
        {
            // Length is the canine residue count, gaps excluded, so every position up to it is
            // reached by the gap-free walk.
            this.length = length;
            // Row 0 holds the human sequence and row 1 the canine sequence; lookups index both
            // rows by the same column, so the two strings must be aligned to equal length.
            this.alignment = new char[][]
            {
                humanSequence.toCharArray(), canineSequence.toCharArray()
            };
        }

        /**
         * @return the canine protein length
         */
        public int getLength()
        {
            return length;
        }

        /**
         * @return the 2D array storing the aligned sequences of the canine and
         * human proteins
         */
        public char[][] getAlignment()
        {
            return alignment;
        }
    }

    /**
     * Main method of the class.
     *
     * @param args command-line arguments. See usage for the use of each
     * argument.
     * @throws IOException if an error occurs while reading alignment annotation
     * files or when creating/modifying output file
     */
    public static void main(String[] args) throws IOException
    {
        // Accepts four required arguments and an optional fifth human annotation file; any other
        // count prints usage and stops before any file is opened.
        if (args.length < 4 || args.length > 5)//too few/ many command-line arguments
        {
            printUsage();
            throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
        }
        //store command-line arguments into respective variables
        String strResidueFile = args[0];

        String strInsertionColumn = args[1];

        String strAlignmentFile = args[2];

        String strOutputFile = args[3];

        String strHumanAnnotationFile = null;
        boolean annotationAvailable = false;
        if (args.length == 5)
        {
            strHumanAnnotationFile = args[4];
            annotationAvailable = true;
        }

        //parse insertion column argument
        int insertionColumn = -1;
        try
        {
            // A non-numeric value leaves insertionColumn at -1, so the following check rejects it
            // alongside zero and negatives.
            insertionColumn = Integer.parseInt(strInsertionColumn);
        }
        catch (NumberFormatException ex)
        {
            //will be handled in the next if statement
        }
        // Column numbers are 1-based; for example "3" inserts the two new columns before the third
        // existing column.
        if (insertionColumn < 1)
        {
            printUsage();
            throw new IllegalArgumentException("Invalid value found for argument insertion_column\n"
                    + "Found: " + strInsertionColumn + "\n"
                    + "Expected: a positive integer");
        }
        Map<String, String> transcriptToGene = null;
        if (annotationAvailable)
        {
            System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading human annotation file...");
            // Only created when an annotation file is given; later lookups into this map are
            // guarded by the same flag, so it is never read while null.
            transcriptToGene = new TreeMap<>();
            //parse human annotation file to map between transcript and gene names
            BufferedReader reader = new BufferedReader(new FileReader(strHumanAnnotationFile));
            String line = reader.readLine();
            int lineNumber = 1;
            while (line != null)
            {
                if (line.startsWith("#"))
                {
                    //skip comments
                    line = reader.readLine();
                    lineNumber++;
                    continue;
                }
                String[] tokens = line.split("\t");
                // GTF rows need at least nine tab-separated columns because the attribute field is
                // read from index 8.
                if (tokens.length < 9)
                {
                    reader.close();
                    throw new RuntimeException("An error occurred while reading human annotation file\n"
                            + "Line " + lineNumber + ": " + line + "\n"
                            + "Error details: Invalid number of columns.\n"
                            + "Expected: 9 or more columns\n"
                            + "Found: " + tokens.length);
                }
                // Only transcript records carry both transcript_id and gene_name, so exon and gene
                // rows are skipped.
                if (tokens[2].equals("transcript"))
                {
                    // Attributes are split on "; ", so the final attribute keeps its trailing
                    // semicolon, which falls outside the quotes and does not affect the value.
                    String[] info = tokens[8].split("; ");
                    String transcriptId = null, geneName = null;
                    // Stops scanning once both identifiers are found; a record missing either one
                    // is ignored.
                    for (int i = 0; i < info.length && (transcriptId == null || geneName == null); ++i)
                    {
                        if (info[i].startsWith("transcript_id"))
                        {
                            // Takes the text between the first pair of quotes, e.g. transcript_id
                            // "ENST0001.2" gives ENST0001.2; an attribute without a quote throws
                            // out of main.
                            transcriptId = info[i].split("\"")[1];
                        }
                        else if (info[i].startsWith("gene_name"))
                        {
                            geneName = info[i].split("\"")[1];
                        }
                    }
                    if (transcriptId != null && geneName != null)
                    {
                        // A later transcript with the same id replaces the earlier gene name. The
                        // id is kept without its version, as it is looked up.
                        transcriptToGene.put(transcriptId.split("\\.")[0], geneName);
                    }
                }
                line = reader.readLine();
                lineNumber++;
            }
            reader.close();
        }

        System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading alignment file...");
        //parse alignment file
        Map<String, ArrayList<AlignmentInfo>> alignmentMap = new TreeMap<>();
        //mapping from gene name to all canine/human protein alignments
        BufferedReader reader = new BufferedReader(new FileReader(strAlignmentFile));
        String line = reader.readLine();
        int lineNumber = 1;
        // Each pass consumes one record pair: a human header with its sequence lines, then a
        // canine header with its sequence lines. The file must begin with a header line.
        while (line != null)
        {
            // Any malformed record ends the program with exit code 1 after the line number and
            // stack trace are printed, so output is never written from a partial alignment map.
            try
            {
                //read information of a single canine vs human alignment section
                String[] tokens = line.split("_");
                //if annotation is not avaialble, this will store transcript id
                //else it will store gene names
                String gene = tokens[0].substring(1);
                StringBuilder humanSequence = new StringBuilder(500);
                //read human sequence
                line = reader.readLine();
                lineNumber++;
                // Sequence lines are concatenated until the next header, which is left in line for
                // the canine step.
                while (line != null && !line.startsWith(">"))
                {
                    humanSequence.append(line);
                    line = reader.readLine();
                    lineNumber++;
                }
                //process dog sequence header
                tokens = line.split("_");
                // Human and canine headers must carry the same key, or the pair is rejected.
                if (!gene.equals(tokens[0].substring(1)))
                {
                    throw new RuntimeException("Dog sequence header is expected with gene name similar to human's gene name.");
                }
                //read canine sequence
                StringBuilder dogSequence = new StringBuilder(humanSequence.length() + 10);
                line = reader.readLine();
                lineNumber++;
                // Stops at the next human header, which the outer loop then processes without
                // another read.
                while (line != null && !line.startsWith(">"))
                {
                    dogSequence.append(line);
                    line = reader.readLine();
                    lineNumber++;
                }

                if (annotationAvailable)
                {
                    //attempt to match to gene name using the transcript id without version
                    String mappedGene = transcriptToGene.get(gene.split("\\.")[0]);
                    if (mappedGene != null)
                    {
                        gene = mappedGene;
                    }
                }

                //store current alignment
                AlignmentInfo alignmentInfo = new AlignmentInfo(dogSequence.toString().replace("-", "").length(), humanSequence.toString(), dogSequence.toString());
                ArrayList<AlignmentInfo> proteinListAlignments = alignmentMap.get(gene);
                if (proteinListAlignments == null)
                {
                    proteinListAlignments = new ArrayList<>();
                    // One gene can hold several alignments; they are tried in file order when
                    // residues are looked up.
                    alignmentMap.put(gene, proteinListAlignments);
                }
                proteinListAlignments.add(alignmentInfo);
            }
            catch (RuntimeException ex)
            {
                reader.close();
                System.err.println("An error occurred while reading alignment file\n"
                        + "Line " + lineNumber + ": " + line + "\n"
                        + "Error details:\n");
                ex.printStackTrace(System.err);
                System.exit(1);
            }
        }
        reader.close();

        System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading residue file and writing output...");
        //parse residue file
        reader = new BufferedReader(new FileReader(strResidueFile));
        FileWriter writer = new FileWriter(strOutputFile);
        //readingMode = 0 means
        //the header line beginning with "Gene" has not been reached yet
        final int PRE_HEADER_MODE = 0;
        //readingMode = 1 means
        //the current line is the header line beginning with "Gene"
        final int HEADER_MODE = 1;
        //readingMode = 2 means
        //all lines after the header line are mutation lines
        final int MUTATION_MODE = 2;

        // Lines before the "Gene" header are copied with placeholder columns, the header gets new
        // column names, and every later line is treated as a mutation.
        int readingMode = PRE_HEADER_MODE;
        line = reader.readLine();
        lineNumber = 1;
        while (line != null)
        {
            //split residue_file line into tokens
            String[] residueFileColumns = line.split("\t");

            // The mode only moves forward, so a second line starting with "Gene" after the header
            // is handled as a mutation line.
            if (readingMode != MUTATION_MODE)
            {
                //switch reading mode when needed
                //if current reading mode was PRE_HEADER_MODE
                //and the current line begins with "Gene"
                if (readingMode == PRE_HEADER_MODE)
                {
                    if (line.startsWith("Gene"))
                    {
                        readingMode = HEADER_MODE;
                    }
                }//if current reading mode was the HEADER_MODE, now switch it to MUTATION_MODE
                else
                {
                    // The header line is processed while the mode is HEADER_MODE, and the mode
                    // advances on the next line.
                    readingMode = MUTATION_MODE;
                }
            }

            //if reading mode is MUTATION_MODE
            if (readingMode == MUTATION_MODE)
            {
                // Mutation lines need at least seven columns because the mutation type is read
                // from index 6.
                if (residueFileColumns.length < 7)
                {
                    reader.close();
                    writer.close();
                    throw new RuntimeException();
                }
                String[] insertedColumns = null;
                String mutationType = residueFileColumns[6];
                // Only lines of this exact type are looked up in the alignments; every other type
                // gets the "Not missense" marker.
                if (mutationType.equals("nonsynonymous SNV"))
                {
                    String gene = residueFileColumns[0];
                    //retrieve alignment information of all alignment regions
                    //(exons?) for this gene
                    ArrayList<AlignmentInfo> alignmentList = alignmentMap.get(gene);
                    // Gene names in the residue file must equal the alignment keys, either as they
                    // appear in the headers or as mapped through the annotation.
                    if (alignmentList == null)
                    {
                        insertedColumns = new String[]
                        {
                            "NA", "No gene alignments"
                        };
                    }
                    else
                    {
                        // The position is parsed but not used further; a non-numeric position
                        // still throws here.
                        int position = Integer.parseInt(residueFileColumns[2]);
                        //get the amino acid varaition information
                        String residueInfo = residueFileColumns[5];
                        //get the canine reference amino acid
                        char dogRefAminoAcid = residueInfo.charAt(0);
                        //get the canine mutated amino acid
                        char dogAltAminoAcid = residueInfo.charAt(residueInfo.length() - 1);
                        //get the protein position/ residue number
                        int proteinPosition = Integer.parseInt(residueInfo.substring(1, residueInfo.length() - 1));
                        //set once an alignment covering this protein position is found
                        boolean alignmentRangeFound = false;
                        //set once the canine reference amino acid is found at this protein position
                        boolean residueMatched = false;

                        //iterate over all alignmnet regions of this gene
                        for (int i = 0; i < alignmentList.size() && !residueMatched; ++i)
                        {
                            //get the current alignment and its information
                            AlignmentInfo alignmentInfo = alignmentList.get(i);
                            //skip processing of this alignment region, if it excludes
                            //the current protein position
                            if (proteinPosition > alignmentInfo.length)
                            {
                                // Alignments too short for the position are skipped; if every
                                // alignment is skipped, the line gets the "No potential protein"
                                // marker.
                                continue;
                            }
                            // At least one alignment covered the position, so a later failure is
                            // reported as a residue mismatch instead.
                            alignmentRangeFound = true;
                            //get the canine sub alignment that might include
                            //the current protein position
                            char[] dogSequence = alignmentInfo.alignment[1];
                            // Counts canine residues while skipping gaps; e.g. in "M-KV", position
                            // 3 (V) is at column 3.
                            int sequenceCounter = 0;
                            boolean exitInnerForLoop = false;
                            //iterate over all alignmnet characters until
                            //advancing until we reach the required protein position
                            for (int sequenceIndex = 0; sequenceIndex < dogSequence.length && !exitInnerForLoop; ++sequenceIndex)
                            {
                                //gaps do not count as protein positions
                                if (dogSequence[sequenceIndex] != '-')
                                {
                                    sequenceCounter++;

                                    if (sequenceCounter == proteinPosition)
                                    {
                                        // The human residue is taken from the same alignment
                                        // column only when the canine reference letter agrees; a
                                        // mismatch moves on to the next alignment.
                                        if (dogSequence[sequenceIndex] == dogRefAminoAcid)
                                        {
                                            residueMatched = true;
                                            //get the aligned human residue
                                            char humanResidue = alignmentInfo.alignment[0][sequenceIndex];
                                            // A gap or any other letter in the human column counts
                                            // as matching neither allele.
                                            String humanMatchCode = "Matches none";
                                            if (humanResidue == dogRefAminoAcid)
                                            {
                                                //human residue matched canine reference
                                                humanMatchCode = "Matches ref";
                                            }
                                            else if (humanResidue == dogAltAminoAcid)
                                            {
                                                //human residue matched canine mutant
                                                humanMatchCode = "Matches alt";
                                            }
                                            insertedColumns = new String[]
                                            {
                                                "" + humanResidue, humanMatchCode
                                            };
                                        }
                                        // Stops scanning this alignment once the target position
                                        // is reached, whether or not the residue matched.
                                        exitInnerForLoop = true;
                                    }
                                }
                            }
                        }
                        if (alignmentRangeFound)
                        {
                            if (!residueMatched)
                            {
                                // The canine reference letter differs at the position in every
                                // alignment long enough to contain it.
                                insertedColumns = new String[]
                                {
                                    "NA", "No matching residues"
                                };
                            }
                        }
                        else
                        {
                            // No alignment for this gene was long enough to contain the position.
                            insertedColumns = new String[]
                            {
                                "NA", "No potential protein"
                            };
                        }
                    }
                }
                else
                {
                    //current mutation was not missense
                    insertedColumns = new String[]
                    {
                        "NA", "Not missense"
                    };
                }
                //insert data at the insertion column in the output file
                MergeVEPResults.writeOutputLine(writer, residueFileColumns, insertedColumns, insertionColumn);
            }
            else if (readingMode == PRE_HEADER_MODE)
            {
                //lines before the header repeat their first column
                String[] insertedColumns = new String[]
                {
                    residueFileColumns[0], residueFileColumns[0]
                };
                // Assumes the line is non-empty; split always yields at least one element, so
                // index 0 exists.
                MergeVEPResults.writeOutputLine(writer, residueFileColumns, insertedColumns, insertionColumn);
            }
            else
            {
                //header line: insert the names of the new columns
                String[] insertedColumns = new String[]
                {
                    "Human_var", "Human_var_comment"
                };
                MergeVEPResults.writeOutputLine(writer, residueFileColumns, insertedColumns, insertionColumn);
            }

            //advance to the next line
            line = reader.readLine();
            lineNumber++;
        }
        //close resources
        reader.close();
        writer.close();
        System.out.println(TimeMemoryUtil.getTimeStamp() + " Program completed successfully...");
    }

    /**
     * Prints usage information of this class.
     */
    private static void printUsage()
    {
        System.out.println(
                "####################################################################################################################");
        System.out.println(
                "## Usage: java -cp Ralbezo.jar util.AddHumanVariant residue_file insertion_column                               ##");
        System.out.println(
                "##                                alignment_file output_file [human_annotation]                                   ##");
        System.out.println(
                "## Commad line arguments:                                                                                         ##");
        System.out.println(
                "##    residue_file:      path to residue_file                                                                     ##");
        System.out.println(
                "##    insertion_column:  column number before which human variant should be inserted (larger than or equal to 1)  ##");
        System.out.println(
                "##                       If larger than the actual number of columns in residue_file, the human variant will be   ##");
        System.out.println(
                "##                       appended to the end in the output file.                                                  ##");
        System.out.println(
                "##    alignment_file:    path to human dog protein alignment from which the human variant should be inferred      ##");
        System.out.println(
                "##    output_file:       output of all information in residue_file in addition to the human variant               ##");
        System.out.println(
                "##    human_annotation:  Optional GTF-format human genome annotation needed if sequence ids in the alignment      ##");
        System.out.println(
                "##                       file are ensembl transcript ids instead of gene names                                    ##");
        System.out.println(
                "####################################################################################################################");
    }

    /**
     * Constant representing system's newline character(s).
     */
    public static final String LINE_SEPARATOR = System.lineSeparator();
}
