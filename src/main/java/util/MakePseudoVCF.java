/*
 * Builds a pseudo-VCF file that holds, for each residue in a residue list, the first VCF line with
 * a PASS filter found for it across the VCF files of a sample list. main reads the whole sample
 * list into memory, then loads the residues into a sorted set ordered by
 * GetVariantInfoFromVCF.VariantComparator, and then scans the VCF files in sample-list order. Each
 * residue matched by a written line is removed from the set, so the set both tracks what is still
 * wanted and ends the scan early once it is empty. Header lines are copied from the first file
 * that supplies any.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Program used to generate a pseudo-VCF file with one line/VCF record for
 * each residue in a given residue list.
 * For a given residue, the first PASS VCF record found in the input
 * VCF file list, from any of the samples in that list, is written.
 */
public class MakePseudoVCF {

	/**
	 * Program usage message
	 */
	private static void printUsage() {
		System.out.println("####################################################################################################################################");
		System.out.println("## Usage: java -cp Ralbezo.jar util.MakePseudoVCF residue_list_file sample_list_file output_file                                ##");
		System.out.println("## Commad line arguments:                                                                                                         ##");
		System.out.println("##    residue_list_file:     tab-delimited file with 5 or more columns describing the residues as follows:                        ##");
		System.out.println("##                           Gene      Chromosome      Pos      Ref allele      Alt allele      Optional columns (tab-delimited)  ##");
		System.out.println("##    sample_list_file:      tab-delimited file with at least two columns as follows:                                             ##");
		System.out.println("##                           Sample id    VCF file path    Optional columns                                                       ##");
		System.out.println("##                           Lines starting with # will be ignored                                                                ##");
		System.out.println("##    output_file:           A pseudo VCF file with one arbitrary VCF line per residue, if found in any of the VCF file list      ##");
		System.out.println("####################################################################################################################################");
	}

