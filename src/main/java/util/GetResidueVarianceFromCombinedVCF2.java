/*
 * Streams a merged multi-sample VCF straight to a tab-delimited table with one row per Variant
 * built from each data line. Each row holds chromosome, position, ref, alt, then a VAF (AD/DP) or
 * "DP,AD" value for each sample. main reads three fixed arguments and then optional key:value
 * settings for the default value and for low-depth resetting. The header is read as in the
 * residue-list variant, but no residue list or matrix is kept: rows are written as each VCF line
 * is read, so output order follows the VCF. Warnings for each line are collected in a
 * StringBuilder and printed together, and samples that cannot be parsed are written as "NA".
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
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import util.GetVariantInfoFromVCF.Variant;

public class GetResidueVarianceFromCombinedVCF2 {
	
	public static void main(String[] args) throws IOException {
		// Three arguments are required; any further ones must be key:value options, in any order.
		if (args.length < 3) {
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		String strMergedVCFFile = args[0];
		String strOutputFile = args[1];
		String strOutputType = args[2];
		String strDefaultValue = "";
		boolean resetLowDP = false;
		int lowDPCutoff = 10;
		PropertiesFileHandler.verifyInputFile(strMergedVCFFile, "merged_vcf_file");
		PropertiesFileHandler.verifyOutputFile(strOutputFile, "output_file");
		int outputType = -1;
		for (int i = 0; i < GetVariantInfoFromVCF.OUTPUT_TYPES.length && outputType < 0; i++) {
			if (GetVariantInfoFromVCF.OUTPUT_TYPES[i].equalsIgnoreCase(strOutputType))
				outputType = i;
		}
		if (outputType < 0)
			throw new RuntimeException("Invalid argument passed for output_type\nExpected: "+GetVariantInfoFromVCF.OUTPUT_TYPES[GetVariantInfoFromVCF.OUTPUT_TYPE_VAF]+" or "+GetVariantInfoFromVCF.OUTPUT_TYPES[GetVariantInfoFromVCF.OUTPUT_TYPE_DEPTHS]+"\nFound: "+strOutputType);
		
		boolean defaultValueGiven = false;
		boolean resetLowDPGiven = false;
		boolean lowDPCutoffGiven = false;
		// Each option is matched by its prefix and may appear at most once; an unknown argument
		// prints the usage and aborts.
		for (int i = 3; i < args.length; i++) {
			if (args[i].startsWith("default_value:")) {
				if (defaultValueGiven)
					throw new IllegalArgumentException("Duplicate optional argument [default_value:value] found");
				// "default_value:" with nothing after it sets an empty default.
				strDefaultValue = args[i].substring("default_value:".length());
				defaultValueGiven = true;
			}
			else if (args[i].startsWith("reset_low_DP:")) {
				if (resetLowDPGiven)
					throw new IllegalArgumentException("Duplicate optional argument [reset_low_DP:value] found");
				// The value is lowercased, so "YES" and "No" are also accepted.
				String strResetLowDP = args[i].substring("reset_low_DP:".length()).toLowerCase();
				if (strResetLowDP.equals("no"))
					resetLowDP = false;
				else if (strResetLowDP.equals("yes"))
					resetLowDP = true;
				else throw new IllegalArgumentException("Invalid optional argument [reset_low_DP:value] found\nExpected: no or yes\nFound: "+strResetLowDP);
				resetLowDPGiven = true;
			}
			else if (args[i].startsWith("low_DP_cutoff:")) {
				if (lowDPCutoffGiven)
					throw new IllegalArgumentException("Duplicate optional argument [low_DP_cutoff:value] found");
				try {
					// Both a parse failure and a value below 1 reach the same catch and become
					// IllegalArgumentException. For example, "low_DP_cutoff:0" is rejected and
					// "low_DP_cutoff:5" is accepted.
					lowDPCutoff = Integer.parseInt(args[i].substring("low_DP_cutoff:".length()));
					if (lowDPCutoff < 1)
						throw new RuntimeException();
				}
				catch (RuntimeException re) {
					throw new IllegalArgumentException("Invalid optional argument [low_DP_cutoff:value] found\nExpected: positive integer\nFound: "+args[i].substring("low_DP_cutoff:".length()));
				}
				
				lowDPCutoffGiven = true;
			}
			else {
				printUsage();
				throw new IllegalArgumentException("Unknown optional argument "+args[i]+" found. See usage");
			}
		}
		// Without default_value, the default is "0" for VAF or "0,0" for depths. It reaches the
		// output only through the VAF branch of getVariantInfo.
		if (!defaultValueGiven) {
			if (outputType == GetVariantInfoFromVCF.OUTPUT_TYPE_VAF)
				strDefaultValue = "0";
			else
				strDefaultValue = "0,0";
		}
		
		System.out.println(TimeMemoryUtil.getTimeStamp()+" GetResidueVarianceFromCombinedVCF2 started...");
		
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
		// Meta lines starting with "#" are skipped until #CHROM; reaching the end of the file, or
		// a data line, first fails the check below.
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
		// Samples start at column 9 after the fixed VCF columns, so at least ten columns are
		// needed.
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
		// The output file is created and its header written before any data line is read, so rows
		// are appended as the VCF streams.
		FileWriter writer = new FileWriter(strOutputFile);
		
		writer.write("#Chromosome\tPosition\tRef\tAlt");
		for (String sample: sampleList)
			writer.write("\t"+sample);
		writer.write(GetVariantInfoFromVCF.LINE_SEPARATOR);
		
		String[] tokens;
		Variant[] residues;
		int[] formatColumns;
		StringBuilder outputLine;
		StringBuilder lineErrors;
		line = reader.readLine();
		lineNumber++;
		while (line != null) {
			// Warnings are collected per VCF line and printed once for that line.
			lineErrors = new StringBuilder();
			tokens = line.split("\t");
			// A column count that differs from the header aborts the run, leaving only the rows
			// already written.
			if (tokens.length != headerTokens.length) {
				reader.close();
				throw new RuntimeException("Invalid number of columns found in merged_vcf_file: "+strMergedVCFFile+"\nAt line "+lineNumber+"\nExpected: "+headerTokens.length+"\nFound: "+tokens.length);
			}
			residues = null;
			try {
				residues = Variant.fromVCFTokens(tokens);
			}
			catch (RuntimeException re) {
				// A line that fromVCFTokens rejects produces no output row, only a warning.
				lineErrors.append(re.getMessage()).append("\n");
			}
			if (residues != null) {
				formatColumns = getFormatColumns(tokens[8]);
				if (formatColumns == null) {
					lineErrors.append("DP or AD was not found in FORMAT column").append("\n");
				}
				else {
					// Each Variant from the line becomes its own output row.
					for (int j = 0; j < residues.length; j++) {
						outputLine = new StringBuilder();
						String variant;
						outputLine.append(residues[j].getChromosome()).append("\t").append(residues[j].getPosition()).append("\t");
						outputLine.append(residues[j].getRefAllele()).append("\t").append(residues[j].getAltAllele());
						for (int sampleColumn = 9; sampleColumn < tokens.length; sampleColumn++) {
							// AD lists the reference depth first, so residues[j] reads AD entry
							// j+1.
							variant = getVariantInfo(tokens[sampleColumn], formatColumns[0], formatColumns[1], j+1, outputType, strDefaultValue, resetLowDP, lowDPCutoff);
							if (variant == null) {
								// A sample field that cannot be parsed is written as "NA", not the
								// default, and a warning is added.
								variant = "NA";
								lineErrors.append("Unable to find variant information for sample ").append(sampleList.get(sampleColumn-9)).append(" at VCF column ").append(sampleColumn+1).append("\n");
							}
							outputLine.append("\t").append(variant);
						}
						writer.write(outputLine.toString()+GetVariantInfoFromVCF.LINE_SEPARATOR);
					}
				}
			}
			// All of this line's warnings are printed together after its rows are written.
			if (lineErrors.length() > 0) {
				System.err.println("Line "+lineNumber+" of merged_vcf_file has the following warnings:");
				System.err.println(lineErrors.toString());
			}
			if (lineNumber % 1000 == 0)
				System.out.println(TimeMemoryUtil.getTimeStamp()+": "+lineNumber+" VCF lines processed.");
			line = reader.readLine();
			lineNumber++;
		}
		reader.close();
		writer.close();
		System.out.println(TimeMemoryUtil.getTimeStamp()+" GetResidueVarianceFromCombinedVCF2 finished successfully");
	}
	/**
	 * Find the column numbers of DP, AD columns in Format tokens
	 * @param formatToken
	 * @return {DP column, AD column} if both columns exist, null otherwise
	 */
	public static int[] getFormatColumns(String formatToken) {
		String[] varNames = formatToken.split(":");
		int dp_column = -1;
		int ad_column = -1;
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
	 * Builds the mutation rate (AD/DP) or "DP,AD" string for one sample column;
	 * low-depth or zero-depth mutation rates get the default value
	 * @return the value, or null if the sample values cannot be parsed
	 */
	public static String getVariantInfo(String sampleFormatValues, int DP_column, int AD_column, int alleleColumn, int outputType, String strDefaultValue, boolean resetLowDP, int lowDPCutoff) {
		// For example, sample "0/1:12,8:20" with DP_column 2, AD_column 1 and alleleColumn 1 gives
		// DP 20 and AD 8.
		String[] sampleFormatTokens = sampleFormatValues.split(":");
		// Too few parts, a non-numeric value, or an allele index past the AD list all return null.
		if (sampleFormatTokens.length > DP_column && sampleFormatTokens.length > AD_column) {
			try {
				int DP = Integer.parseInt(sampleFormatTokens[DP_column]);
				String[] AD_tokens = sampleFormatTokens[AD_column].split(",");
				int AD = Integer.parseInt(AD_tokens[alleleColumn]);
				if (outputType == GetVariantInfoFromVCF.OUTPUT_TYPE_VAF) {
					// The low-depth test runs first, so with resetLowDP on and a cutoff of 10, DP
					// 8 (and also DP 0) returns the default; DP 20 with AD 8 returns "0.4".
					if (resetLowDP && DP < lowDPCutoff)
						return strDefaultValue;
					if (DP > 0)
						return ""+(((float)AD)/DP);
					// With resetLowDP off, a zero DP returns the default instead of dividing.
					return strDefaultValue;
				}
				// Depths output ignores resetLowDP and the default; the example above gives
				// "20,8".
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
		System.out.println("#################################################################################################################################################");
		System.out.println("## Usage: java -cp Ralbezo.jar util.GetResidueVarianceFromCombinedVCF2 merged_vcf_file output_file output_type [optional_param:param_value]  ##");
		System.out.println("## Commad line arguments:                                                                                                                      ##");
		System.out.println("##    merged_vcf_file:        Merged sample VCF file containing all samples variants, one format column per sample                             ##");
		System.out.println("##    output_file:            A matrix of all residues and their variance per sample (mutation rate or depth)                                  ##");
		System.out.println("##    output_type:            Either VAF or depths (case insensitive)                                                                          ##");
		System.out.println("##    [default_value:value]:  Optional default mutation rate or depth information for uncalled residues, filtered-out or failed processing,    ##");
		System.out.println("##                            0 for mutation rate or 0,0 for totalDepth,VariantDepth                                                           ##");
		System.out.println("##    [reset_low_DP:no]:      Optional parameter indicating whether low depth residues shall have the default value or not.                    ##");
		System.out.println("##                            Only applicable to output_type VAF.                                                                              ##");
		System.out.println("##                            Possible values: no or yes, default value: no                                                                    ##");
		System.out.println("##    [low_DP_cutoff:10]:     Optional parameter for the cutoff depth if reset_low_DP is yes. Residues with DP < low_DP_cutoff will be         ##");
		System.out.println("##                            assigned a mutation rate value = default_value (NA is recommended). As for reset_low_DP, this parameter is       ##");
		System.out.println("##                            only applicable to output_type VAF                                                                               ##");

		System.out.println("#################################################################################################################################################");
	}
}
