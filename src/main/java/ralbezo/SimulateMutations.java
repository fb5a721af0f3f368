/*
 * Simulates somatic mutation matrices from the command line. main checks six arguments, then reads
 * per-sample mutation totals, per-sample callable base counts and a real 0/1 mutation matrix. From
 * these it works out, for each sample, the chance that at least one mutation lands on each gene
 * (gene mode) or on one base (residue mode), and turns those chances into running sums over the
 * samples. Each simulation draws, for each column, as many distinct samples as that real column
 * had 1s, weighted by those chances, and writes the resulting matrix. Columns whose chances are
 * zero in every sample stay unmutated. The sample order of the matrix file fixes the row order of
 * every array and of the output.
 */
package ralbezo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Simulates somatic mutations
 */

public class SimulateMutations {

    /**
     * Each type code is also the position of its accepted argument text in SIMULATION_TYPES, so
     * the two must stay in step.
     */
    public static final int SIMULATION_TYPE_GENE = 0;
    public static final int SIMULATION_TYPE_RESIDUE = 1;

    /*
     * Accepted values of the simulation_type argument
     */
    public static final String[] SIMULATION_TYPES = new String[]{"gene", "residue"};

    /**
     * Used only for lines written to the output file; the console and error messages use "\n"
     * instead.
     */
    public static final String LINE_SEPARATOR = System.lineSeparator();

/**
 * Main function
 * Simulates somatic mutations
 * @param args command-line arguments:
 *             simulation_type: gene or residue
 *             number_of_simulations: integer between 1 and 100,000
 *             mutation_counts_file: string - a file containing the real mutation counts
 *             callable_counts_file: a file containing the callable base counts of whole exome and each
 *                                                       gene of interest for each sample
 *             mutation_matrix_file: string - a file containing the real mutation matrix
 *             output_file: string - the output file to write the simualtion results
 */
    public static void main(String[] args) throws IOException {
        /*
         * Validate number and values of command-line arguments
         */
        if (args.length != 6) {
            // The usage text goes to standard output before the exception, so the caller sees the
            // expected arguments even though the run stops.
            printUsage();
            throw new IllegalArgumentException("Invalid number of command-line arguments. See usage above");
        }
        // The value -1 never survives: one of the branches below either sets a valid type or
        // throws. The match ignores case, so "Gene" or "RESIDUE" are accepted.
        int simulationType = -1;
        if (args[0].equalsIgnoreCase(SIMULATION_TYPES[SIMULATION_TYPE_GENE])) {
            simulationType = SIMULATION_TYPE_GENE;
        } else if (args[0].equalsIgnoreCase(SIMULATION_TYPES[SIMULATION_TYPE_RESIDUE])) {
            simulationType = SIMULATION_TYPE_RESIDUE;
        } else {
            throw new IllegalArgumentException("Invalid value passed for simulation_type\n" +
                    "Expected: " + SIMULATION_TYPES[SIMULATION_TYPE_GENE] + " or " + SIMULATION_TYPES[SIMULATION_TYPE_RESIDUE]+"\n" +
                    "Found: " + args[0]);
        }
        // The range check throws NumberFormatException on purpose, so an out-of-range value such
        // as 0 or 200000 reaches the same catch and message as non-numeric text like "ten".
        int numberOfSimulations = 0;
        try {
            numberOfSimulations = Integer.parseInt(args[1]);
            if (numberOfSimulations < 1 || numberOfSimulations > 100000) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException nfe) {
            throw new NumberFormatException("Invalid value passed for number_of_simulations\n" +
                    "Expected: an integer between 1 and 100,000\n" +
                    "Found: " + args[1]);
        }
        String mutCountsFile = args[2];
        String callableCountsFile = args[3];
        String mutationMatrixFile = args[4];
        String outputFile = args[5];
        /*
         * Read the file containing sample names and actual number of mutations for each sample
         */
        //sample names with number of mutations for this analysis
        Map<String, Integer> mutationCounts = new TreeMap<>();
        String line;
        String[] tokens;
        int numberOfMutations;
        // Each reader is closed before any RuntimeException is rethrown, so a bad line does not
        // leave the file open.
        BufferedReader reader = new BufferedReader(new FileReader(mutCountsFile));
        line = reader.readLine();
        int lineNumber = 1;
        try {
            while (line != null) {
                //Skip comment lines or blankline
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    // Only the first two tab-separated columns are used; any further columns on a
                    // line are ignored.
                    tokens = line.split("\t");
                    if (tokens.length < 2) {
                        throw new RuntimeException("Error occurred while reading mutation_counts_file: " + mutCountsFile + "\n" +
                                "at Line " + lineNumber + ": " + line + "\n" +
                                "Error details: line must be a tab-delimited string with first two columns as below:\n" +
                                "Column 1: Sample name or id       Column 2: number of somatic mutations");
                    }
                    // A sample listed twice is rejected rather than letting the later count
                    // silently replace the earlier one in the map.
                    if (mutationCounts.containsKey(tokens[0])) {
                        throw new RuntimeException("Error occurred while reading mutation_counts_file: " + mutCountsFile + "\n" +
                                "at Line " + lineNumber + ": " + line + "\n" +
                                "Error details: duplicate sample name or id: " + tokens[0]);
                    } else {
                        //parse and validate number of mutations
                        numberOfMutations = 0;
                        try {
                            // Zero is a valid count and only negative values are refused. Such a
                            // sample's at-least-one-event probability comes out as 1 - x^0 = 0, so
                            // it is never drawn unless every sample must be.
                            numberOfMutations = Integer.parseInt(tokens[1]);
                            if (numberOfMutations < 0) {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException nfe) {
                            throw new RuntimeException("Error occurred while reading mutation_counts_file: " + mutCountsFile + "\n" +
                                    "at Line " + lineNumber + ": " + line + "\n" +
                                    "Error details: invalid value found for number of somatic mutations\n" +
                                    "Expected: a non-negative integer\n" +
                                    "Found: " + tokens[1]);
                        }
                        mutationCounts.put(tokens[0], numberOfMutations);
                    }
                }
                lineNumber++;
                line = reader.readLine();
            }
        } catch (RuntimeException ex) {
            reader.close();
            throw ex;
        }
        reader.close();
        /*
         * Read the callable_counts_file containing callable base counts of whole exome and each
         * gene of interest for each sample. This file must have a header of the form:
         * #Sample Whole Exome GENE1 GENE2 GENE3 ...
         */
        //Callable base counts per gene of interest for each sample
        Map<String, int[]> callableCounts = new TreeMap<>();
        ArrayList<String> geneNamesForCallableCounts = new ArrayList<>();
        String[] header;
        Set<String> uniqueGeneNames = new TreeSet<>();
        // Unlike the mutation counts file, this file's first line is always treated as the header
        // and no later line is skipped as a comment or blank. The header's first column is not
        // checked, only the second.
        reader = new BufferedReader(new FileReader(callableCountsFile));
        line = reader.readLine();
        lineNumber = 1;
        try {
            //validate the file header
            header = line.split("\t");
            if (header.length < 3) {
                throw new RuntimeException("Error occurred while reading callable_counts_file: " + callableCountsFile + "\n" +
                        "at Line " + lineNumber + ": " + line + "\n" +
                        "Error details: File header specifies too few columns\n" +
                        "Expected number of columns: at least 3\n" +
                        "Found: " + header.length);
            } else {
                if (!header[1].equals("Whole Exome")) {
                    throw new RuntimeException("Error occurred while reading callable_counts_file: " + callableCountsFile + "\n" +
                            "at Line " + lineNumber + ": " + line + "\n" +
                            "Error details: File header second column is not valid\n" +
                            "Expected column name: " + "Whole Exome" + "\n" +
                            "Found: " + header[1]);
                }
                // Gene names are kept in header order. That order fixes where each gene's count
                // sits in the per-sample arrays: the k-th gene (1-based) is stored at index k.
                for(int i = 2; i < header.length; i++) {
                    if (!uniqueGeneNames.add(header[i])) {
                        throw new RuntimeException("Error occurred while reading callable_counts_file: " + callableCountsFile + "\n" +
                                "at Line " + lineNumber + ": " + line + "\n" +
                                "Error details: duplicate gene name "  + header[i] + " found at column " + (i + 1));
                    } else {
                        geneNamesForCallableCounts.add(header[i]);
                    }
                }
            }
            lineNumber++;
            line = reader.readLine();
            while (line != null) {
                // A data row must have exactly one sample column, one whole-exome column and one
                // column per header gene, so every stored array has the same length.
                tokens = line.split("\t");
                //check correct number of columns
                if (tokens.length != geneNamesForCallableCounts.size() + 2) {
                    throw new RuntimeException("Error occurred while reading callable_counts_file: " + callableCountsFile + "\n" +
                            "at Line " + lineNumber + ": " + line + "\n" +
                            "Error details: invalid number of columns\n" +
                            "Expected number of columns: " + (geneNamesForCallableCounts.size() + 2) + "\n" +
                            "Found: " + tokens.length);
                }
                // check for duplicate sample name
                if (callableCounts.containsKey(tokens[0])) {
                    throw new RuntimeException("Error occurred while reading callable_counts_file: " + callableCountsFile + "\n" +
                            "at Line " + lineNumber + ": " + line + "\n" +
                            "Error details: duplicate sample name or id " + tokens[0] + " found");
                } else {
                    int count = 0;
                    // Index 0 holds the whole-exome count and index k holds the k-th header gene.
                    // For example, the header "#Sample, Whole Exome, GENE1, GENE2" and the row
                    // "S1, 30000000, 1200, 600" give {30000000, 1200, 600}.
                    int[] counts = new int[geneNamesForCallableCounts.size() + 1];
                    for (int i = 1; i < tokens.length; i++) {
                        try {
                            count = Integer.parseInt(tokens[i]);
                            if (count < 0) {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException nfe) {
                            throw new RuntimeException("Error occurred while reading callable_counts_file: " + callableCountsFile + "\n" +
                                    "at Line " + lineNumber + ": " + line + "\n" +
                                    "Error details: column " + (i + 1) + " has invalid base count\n" +
                                    "Value expected: non-negative integer\n" +
                                    "Found: " + tokens[i]);
                        }
                        // The loop starts at column 1 to skip the sample name, so i-1 shifts each
                        // count down into the array.
                        counts[i-1] = count;
                    }
                    callableCounts.put(tokens[0], counts);
                }
                lineNumber++;
                line = reader.readLine();
            }
        } catch (RuntimeException ex) {
            reader.close();
            throw ex;
        }
        reader.close();
        /*
         * Read the matrix_file containing mutation matrix to infer actual mutation frequencies
         * per gene of interest for each sample
         */
        //gene names with mutation frequencies
        Map<String, Integer> geneMutationFrequencies = new TreeMap<>();
        // The list sizes here are only capacity hints. The lists grow to however many samples and
        // genes the matrix file actually contains.
        ArrayList<String> sampleNamesForMutationMatrix = new ArrayList<>(mutationCounts.size());
        ArrayList<String> geneNamesForMutationMatrix = new ArrayList<>(geneNamesForCallableCounts.size());
        int[] mutationCountsPerGene;
        reader = new BufferedReader(new FileReader(mutationMatrixFile));
        line = reader.readLine();
        lineNumber = 1;
        try {
            //check matrix file header
            uniqueGeneNames = new TreeSet<>();
            header = line.split("\t");
            if (header.length < 2) {
                throw new RuntimeException("Error occurred while reading mutation_matrix_file: " + mutationMatrixFile + "\n" +
                        "at Line " + lineNumber + ": " + line + "\n" +
                        "Error details: File header specifies too few columns\n" +
                        "Expected number of columns: at least 2\n" +
                        "Found: " + header.length);
            } else {
                // Every column after the first is a gene or residue name. In residue mode these
                // names are never matched against the callable counts header.
                for(int i = 1; i < header.length; i++) {
                    if (!uniqueGeneNames.add(header[i])) {
                        throw new RuntimeException("Error occurred while reading mutation_matrix_file: " + mutationMatrixFile + "\n" +
                                "at Line " + lineNumber + ": " + line + "\n" +
                                "Error details: duplicate gene name "  + header[i] + " found");
                    } else {
                        geneNamesForMutationMatrix.add(header[i]);
                    }
                }
            }
            uniqueGeneNames.clear();
            uniqueGeneNames = null;
            // One tally per matrix column, in header order, summed across all sample rows below.
            mutationCountsPerGene = new int[geneNamesForMutationMatrix.size()];
            //sample names with mutation flag for each gene of interest
            Set<String> uniqueSampleNames = new TreeSet<>();
            lineNumber++;
            line = reader.readLine();
            int count;
            while (line != null) {
                tokens = line.split("\t");
                //check correct number of columns
                if (tokens.length != mutationCountsPerGene.length+1) {
                    throw new RuntimeException("Error occurred while reading mutation_matrix_file: " + mutationMatrixFile + "\n" +
                            "at Line " + lineNumber + ": " + line + "\n" +
                            "Error details: invalid number of columns\n" +
                            "Expected number of columns: " + (mutationCountsPerGene.length+1) + "\n" +
                            "Found: " + tokens.length);
                }
                if (!uniqueSampleNames.add(tokens[0])) {
                    throw new RuntimeException("Error occurred while reading mutation_matrix_file: " + mutationMatrixFile + "\n" +
                            "at Line " + lineNumber + ": " + line + "\n" +
                            "Error details: duplicate sample name or id " + tokens[0] + " found");
                }
                // This list fixes the row order of the probability arrays, the running sums and
                // every simulated matrix written to the output.
                sampleNamesForMutationMatrix.add(tokens[0]);
                for(int i = 1; i < tokens.length; i++) {
                    try {
                        count = Integer.parseInt(tokens[i]);
                        // Only 0 and 1 are accepted, so each tally counts mutated samples, not
                        // mutation events. For example, a column reading 1, 0, 1 tallies to 2.
                        if (count < 0 || count > 1) {
                            throw new NumberFormatException();
                        }
                        mutationCountsPerGene[i-1] += count;
                    } catch (NumberFormatException nfe) {
                        throw new RuntimeException("Error occurred while reading mutation_matrix_file: " + mutationMatrixFile + "\n" +
                                "at Line " + lineNumber + ": " + line + "\n" +
                                "Error details: column " + (i + 1) + " has invalid mutation flag\n" +
                                "Value expected: 0 or 1\n" +
                                "Found: " + tokens[i]);
                    }
                }
                lineNumber++;
                line = reader.readLine();
            }
            // Closed here on success. The catch below closes it instead when a line is rejected.
            reader.close();
            // Column names were checked for duplicates, so each gene gets exactly one entry: the
            // number of real samples in which it is mutated.
            for(int i = 0; i < mutationCountsPerGene.length; i++) {
                geneMutationFrequencies.put(geneNamesForMutationMatrix.get(i), mutationCountsPerGene[i]);
            }
        } catch (RuntimeException ex) {
            reader.close();
            throw ex;
        }
        mutationCountsPerGene = null;
        System.out.println("Finished reading input files");
        /*
         * Compute mutation probabilities and their cumulative sums over the samples
         */
        float[][] actualProbabilityMatrixGenes = null;
        double[][] cumulativeTransformationGenes = null;
        double[] cumulativeTransformationResidues = null;
        if (simulationType == SIMULATION_TYPE_GENE) {
            // The casts rely on the fixed layout of the returned pair: per-sample probabilities at
            // index 0 and running sums at index 1.
            Object[] probabilityMatrices = getGeneMutationProbabilities(mutationCounts, callableCounts, geneNamesForCallableCounts,
                    sampleNamesForMutationMatrix, geneNamesForMutationMatrix);
            actualProbabilityMatrixGenes = (float[][]) probabilityMatrices[0];
            // In gene mode the sample-by-gene probabilities are printed to the console before any
            // simulation starts, and are not used afterwards.
            printActualProbabilityMatrix(actualProbabilityMatrixGenes, sampleNamesForMutationMatrix, geneNamesForMutationMatrix);
            cumulativeTransformationGenes = (double[][]) probabilityMatrices[1];
        } else {
            Object[] probabilityMatrices = getResidueMutationProbabilities(mutationCounts, callableCounts,
                    sampleNamesForMutationMatrix, geneNamesForMutationMatrix);
            // Residue mode keeps only the running sums. The same array weights the draw for every
            // residue column, because each base has the same chance within a sample.
            cumulativeTransformationResidues = (double[]) probabilityMatrices[1];
        }
        /*
         * Start running the simulations
         */
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
        // The generator is not seeded, so two runs with the same inputs give different matrices.
        Random random = new Random();
        // The output file is opened only after all inputs have been read and checked, so an input
        // error never creates or truncates it.
        FileWriter writer = new FileWriter(outputFile);
        int[][] mutationMatrix;
        //Run the simulations
        for(int i = 0; i < numberOfSimulations; i++) {
            System.out.println("Running simulation " + (i+1) + " of "+ numberOfSimulations + " at " + dateFormat.format(new GregorianCalendar().getTime()));
            writer.write("Simulation " + (i+1) + " results" + LINE_SEPARATOR);
            writer.write("Sample name");
            for(String gene:geneNamesForMutationMatrix) {
                writer.write("\t" + gene);
            }
            writer.write(LINE_SEPARATOR);
            // A fresh all-zero matrix per simulation, so no marks carry over from one simulation
            // to the next.
            mutationMatrix = new int[sampleNamesForMutationMatrix.size()][geneNamesForMutationMatrix.size()];
            for(int j = 0; j < geneNamesForMutationMatrix.size(); j++) {
                String gene = geneNamesForMutationMatrix.get(j);
                int[] mutatedSampleIndices = null;
                if (simulationType == SIMULATION_TYPE_GENE) {
                    // A gene left out for missing callable counts has all-zero running sums, so
                    // no sample can be drawn and the gene gets no mutations.
                    if (cumulativeTransformationGenes[j][sampleNamesForMutationMatrix.size() - 1] == 0) {
                        continue;
                    }
                    // The number of samples drawn is the gene's real column total. That total
                    // can't exceed the sample count, since it is a sum of 0/1 flags over those
                    // same samples, so the draw's size check is not tripped from here.
                    mutatedSampleIndices = simulateGeneOrResidueMutations(geneMutationFrequencies.get(gene),
                            cumulativeTransformationGenes[j], random);
                } else {
                    mutatedSampleIndices = simulateGeneOrResidueMutations(geneMutationFrequencies.get(gene),
                            cumulativeTransformationResidues, random);
                }
                // Drawn indices are distinct, so the simulated column ends up with exactly as many
                // 1s as were drawn.
                for(int sampleIndex:mutatedSampleIndices) {
                    mutationMatrix[sampleIndex][j] = 1;
                }
            }
            // Rows are written in matrix-file order, one tab-separated 0/1 flag per gene, with
            // skipped genes left as 0.
            for(int sampleIndex=0; sampleIndex < mutationMatrix.length; sampleIndex++) {
                writer.write(sampleNamesForMutationMatrix.get(sampleIndex));
                for(int mutation:mutationMatrix[sampleIndex]) {
                    writer.write("\t" + mutation);
                }
                writer.write(LINE_SEPARATOR);
            }
            // A blank line separates this simulation's matrix from the next one's "Simulation n
            // results" line.
            writer.write(LINE_SEPARATOR);
        }
        writer.close();
    }

    /**
     * Draws numberOfMutations distinct sample indices without replacement, each draw weighted by
     * the samples still in play, given running sums of their weights. Asking for more indices than
     * there are samples throws. Asking for exactly that many returns 0..n-1 in order, whatever the
     * weights. Asking for zero returns an empty array. Otherwise each draw picks a uniform point
     * below the current total and scans for the first running sum at or above it. It then removes
     * that sample and subtracts its weight from every later sum, so the remaining sums again
     * describe only the samples left.
     */
    public static int[] simulateGeneOrResidueMutations(int numberOfMutations, double[] cumulativeProbabilities, Random random) {
        if (numberOfMutations > cumulativeProbabilities.length) {
            throw new RuntimeException("Unexpected program behavior: more mutations for a gene to be simulated than the number of samples\n" +
                    "Number of mutations to be simulated: " + numberOfMutations + "\n" +
                    "Number of samples: " + cumulativeProbabilities.length);
        }
        if (numberOfMutations == cumulativeProbabilities.length) {
            int[] result = new int[numberOfMutations];
            for (int i = 0; i < numberOfMutations; i++ ) {
                result[i] = i;
            }
            return result;
        }
        // Parallel lists map each position in the shrinking sum list back to the original sample
        // index. Removing an entry from both keeps them aligned.
        ArrayList<Integer> sampleIndices = new ArrayList<>(cumulativeProbabilities.length);
        ArrayList<Double> cumulativeProbabilitiesAsList =  new ArrayList<>(cumulativeProbabilities.length);
        for(int i=0; i < cumulativeProbabilities.length; i++) {
            sampleIndices.add(i);
            cumulativeProbabilitiesAsList.add(cumulativeProbabilities[i]);
        }
        int[] result = new int[numberOfMutations];
        double drawSample, probBeforeDrawn, probAfterDrawn;
        int sampleIndex, listIndex, j;
        double newValue, drawnProbability;
        for (int i = 0; i < numberOfMutations; i++) {
            //draw from a uniform distribution with the range of [0, totalCumulativeProbability]
            drawSample = random.nextDouble() * cumulativeProbabilitiesAsList.get(cumulativeProbabilitiesAsList.size() - 1);
            listIndex = 0;
            sampleIndex = sampleIndices.get(0);
            probBeforeDrawn = 0;
            probAfterDrawn = cumulativeProbabilitiesAsList.get(0);
            // Linear scan: the point falls on the first sample whose running sum is not below it.
            // For weights 0.2, 0.5, 0.3 the sums are 0.2, 0.7, 1.0, and a point of 0.45 passes 0.2
            // and stops at 0.7, selecting sample 1.
            while(drawSample > probAfterDrawn) {
                listIndex++;
                sampleIndex = sampleIndices.get(listIndex);
                probBeforeDrawn = probAfterDrawn;
                probAfterDrawn = cumulativeProbabilitiesAsList.get(listIndex);
            }
            result[i] = sampleIndex;
            // After the last draw the lists are not needed again, so the update is skipped.
            if (i < numberOfMutations - 1) {
                // The drawn sample's own weight is the gap between its running sum and the one
                // before it. In the example above that is 0.7 - 0.2 = 0.5, and the remaining sums
                // become 0.2 and 0.5 for samples 0 and 2.
                drawnProbability = probAfterDrawn - probBeforeDrawn;
                for (j = listIndex + 1; j < cumulativeProbabilitiesAsList.size(); j++) {
                    newValue = cumulativeProbabilitiesAsList.get(j) - drawnProbability;
                    cumulativeProbabilitiesAsList.set(j, newValue);
                }
                sampleIndices.remove(listIndex);
                cumulativeProbabilitiesAsList.remove(listIndex);
            }
        }
        return result;
    }

    /**
     * Prints the sample-by-gene probability matrix to standard output as tab-separated text with
     * four decimals. It first checks that its row and column counts match the given sample and
     * gene lists and throws if they disagree. Reading row 0 for the column check assumes at least
     * one sample row.
     */
    public static void printActualProbabilityMatrix(float[][] actualProbabilityMatrix, ArrayList<String> sampleNamesForMutationMatrix,
                                                    ArrayList<String> geneNamesForMutationMatrix) {
        if (actualProbabilityMatrix.length != sampleNamesForMutationMatrix.size()) {
            throw new RuntimeException("Unexpected program behavior: probability matrix dimension doesn't agree with number of samples");
        }
        if (actualProbabilityMatrix[0].length != geneNamesForMutationMatrix.size()) {
            throw new RuntimeException("Unexpected program behavior: probability matrix dimension doesn't agree with number of genes");
        }
        System.out.println("Mutation probability matrix");
        System.out.print("Sample name");
        for (String gene:geneNamesForMutationMatrix) {
            System.out.print("\t" + gene);
        }
        System.out.println();
        for(int i = 0; i < sampleNamesForMutationMatrix.size(); i++) {
            System.out.print(sampleNamesForMutationMatrix.get(i));
            for(int j = 0; j < geneNamesForMutationMatrix.size(); j++) {
                System.out.print("\t" + String.format("%.4f", actualProbabilityMatrix[i][j]));
            }
            System.out.println();
        }
    }

    /**
     * Places mutationCount mutations on distinct, uniformly chosen callable positions of one
     * sample's exome and flags each gene hit at least once. callableCounts[0] is the exome size
     * and the later entries are gene sizes. The positions are split so that the first gene's bases
     * come first, then the next gene's, and any remaining positions belong to no gene. For {10, 2,
     * 3}, positions 0-1 map to gene 1, 2-4 to gene 2 and 5-9 to none. The result has one 0/1 flag
     * per gene. The loop counts only new positions, so mutationCount must not exceed
     * callableCounts[0].
     */
    public static int[] simulateSampleSomaticMutations(int mutationCount, int[] callableCounts, Random random) {
        int[] result = new int[callableCounts.length-1];
        boolean[] callableBases = new boolean[callableCounts[0]];
        int[] callableIndex = new int[callableCounts[0]];
        int index = 0;
        for (int i = 1; i < callableCounts.length; i++) {
            int geneCallableCount = callableCounts[i];
            for (int j = 0; j < geneCallableCount; j++) {
                // Positions left at the default 0 lie outside every gene, which is why only
                // indices above 0 set a flag below.
                callableIndex[index] = i;
                index++;
            }
        }
        int randomInt;
        int geneIndex;
        int numberOfSimulatedMutations = 0;
        while(numberOfSimulatedMutations < mutationCount) {
            randomInt = random.nextInt(callableBases.length);
            // A position already hit is redrawn, not counted, so the loop ends after mutationCount
            // distinct positions.
            if (!callableBases[randomInt]) {
                callableBases[randomInt] = true;
                geneIndex = callableIndex[randomInt];
                if (geneIndex > 0) {
                    result[geneIndex-1] = 1;
                }
                numberOfSimulatedMutations++;
            }
        }
        return result;
    }

    /**
     * Builds, for each matrix sample and gene, the chance that at least one of the sample's
     * mutations falls in the gene. It also builds per-gene running sums of those chances over the
     * samples for the weighted draw. Every matrix sample must appear in both count maps or it
     * throws. Samples found only in the count files are ignored. Matrix genes missing from the
     * callable counts header are warned about and keep probability 0.
     */
    public static Object[] getGeneMutationProbabilities(Map<String, Integer> mutationCounts, Map<String, int[]> callableCounts,
                                                    ArrayList<String> geneNamesForCallableCounts, ArrayList<String> sampleNamesForMutationMatrix,
                                                    ArrayList<String> geneNamesForMutationMatrix) {
        Map<String, Integer> callableCountsGeneIndices = new TreeMap<>();
        for(int i = 0; i < geneNamesForCallableCounts.size(); i++) {
            // Stored as i+1 because index 0 of each sample's count array holds the whole-exome
            // count.
            callableCountsGeneIndices.put(geneNamesForCallableCounts.get(i), i+1);
        }
        String gene;
        int[] callableCountsGeneIndicesAsArray = new int[geneNamesForMutationMatrix.size()];
        for (int i = 0; i < callableCountsGeneIndicesAsArray.length; i++) {
            gene = geneNamesForMutationMatrix.get(i);
            if (!callableCountsGeneIndices.containsKey(gene)) {
                // -1 marks a gene with no callable counts. The probability loop skips it, so its
                // chances stay 0.
                callableCountsGeneIndicesAsArray[i] = -1;
                System.out.println("Warning: Gene " + gene + " will be excluded from the simulation because it is missing from callable_counts_file");
            } else {
                callableCountsGeneIndicesAsArray[i] = callableCountsGeneIndices.get(gene);
            }
        }
        int[] mutationCountsAsArray = new int[sampleNamesForMutationMatrix.size()];
        int[][] callableCountsAsArray= new int[sampleNamesForMutationMatrix.size()][];
        String sample;
        for (int i = 0; i < sampleNamesForMutationMatrix.size(); i++) {
            sample = sampleNamesForMutationMatrix.get(i);
            if (!mutationCounts.containsKey(sample)) {
                throw new RuntimeException("Error: Can't perform simulation because sample " + sample + " found in mutation_matrix_file is missing from mutation_counts_file\n" +
                        "Necessary information to run the simulation is missing.");
            } else {
                mutationCountsAsArray[i] = mutationCounts.get(sample);
            }
            callableCountsAsArray[i] = callableCounts.get(sample);
            if (callableCountsAsArray[i] == null) {
                throw new RuntimeException("Error: Can't perform simulation because sample " + sample + " found in mutation_matrix_file is missing from callable_counts_file\n" +
                        "Necessary information to run the simulation is missing.");
            }
        }
        float[][] actualMutationProbabilities = new float[sampleNamesForMutationMatrix.size()][geneNamesForMutationMatrix.size()];
        int sampleMutCount;
        double wholeExomeCallable, geneCallable, atLeastOneEventProb, singleEventProbability;
        for (int i = 0; i < sampleNamesForMutationMatrix.size(); i++) {
            sampleMutCount = mutationCountsAsArray[i];
            wholeExomeCallable = callableCountsAsArray[i][0];
            for (int j = 0; j < geneNamesForMutationMatrix.size(); j++) {
                //genes missing from callable_counts_file keep a zero probability
                if (callableCountsGeneIndicesAsArray[j] < 0) {
                    continue;
                }
                geneCallable = callableCountsAsArray[i][callableCountsGeneIndicesAsArray[j]];
                // The single-event chance is the gene's share of the callable exome. Assuming
                // independent mutations, the chance of at least one hit among sampleMutCount
                // mutations is 1 - (1 - share)^count. For 3,000 gene bases in a 30,000,000-base
                // exome and 100 mutations, that is 1 - 0.9999^100, about 0.00995.
                singleEventProbability = geneCallable / wholeExomeCallable;
                atLeastOneEventProb = 1 - Math.pow(1 - singleEventProbability, sampleMutCount);
                actualMutationProbabilities[i][j] = (float) atLeastOneEventProb;
            }
        }
        // The sums are transposed to gene by sample, so each gene's row can be passed directly to
        // the draw. With chances 0.1, 0.0, 0.3 over three samples the row is 0.1, 0.1, 0.4.
        double[][] cummulativeTransformation = new double[geneNamesForMutationMatrix.size()][sampleNamesForMutationMatrix.size()];
        for (int i = 0; i < geneNamesForMutationMatrix.size(); i++) {
            cummulativeTransformation[i][0] = actualMutationProbabilities[0][i];
            for (int j = 1; j < sampleNamesForMutationMatrix.size(); j++) {
                cummulativeTransformation[i][j] = cummulativeTransformation[i][j-1] + actualMutationProbabilities[j][i];
            }
        }
        return new Object[] {actualMutationProbabilities, cummulativeTransformation};
    }

    /**
     * Does the same as the gene version, but for a single base per sample. Each sample's weight
     * depends only on its whole-exome count and mutation total, so one running-sum array serves
     * every residue column. The per-sample chances are returned as doubles at index 0 and the sums
     * at index 1.
     */
    public static Object[] getResidueMutationProbabilities(Map<String, Integer> mutationCounts, Map<String, int[]> callableCounts,
                                                           ArrayList<String> sampleNamesForMutationMatrix, ArrayList<String> residueNamesForMutationMatrix) {
        int[] mutationCountsAsArray = new int[sampleNamesForMutationMatrix.size()];
        int[] callableCountsAsArray= new int[sampleNamesForMutationMatrix.size()];
        String sample;
        for (int i = 0; i < sampleNamesForMutationMatrix.size(); i++) {
            sample = sampleNamesForMutationMatrix.get(i);
            if (!mutationCounts.containsKey(sample)) {
                throw new RuntimeException("Error: Can't perform simulation because sample " + sample + " found in mutation_matrix_file is missing from mutation_counts_file\n" +
                        "Necessary information to run the simulation is missing.");
            } else {
                mutationCountsAsArray[i] = mutationCounts.get(sample);
            }
            try {
                // A sample missing from the callable counts map gives null. Indexing it throws,
                // and the catch reports that as the missing-sample error.
                callableCountsAsArray[i] = callableCounts.get(sample)[0];
            } catch (RuntimeException ex) {
                throw new RuntimeException("Error: Can't perform simulation because sample " + sample + " found in mutation_matrix_file is missing from callable_counts_file\n" +
                        "Necessary information to run the simulation is missing.");
            }
        }
        double[] actualMutationProbabilities = new double[sampleNamesForMutationMatrix.size()];
        int sampleMutCount;
        double wholeExomeCallable, atLeastOneEventProb, singleEventProbability;
        for (int i = 0; i < sampleNamesForMutationMatrix.size(); i++) {
            sampleMutCount = mutationCountsAsArray[i];
            wholeExomeCallable = callableCountsAsArray[i];
            // The single-event chance is that of hitting one particular base. For a
            // 30,000,000-base exome and 300 mutations, 1 - (1 - 1/30,000,000)^300 is about
            // 0.00001.
            singleEventProbability = 1 / wholeExomeCallable;
            atLeastOneEventProb = 1 - Math.pow(1 - singleEventProbability, sampleMutCount);
            actualMutationProbabilities[i] = atLeastOneEventProb;
        }
        double[] cummulativeTransformation = new double[sampleNamesForMutationMatrix.size()];
        cummulativeTransformation[0] = actualMutationProbabilities[0];
        for (int j = 1; j < sampleNamesForMutationMatrix.size(); j++) {
            cummulativeTransformation[j] = cummulativeTransformation[j-1] + actualMutationProbabilities[j];
        }
        return new Object[] {actualMutationProbabilities, cummulativeTransformation};
    }

    /**
     * Prints the expected argument order and the input file formats. main calls it before failing
     * on a wrong argument count.
     */
    public static void printUsage() {
        System.out.println("###########################################################################################################################################");
        System.out.println("## Usage: java -cp Ralbezo.jar ralbezo.SimulateMutations simulation_type number_of_simulations mutation_counts_file                  ##");
        System.out.println("##                                                           callable_counts_file mutation_matrix_file output_file                       ##");
        System.out.println("## Commad line arguments:                                                                                                                ##");
        System.out.println("##    simulation_type:       gene or residue, note that this type must agree with the type of mutations reported in mutation_matrix_file ##");
        System.out.println("##    number_of_simulations: the number of simulations to be performed                                                                   ##");
        System.out.println("##    mutation_counts_file:  a file with sample names and actual number of somatic mutations for each sample                             ##");
        System.out.println("##                      Format: a tab-delimited file with the first two columns as below, comment lines, if any, start with # symbol     ##");
        System.out.println("##                      Column 1: Sample name or id       Column 2: number of somatic mutations                                          ##");
        System.out.println("##    callable_counts_file:  a file containing callable base counts of whole exome and each gene of interest for each sample             ##");
        System.out.println("##                      Format: a tab-delimited file with samples as rows and gene names as columns                                      ##");
        System.out.println("##    mutation_matrix_file : a file containing the real mutation matrix                                                                  ##");
        System.out.println("##                      Format: a tab-delimited file: rows have sample names and columns have gene names/residues where 0 indicating     ##");
        System.out.println("##                           that the gene/residue is not mutated in the corresponding sample and 1 indicating that it's mutated         ##");
        System.out.println("##                      Note: This file cannot mix both genes and residues. It must only include mutations specified by simulation_type. ##");
        System.out.println("##    output_file:           the file path to write the simualtion results                                                               ##");
        System.out.println("##                      Format: a tab-delimited file n matrices, each matrix is one simulation preceded by a header line starting with   ##");
        System.out.println("##                           a # symbol followed by simulation number. Each matrix has a format similar to the one described in the      ##");
        System.out.println("##                           mutation_matrix_file                                                                                        ##");
        System.out.println("###########################################################################################################################################");
    }

}
