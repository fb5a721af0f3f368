/*
 * Builds a sample-by-residue presence matrix from per-sample mutation files. main reads a
 * tab-delimited list of sample names and file paths, calls processSampleMutations on each file,
 * and records in a sorted map which samples carry each non-synonymous residue key. Residues seen
 * in fewer samples than the cutoff are then dropped. The remaining keys become columns and the
 * samples become rows, in input order, with 1 where the sample carries the residue and 0
 * elsewhere.
 */
package ralbezo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CreateResidueMutationMatrix {

	public static void main(String[] args) throws IOException {
		
		// Accepts exactly two or three arguments; the third, if present, is the cutoff.
		if(args.length < 2 || args.length > 3) {
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage above");
		}
		
		String sampleListFile = args[0];
		String outputFile = args[1];
		int cutoffCount = CUTOFF_COUNT_DEFAULT;
		
		// process command-line argument for cutoff count
		if(args.length == 3) {
			try {
				cutoffCount = Integer.parseInt(args[2]);
				// Zero or negative values are thrown into the catch below, so they get the same
				// message, with the raw argument, as non-numeric text.
				if(cutoffCount < 1) throw new NumberFormatException(); // should be positive
			} catch (NumberFormatException ex) {
				throw new NumberFormatException("Invalid value passed for cutoff_count\nExpected: a positive integer\nFound: " + args[2]);
			}
		}
		
		// read the residue mutation files and create mutation matrix

		Map<String, Integer> sampleMap = new HashMap<String, Integer>(); // for processing speed, main map for processing sample mutation lines
		// Row order of the output follows the order of lines in the sample list, while sampleMap
		// gives each name its row index.
		ArrayList<String> sampleList = new ArrayList<String>(); // for record keeping, to keep the original order of samples, only used in printing final results
		// Being a TreeMap, the residue keys, and so the output columns, come out in sorted string
		// order.
		Map<String, ArrayList<String>> residueMap = new TreeMap<String, ArrayList<String>>();
		
		BufferedReader reader = new BufferedReader(new FileReader(sampleListFile));
		String line = reader.readLine();
		int lineNumber = 1;
		int sampleCount = 0;
		try {
			while(line != null) {
				// Skipped lines still advance lineNumber, so error messages give the physical line
				// in the file.
				if (!line.startsWith("#") && !line.trim().isEmpty()) { // not a comment line or an empty line
					String[] tokens = line.split("\t");
					if(tokens.length != 2) {
						throw new RuntimeException("Error occurred while reading sample_files: " + sampleListFile + "\nat Line " + lineNumber + ": " + line + "\nError details: line must be a two-column tab-delimited string\nColumn 1: Sample name or id       Column 2: mutation file path");
					}
					// Sample names must be unique, because each one is a row key and a map key.
					if(sampleMap.containsKey(tokens[0])) {
						throw new RuntimeException("Error occurred while reading sample_files: " + sampleListFile + "\nat Line " + lineNumber + ": " + line + "\nError details: duplicate sample name or id: " + tokens[0]);
					}
					// case of unique sample
					sampleMap.put(tokens[0], sampleCount);
					sampleList.add(tokens[0]);
					sampleCount++;
					// process sample mutations and populate some of residueMap
					ArrayList<String> mutatedResidues = processSampleMutations(tokens[1]);
					if(mutatedResidues != null) {
						ArrayList<String> samples;
						for(String residue : mutatedResidues) {
							samples = residueMap.get(residue);
							if (samples == null) {
								samples = new ArrayList<String>();
								samples.add(tokens[0]);
								residueMap.put(residue, samples);
							} else if (!samples.contains(tokens[0])) {
								// A residue listed twice in one mutation file adds its sample
								// once, so the cutoff counts samples.
								samples.add(tokens[0]);
							}
						}
					}
				} // end if not a comment or empty line
				lineNumber++;
				line = reader.readLine();
			}
		} catch (RuntimeException ex) {
			reader.close();
			throw ex;
		}
		reader.close();
		
		// delete residues with < cutoff samples
		String[] allResidues = new String[residueMap.size()];
		// Keys are copied to an array first so that entries can be removed from the map without
		// iterating its live key set.
		residueMap.keySet().toArray(allResidues);
		ArrayList<String> samples;
		for(String residue : allResidues) {
			samples = residueMap.get(residue);
			// With the default cutoff of 3, a residue carried by 2 samples is removed and one
			// carried by 3 is kept.
			if(samples.size() < cutoffCount) residueMap.remove(residue);
		}
		
		// print the results file
		FileWriter writer = new FileWriter(outputFile);
		writer.write("Sample_id");
		String[] filteredResidues = new String[residueMap.size()];
		residueMap.keySet().toArray(filteredResidues);
		// Rows are indexed by sample position and columns by filtered residue position; Java fills
		// the array with zeros, so only the 1 entries need setting.
		int[][] mutationMatrix = new int[sampleList.size()][filteredResidues.length];
		// print first line: column names or residues and initialize the mutationMatrix
		for(int i=0; i < filteredResidues.length; i++) {
			// The header row and the matrix fill share one loop, so column i of the header always
			// matches column i of the matrix.
			writer.write("\t" + filteredResidues[i]);
			samples = residueMap.get(filteredResidues[i]);
			for(String sample : samples) {
				int sampleIndex = sampleMap.get(sample);
				mutationMatrix[sampleIndex][i] = 1;
			}
		}
		writer.write(LINE_SEPARATOR);
		// print remaining lines: content
		for(int i=0; i < sampleList.size(); i++) {
			writer.write(sampleList.get(i));
			for(int j=0; j < filteredResidues.length; j++) {
				writer.write("\t" + mutationMatrix[i][j]);
			}
			writer.write(LINE_SEPARATOR);
		}
		writer.close();
	}
	
	/**
	 * Returns one residue key per non-synonymous line: column 3 joined by a colon to the
	 * comma-split entries of column 4, each entry's fifth colon field with its last character
	 * removed. For a column 4 of "a:b:c:d:p.W389L," the trailing empty piece is dropped by split,
	 * giving "p.W389", so the key ends ":p.W389".
	 */
	public static ArrayList<String> processSampleMutations(String fileName) throws IOException {
		
		ArrayList<String> result = new ArrayList<String>();
		
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		String line = reader.readLine();
		int lineNumber = 1;
		while(line != null) {
			// Blank lines are skipped but still counted in lineNumber.
			if (!line.trim().isEmpty()) { // do not process empty lines
				String[] tokens = line.split("\t");
				// Index errors from short colon fields are runtime exceptions too, so the reader
				// is also closed for them.
				try {
					if(tokens.length < 5) {
						throw new RuntimeException("Error occurred while reading mutations file: " + fileName + "\nat Line " + lineNumber + ": " + line + "\nError details: line must be a tab-delimited string with at least 5 columns");
					}
					// A line is ignored when column 3 is "-" or column 2 equals
					// MUTATION_SYNONYMOUS.
					if(!tokens[2].equals("-") && !tokens[1].equals(MUTATION_SYNONYMOUS)) { // this is non-synonymous residue mutation
						// process gene-related info
						String[] mutInfo = tokens[3].split(","); // contains mutation information for one gene. Aggregate into one string ignoring the trailing ","
						String[] mutTokens;
						String proteinInfo = "";
						String ithProtein;
						for(int i=0; i < mutInfo.length; i++) {
							if(!mutInfo[i].isEmpty()) {
								mutTokens = mutInfo[i].split(":");
								ithProtein = mutTokens[4];
								if(!ithProtein.startsWith("p.")) throw new RuntimeException("Error occurred while reading mutations file: " + fileName + "\nat Line " + lineNumber + ": " + line + "\nError details: unexpected mutation residue information: " + ithProtein);
								// Each kept entry adds a comma, and the last comma is trimmed when
								// the key is built below.
								proteinInfo += ithProtein.substring(0, ithProtein.length() - 1) + ",";
							}
						}
						result.add(tokens[2] + ":" + proteinInfo.substring(0, proteinInfo.length() - 1));
					} // end of if non-synonymous residue mutation ELSE then it is synonymous residue mutation -> do nothing.
				} catch (RuntimeException ex) {
					reader.close();
					throw ex;
				}
			}
			lineNumber++;
			line = reader.readLine();
		}
		reader.close();
		// Returns null rather than an empty list; the caller checks for null before adding
		// residues.
		if(result.isEmpty()) return null;
		return result;
	}
	
	/**
	 * Printed to standard output just before main rejects a wrong argument count.
	 */
	public static void printUsage() {
		System.out.println("####################################################################################################################################################");
		System.out.println("## Usage: java -cp Ralbezo.jar ralbezo.CreateResidueMutationMatrix sample_files output_file [cutoff_count]                                    ##");
		System.out.println("## Commad line arguments:                                                                                                                         ##");
		System.out.println("##    sample_files: a file with a list of samples and mutation file paths output by Mutect with gene name information                             ##");
		System.out.println("##                      Format: a two-column tab-delimited file, comment lines, if any, start with # symbol                                       ##");
		System.out.println("##                      Column 1: Sample name or id       Column 2: mutation file path                                                            ##");
		System.out.println("##                      Mutation file format: a tab-delimited file, one mutation per line, below is an example line:                              ##");
		System.out.println("##                      line1\tnonsynonymous\tSNV\tPDE7B\tENSCAFG00000000239:ENSCAFT00000000378:exon13:c.G1166T:p.W389L,\tchr1\t28791812\t28791812\tG\tT\tunknown\t.  ##");
		System.out.println("##    output_file:  a tab-delimited file of the program results with sample names or ids as rows and non-synonymous residue mutations as columns  ##");
		System.out.println("##                 Values of 0 indicate the abscence of a mutation and 1 indicate the presence of it                                              ##");
		System.out.println("##    cutoff_count: an optional threshold (default is 3) of the number of samples where a residue mutation is observed to be reported             ##");
		System.out.println("##                      Residue mutations observed in fewer samples will not be reported in the output results.                                   ##");
		System.out.println("####################################################################################################################################################");
	}
	
	public static final String LINE_SEPARATOR = System.lineSeparator();
	
	/**
	 * Used as the cutoff when no third argument is given.
	 */
	public static final int CUTOFF_COUNT_DEFAULT = 3;
	
	public static final String MUTATION_SYNONYMOUS = "synonymous SNV";

}
