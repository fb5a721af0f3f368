package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Retrieves information for a set of variants (e.g. variant allele frequency or depth info) from raw VCF files of the corresponding samples.
 * VAF is represented as float value in the range [0..1]
 * Depth info is represented as a pair of values: totalDepth,alleleDepth
 * Output is saved as a tab-delimited matrix where samples are listed as columns and variants as rows
 *
 */
public class GetVariantInfoFromVCF
{
	/**
	 * The program entry point
	 * @param args Command-line arguments
	 * @throws IOException if an I/O error occurs
	 */
	public static void main(String[] args) throws IOException
	{
		//Verifies the correct number of command-line arguments have been passed
		if (args.length < 5 || args.length > 6)
		{
			printUsage();
			throw new IllegalArgumentException(
					"Invalid number of command-line arguments. See usage");
		}
		
		//Initializes command-line arguments
		String strVariantListFile = args[0];
		String strVariantColumnCount = args[1];
		String strSampleListFile  = args[2];
		String strOutputFile = args[3];
		String strOutputType = args[4];
		String strDefaultValue = "";
		
		if (args.length == 6)
		{
			strDefaultValue = args[5];
		}
		
		//Verifies the command-line arguments
		PropertiesFileHandler.verifyInputFile(strVariantListFile, "variant_list_file");
		PropertiesFileHandler.verifyInputFile(strSampleListFile, "sample_list_file");
		int variantColumnCount = PropertiesFileHandler.verifyInteger("variant_column_count", strVariantColumnCount, 
				MINIMUM_VARIANT_COLUMN_COUNT, MAXIMUM_VARIANT_COLUMN_COUNT);
		PropertiesFileHandler.verifyOutputFile(strOutputFile, "output_file");
		int outputType = -1;
		
		// Matching ignores case, so "vaf" and "DEPTHS" are accepted; the index found is the
		// OUTPUT_TYPE_* constant.
		for (int i = 0; i < OUTPUT_TYPES.length && outputType < 0; i++)
		{
			if (OUTPUT_TYPES[i].equalsIgnoreCase(strOutputType))
			{
				outputType = i;
			}
		}
		
		if (outputType < 0)
		{
			throw new RuntimeException("Invalid argument passed for output_type\n" + "Expected: "
					+ OUTPUT_TYPES[OUTPUT_TYPE_VAF] + " or " + OUTPUT_TYPES[OUTPUT_TYPE_DEPTHS] + "\n" + "Found: " + strOutputType);
		}
		
		// Only a VAF default value is checked to be numeric; a depths default value is written out
		// as given.
		if (args.length == 6 && outputType == OUTPUT_TYPE_VAF)
		{
			try
			{
				Double.parseDouble(strDefaultValue);
			}
			catch (NumberFormatException nfe)
			{
				throw new RuntimeException("Invalid argument passed for default_value\n" + "Expected: a floating point number (VAF)\n"
						+ "Found: " + strDefaultValue);
			}
		}
		
		// Built-in defaults: "0" for VAF and "0,0" for totalDepth,alleleDepth.
		if (args.length == 5)
		{
			if (outputType == OUTPUT_TYPE_VAF)
			{
				strDefaultValue = "0";
			}
			else
			{
				strDefaultValue = "0,0";
			}
		}
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + " GetVariantInfoFromVCF started...");
		
		//Reads the sample list file
		ArrayList<String[]> sampleList = new ArrayList<String[]>();
		Set<String> uniqueSampleChecker = new TreeSet<String>(); //used to detect duplicate entries
		Set<String> samplesWithAccessibleVCF = new TreeSet<String>();
		BufferedReader reader = new BufferedReader(new FileReader(strSampleListFile));
		String line = reader.readLine();
		int lineNumber = 1;
		
		while (line != null)
		{
			if (!line.startsWith("#")) //ignore lines starting with #
			{
				String[] tokens = line.split("\t");
				
				// The optional third column is accepted but not used here.
				if (tokens.length < 2 || tokens.length > 3)
				{
					reader.close();
					throw new RuntimeException("Invalid number of columns found while reading sample_list_file: "
							+ strSampleListFile + "\n" + "At line " + lineNumber + ": " + line + "\n"
							+ "Expected: 2 or 3 columns\n" + "Found: " + tokens.length);
				}
				
				// Duplicate sample ids only cause a warning; each one still gets its own output
				// column.
				if (!uniqueSampleChecker.add(tokens[0]))
				{
					System.err.println("Warning: Duplicate sample id '" + tokens[0] 
							+ "' found while reading sample_list_file: " + strSampleListFile + "\n"
							+ "At line " + lineNumber + ": " + line);
				}
				
				File file = new File(tokens[1]);
				
				if (file.isFile() && file.canRead())
				{
					samplesWithAccessibleVCF.add(tokens[0]);
				}
				else
				{
					System.err.println("Warning: No read access to or invalid path for VCF file for sample "
							+ tokens[0] + "\n" + "File path: "
							+ tokens[1]);
				}
				
				sampleList.add(tokens);
			}
			
			line = reader.readLine();
			lineNumber++;
		}
		
