/*
 * Builds a residue-by-sample matrix of tumor variant allele fractions and writes it as a
 * tab-delimited file. main first validates the arguments and reads the sample list, then loads the
 * residue list through GetVariantInfoFromVCF.readVariantListFile. For each sample it scans the
 * Mutect bam call stats file and then the Strelka indel VCF, matching each line to a residue
 * through the residue map. Matched cells are filled from getTumorVariantInfoFromBamCallTokens or
 * getTumorIndelVariantInfo. Because the VCF pass runs second, a VCF hit overwrites a bam call
 * stats value written for the same residue and sample.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import util.GetVariantInfoFromVCF.Variant;

public class GetResidueVarianceSomatic
{
	
	public static void main (String[] args) throws IOException
	{
		// Four positional arguments are required: residue file, column count, sample list and
		// output file. Anything after them is parsed as an optional name:value pair.
		if (args.length < 4)
		{
			printUsage();
			throw new IllegalArgumentException ("Invalid number of command-line arguments. See usage");
		}
		String strResidueFile = args[0];
		String strResidueColumnCount = args[1];
		String strSampleListFile = args[2];
		String strOutputFile = args[3];
		// These are the values used when the optional arguments are absent: default "0" and
		// filtering on.
		String strDefaultValue = "0";
		boolean filterMAFUncalled = true;
		
		boolean defaultValuePassed = false;
		boolean filterMAFUncalledPassed = false;

		if (args.length > 4)
		{
			for (int i = 4; i < args.length; i++)
			{
				// Each optional argument must split into exactly two tokens on ":". So
				// "default_value:0.1" is accepted, but "default_value:a:b" throws.
				String[] argTokens = args[i].split(":");
				if (argTokens.length != 2)
				{
					printUsage();
					throw new IllegalArgumentException ("Invalid command-line argument found: " + args[i] + "\nExpected an optional argument: optional_param_name:value\nSee usage");
				}
				// Names are compared in lower case, so "Filter_MAF_Uncalled:No" is accepted. A
				// repeated name throws rather than silently overriding the first one.
				if (argTokens[0].toLowerCase().equals("default_value"))
				{
					if (defaultValuePassed)
						throw new IllegalArgumentException ("Duplicated command-line optional argument name found: " + argTokens[0]);
					defaultValuePassed = true;
					strDefaultValue = argTokens[1];
				}
				else if (argTokens[0].toLowerCase().equals("filter_maf_uncalled"))
				{
					if (filterMAFUncalledPassed)
						throw new IllegalArgumentException ("Duplicated command-line optional argument name found: " + argTokens[0]);
					filterMAFUncalledPassed = true;
					// The value is also lower-cased, so "YES" and "No" are valid. Any other word
					// throws.
					String lowerCase = argTokens[1].toLowerCase();
					if (lowerCase.equals("yes"))
						filterMAFUncalled = true;
					else if (lowerCase.equals("no"))
						filterMAFUncalled = false;
					else
					{
						throw new IllegalArgumentException ("Invalid value found for command-line argument filter_MAF_uncalled\nFound" + argTokens[1] + "\nExpected: yes or no");
					}
				}
				else
					throw new IllegalArgumentException ("Unknown optional argument " + args[i] + " found. See usage");
			}
		}

		// The count must be an integer within the range given by the two GetVariantInfoFromVCF
		// constants.
		int residueColumnCount = PropertiesFileHandler.verifyInteger("residue_column_count", strResidueColumnCount, GetVariantInfoFromVCF.MINIMUM_VARIANT_COLUMN_COUNT, GetVariantInfoFromVCF.MAXIMUM_VARIANT_COLUMN_COUNT);
		PropertiesFileHandler.verifyOutputFile(strOutputFile, "output_file");
		
		try
		{
			// The default is only checked for being parseable as a double. The original string is
			// what gets written to cells, so "1e-3" appears in the output as "1e-3", not as 0.001.
			Double.parseDouble(strDefaultValue);
		}
		catch (NumberFormatException nfe)
		{
			throw new RuntimeException ("Invalid argument passed for default_value\nExpected: a floating point number (mutation rate)\nFound: " + strDefaultValue);
		}

// --------------
// Loading Samples and bam call stats and VCF file paths
// --------------
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + " GetResidueVarianceSomatic started...");
		// sampleList keeps every non-comment row, even duplicates and rows with unreadable files,
		// so every row yields one output column. samplesWithAccessibleFiles records only the names
		// whose two paths were both readable.
		ArrayList <String[]> sampleList = new ArrayList<String[]>();
		Set <String> uniqueSampleChecker = new TreeSet<String>();
		Set <String> samplesWithAccessibleFiles = new TreeSet<String>();
		BufferedReader reader = new BufferedReader (new FileReader(strSampleListFile));
		String line = reader.readLine();
		int lineNumber = 1;
		while (line != null)
		{
			if (!line.startsWith("#"))
			{
				String [] tokens = line.split("\t");
				// Each row must have exactly three tab-separated columns: the name, the bam call
				// stats path and the VCF path.
				if (tokens.length != 3)
				{
					reader.close();
					throw new RuntimeException ("Invalid number of columns found while reading sample_list_file: " + strSampleListFile + "\nAt line " + lineNumber + ": " + line + "\nExpected: three columns\nFound: " + tokens.length);
				}
				// A duplicate name only produces a warning. Both rows stay, giving two output
				// columns with the same header.
				if (!uniqueSampleChecker.add(tokens[0]))
				{
					System.err.println("Warning: Duplicate sample name '" + tokens[0] + "' found while reading sample_list_file: " + strSampleListFile + "\nAt line " + lineNumber + ": " + line);
				}
				boolean hasAccessibleFiles = true;
				File file = new File(tokens[1]);
				if (!file.isFile() || !file.canRead())
				{
					System.err.println("Warning: No read access to or invalid path for Bam call stats file for sample " + tokens[0] + "\nFile path: " + tokens[1]);
					hasAccessibleFiles = false;
				}
				file = new File(tokens[2]);
				if (!file.isFile() || !file.canRead())
				{
					System.err.println("Warning: No read access to or invalid path for VCF file for sample " + tokens[0] + "\nFile path: " + tokens[2]);
					hasAccessibleFiles = false;
				}
				// A sample with an unreadable file is still listed. It is simply left out of the
				// set passed to allocatedMatrix.
				if (hasAccessibleFiles)
					samplesWithAccessibleFiles.add(tokens[0]);
				sampleList.add(tokens);
			}
			line = reader.readLine();
			lineNumber++;
		}
		reader.close();
		// The set is only needed for the duplicate check, so the reference is dropped after
		// reading.
		uniqueSampleChecker = null;
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Finished reading file: " + strSampleListFile + "\n" + sampleList.size() + " samples found");
// --------------
// Loading residues
// --------------
		
		Object[] residueFileInfo = GetVariantInfoFromVCF.readVariantListFile(strResidueFile, residueColumnCount);
		// readVariantListFile returns three objects: the header tokens, a map from Variant to
		// output row indices, and the residue list in row order. A map key can point to several
		// rows, which is why the value is an int array.
		String [] residueHeader = (String[])residueFileInfo[0];
		@SuppressWarnings("unchecked")
		Map <Variant, int[]> residueMap = (Map<Variant, int[]>)residueFileInfo[1];
		@SuppressWarnings("unchecked")
		ArrayList<Variant> residueList = (ArrayList<Variant>)residueFileInfo[2];
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Finished reading file: " + strResidueFile + "\n" + residueList.size() + " residues found");

		// Rows follow residueList order and columns follow sampleList order. The cells' starting
		// contents are whatever allocatedMatrix supplies, and matches below overwrite them.
		String[][] outputMatrix = GetVariantInfoFromVCF.allocatedMatrix(residueList.size(), sampleList, samplesWithAccessibleFiles, GetVariantInfoFromVCF.OUTPUT_TYPE_VAF, strDefaultValue);

// --------------
// Loading Bam call stats and VCF files
// --------------
		for (int i = 0; i < sampleList.size(); i++)
		{
			System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading files for sample " + (i+1) + " of " + sampleList.size());
			String mutectBamCallStatsPath = sampleList.get(i)[1]; 
			File mutectBamCallStatsFile = new File (mutectBamCallStatsPath);
			// Accessibility is checked again here, so a file that could not be read during loading
			// is skipped with a message instead of throwing.
			if (mutectBamCallStatsFile.isFile() && mutectBamCallStatsFile.canRead())
			{
				reader = new BufferedReader (new FileReader(mutectBamCallStatsPath));
				line = reader.readLine();
				lineNumber = 1;
				while (line != null)
				{
					if (!line.startsWith("#"))
					{
						String[] tokens = line.split("\t");
						// Lines with 50 or fewer columns are skipped silently. With filtering on,
						// only lines whose column 50 equals "KEEP" count. With filtering off, any
						// line long enough is used, so uncalled sites get a computed fraction.
						if (tokens.length > 50 && (!filterMAFUncalled || tokens[50].equals("KEEP")))
						{
							Variant residue = null;
							try
							{
								// A line that cannot become a Variant is reported and skipped,
								// because residue stays null.
								residue = Variant.fromBamCallStats(tokens);	
							}
							catch (RuntimeException re)
							{
								System.err.println("Warning: unable to process line " + lineNumber + ": " + line + "\nfrom bam call stats file: " + mutectBamCallStatsPath + "\nDetails:\n" + re.getMessage());
							}
							if (residue != null)
							{
								// The lookup depends on Variant equality, so lines at positions
								// absent from the residue list are ignored.
								int residueIndex[] = residueMap.get(residue);
								if (residueIndex != null)
								{
									// A null result means the count columns were not integers. The
									// cell then keeps its previous value.
									String variant = getTumorVariantInfoFromBamCallTokens(tokens, strDefaultValue);
									if (variant == null)
										System.err.println("Warning: unable to find variant information at line " + lineNumber + ": " + line + "\nfrom bam call stats file: " + mutectBamCallStatsPath);
									else
									{
										// The same fraction is written into every row that maps to
										// this residue.
										for (int index: residueIndex)
											outputMatrix[index][i] = variant;
									}
								}	
							}
						}
					}
					line = reader.readLine();
					lineNumber++;
				}
				reader.close();
			}
			else
				System.out.println("Skipping Bam call stats file: " + mutectBamCallStatsPath + "\nbecause it doesn't exist or no read access to it."); 
			String strelkaIndelsVCFPath = sampleList.get(i)[2]; 
			File strelkaIndelsVCFFile = new File (strelkaIndelsVCFPath);
			if (strelkaIndelsVCFFile.isFile() && strelkaIndelsVCFFile.canRead())
			{
				reader = new BufferedReader (new FileReader(strelkaIndelsVCFPath));
				line = reader.readLine();
				lineNumber = 1;
				while (line != null)
				{
					if (!line.startsWith("#"))
					{
						String[] tokens = line.split("\t");
						// Column 6 is the VCF FILTER field. With filtering on, only "PASS" records
						// are used.
						if (tokens.length > 6 && (!filterMAFUncalled || tokens[6].equals("PASS")))
						{
							Variant[] residues = null;
							try
							{
								residues = Variant.fromVCFTokens(tokens);
							}
							catch (RuntimeException re)
							{
								System.err.println("Warning: unable to process line " + lineNumber + ": " + line + "\nfrom VCF file: " + strelkaIndelsVCFPath + "\nDetails:\n" + re.getMessage());
							}
							// Only records producing exactly one Variant are used. Records
							// yielding several variants, or none, are dropped without a warning.
							if (residues != null && residues.length == 1)
							{
								int residueIndex[] = residueMap.get(residues[0]);
								if (residueIndex != null)
								{
									String variant = getTumorIndelVariantInfo(tokens, strDefaultValue);
									if (variant == null)
										System.err.println("Warning: unable to find variant information at line " + lineNumber + ": " + line + "\nfrom VCF file: " + strelkaIndelsVCFPath);
									else
									{
										// This overwrites any value the bam call stats pass wrote
										// for the same residue and sample.
										for (int index: residueIndex)
											outputMatrix[index][i] = variant;
									}
								}
							}
						}
					}
					line = reader.readLine();
					lineNumber++;
				}
				reader.close();
			}
			else
				System.out.println("Skipping VCF file: " + strelkaIndelsVCFPath + "\nbecause it doesn't exist or no read access to it."); 

		}
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Writing results to: " + strOutputFile);

		FileWriter writer = new FileWriter (strOutputFile);
		// The header row is the residue file's header tokens followed by one sample name per
		// column, in sampleList order.
		writer.write(String.join("\t", residueHeader));
		for (int i = 0; i < sampleList.size(); i++)
			writer.write("\t" + sampleList.get(i)[0]);
		writer.write(GetVariantInfoFromVCF.LINE_SEPARATOR);
		for (int residueIndex = 0; residueIndex < residueList.size(); residueIndex++)
		{
			// Each row starts with the residue's string form, then one tab-prefixed cell per
			// sample.
			writer.write(residueList.get(residueIndex).toString());
			for (int i = 0; i < sampleList.size(); i++)
				writer.write("\t" + outputMatrix[residueIndex][i]);
			writer.write(GetVariantInfoFromVCF.LINE_SEPARATOR);
		}
		
		writer.close();
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + " GetResidueVarianceSomatic finished successfully");
	}
	/**
	 * This returns TIR tier-1 reads divided by DP for the tumor sample column (column 10). For
	 * example, DP 40 and TIR "10,12" give 0.25. It returns null when the line has no column 10, or
	 * when DP or TIR is absent from the FORMAT keys. It returns the default when depth is zero. A
	 * non-numeric field throws, because nothing here catches that error.
	 */
	public static String getTumorIndelVariantInfo (String []lineTokens, String strDefaultValue)
	{
		if (lineTokens.length < 11)
			return null;
		String []varNames = lineTokens[8].split(":");
		int DPTokenIndex = -1;
		int TIRTokenIndex = -1;
		// Looks up the DP and TIR positions in the FORMAT column (index 8). The tumor column
		// stores its values at those same positions, and the loop stops once both are found.
		for (int i = 0; i < varNames.length && (TIRTokenIndex < 0 || DPTokenIndex < 0); i++)
		{
			if (varNames[i].equals("DP"))
				DPTokenIndex = i;
			else if (varNames[i].equals("TIR"))
				TIRTokenIndex = i;
		}
		if (DPTokenIndex < 0 || TIRTokenIndex < 0)
			return null;
		
		// Only column 10 is read. Column 9 holds the other sample and is ignored.
		String []tumorTokens = lineTokens[10].split(":");
		if (tumorTokens.length <= DPTokenIndex || tumorTokens.length <= TIRTokenIndex)
			return null;
		
		int depth = Integer.parseInt(tumorTokens[DPTokenIndex]);
		// TIR holds comma-separated counts, and only the first field is used.
		int tirDepth = Integer.parseInt(tumorTokens[TIRTokenIndex].split(",")[0]);
		if (depth > 0)
			return "" + ((float) tirDepth) / depth;	
		else
			return strDefaultValue;
	}

	/**
	 * Returns the tumor alternate fraction alt/(ref+alt) from bam call stats columns 25 and 26.
	 * For example, ref 30 and alt 10 give 0.25, a zero total returns the default, and non-integer
	 * counts return null. The caller guarantees more than 50 columns, so both indices exist there.
	 */
	public static String getTumorVariantInfoFromBamCallTokens (String []lineTokens, String strDefaultValue)
	{
		String strTumorRef = lineTokens[25];
		String strTumorAlt = lineTokens[26];
		try
		{
			int tumorRef = Integer.parseInt(strTumorRef);
			int tumorAlt = Integer.parseInt(strTumorAlt);
			int totalDepth = tumorRef + tumorAlt;
			if (totalDepth <= 0)
				return strDefaultValue;
			else
				return "" + ((float) tumorAlt)/totalDepth;	
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}


	/**
	 * This text goes to standard output and is followed by an IllegalArgumentException from the
	 * caller.
	 */
	private static void printUsage()
	{
		System.out.println("#########################################################################################################################################");
		System.out.println("## Usage: java -Xmx32g -cp Ralbezo.jar util.GetResidueVarianceSomatic residue_list_file residue_column_count sample_list_file        ##");
		System.out.println("##                       output_file [optional_param_name:value]                                                                       ##");
		System.out.println("## Recommeneded JVM arguments: -Xmx32g, maximum Java memory to be passed right after the java command: see JVM documentation           ##");
		System.out.println("## Commad line arguments:                                                                                                              ##");
		System.out.println("##    residue_list_file:          tab-delimited file with 5 or more columns describing the residues as follows:                        ##");
		System.out.println("##                                Gene      Chromosome      Pos      Ref allele      Alt allele      Optional columns (tab-delimited)  ##");
		System.out.println("##    residue_column_count:       the expected number of columns in the residue_list_file (5-30)                                       ##");
		System.out.println("##    sample_list_file:           tab-delimited file with three columns as follows:                                                    ##");
		System.out.println("##                                Sample name          Mutect bam call stats file path          Strelka VCF file path                  ##");
		System.out.println("##                                Lines starting with # will be ignored                                                                ##");
		System.out.println("##    output_file:                A matrix of all residues and their variance per sample (mutation rate)                               ##");
		System.out.println("##    [default_value:0]:          Optional default mutation rate, zero if not given                                                    ##");
		System.out.println("##    [filter_MAF_uncalled:yes]:  Optional parameter indicating whether mutation allele frequency for uncalled mutations should get    ##");
		System.out.println("##                                the default_value or be calculated. By default (yes) uncalled mutations get default_value. If no is  ##");
		System.out.println("##                                passed, their MAF will be calculated.                                                                ##");
		System.out.println("#########################################################################################################################################");
	}

}
