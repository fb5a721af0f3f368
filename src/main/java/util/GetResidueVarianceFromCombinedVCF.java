/*
 * Builds a table of residues by samples from a residue list file and a merged multi-sample VCF,
 * holding per-sample VAF (AD/DP) or "DP,AD" strings. main checks the arguments, loads the residues
 * through GetVariantInfoFromVCF.readVariantListFile, then reads the sample IDs from the #CHROM
 * header line. It fills an in-memory matrix that starts out holding the default value everywhere.
 * Each data line is turned into Variants by Variant.fromVCFTokens, and getFormatColumns finds the
 * DP and AD positions in FORMAT. getVariantInfo then parses each sample field for the residues
 * that are in the list. The whole matrix is written only after the VCF has been read to its end.
 */
package util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import util.GetVariantInfoFromVCF.Variant;

public class GetResidueVarianceFromCombinedVCF {
	
	public static void main(String[] args) throws IOException {
		// Five arguments are required; a sixth, the default value, is optional.
		if (args.length < 5 || args.length > 6) {
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		String strResidueFile = args[0];
		String strResidueColumnCount = args[1];
		String strMergedVCFFile = args[2];
		String strOutputFile = args[3];
		String strOutputType = args[4];
		String strDefaultValue = "";
		if (args.length == 6)
			strDefaultValue = args[5];
		int residueColumnCount;

		PropertiesFileHandler.verifyInputFile(strResidueFile, "residue_list_file");
		PropertiesFileHandler.verifyInputFile(strMergedVCFFile, "merged_vcf_file");
		// The column count is checked against the minimum and maximum bounds taken from
		// GetVariantInfoFromVCF.
		residueColumnCount = PropertiesFileHandler.verifyInteger("residue_column_count", strResidueColumnCount, GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT, GetVariantInfoFromVCF.MAXIMUM_VARIANT_COLUMN_COUNT);
		PropertiesFileHandler.verifyOutputFile(strOutputFile, "output_file");
		
		int outputType = -1;
		// The output type is the index of the first OUTPUT_TYPES entry that matches
		// case-insensitively; -1 means no entry matched, and the index is later compared with
		// OUTPUT_TYPE_VAF.
		for (int i = 0; i < GetVariantInfoFromVCF.OUTPUT_TYPES.length && outputType < 0; i++) {
			if (GetVariantInfoFromVCF.OUTPUT_TYPES[i].equalsIgnoreCase(strOutputType))
				outputType = i;
		}
		if (outputType < 0)
			throw new RuntimeException("Invalid argument passed for output_type\nExpected: "+GetVariantInfoFromVCF.OUTPUT_TYPES[GetVariantInfoFromVCF.OUTPUT_TYPE_VAF]+" or "+GetVariantInfoFromVCF.OUTPUT_TYPES[GetVariantInfoFromVCF.OUTPUT_TYPE_DEPTHS]+"\nFound: "+strOutputType);
		// Only a VAF default is checked as a number; a default for depths output is used verbatim.
		if (args.length == 6 && outputType == GetVariantInfoFromVCF.OUTPUT_TYPE_VAF) {
			try {
				Double.parseDouble(strDefaultValue);
			}
			catch (NumberFormatException nfe) {
				throw new RuntimeException("Invalid argument passed for default_value\nExpected: a floating point number (mutation rate)\nFound: "+strDefaultValue);
			}
		}
		// Without a sixth argument the default is "0" for VAF or "0,0" for DP,AD depths.
		if (args.length == 5) {
			if (outputType == GetVariantInfoFromVCF.OUTPUT_TYPE_VAF)
				strDefaultValue = "0";
			else
				strDefaultValue = "0,0";
		}
		System.out.println(TimeMemoryUtil.getTimeStamp()+" GetResidueVarianceFromCombinedVCF started...");
		
		Object[] residueFileInfo;
		String[] residueHeader;
		Map<Variant, int[]> residueMap;
		ArrayList<Variant> residueList;
		// readVariantListFile returns {header, map, list}, and the casts below rely on that order.
		// Each map value is an array of row indexes into the list, so one residue can fill several
		// output rows.
		residueFileInfo = GetVariantInfoFromVCF.readVariantListFile(strResidueFile, residueColumnCount);
		residueHeader = (String[])residueFileInfo[0];
		residueMap = (Map<Variant, int[]>)residueFileInfo[1];
		residueList = (ArrayList<Variant>)residueFileInfo[2];
		System.out.println(TimeMemoryUtil.getTimeStamp()+" Finished reading file: "+strResidueFile+"\n"+residueList.size()+" residues found");
		
		ArrayList<String> sampleList = new ArrayList<String>();
		// Used to detect duplicate sample IDs in the VCF header
		Set<String> uniqueSampleChecker = new TreeSet<String>();
		String[] headerTokens;
		Reader inputReader = null;
		// Gzip input is recognised only by a ".gz" or ".GZ" suffix.
		if (strMergedVCFFile.endsWith(".gz") || strMergedVCFFile.endsWith(".GZ")) {
			GZIPInputStream streamReader = new GZIPInputStream(new FileInputStream(strMergedVCFFile));
			inputReader = new InputStreamReader(streamReader);
		}
		else
			inputReader = new FileReader(strMergedVCFFile);
		BufferedReader reader = new BufferedReader(inputReader);
		String line = reader.readLine();
		int lineNumber = 1;
		// Meta lines starting with "#" are skipped up to #CHROM; reaching the end of the file, or
		// a data line, before #CHROM fails the check below.
		while (line != null && line.startsWith("#") && !line.startsWith("#CHROM")) {
			line = reader.readLine();
			lineNumber++;
		}
		if (line == null || !line.startsWith("#CHROM")) {
			reader.close();
			throw new RuntimeException("Invalid VCF format for merged_vcf_file: "+strMergedVCFFile+"\nAt line "+lineNumber+"\nExpected: line starting with #CHROM at the end of the VCF file header\nFound: "+line);
		}
		// Let's read the sample IDs now
		headerTokens = line.split("\t");
		// VCF columns 0 to 8 are fixed (CHROM to FORMAT) and samples start at column 9, so at
		// least one sample column is required.
		if (headerTokens.length < 10) {
			reader.close();
			throw new RuntimeException("Invalid number of columns found in merged_vcf_file: "+strMergedVCFFile+"\nAt line "+lineNumber+"\nExpected: 10 or more columns\nFound: "+headerTokens.length);
		}
		for (int i = 9; i < headerTokens.length; i++) {
			sampleList.add(headerTokens[i]);
			if (!uniqueSampleChecker.add(headerTokens[i])) {
				// duplicate sample IDs only produce a warning; the column is still processed
				System.err.println("Warning: Duplicate sample id '"+headerTokens[i]+"' found while reading merged_vcf_file: "+strMergedVCFFile+"\nAt line "+lineNumber+": "+line);
			}
		}
		uniqueSampleChecker = null;
		System.out.println(""+sampleList.size()+" samples found in the merged VCF file");
		
		String[] tokens;
		Variant[] residues;
		int[] formatColumns;
		System.out.println(TimeMemoryUtil.getTimeStamp()+" Allocating memory and initializing values for residue matrix");
		// Memory grows with residues times samples. Every cell is first set to the default, so
		// residues missing from the VCF, or on lines that fail, keep that value.
		String[][] outputMatrix	= new String[residueList.size()][sampleList.size()];
		for (int j = 0; j < sampleList.size(); j++) {
			for (int i = 0; i < residueList.size(); i++) {
				outputMatrix[i][j] = strDefaultValue;
			}
		}
		System.out.println(TimeMemoryUtil.getTimeStamp()+" Residue matrix initialized\nMemory used: "+TimeMemoryUtil.getMemUsage()/1000000+" Megabytes");

		line = reader.readLine();
		lineNumber++;
		while (line != null) {
			tokens = line.split("\t");
			// Every data line must have exactly as many tab-separated columns as the header;
			// otherwise the run aborts.
			if (tokens.length != headerTokens.length) {
				reader.close();
				throw new RuntimeException("Invalid number of columns found in merged_vcf_file: "+strMergedVCFFile+"\nAt line "+lineNumber+"\nExpected: "+headerTokens.length+"\nFound: "+tokens.length);
			}
			residues = null;
			// A line that fromVCFTokens rejects is reported and skipped, and its cells keep their
			// current values.
			try {
				residues = Variant.fromVCFTokens(tokens);
			}
			catch (RuntimeException re) {
				System.err.println("Warning: unable to process line "+lineNumber+": "+line+"\nfrom merged_vcf_file\nDetails: "+re.getMessage());
			}
			if (residues != null) {
				formatColumns = getFormatColumns(tokens[8]);
				if (formatColumns == null) {
					System.err.println("Warning: unable to process line "+lineNumber+": "+line+"\nfrom merged_vcf_file\nDetails: DP or AD was not found in FORMAT column");
				}
				else {
					for (int j = 0; j < residues.length; j++) {
						// Variants that are not in the residue list have no map entry and are
						// ignored.
						int[] residueIndex = residueMap.get(residues[j]);
						if (residueIndex != null) {
							for (int sampleColumn = 9; sampleColumn < tokens.length; sampleColumn++) {
								// AD lists the reference depth first, so residues[j] reads AD
								// entry j+1.
								String variant = getVariantInfo(tokens[sampleColumn], formatColumns[0], formatColumns[1], j+1, outputType);
								// When the field cannot be parsed, the cell keeps its current
								// value.
								if (variant == null)
									System.err.println("Warning: unable to find variant information for sample "+sampleList.get(sampleColumn-9)+" at VCF column "+(sampleColumn+1)+"\nat line "+lineNumber+": "+line);
								else {
									// A later VCF line that matches the same residue overwrites
									// values written by an earlier one.
									for (int index: residueIndex) {
										outputMatrix[index][sampleColumn-9] = variant;
									}
								}
							}
						}
					}
				}
			}
			// lineNumber also counts header lines, so this progress count covers the whole file,
			// not only data lines.
			if (lineNumber % 1000 == 0)
				System.out.println(TimeMemoryUtil.getTimeStamp()+": "+lineNumber+" VCF lines processed. Memory used: "+TimeMemoryUtil.getMemUsage()/1000000+" Megabytes");
			line = reader.readLine();
			lineNumber++;
		}
		reader.close();
		System.out.println(TimeMemoryUtil.getTimeStamp()+" Writing results to: "+strOutputFile);
		FileWriter writer = new FileWriter(strOutputFile);
		// The header row holds the residue file's header columns followed by the sample IDs in VCF
		// column order.
		writer.write(String.join("\t", residueHeader));
		for (int i = 0; i < sampleList.size(); i++) {
			writer.write("\t"+sampleList.get(i));
		}
		writer.write(GetVariantInfoFromVCF.LINE_SEPARATOR);
		for (int residueIndex = 0; residueIndex < residueList.size(); residueIndex++) {
			// Rows follow residueList order, and each starts with Variant.toString for its
			// residue.
			writer.write(residueList.get(residueIndex).toString());
			for (int i = 0; i < sampleList.size(); i++) {
				writer.write("\t"+outputMatrix[residueIndex][i]);
			}
			writer.write(GetVariantInfoFromVCF.LINE_SEPARATOR);
		}
		writer.close();
		System.out.println(TimeMemoryUtil.getTimeStamp()+" GetResidueVarianceFromCombinedVCF finished successfully");
	}
	/**
	 * Find the column numbers of DP, AD columns in Format tokens
	 * @param formatToken
	 * @return {DP column, AD column} if both columns exist, null otherwise
	 */
	public static int[] getFormatColumns(String formatToken) {
		// The FORMAT field is split on ":". For example, "GT:AD:DP:GQ" gives DP at 2 and AD at 1,
		// so the result is {2, 1}.
		String[] varNames = formatToken.split(":");
		int dp_column = -1;
		int ad_column = -1;
		// The scan stops once both keys are found; a repeated key seen before the other one
		// replaces the earlier index.
		for (int i = 0; i < varNames.length && (dp_column == -1 || ad_column == -1); i++) {
			if (varNames[i].equals("AD"))
				ad_column = i;
			else if (varNames[i].equals("DP"))
				dp_column = i;
		}
		if (ad_column >= 0 && dp_column >= 0)
			return new int[] {dp_column, ad_column};
		return null;
	}
	/**
	 * Builds the mutation rate (AD/DP) or "DP,AD" string for one sample column
	 * @return the value, or null if the sample values cannot be parsed
	 */
	public static String getVariantInfo(String sampleFormatValues, int DP_column, int AD_column, int alleleColumn, int outputType) {
		// For example, sample "0/1:12,8:20" with DP_column 2, AD_column 1 and alleleColumn 1 gives
		// DP 20 and AD 8, so VAF is "0.4" and depths is "20,8".
		String[] sampleFormatTokens = sampleFormatValues.split(":");
		// A field with too few parts returns null. A non-numeric value such as "." raises
		// NumberFormatException, and an allele index past the AD list raises
		// ArrayIndexOutOfBoundsException; both are caught and return null.
		if (sampleFormatTokens.length > DP_column && sampleFormatTokens.length > AD_column) {
			try {
				int DP = Integer.parseInt(sampleFormatTokens[DP_column]);
				String[] AD_tokens = sampleFormatTokens[AD_column].split(",");
				int AD = Integer.parseInt(AD_tokens[alleleColumn]);
				if (outputType == GetVariantInfoFromVCF.OUTPUT_TYPE_VAF) {
					// A zero DP returns "0" instead of dividing; it does not use the user-supplied
					// default.
					if (DP > 0)
						return ""+(((float)AD)/DP);
					return "0";
				}
				// Depths output has no check on DP, so "0,0" can come from the data as well as
				// from the default.
				return ""+DP+","+AD;
			}
			catch (RuntimeException ex) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Usage text goes to standard output before main throws.
	 */
	private static void printUsage() {
		System.out.println("#############################################################################################################################################");
		System.out.println("## Usage: java -Xmx32g -cp Ralbezo.jar util.GetResidueVarianceFromCombinedVCF residue_list_file residue_column_count merged_vcf_file     ##");
		System.out.println("##                       output_file output_type [default_value]                                                                           ##");
		System.out.println("## Recommeneded JVM arguments: -Xmx32g, maximum Java memory to be passed right after the java command: see JVM documentation               ##");
		System.out.println("## Commad line arguments:                                                                                                                  ##");
		System.out.println("##    residue_list_file:     tab-delimited file with 5 or more columns describing the residues as follows:                                 ##");
		System.out.println("##                           Gene      Chromosome      Pos      Ref allele      Alt allele      Optional columns (tab-delimited)           ##");
		System.out.println("##    residue_column_count:  the expected number of columns in the residue_list_file (5-30)                                                ##");
		System.out.println("##    merged_vcf_file:       Merged sample VCF file containing all samples variants, one format column per sample                          ##");
		System.out.println("##    output_file:           A matrix of all residues and their variance per sample (mutation rate or depth)                               ##");
		System.out.println("##    output_type:           Either VAF or depths (case insensitive)                                                                       ##");
		System.out.println("##    [default_value]:       Optional default mutation rate or depth information for uncalled residues, filtered-out or failed processing, ##");
		System.out.println("##                           0 for mutation rate or 0,0 for totalDepth,VariantDepth                                                        ##");
		System.out.println("#############################################################################################################################################");
	}
}