		reader.close();
		uniqueSampleChecker = null;
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Finished reading file: " + strSampleListFile + "\n"
				+ sampleList.size() + " samples found");
		
		//Reads the variant list file
		Object[] variantsFileInfo = readVariantListFile(strVariantListFile, variantColumnCount);
		String[] variantHeader = (String[]) variantsFileInfo[0];
		Map<Variant, int[]> variantMap = (Map<Variant, int[]>) variantsFileInfo[1];
		ArrayList<Variant> variantList = (ArrayList<Variant>) variantsFileInfo[2];
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Finished reading file: " + strVariantListFile + "\n"
				+ variantList.size() + " variants found");
		
		//Allocates memory for output matrix
		String[][] outputMatrix = allocatedMatrix(variantList.size(), sampleList, samplesWithAccessibleVCF, outputType,
				strDefaultValue);
		
		//Iterates through each VCF file of the samples, reading the variants and extracting their info
		for (int i = 0; i < sampleList.size(); i++)
		{
			String filePath = sampleList.get(i)[1];
			File file = new File(filePath);
			
			// The check made when the sample list was read is repeated here, and a sample
			// skipped at this point keeps whatever allocatedMatrix put in its column.
			if (file.isFile() && file.canRead())
			{
				System.out.println(TimeMemoryUtil.getTimeStamp() + " Reading file: " + filePath + "\n" + (i+1) + " of "
						+ sampleList.size() + " VCF files");
				reader = new BufferedReader(new FileReader(filePath));
				line = reader.readLine();
				lineNumber = 1;
				
				while (line != null)
				{
					if (!line.startsWith("#")) //ignore lines starting with #
					{
						String[] tokens = line.split("\t");
						
						// Only records whose FILTER column (index 6) is exactly "PASS" are read.
						// Filtered or unmatched variants keep the default value set in
						// allocatedMatrix.
						if (tokens.length > 6 && tokens[6].equals("PASS"))
						{
							Variant[] variants = null;
							
							try
							{
								variants = Variant.fromVCFTokens(tokens);
							}
							catch (RuntimeException re)
							{	
								System.err.println("Warning: unable to process line " + lineNumber + ": "
										+ line + "\n" + "from VCF file: " + filePath + "\n"
										+ "Details:\n" + re.getMessage());
							}
							
							// If fromVCFTokens threw, variants is null and variants.length throws
							// here; that exception is caught below, so the line is skipped after
							// the warning above.
							try
							{
								for (int j = 0; j < variants.length; j++)
								{
									int[] variantIndex = variantMap.get(variants[j]);
								
									if (variantIndex != null) //variant in variant list file
									{
										//Records the info (VAF or depths) for this variant
										String variant = getVariantInfo(tokens, (j + 1), variants.length, outputType);
									
										if (variant == null)
										{
											System.err.println("Warning: unable to find variant information at line "
													+ lineNumber + ": " + line + "\n" + "from VCF file: " + filePath);
										}
										else
										{
											for (int index : variantIndex)
											{
												// A later PASS record for the same variant in the
												// same file overwrites an earlier one.
												outputMatrix[index][i] = variant;
											}
										}
									}
								}
							}
							catch (RuntimeException re)
							{							
								//lines that cannot be processed are skipped silently
							}
						}
					}
					
					line = reader.readLine();
					lineNumber++;
				}
				
				reader.close();
			}
			else
			{
				System.out.println("Skipping VCF file: " + filePath + "\n" + "because it doesn't exist or no read access to it.");
			}
		}
		
		//Writes the matrix to output file
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Writing results to: " + strOutputFile);
		FileWriter writer = new FileWriter(strOutputFile);
		// The header is the variant list header followed by one column per sample id, in sample
		// list order.
		writer.write(String.join("\t", variantHeader));
		
		for (int i = 0; i < sampleList.size(); i++)
		{
			writer.write("\t" + sampleList.get(i)[0]);
		}
		
		writer.write(LINE_SEPARATOR);
		
		for (int variantIndex = 0; variantIndex < variantList.size(); variantIndex++)
		{
			writer.write(variantList.get(variantIndex).toString());
			
			for (int i = 0; i < sampleList.size(); i++)
			{
				writer.write("\t" + outputMatrix[variantIndex][i]);
			}
			
			writer.write(LINE_SEPARATOR);
		}
		
		writer.close();
		System.out.println(TimeMemoryUtil.getTimeStamp() + " GetVariantInfoFromVCF finished successfully");
	}
	
	
	/**
	 * Reads the file containing information of the variants to be extracted, returns the header (if other columns exist such as
	 * Gene), a Map of distinct variants in the variants list with their corresponding 0-based ids (as they occur in the file)
	 * and an ordered list of corresponding Variant records
	 * @param strVariantListFile the variant list file
	 * @param variantColumnCount the number of expected columns
	 * @return an array with 3 objects (in this order): String array with the variant list file header column names,
	 * Map<Variant, int[]> and ArrayList<Variant>
	 * @throws IOException if an I/O error occurs
	 * @throws RuntimeException if an error occurs while parsing file lines
	 */
	public static Object[] readVariantListFile(String strVariantListFile, int variantColumnCount) throws IOException
	{
		// The comparator ignores gene, so the same site listed under two genes maps to one key
		// holding several row indexes.
		Map<Variant, int[]> variantMap = new TreeMap<Variant, int[]>(new VariantComparator());
		ArrayList<Variant> variantList = new ArrayList<Variant>();
		BufferedReader reader = new BufferedReader(new FileReader(strVariantListFile));
		String line = reader.readLine();
		int lineNumber = 1;
		
		if (line == null) //error parsing header line, unable to continue
		{
			reader.close();
			throw new RuntimeException("An error occurred while reading variant_list_file: " + "\n"
					+ "Error details: File is empty"); 
		}
		
		String[] variantHeader = line.split("\t");
		
		if (variantHeader.length != variantColumnCount) //error parsing header line, unable to continue
		{
			reader.close();
			throw new RuntimeException("An error occurred while reading variant_list_file: " + strVariantListFile + "\n"
					+ "At line " + lineNumber + ": " + line + "\n" + "Error details:\nInvalid number of columns\n"
					+ "Expected: " + variantColumnCount + " columns\n" + "Found: " + variantHeader.length); 
		}
		
		// The first line is the header and is not parsed as a variant; its column count must equal
		// variantColumnCount.
		line = reader.readLine(); //read the first line
		lineNumber++;
		int variantCount = 0;
		
		while (line != null)
		{
			Variant variant = null;
			
			try
			{
				variant = Variant.fromVariantLine(line, variantColumnCount);
			}
			catch (RuntimeException re)
			{
				reader.close();
				throw new RuntimeException("An error occurred while reading variant_list_file: " + strVariantListFile
						+ "\n" + "At line " + lineNumber + ": " + line + "\n" + "Error details:\n" + re.getMessage()); 
			}
			
			int[] variantIndex = variantMap.get(variant);
			
			// Growing the array by one keeps row indexes in file order; every listed row is filled
			// from a single VCF match.
			if (variantIndex != null)
			{
				//Variant already found (with a different gene probably!)
				//Add a new id to the existing list of ids
				int[] newIndex = new int[variantIndex.length + 1];
				
				for (int i = 0; i < variantIndex.length; i++)
				{
					newIndex[i] = variantIndex[i];
				}
				
				newIndex[variantIndex.length] = variantCount;
				variantMap.put(variant, newIndex);
			}
			else
			{	
				variantMap.put(variant, new int[] {variantCount});
			}
			
			// Every line is appended, duplicates included, so output rows match the input rows one
			// to one.
			variantList.add(variant);
			variantCount++;
			line = reader.readLine();
			lineNumber++;
		}
		
		reader.close();
		
		return (new Object[] {variantHeader, variantMap, variantList});
	}
	
	
	/**
	 * Creates a matrix with numberOfVariants rows and sampleList.size() columns then populates each column with the
	 * default value, or with NA for samples that have invalid VCF files or no read-access to them
	 * @param numberOfVariants the number of variants in the variant list file
	 * @param sampleList a list of sample information read from sample list file
	 * @param samplesWithAcceessibleFiles the ids of the samples with a readable VCF file
	 * @param outputType 0 for VAF, 1 for depth info
	 * @param strDefaultValue the default value to use as placeholder for uncalled variants
	 * @return the initialized matrix
	 */
	public static String[][] allocatedMatrix(int numberOfVariants, ArrayList<String[]> sampleList,
			Set<String> samplesWithAcceessibleFiles, int outputType, String strDefaultValue)
	{
		System.out.println(TimeMemoryUtil.getTimeStamp()
				+ " Allocating memory and initializing values for the variant matrix");
		String[][] outputMatrix = new String[numberOfVariants][sampleList.size()];
		
		//Populate the column with default value
		//Samples with invalid VCF files or no read access to them get NA
		for (int j = 0; j < sampleList.size(); j++)
		{
			boolean sampleHasAccessibleVCF = samplesWithAcceessibleFiles.contains(sampleList.get(j)[0]);
			String tempDefaultValue = strDefaultValue;
			
			// Samples whose VCF was not readable get "NA" markers instead of the default value, so
			// a missing file cannot be mistaken for an uncalled variant. The depth form keeps both
			// fields.
			if (!sampleHasAccessibleVCF)
			{
				if (outputType == OUTPUT_TYPE_VAF)
				{
					tempDefaultValue = "NA";
				}
				else
				{
					tempDefaultValue = "NA,NA";
				}
			}
			
			for (int i = 0; i < numberOfVariants; i++)
			{
				outputMatrix[i][j] =  tempDefaultValue;
			}
		}
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Variant matrix initialized\n"
				+ "Memory used: " + (TimeMemoryUtil.getMemUsage() / 1000000) + " Megabytes");
		
		return outputMatrix;
	}
	
	/**
	 * Returns the variant allele frequency (VAF) or depth info for the alt allele for a specific variant in an input string representing
	 * a line in a VCF file
	 * @param lineTokens an array of tokens describing a specific variant
	 * @param variantColumn the index of the alt allele in the allele depths field (index 0 is the ref allele)
	 * @param totalVariants the number of variants present in the line (number of tokens in the alt allele column)
	 * @param outputType 0 returns the VAF, and 1 returns the depth info
	 * @return a string with VAF in the range [0, 1] or depth info in the format: totalDepth,alleleDepth
	 */
	public static String getVariantInfo(String[] lineTokens, int variantColumn, int totalVariants, int outputType)
	{
		//Reads the allele depths field 
		
		//Detect the location of AD in the tokens of the FORMAT column
		String[] varNames = lineTokens[8].split(":");
		int varTokenIndex = -1;
		
		for (int i = 0; i < varNames.length && varTokenIndex == -1; i++)
		{
			if (varNames[i].equals("AD"))
			{
				varTokenIndex = i;
			}
		}
		
		//Now use this index to access the column for the corresponding information
		String[] varTokens = lineTokens[9].split(":");
		
		// varTokenIndex stays -1 when FORMAT has no AD key, and the sample column may hold fewer
		// fields than FORMAT, so both bounds are checked before indexing.
		if (varTokens.length > varTokenIndex && varTokenIndex >= 0)
		{
			String[] depths = varTokens[varTokenIndex].split(",");
			
			// AD must hold one ref entry plus one entry per alt allele, so a line with 2 alts
			// needs exactly 3 depths; any other count yields null rather than a misaligned depth.
			if (depths.length - 1 != totalVariants)
			{
				return null;
			}
			else
			{
				int totalDepth = 0;
				int alleleDepth = 0;
				
				for (int i = 0; i < depths.length; i++)
				{
					totalDepth += Integer.parseInt(depths[i]);
					// Index 0 of AD is the ref allele, so alt allele j sits at index j; this is
					// why the caller passes j + 1.
					if (i == variantColumn) alleleDepth = Integer.parseInt(depths[i]);
				}
				
				if (outputType == OUTPUT_TYPE_VAF)
				{
					if (totalDepth > 0)
					{
						return ((float) alleleDepth / totalDepth) + "";
					}
					else
					{
						return "0";
					}
				}
				else
				{
					return totalDepth + "," + alleleDepth;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Prints usage instructions
	 */
	private static void printUsage()
	{
		System.out.println("####################################################################################################################################");
		System.out.println("## Usage: java -Xmx32g -cp Ralbezo.jar " + GetVariantInfoFromVCF.class.getName() + " variant_list_file variant_column_count sample_list_file       ##");
		System.out.println("##                       output_file output_type [default_value]                                                                  ##");
		System.out.println("## Recommeneded JVM arguments: -Xmx32g, maximum Java memory to be passed right after the java command: see JVM documentation      ##");
		System.out.println("## Commad line arguments:                                                                                                         ##");
		System.out.println("##    variant_list_file:     tab-delimited file with 5 or more columns describing the variants as follows:                        ##");
		System.out.println("##                           Gene      Chromosome      Pos      Ref allele      Alt allele      Optional columns (tab-delimited)  ##");
		System.out.println("##    variant_column_count:  the expected number of columns in the variant_list_file (" + MINIMUM_VARIANT_COLUMN_COUNT + "-" + MAXIMUM_VARIANT_COLUMN_COUNT + ")                                       ##");
		System.out.println("##    sample_list_file:      tab-delimited file with two (or three) columns as follows:                                           ##");
		System.out.println("##                           Sample id          VCF file path       [Depth for coverage file path, not used in this program]      ##");
		System.out.println("##                           Lines starting with # will be ignored                                                                ##");
		System.out.println("##    output_file:           A matrix of all variants and their variant info per sample (VAF or DP,AD)                            ##");
		System.out.println("##    output_type:           Either VAF or depths (case insensitive)                                                              ##");
		System.out.println("##    [default_value]:       Optional default variant allele frequency (VAF) or depths information for uncalled variants, filtered-out or failed processing, ##");
		System.out.println("##                           0 for VAF or 0,0 for totalDepth(DP),alleleDepth(AD)                                                  ##");
		System.out.println("####################################################################################################################################");
	}


	/**
	 * Auxiliary record to represent basic information about a mutation/variant
	 *
	 */
	public static class Variant
	{
		private String chromosome;
		private int position;
		private String gene;
		private String refAllele;
		private String altAllele;
		private int numberOfColumns;
		
		private String[] additionalColumns;
		
		
		/**
		 * Default constructor, made private so that the static factory methods (e.g. fromVariantLine and fromVCFTokens)
		 * are used to instantiate this class
		 */
		private Variant()
		{}
		
		
		/**
		 * Returns a new instance of this class using the tab-delimited variant details in a line of the variant list file
		 * @param line a line of the variant list file
		 * @param numberOfcolumns the number of columns in the variant list file
		 * @return a new instance of this class
		 */
		public static Variant fromVariantLine(String line, int numberOfcolumns)
		{
			Variant variant = new Variant();
			String[] tokens = line.split("\t");
			
			if (tokens.length != numberOfcolumns)
			{
				throw new RuntimeException("Invalid number of columns\n" + "Expected: " + numberOfcolumns
						+ " columns\n" + "Found: " + tokens.length);
			}
			
			int position = -1;
			
			try
			{
				position = Integer.parseInt(tokens[2]);
				
				if (position < 1)
				{
					throw new RuntimeException();
				}
			}
			catch (RuntimeException re)
			{
				throw new RuntimeException("Invalid column value for variant position\n"
						+ "Expected: a positive integer\n" + "Found: "
						+ tokens[2]);
			}
			
			variant.position = position;
			variant.gene = tokens[0];
			variant.chromosome = tokens[1];
			variant.refAllele = tokens[3];
			variant.altAllele = tokens[4];
			
			// Columns beyond the five fixed ones (gene, chromosome, position, ref, alt) are kept
			// in order so toString can write them back unchanged.
			if (numberOfcolumns > MINIMUM_VARIANT_COLUMN_COUNT)
			{
				int additionalColumnCount = numberOfcolumns - MINIMUM_VARIANT_COLUMN_COUNT;
				variant.additionalColumns = new String[additionalColumnCount];
				
				for (int i = 0; i < additionalColumnCount; i++)
				{
					variant.additionalColumns[i] = tokens[i + MINIMUM_VARIANT_COLUMN_COUNT];
				}
			}
			
			variant.numberOfColumns = numberOfcolumns;
			
			return variant;
		}
		
		
		/**
		 * Creates and returns an array of Variants from a VCF file line
		 * @param tokens VCF file line split by tab
		 * @return an array of Variants
		 */
		public static Variant[] fromVCFTokens(String[] tokens)
		{
			Variant[] result = null;
			int chrPositionVCF = -1;
			
			if (tokens.length < 5)
			{
				throw new RuntimeException("Invalid number of columns\n" + "Expected: "
						+ 5 + " or more columns\n" + "Found: " + tokens.length);
			}
			
			try
			{
				chrPositionVCF = Integer.parseInt(tokens[1]);

				if (chrPositionVCF < 1)
				{
					throw new RuntimeException();
				}
			}
			catch (RuntimeException re)
			{
				throw new RuntimeException("Invalid column value for variant position\n"
						+ "Expected: a positive integer\n" + "Found: " + tokens[1]);
			}
			
			// A multi-allelic ALT column such as "G,T" gives one Variant per allele, in ALT order;
			// that order is what lets getVariantInfo map allele j to AD index j + 1.
			String[] altAlleles = tokens[4].split(",");
			result = new Variant[altAlleles.length];
			
			//When an indel is included, additional normalization is needed to convert VCF variants into the same representation as the
			//variant list file
			for (int i = 0; i < altAlleles.length; i++)
			{				
				result[i] = new Variant();
				result[i].gene = "";
				result[i].chromosome = tokens[0];
				result[i].position = chrPositionVCF;
				
				if (tokens[3].length() == altAlleles[i].length())
				{
					//Single-nucleotide variant (SNV) or doublet substitution (more than one SNV)
					result[i].refAllele = tokens[3];
					result[i].altAllele = altAlleles[i];
				}
				else if (tokens[3].length() < altAlleles[i].length())
				{
					//Insertion
					result[i].refAllele = "-";
					// The shared leading bases of REF are stripped from ALT so that insertions
					// match the "-" form of the variant list. REF "A" with ALT "ATT" becomes ref
					// "-" and alt "TT" at the same position; the insertion follows the last REF
					// base, so REF "AT" with ALT "ATTT" gives position + 1.
					result[i].altAllele = altAlleles[i].substring(tokens[3].length());
					result[i].position = chrPositionVCF + tokens[3].length() - 1;
				}
				else //Deletion
				{
					result[i].refAllele = tokens[3].substring(altAlleles[i].length());
					result[i].altAllele = "-";
					// A VCF deletion keeps the shared leading bases of REF, so the actual deleted
					// bases start after them. For POS 100, REF "ATG" and ALT "A", the result is
					// position 101, ref "TG", alt "-"; with ALT "AT" it is position 102, ref "G".
					result[i].position = chrPositionVCF + altAlleles[i].length(); //because deletions are reported at the bases before the actual position
				}
			}
			
			return result;
		}
		
		
		/**
		 * Creates and returns a Variant from a line of uC.BamCallStats.out
		 * @param tokens line of uC.BamCallStats.out, split by tab
		 * @return a Variant
		 */
		public static Variant fromBamCallStats(String[] tokens)
		{
			Variant variant = new Variant();
			int chrPosition = -1;
			
			if (tokens.length < 5)
			{
				throw new RuntimeException("Invalid number of columns\n" + "Expected: "
						+ 5
						+ " or more columns\n" + "Found: " + tokens.length);
			}
			
			try
			{
				chrPosition = Integer.parseInt(tokens[1]);

				if (chrPosition < 1)
				{
					throw new RuntimeException();
				}
			}
			catch (RuntimeException re)
			{
				throw new RuntimeException("Invalid column value for variant position\n"
						+ "Expected: a positive integer\n" + "Found: " + tokens[1]);
			}
			
			variant.gene = "";
			variant.chromosome = tokens[0];
			variant.position = chrPosition;
			
			if (tokens[3].length() == tokens[4].length())
			{
				//Single-nucleotide variant (SNV) or doublet substitution (more than one SNV)
				variant.refAllele = tokens[3];
				variant.altAllele = tokens[4];
			}
			else if (tokens[3].length() < tokens[4].length())
			{
				//Insertion
				variant.refAllele = "-";
				variant.altAllele = tokens[4].substring(tokens[3].length());
			}
			else //Deletion
			{
				variant.refAllele = tokens[3].substring(tokens[4].length());
				variant.altAllele = "-";
				// Same one-base shift as fromVCFTokens so that deletions line up across sources.
				variant.position = chrPosition + 1; //because deletions are reported at one base before the actual position
			}
			
			return variant;
		}
		
		
		/**
		 * Creates and returns a Variant from a line of Annovar output
		 * @param line a tab-delimited line of Annovar output
		 * @param includeSynoymous records synonymous mutations if true
		 * @return a Variant, or null if the line does not affect a gene or is a filtered-out synonymous mutation
		 */
		public static Variant fromAnnovaLine(String line, boolean includeSynoymous)
		{
			Variant variant = new Variant();
			String[] tokens = line.split("\t");
			
			if (tokens.length < 9)
			{
				throw new RuntimeException("Invalid number of columns\n" + "Expected: "
						+ 9 + " columns\n" + "Found: " + tokens.length);
			}
			
			String gene = tokens[2];
			
			if (gene.equals("-"))
			{
				return null; //this mutation does not affect a gene, so we will ignore it here.
			}
			
			String[] additionalColumns = new String[2];
			
			// additionalColumns holds protein info at index 0 and the value of column 1 at index
			// 1, in that order.
			additionalColumns[1] = tokens[1];
			
			if (!includeSynoymous && additionalColumns[1].equals("synonymous SNV"))
			{
				return null; //filter out synonymous mutations
			}
			
			int chrPosition = -1;
			
			try
			{
				chrPosition = Integer.parseInt(tokens[5]);
				
				if (chrPosition < 1)
				{
					throw new RuntimeException();
				}
			}
			catch (RuntimeException re)
			{
				throw new RuntimeException("Invalid column value for variant position\n"
						+ "Expected: a positive integer\n" + "Found: "
						+ tokens[5]);
			}
			
			String chr = tokens[4];
			String refAllele = tokens[7];
			String altAllele = tokens[8];
			String proteinInfo = "NA";
			
			//Parses amino-acid information from the AAChange token in Annova
			String[] detailsToken = tokens[3].split(",")[0].split(":");
			
			if (detailsToken.length > 4)
			{
				// Drops a two-character prefix from the amino-acid change field; the field must
				// have at least two characters or substring throws.
				proteinInfo = detailsToken[4].substring(2); //AA info starts after the first two letters
			}
			
			additionalColumns[0] = proteinInfo;
			
			variant.gene = gene;
			variant.chromosome = chr;
			variant.position = chrPosition;
			variant.refAllele = refAllele;
			variant.altAllele = altAllele;
			variant.additionalColumns = additionalColumns;
			variant.numberOfColumns = MINIMUM_VARIANT_COLUMN_COUNT + 2; //include the two additional columns
			
			return variant;
		}
		
		
		/**
		 * Creates and returns a Variant from raw output from VEP (Ensembl's Variant Effect Predictor)
		 * @param line a line from VEP's raw text output file
		 * @param includeSynoymous records synonymous mutations if true
		 * @return a Variant, or null if the line is a filtered-out synonymous mutation
		 */
		public static Variant fromVEPLine(String line, boolean includeSynoymous)
		{
			Variant variant = new Variant();
			String[] tokens = line.split("\t");
			
			if (tokens.length != 14)
			{
				throw new RuntimeException("Invalid number of columns\n" + "Expected: "
						+ 14 + " columns\n" + "Found: " + tokens.length);
			}
			
			String consequence = tokens[6]; //type of variant (consequence)
			
			if (!includeSynoymous && consequence.contains("synonymous_variant"))
			{
				return null;
			}
			
			String[] firstColTokens = tokens[0].split("_");
			String chr = firstColTokens[0]; //chromosome
			int chrPositionVEP = -1; //position on chromosome
			
			try
			{
				chrPositionVEP = Integer.parseInt(firstColTokens[1]);

				if (chrPositionVEP < 1)
				{
					throw new RuntimeException();
				}
			}
			catch (RuntimeException re)
			{
				throw new RuntimeException("Invalid value for variant position\n"
						+ "Expected: a positive integer\n" + "Found: " + firstColTokens[1]);
			}
			
			String[] alleles = firstColTokens[2].split("/");
			
			if (alleles.length < 2)
			{
				throw new RuntimeException("Invalid value for variant alleles\n"
						+ "Expected: Ref/Alt\n" + "Found: " + firstColTokens[2]);
			}
			
			String refAllele = alleles[0];
			String altAllele = alleles[1];
			
			if (alleles.length > 2) //This variant may involve more than one alt allele, use the allele column
			{
				// With more than two alleles in the ID, the alt allele is taken from column 2
				// instead of the second slash token.
				altAllele = tokens[2];
			}
			
			//Normalization
			if (refAllele.length() > altAllele.length() && !altAllele.equals("-")) //deletion
			{
				refAllele = refAllele.substring(altAllele.length());
				altAllele = "-";
			}
			else if (refAllele.length() < altAllele.length() && !refAllele.equals("-")) //insertion
			{
				altAllele = altAllele.substring(refAllele.length());
				refAllele = "-";
			}
			
			String[] impactTokens = tokens[13].split(";");
			String[] additionalColumns = {"Not evaluated", "Not evaluated"}; //{"IMPACT", "SIFT"}
			
			for (String token : impactTokens)
			{
				if (token.startsWith("IMPACT"))
				{
					additionalColumns[0] = token.substring(token.indexOf("=") + 1);
				}
				else if (token.startsWith("SIFT"))
				{
					additionalColumns[1] = token.substring(token.indexOf("=") + 1);
				}
			}
			
			variant.gene = "";
			variant.chromosome = chr;
			variant.position = chrPositionVEP;
			
			//Normalization
			if (refAllele.equals("-")) //insertion
			{
				//Insertions are shifted back by one base for consistency across data
				variant.position = chrPositionVEP - 1;
			}
			
			variant.refAllele = refAllele;
			variant.altAllele = altAllele;
			variant.additionalColumns = additionalColumns;
			variant.numberOfColumns = MINIMUM_VARIANT_COLUMN_COUNT + 2; //include the two additional columns
			
			return variant;
		}
		
		
		/**
		 * Returns a string representation of this Variant
		 */
		public String toString()
		{
			String result = gene + "\t" + chromosome + "\t" + position + "\t" + refAllele + "\t" + altAllele;
			
			// Additional columns are written only when more than five columns were declared, so
			// additionalColumns may be null otherwise.
			if (numberOfColumns > MINIMUM_VARIANT_COLUMN_COUNT)
			{
				for (String additionalColumn : additionalColumns)
				{
					result += "\t" + additionalColumn;
				}
			}
			
			return result;
		}
		
		
		/**
		 * Returns a negative value, zero or a positive value depending on this being less than, equal to or greater than
		 * Variant r (compared by position, chromosome, alt allele, then ref allele)
		 * @param r The second Variant to be compared against this
		 * @return a negative value, zero or a positive value depending on this being less than, equal to or greater than Variant r
		 */
		public int compareTo(Variant r)
		{
			// Positions are at least 1 on every path that parses them, so this subtraction cannot
			// overflow. Gene and additional columns are left out of the comparison, so rows
			// differing only by gene compare equal.
			int result = position - r.position;
			
			if (result == 0)
			{
				result = chromosome.compareTo(r.chromosome);
				
				if (result == 0)
				{
					result = altAllele.compareTo(r.altAllele);
					
					if (result == 0)
					{
						result = refAllele.compareTo(r.refAllele);
					}
				}
			}
			
			return result;
		}


		/**
		 * @return the chromosome
		 */
		public String getChromosome()
		{
			return chromosome;
		}


		/**
		 * @return the position
		 */
		public int getPosition()
		{
			return position;
		}


		/**
		 * @return the refAllele
		 */
		public String getRefAllele()
		{
			return refAllele;
		}


		/**
		 * @return the altAllele
		 */
		public String getAltAllele()
		{
			return altAllele;
		}


		/**
		 * @return the additionalColumns
		 */
		public String[] getAdditionalColumns()
		{
			return additionalColumns;
		}


		/**
		 * @param additionalColumns the additionalColumns to set
		 */
		public void setAdditionalColumns(String[] additionalColumns)
		{
			this.additionalColumns = additionalColumns;
		}
	}
	
	
	/**
	 * A Comparator more appropriate for Variants
	 *
	 */
	public static class VariantComparator implements Comparator<Variant>
	{
		/**
		 * Compares 2 Variant records by position, chromosome, alt allele, then ref allele
		 * @param o1 A Variant
		 * @param o2 Another Variant
		 * @return as defined in the description
		 */
		@Override
		public int compare(Variant o1, Variant o2)
		{
			return o1.compareTo(o2);
		}
	}
	
	
	//Name of the line separator character(s) recognized by the underlying platform
	public static final String LINE_SEPARATOR = System.lineSeparator();
	
	//Default float value of variant allele frequency (VAF) for uncalled variants, filtered-out or failed processing
	public static final float DEFAULT_VAF = 0.0F;
	
	//The min and max values for the expected number of the columns in the variant list file
	public static final int MINIMUM_VARIANT_COLUMN_COUNT = 5;
	public static final int MAXIMUM_VARIANT_COLUMN_COUNT = 30;
	
	//Valid arguments for output type:
	public static final String[] OUTPUT_TYPES = {"VAF", "depths"};
	public static final int OUTPUT_TYPE_VAF = 0;
	public static final int OUTPUT_TYPE_DEPTHS = 1;

}