	/**
	 * Expects exactly three arguments in the order residue list, sample list, output path; any
	 * other count prints the usage and throws IllegalArgumentException before any file is opened.
	 */
	public static void main(String[] args) throws IOException {
		String strResidueFile, strSampleListFile, strOutputFile;
		ArrayList<String[]> sampleList;
		Set<GetVariantInfoFromVCF.Variant> residueSet;
		BufferedReader br;
		FileWriter writer;
		String line, filePath;
		String[] tokens;
		GetVariantInfoFromVCF.Variant[] recordAsResidues;
		int residueColumnCount, lineNumber, pseudoHeaderFileIndex, numberOfInitialResidues, numberOfWrittenResidueLines;
		boolean lineContainsRemainingResidues;
		File file;

		if (args.length != 3) {
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}

		strResidueFile = args[0];
		strSampleListFile = args[1];
		strOutputFile = args[2];

		PropertiesFileHandler.verifyOutputFile(strOutputFile, "output_file");
		System.out.println(TimeMemoryUtil.getTimeStamp() + " MakePseudoVCF started...");

		sampleList = new ArrayList<String[]>();

		br = new BufferedReader(new FileReader(strSampleListFile));

		line = br.readLine();
		lineNumber = 1;
		while (line != null) {
			// Comment lines are skipped but still counted, so lineNumber in error messages matches
			// the physical line in the file.
			if (!line.startsWith("#")) {
				tokens = line.split("\t");
				if (tokens.length < 2) {
					br.close();
					throw new RuntimeException("Invalid number of columns found while reading sample_list_file: " + strSampleListFile + "\n" +
																"At line " + lineNumber + ": " + line + "\n" +
																"Expected: 2 or more columns\n" +
																"Found: " + tokens.length);
				}
				file = new File(tokens[1]);
				// An unreadable VCF path only triggers a warning here, and the sample is still
				// kept; the output loop checks the path again and skips that file then.
				if (!file.isFile() || !file.canRead()) {
					System.err.println("Warning: No read access to or invalid path for VCF file for sample " + tokens[0] + "\nFile path: " + tokens[1]);
				}
				sampleList.add(tokens);
			}

			line = br.readLine();
			lineNumber++;
		}
		br.close();

		System.out.println(TimeMemoryUtil.getTimeStamp() + " Finished reading file: " + strSampleListFile + "\n" +
											 sampleList.size() + " samples found");

		// The set deduplicates by the comparator rather than by equals, so two residue lines that
		// compare equal under VariantComparator count once in numberOfInitialResidues.
		residueSet = new TreeSet<GetVariantInfoFromVCF.Variant>(new GetVariantInfoFromVCF.VariantComparator());

		br = new BufferedReader(new FileReader(strResidueFile));
		line = br.readLine();
		// The column count comes from the first line alone and is passed to fromVariantLine for
		// every line, so each residue line is parsed as if it had as many columns as the first
		// one.
		residueColumnCount = line.split("\t").length;
		lineNumber = 1;

		while (line != null) {
			// Lines starting with "Gene" are treated as the header and skipped; any other line
			// that fromVariantLine rejects stops the program, with the file name and line number
			// prepended to the parser's message.
			if (!line.startsWith("Gene")) {
				GetVariantInfoFromVCF.Variant residue = null;
				try {
					residue = GetVariantInfoFromVCF.Variant.fromVariantLine(line, residueColumnCount);
				}
				catch (RuntimeException re) {
					br.close();
					throw new RuntimeException("An error occurred while reading residue_list_file: " + strResidueFile + "\n" +
																		 "At line " + lineNumber + ": " + line + "\n" +
																		 "Error details:\n" + re.getMessage());
				}
				residueSet.add(residue);
			}

			line = br.readLine();
			lineNumber++;
		}
		br.close();

		numberOfInitialResidues = residueSet.size();

		System.out.println(TimeMemoryUtil.getTimeStamp() + " Finished reading file: " + strResidueFile + "\n" +
											 numberOfInitialResidues + " unique residues found");

		writer = new FileWriter(strOutputFile);

		// This tag line is written first, ahead of any header lines copied from the VCF files.
		writer.write("##CustomDescriptionTag=This is a pseudo VCF file" + LINE_SEPARATOR);

		// pseudo header comes from the first file with read access, that's why we use the following "i" variable
		pseudoHeaderFileIndex = -1;

		// total number of lines from VCF files, containing output residue data
		numberOfWrittenResidueLines = 0;

		// Files are visited in sample-list order, and the loop ends as soon as every residue has
		// been found, so later samples are never opened.
		for (int i = 0; i < sampleList.size() && !residueSet.isEmpty(); i++) {
			filePath = sampleList.get(i)[1];
			file = new File(filePath);
			if (!file.isFile() || !file.canRead()) {
				System.out.println("Skipping VCF file: " + filePath + "\n" +
													 "because it doesn't exist or no read access to it.");
				continue;
			}
			System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading file: " + filePath + "\n" + (i + 1) + " of " + sampleList.size() + " VCF files");
			br = new BufferedReader(new FileReader(filePath));

			line = br.readLine();
			lineNumber = 1;
			// The same empty-set test also stops mid-file, so the remaining lines of that file,
			// headers included, are not read or copied.
			while (line != null && !residueSet.isEmpty()) {
				if (!line.startsWith("#")) {
					tokens = line.split("\t");

					// Only data lines with at least seven columns whose seventh column, the VCF
					// FILTER field, is exactly "PASS" are considered; all other data lines are
					// dropped silently.
					if (tokens.length > 6 && tokens[6].equals("PASS")) {
						recordAsResidues = null;
						try {
							// fromVCFTokens can return several residues for one line; a parse
							// failure is reported as a warning and the line is skipped, rather
							// than ending the run.
							recordAsResidues = GetVariantInfoFromVCF.Variant.fromVCFTokens(tokens);
						}
						catch (RuntimeException re) {
							System.err.println("Warning: unable to process line " + lineNumber + ": " + line +
																 "\nfrom VCF file: " + filePath +
																 "\nDetails:\n" + re.getMessage());
						}
						if (recordAsResidues != null) {

							// check if this line contains any of the residues we haven't found any data for
							lineContainsRemainingResidues = false;
							// Every returned residue is removed, without stopping at the first
							// hit, so one line can settle several residues and is still written
							// once. For example, if a line yields A and B and A was found earlier,
							// B is removed and the line is written; a later line yielding only A
							// or B writes nothing.
							for (int j = 0; j < recordAsResidues.length; j++) {
								if (residueSet.remove(recordAsResidues[j])) {
									lineContainsRemainingResidues = true;
								}
							}

							if (lineContainsRemainingResidues) {
								writer.write(line + LINE_SEPARATOR);
								numberOfWrittenResidueLines++;
							}

						}
					}
				}
				else {
					// Header lines are copied only from the file where the first header line was
					// met: the index is -1 until then and is fixed to that file's position
					// afterwards, so later files' headers are skipped.
					if (pseudoHeaderFileIndex <= -1 || pseudoHeaderFileIndex == i) {
						writer.write(line + LINE_SEPARATOR);
						if (pseudoHeaderFileIndex < 0) {
							pseudoHeaderFileIndex = i;
						}
					}
				}

				line = br.readLine();
				lineNumber++;
			}
			br.close();

			System.out.println("Remaining residues: " + residueSet.size());
		}

		writer.close();

		System.out.println(TimeMemoryUtil.getTimeStamp() + " Finished writing the pseudo VCF file");
		// The included count is the initial size minus what is left in the set, that is, the
		// number of residues removed by written lines.
		System.out.println("Number of residues included the output VCF: " + (numberOfInitialResidues - residueSet.size()) + " of " + numberOfInitialResidues);
		System.out.println("Number of residues excluded from the output VCF: " + residueSet.size());
		System.out.println("Total VCF lines containing the output residues: " + numberOfWrittenResidueLines);

	}

	/**
	 * Platform line separator appended to every line written to the output.
	 */
	public static final String LINE_SEPARATOR = System.lineSeparator();

}
