package ralbezo.trio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import util.PropertiesFileHandler;
import util.TimeMemoryUtil;

/**
 * Writes site-by-site coverage and variant data for the mutually callable bases of a trio and prints summary statistics about them
 *
 */
public class CallableCoverageStats
{

	/**
	 * 
	 * @param args Command-line argument; only input argument should be the text file with properties/parameters for the program
	 * @throws IOException Failure reading input data or writing to output file
	 */
	public static void main(String[] args) throws IOException
	{
		// ##########################################################################################################################################
		//		Process input arguments
		// ##########################################################################################################################################
		PropertiesFileHandler.verifyInputArgumentAsPropertiesFile("CallableCoverageStats", args);
		PropertiesFileHandler handler = new PropertiesFileHandler(args[0]);
		
		String motherCallableFile = handler.getInputFile("mother_callable_file");
		String motherCoverageFile = handler.getInputFile("mother_coverage_file");
		String[][] vcfInfo = getVCFInfo("mother_vcf_file", handler);

		String[] motherVCFSuffixes = vcfInfo[0];  // Array of strings containing suffixes found at ends of mother VCF property names, makes printing easier
		String[] motherVCFFiles = vcfInfo[1];
		int[] motherVCFFormats = new int[vcfInfo[2].length];
		for (int i = 0; i < vcfInfo[2].length; i++)
			motherVCFFormats[i] = Integer.parseInt(vcfInfo[2][i]);
		
		String fatherCallableFile = handler.getInputFile("father_callable_file");
		String fatherCoverageFile = handler.getInputFile("father_coverage_file");
		vcfInfo = getVCFInfo("father_vcf_file", handler);
		String[] fatherVCFSuffixes = vcfInfo[0];
		String[] fatherVCFFiles = vcfInfo[1];
		int[] fatherVCFFormats = new int[vcfInfo[2].length];
		for (int i = 0; i < vcfInfo[2].length; i++)
			fatherVCFFormats[i] = Integer.parseInt(vcfInfo[2][i]);
		
		String childCallableFile = handler.getInputFile("child_callable_file");
		String childCoverageFile = handler.getInputFile("child_coverage_file");
		vcfInfo = getVCFInfo("child_vcf_file", handler);
		String[] childVCFSuffixes = vcfInfo[0];
		String[] childVCFFiles =  vcfInfo[1];
		int[] childVCFFormats = new int[vcfInfo[2].length];
		for (int i = 0; i < vcfInfo[2].length; i++)
			childVCFFormats[i] = Integer.parseInt(vcfInfo[2][i]);
		
		String outputFile = handler.getOutputFile("output_file");
		// The value must be at least 1 and defaults to 10000, which gives 10001 bins.
		int maxReportedCoverage = handler.getInteger("max_reported_coverage", 1, Integer.MAX_VALUE, false, 10000);
		String[] chromosomeNames = handler.getString("ordered_chromosome_names").split(",");
		Set<String> uniqueVerification = new HashSet<String>();
		// Duplicate names would make the loop below try to read a chromosome twice from
		// forward-only readers, so they are rejected up front.
		for (String chrName : chromosomeNames)
		{ // Check for duplicate chromosome names
			if (uniqueVerification.contains(chrName))
				throw new RuntimeException("Property ordered_chromosome_names contains duplicate values\nValue: " + chrName);
			uniqueVerification.add(chrName);
		}
		uniqueVerification = null;
		System.gc();
		
		// Initialize BufferedReaders for input data
		BufferedReader callableMotherReader = new BufferedReader(new FileReader(motherCallableFile));
		BufferedReader coverageMotherReader = new BufferedReader(new FileReader(motherCoverageFile));
		BufferedReader[] vcfMotherReaders = new BufferedReader[motherVCFFiles.length];
		for (int i = 0; i < motherVCFFiles.length; i++)
			vcfMotherReaders[i] = new BufferedReader(new FileReader(motherVCFFiles[i]));
		BufferedReader callableFatherReader = new BufferedReader(new FileReader(fatherCallableFile));
		BufferedReader coverageFatherReader = new BufferedReader(new FileReader(fatherCoverageFile));
		BufferedReader[] vcfFatherReaders = new BufferedReader[fatherVCFFiles.length];
		for (int i = 0; i < vcfFatherReaders.length; i++)
			vcfFatherReaders[i] = new BufferedReader(new FileReader(fatherVCFFiles[i]));
		BufferedReader callableChildReader = new BufferedReader(new FileReader(childCallableFile));
		BufferedReader coverageChildReader = new BufferedReader(new FileReader(childCoverageFile));
		BufferedReader[] vcfChildReaders = new BufferedReader[childVCFFiles.length];
		for (int i = 0; i < vcfChildReaders.length; i++)
			vcfChildReaders[i] = new BufferedReader(new FileReader(childVCFFiles[i]));
		
		// ##############################################################
		//		Initialization and file-skipping section
		// ##############################################################
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Getting chromosome lengths...");
		// This reads the ##contig lines of the first mother VCF only. It stops once every
		// requested name is found, and skipVCFHeader then continues from that point in the same
		// reader.
		Map<String, Integer> chromosomeLengths = getChromosomeLengthsFromVCF(chromosomeNames, vcfMotherReaders[0]); // Get all of the chromosome lengths needed into a map
		if (chromosomeLengths == null)
		{ // Final check that we were able to get all of the chromosome lengths needed
			callableMotherReader.close();
			coverageMotherReader.close();
			callableFatherReader.close();
			coverageFatherReader.close();
			callableChildReader.close();
			coverageChildReader.close();
			for (BufferedReader reader : vcfMotherReaders)
				reader.close();
			for (BufferedReader reader : vcfFatherReaders)
				reader.close();
			for (BufferedReader reader : vcfChildReaders)
				reader.close();
			throw new RuntimeException("Unable to find all needed chromosome lengths from file: " + motherVCFFiles[0]);
		}

		// Lines that were read ahead past the end of the current region, keyed by file, so the next call can start from them
		Map<String, String> lastLineMap = new HashMap<String, String>(); 
		
		// Each coverage file has one header line. The VCF headers are handled separately by
		// skipVCFHeader.
		coverageMotherReader.readLine(); // Skip header of each coverage file
		coverageFatherReader.readLine();
		coverageChildReader.readLine();
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Skipping vcf headers...");
		
		// Skip headers in each VCF
		for (int i = 0; i < vcfMotherReaders.length; i++)
			skipVCFHeader(vcfMotherReaders[i], "vcf-mother" + motherVCFSuffixes[i], lastLineMap);
		for (int i = 0; i < vcfFatherReaders.length; i++)
			skipVCFHeader(vcfFatherReaders[i], "vcf-father" + fatherVCFSuffixes[i], lastLineMap);
		for (int i = 0; i < vcfChildReaders.length; i++)
			skipVCFHeader(vcfChildReaders[i], "vcf-child" + childVCFSuffixes[i], lastLineMap);
		
		// Initialize output file
		FileWriter writer = new FileWriter(outputFile);
		// Print header line
		writer.write("Chromosome\tPos\tCoverage_Mother\tCoverage_Father\tCoverage_Child");
		for (String suffix : motherVCFSuffixes) writer.write("\tVariant_Mother" + suffix);
		for (String suffix : fatherVCFSuffixes) writer.write("\tVariant_Father" + suffix);
		for (String suffix : childVCFSuffixes) writer.write("\tVariant_Child" + suffix);
		writer.write(LINE_SEPARATOR);
			
		// ##############################################################
		//		Summary statistics variables
		// ##############################################################
		long totalCallables = 0; // Number of mutually callable bases
		// Each row has maxReportedCoverage + 1 bins. Coverage values at or above the last index
		// all land in that last bin.
		int[][] coverageFreqDistr = new int[3][maxReportedCoverage + 1]; // Coverage frequency distributions; the last index collects all coverages at or above maxReportedCoverage
		// 100 bins of 1% each, indexed by floor(alt fraction × 100) and capped at 99.
		int[][] variantMotherFreqDistr = new int[motherVCFFiles.length][100]; // Index 0 is <1% of total coverage, index 99 is >= 99% of total coverage
		int[][] variantFatherFreqDistr = new int[fatherVCFFiles.length][100];
		int[][] variantChildFreqDistr = new int[childVCFFiles.length][100];
		int[][] vcfMotherCoverageFreqDistr = new int[motherVCFFiles.length][maxReportedCoverage + 1]; // Coverage frequency distributions taking only sites from respective vcf into account (not just MCVs); max index includes all coverage at or above this threshold (higher coverages are possible, just using a static memory size to run faster)
		int[][] vcfFatherCoverageFreqDistr = new int[fatherVCFFiles.length][maxReportedCoverage + 1];
		int[][] vcfChildCoverageFreqDistr = new int[childVCFFiles.length][maxReportedCoverage + 1];

		// Variables for storing intermediate sums
		long[] coverageSums = new long[3]; // Current sums for mother, father, and child
		float[][] variantSums = {new float[motherVCFFiles.length], new float[fatherVCFFiles.length], new float[childVCFFiles.length]}; // Sums of variant allele fractions for mother, father, and child VCFs
		int[][] totalVariants = {new int[motherVCFFiles.length], new int[fatherVCFFiles.length], new int[childVCFFiles.length]}; // Used by vcf-specific sums as well as complete MCV sum
		long[][] vcfCoverageSums = {new long[motherVCFFiles.length], new long[fatherVCFFiles.length], new long[childVCFFiles.length]}; // Current sums for mother, father, and child VCF coverage FOR MCVs
		
		// ##############################################################
		//		Main processing of data
		// ##############################################################
		for (String chrName : chromosomeNames)
		{
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Processing data for " + chrName);
			
			// ##############################################################
			//		Callable variables
			// ##############################################################
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Reading callable stats data for " + chrName);
			
			// Positions are 1-based, so the array holds length + 1 entries and index 0 is never
			// filled.
			int[] callableCounts = new int[chromosomeLengths.get(chrName) + 1]; // Only indices 1 - chromosomeLengths[chrName] will be used
			
			// Get the callable span info
			addCallables(chrName, callableCounts, callableMotherReader, "callable-mother", lastLineMap, chromosomeLengths);
			addCallables(chrName, callableCounts, callableFatherReader, "callable-father", lastLineMap, chromosomeLengths);
			addCallables(chrName, callableCounts, callableChildReader, "callable-child", lastLineMap, chromosomeLengths);
			
			// ##############################################################
			//		Variant vector variables
			// ##############################################################
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Reading vcf data for " + chrName);
			
			// Each array is indexed by sample first (0 mother, 1 father, 2 child), then by VCF,
			// then by position.
			String[][][] variants = new String[3][][];
			variants[0] = new String[motherVCFFiles.length][callableCounts.length]; // Will be easiest to access mother's variants first
			variants[1] = new String[fatherVCFFiles.length][callableCounts.length];
			variants[2] = new String[childVCFFiles.length][callableCounts.length];
			
			for (int i = 0; i < vcfMotherReaders.length; i++)
				addVariants(chrName, variants[0][i], vcfMotherReaders[i], motherVCFFormats[i], "vcf-mother" + motherVCFSuffixes[i], lastLineMap, chromosomeLengths);
			for (int i = 0; i < vcfFatherReaders.length; i++)
				addVariants(chrName, variants[1][i], vcfFatherReaders[i], fatherVCFFormats[i], "vcf-father" + fatherVCFSuffixes[i], lastLineMap, chromosomeLengths);
			for (int i = 0; i < vcfChildReaders.length; i++)
				addVariants(chrName, variants[2][i], vcfChildReaders[i], childVCFFormats[i], "vcf-child" + childVCFSuffixes[i], lastLineMap, chromosomeLengths);
		
			
			// ##############################################################
			//		Coverage variables
			// ##############################################################
			int[][] coverage = new int[3][callableCounts.length];  // At this point in execution callableCounts.length has the correct max position value
						// mother / father / child x length of chromosome (reuse this so we GC this)
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Reading coverage data for " + chrName + " mother");
			addCoverage(chrName, coverage[0], coverageMotherReader, "coverage-mother", lastLineMap);
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Reading coverage data for " + chrName + " father");
			addCoverage(chrName, coverage[1], coverageFatherReader, "coverage-father", lastLineMap);
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Reading coverage data for " + chrName + " child");
			addCoverage(chrName, coverage[2], coverageChildReader, "coverage-child", lastLineMap);
			
			// ##############################################################
			//		Process this chromosome
			// ##############################################################
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Writing data for " + chrName);	

			// Print this chromosome's data and add to cumulative statistics vars
			for (int i = 0; i < callableCounts.length; i++)
			{
				// A count of 3 means the position lies in a CALLABLE span of the mother, the
				// father and the child. Only these mutually callable bases (MCBs) are written or
				// counted. The same "> 2" test appears in fillCallableStats and fillVariantStats
				// and must stay in step with this one.
				if (callableCounts[i] > 2)
				{ // This base is callable
					if (callableCounts[i] > 3)
					{ // More than three callables at one position is unexpected
						// Three or more counts are still treated as callable. The warning only
						// flags overlapping spans.
						System.err.println("Warning: " + callableCounts[i] + " callables at " + chrName + ":" + i);
					}
					// Write the data to output file
					writer.write(chrName + "\t" + i + "\t" + coverage[0][i] + "\t" + coverage[1][i] + "\t" + coverage[2][i]);
					for (int j = 0; j < variants[0].length; j++)
						writer.write("\t" + variants[0][j][i]);
					for (int j = 0; j < variants[1].length; j++)
						writer.write("\t" + variants[1][j][i]);
					for (int j = 0; j < variants[2].length; j++)
						writer.write("\t" + variants[2][j][i]);
					writer.write(LINE_SEPARATOR);
					
					// Add information for this position to the cumulative stats that are being tracked (do it here while we're going through everything)
					totalCallables++;
					coverageSums[0] += coverage[0][i];
					coverageSums[1] += coverage[1][i];
					coverageSums[2] += coverage[2][i];
				}
			}
			
			// Now fill in the summary statistics information
			fillCallableStats(callableCounts, coverage[0], coverageFreqDistr[0]);
			for (int i = 0; i < motherVCFFiles.length; i++)
			{
				float[] variantStats = new float[3]; // 1st var is number of vcf variants that are MCVs, 2nd var is sum of variants for MCVs, 3rd var is sum of vcf coverage for MCVs
				fillVariantStats(callableCounts, variants[0][i], variantMotherFreqDistr[i], variantStats, vcfMotherCoverageFreqDistr[i]);
				// Put the information from these variant stats into the cumulative statistics arrays
				totalVariants[0][i] += variantStats[0];
				variantSums[0][i] += variantStats[1];
				vcfCoverageSums[0][i] += variantStats[2];
			}
			fillCallableStats(callableCounts, coverage[1], coverageFreqDistr[1]);
			for (int i = 0; i < fatherVCFFiles.length; i++)
			{
				float[] variantStats = new float[3];
				fillVariantStats(callableCounts, variants[1][i], variantFatherFreqDistr[i], variantStats, vcfFatherCoverageFreqDistr[i]);
				// Put the information from these variant stats into the cumulative statistics arrays
				totalVariants[1][i] += variantStats[0];
				variantSums[1][i] += variantStats[1];
				vcfCoverageSums[1][i] += variantStats[2];
			}
			fillCallableStats(callableCounts, coverage[2], coverageFreqDistr[2]);
			for (int i = 0; i < childVCFFiles.length; i++)
			{
				float[] variantStats = new float[3];
				fillVariantStats(callableCounts, variants[2][i], variantChildFreqDistr[i], variantStats, vcfChildCoverageFreqDistr[i]);
				// Put the information from these variant stats into the cumulative statistics arrays
				totalVariants[2][i] += variantStats[0];
				variantSums[2][i] += variantStats[1];
				vcfCoverageSums[2][i] += variantStats[2];
			}
			
			// Clear the arrays we'll be reallocating next loop iteration
			callableCounts = null;
			coverage = null;
			variants = null;
			System.gc();
		} // end iterating over chromosomes
		
		// Close files
		writer.close();
		callableMotherReader.close();
		coverageMotherReader.close();
		callableFatherReader.close();
		coverageFatherReader.close();
		callableChildReader.close();
		coverageChildReader.close();
		for (BufferedReader reader : vcfMotherReaders)
			reader.close();
		for (BufferedReader reader : vcfFatherReaders)
			reader.close();
		for (BufferedReader reader : vcfChildReaders)
			reader.close();
		
		// ##############################################################
		//		Calculate the summary statistics
		// ##############################################################
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Calculating summary statistics");
		
		System.out.println();
		System.out.println("Total mutually callable bases (MCB): " + totalCallables);

		System.out.println();
		
		// Mother
		printStats(totalCallables, variantMotherFreqDistr, coverageFreqDistr[0], vcfMotherCoverageFreqDistr, variantSums[0], totalVariants[0], coverageSums[0], vcfCoverageSums[0], "Mother", "mother_vcf_file", motherVCFSuffixes);

		// Father
		printStats(totalCallables, variantFatherFreqDistr, coverageFreqDistr[1], vcfFatherCoverageFreqDistr, variantSums[1], totalVariants[1], coverageSums[1], vcfCoverageSums[1], "Father", "father_vcf_file", fatherVCFSuffixes);
		
		// Child
		printStats(totalCallables, variantChildFreqDistr, coverageFreqDistr[2], vcfChildCoverageFreqDistr, variantSums[2], totalVariants[2], coverageSums[2], vcfCoverageSums[2], "Child", "child_vcf_file", childVCFSuffixes);
 
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Finished program execution");
	}
	
	/**
	 * Fetches the length of each chromosome
	 * @param chromosomeNames Array of chromosome names to read for
	 * @param vcfReader Non-empty reader of vcf file
	 * @return Map of chromosome name to chromosome length; will contain one entry per chromosome name specified in chromosomeNames array, or null if the vcfReader does not contain all needed chromosome lengths
	 * @throws IOException Failure reading from vcfReader
	 */
	private static Map<String, Integer> getChromosomeLengthsFromVCF(String[] chromosomeNames, BufferedReader vcfReader) throws IOException
	{
		Set<String> chrSet = new HashSet<String>(Arrays.asList(chromosomeNames)); // For testing membership of names in our list; shouldn't depend on linear-time search of array to filter names
		
		Map<String, Integer> result = new HashMap<String, Integer>();
		
		int foundLengths = 0; // Current number of chromosome lengths we've found; only found these lengths should be put in the result variable
		String line = vcfReader.readLine();
		while (line != null && foundLengths < chromosomeNames.length)
		{ // Break as soon as possible if we found all of the lengths we need
			if (line.startsWith("##contig"))
			{
				// Splitting "##contig=<ID=chr1,length=249250621>" on "=" gives tokens[2]
				// "chr1,length" and tokens[3] "249250621>".
				String[] tokens = line.split("="); // Tokens should be ##contig <ID=chr1,length=249250621>
				String chrName = tokens[2].substring(0, tokens[2].indexOf(","));
				// The ID must come before length, with no other keys after length, or this parse
				// fails.
				int length = Integer.parseInt(tokens[3].substring(0, tokens[3].length() - 1)); // Remove the trailing > before parsing as an integer
				if (chrSet.contains(chrName))
				{ // Only write down lengths for chromosome names we will actually be processing
					result.put(chrName, length);
					foundLengths = result.size(); // Using the map size keeps repeated contig lines from being counted twice
				}
			}
			line = vcfReader.readLine();
		}
		
		// A null result makes main close every reader and abort.
		if (foundLengths < chromosomeNames.length)
			result = null;
		
		return result;
	}
	
	/**
	 * Tabulates the callables for chrName in fileReader
	 * <pre>Example entry: 13	13511160	13511310	CALLABLE
	 * If a CALLABLE region is found, that region is tabulated into callableCounts.  A position can appear
	 * in more than one bam's list of callable positions, so this keeps track of how many times a position is in a CALLABLE region.</pre>
	 * @param chrName
	 *               Chromosome to tabulate callables for
	 * @param callableCounts
	 *               Counts of callables, gets changed by this method
	 * @param fileReader
	 *               Reader of the callable file
	 * @param fileKey
	 *               Name of this file; key in the last line map
	 * @param lastLineMap
	 *               Map of file names to lines read ahead; if fileKey has a line here, reading starts from that line instead of calling readLine()
	 * @param chromosomeLengths
	 *               Lengths of the ordered chromosomes; a line of another of them ends a chrName that has no lines
	 * @throws IOException
	 *               Error reading file
	 */
	private static void addCallables(String chrName, int[] callableCounts, BufferedReader fileReader, String fileKey, Map<String, String> lastLineMap, Map<String, Integer> chromosomeLengths) throws IOException
	{
		// Check if we have data left over from initially skipping lines
		String line = lastLineMap.get(fileKey);
		if (line == null)
			line = fileReader.readLine(); // The first line to look at in fileReader
		
		// Get the callable span info
		boolean startedReading = false;
		boolean finishedReading = false;
		
		while (line != null && !finishedReading)
		{ // Still have more lines to process and still want to find ones from this chromosome
			String[] tokens = line.split("\t");
			if (tokens[0].equals(chrName))
			{
				startedReading = true; // After the initial skipping, first line that gets processed for chromosome triggers this
				if (tokens[3].equals("CALLABLE"))
				{
					// The start column is 0-based, so 1 is added; the end is the 1-based last base.
					// For the example line "13 13511160 13511310 CALLABLE", the loop marks
					// positions 13511161 through 13511310.
					int start = Integer.parseInt(tokens[1]) + 1; // The extra +1 is to go from the BED's 0-indexed start
					int end = Integer.parseInt(tokens[2]);
					for (int i = start; i <= end; i++)
						callableCounts[i]++;
				}
				line = fileReader.readLine();
			}
			else
			{
				// This relies on all lines of one chromosome being adjacent in the file. The first
				// line from another chromosome ends the call and is stored in lastLineMap, so the
				// next chromosome's call starts from it; before any line of chrName, only a line of
				// another listed chromosome does.
				if (startedReading || chromosomeLengths.containsKey(tokens[0])) // Adjacent blocks of the same chromosome are guaranteed
				{ // Move on to the next chromosome
					finishedReading = true;
					lastLineMap.put(fileKey, line);
				}
				else
				{ // We haven't started reading data for this chromosome yet
					line = fileReader.readLine(); // Keep looking for the first line with chrName on it
				}
			}
		}
	}
	
	/**
	 * Tabulates the coverages for chrName in fileReader
	 * <pre>Example lines:
	 * chr1:13510709	N	0	0	0	0	0	0	0	0	1	1	1	1	1	1
	 * chr1:13510710	N	0	0	0	0	0	0	0	1	1	1	1	1	1	1</pre>
	 * @param chrName
	 *               Chromosome to tabulate coverage for
	 * @param coverage
	 *               Container for the coverage information, indexed by position
	 * @param fileReader
	 *               Reader of the coverage file
	 * @param fileKey
	 *               Name of this file; key in the last line map
	 * @param lastLineMap
	 *               Map of file names to lines read ahead; if fileKey has a line here, reading starts from that line instead of calling readLine()
	 * @throws IOException
	 *               Error reading file
	 */
	private static void addCoverage(String chrName, int[] coverage, BufferedReader fileReader, String fileKey, Map<String, String> lastLineMap) throws IOException
	{
		String line = lastLineMap.get(fileKey);
		if (line == null)
			line =  fileReader.readLine(); // Get first line to look at in fileReader

		boolean startedReading = false;
		boolean finishedReading = false;
		
		while (line != null && !finishedReading)
		{ // Still have more lines to process and still want to find ones from this chromosome
			String[] tokens = line.split("\t");
			// The first column has the form "chr:pos". Lines that are not in this form fail the
			// split or the parse below.
			String[] positionTokens = tokens[0].split(":"); // Should be chr1:2342425
			if (positionTokens[0].equals(chrName))
			{
				startedReading = true;
				int chrPos = Integer.parseInt(positionTokens[1]);
				// Only column 4 (index 3) is used as the depth for a position. Any later columns
				// are ignored.
				int depthFor20 = Integer.parseInt(tokens[3]); // Coverage entry for Q20 is always at index 3 if present
				coverage[chrPos] = depthFor20;
				line = fileReader.readLine();
			}
			else
			{ // Stop at the first line from another chromosome and keep it for the next call
				// Unlike the callable and VCF readers, this stops at the first line from any other
				// chromosome, even before any matching line is read. The coverage file must
				// therefore list chromosomes in the same order as ordered_chromosome_names.
				startedReading = true;
				finishedReading = true;
				lastLineMap.put(fileKey, line);
			}
		}
	}
	
	/**
	 * Tabulates the variants for chrName in fileReader
	 * @param chrName
	 *               Chromosome to tabulate variants for
	 * @param variant
	 *               Container for the variant information, indexed by position
	 * @param fileReader
	 *               Reader of the VCF file
	 * @param vcfFormat
	 *               Format of the VCF; should be the integer representation of either Samtools or GATK format indicator
	 * @param fileKey
	 *               Name of this file; for error messages and last line map
	 * @param lastLineMap
	 *               Map of file names to lines read ahead; if fileKey has a line here, reading starts from that line instead of calling readLine()
	 * @param chromosomeLengths
	 *               Lengths of the ordered chromosomes; a line of another of them ends a chrName that has no lines
	 * @throws IOException
	 *               Error reading file
	 */
	private static void addVariants(String chrName, String[] variant, BufferedReader fileReader, int vcfFormat, String fileKey, Map<String, String> lastLineMap, Map<String, Integer> chromosomeLengths) throws IOException
	{		
		// Every position starts as "0", so positions with no PASS record print as 0 and are
		// ignored by fillVariantStats.
		for (int i = 0; i < variant.length; i++)
			variant[i] = "0"; // Set all of the variants to default values
		
		String line = lastLineMap.get(fileKey);
		if (line == null)
			line =  fileReader.readLine(); // Get first line to look at in fileReader

		boolean startedReading = false;
		boolean finishedReading = false;

		while (line != null && !finishedReading)
		{ // Still have more lines to process and still want to find ones from this chromosome
			String[] tokens = line.split("\t");
			if (tokens[0].equals(chrName))
			{
				startedReading = true;
				// Only records whose FILTER column equals PASS are stored. Other records leave the
				// default "0".
				if (tokens[6].equals("PASS"))
				{
					int varPos = Integer.parseInt(tokens[1]);
					// These integers come from getVCFInfo: "0" for GATK and "1" for Samtools. Any
					// value other than 0 is treated as Samtools.
					if (vcfFormat == VCF_FORMAT_GATK_AS_INT)
						variant[varPos] = getVariantFromGATKLine(tokens, fileKey, line);
					else
						variant[varPos] = getVariantFromSamtoolsLine(tokens, fileKey, line);
				}
				line = fileReader.readLine();
			}
			else
			{
				if (startedReading || chromosomeLengths.containsKey(tokens[0]))
				{ // The previous lines were from the desired chromosome, or chrName has none, so we're done with this file for now
					finishedReading = true;
					lastLineMap.put(fileKey, line);
				}
				else
				{ // We haven't started reading data for this chromosome yet
					line = fileReader.readLine(); // Keep looking for the first line with chrName on it
				}
			} // End processing line, whether it is exactly the one we're interested in or past the chromosome we want
		}
	}
	
	/**
	 * Converts the line from GATK VCF to ref,var count elements
	 * @param lineTokens
	 *               Split elements of the vcf line
	 * @param fileKey
	 *               Name of the file; for error messages
	 * @param line
	 *               Complete line; for error messages
	 * @return Value of the AD field, normally of the form refAlleleCount,varAlleleCount, or "0" if the AD field could not be found in column 9 or its value in column 10
	 */
	private static String getVariantFromGATKLine(String[] lineTokens, String fileKey, String line)
	{
		String[] varNames = lineTokens[8].split(":");
		int varTokenIndex = -1; // Position of "AD" token in colon-separated list of VCF entry identifiers
		for (int i = 0; i < varNames.length && varTokenIndex == -1; i++)
		{
			if (varNames[i].equals("AD"))
				varTokenIndex = i;
		}
		
		String[] varTokens = lineTokens[9].split(":");
		
		// varTokenIndex stays -1 when column 9 has no AD key. Sample columns may also have fewer
		// fields than the FORMAT column.
		if (varTokens.length > varTokenIndex && varTokenIndex >= 0)
		{
			return varTokens[varTokenIndex];
		}
		else
		{
			System.err.println("Warning: " + fileKey + ": Unable to extract variant from line:\n" + line + "\nColumn 9: " + lineTokens[8] + "\tColumn 10: " + lineTokens[9]);
			return "0";
		}
	}
	
	/**
	 * Converts the line from Samtools VCF to ref,var count elements
	 * @param lineTokens
	 *               Split elements of the vcf line
	 * @param fileKey
	 *               Name of the file; for error messages
	 * @param line
	 *               Complete line; for error messages
	 * @return String of the form refAlleleCount,varAlleleCount; "0" if column 8 has no DP4 field, or the unconverted DP4 value if it could not be parsed
	 */
	private static String getVariantFromSamtoolsLine(String[] lineTokens, String fileKey, String line)
	{
		String[] varTokens = lineTokens[7].split(";");
		boolean tokenFound = false;
		String dp4Value = "0";
		for (int i = 0; i < varTokens.length && !tokenFound; i++)
		{ // Terminates as soon as token is found or expression is false (tokens run out)
			if (varTokens[i].startsWith("DP4="))
			{
				tokenFound = true;
				dp4Value = varTokens[i].substring(4);
			}
		}
		
		// Now trim the variant count to produce the format expected in output - from ref1,refrev1,var1,varrev1 to ref1+refrev1,var1+varrev1
		try
		{
			// Throwing here sends a missing DP4 to the same warning path as a malformed one.
			if (!tokenFound)
				throw new RuntimeException();

			String[] dp4Tokens = dp4Value.split(",");
			if (dp4Tokens.length != 4)
				throw new RuntimeException();
			
			// DP4 is ref-forward, ref-reverse, alt-forward, alt-reverse. For example, "3,4,5,6"
			// becomes "7,11".
			int refValue = Integer.parseInt(dp4Tokens[0]) + Integer.parseInt(dp4Tokens[1]);
			int altValue = Integer.parseInt(dp4Tokens[2]) + Integer.parseInt(dp4Tokens[3]);
			dp4Value = "" + refValue + "," + altValue;
		}
		catch (Exception ex)
		{ // Token missing, tokens didn't have 4 strings, or they weren't integers
			System.err.println("Warning: " + fileKey + ": Unable to extract variant from line:\n" + line + "\nColumn 8: " + lineTokens[7]);
		}
		return dp4Value;

	}
	
	/**
	 * Moves fileReader past the VCF header and stores the first line read that does not start with # in lastLineMap for this vcfFile
	 * @param fileReader VCF reader being skipped
	 * @param fileKey Name of the file; should be unique for this file
	 * @param lastLineMap Map where the "dangling" line will be stored
	 * @throws IOException Error reading file
	 */
	private static void skipVCFHeader(BufferedReader fileReader, String fileKey, Map<String, String> lastLineMap) throws IOException
	{
		String line = fileReader.readLine(); // Get first line to look at in fileReader
		// The first line not starting with "#" is the first data record. It is kept in lastLineMap
		// so addVariants starts from it instead of losing it.
		while (line != null && line.startsWith("#"))
			line = fileReader.readLine();
		lastLineMap.put(fileKey, line);
	}
	
	/**
	 * Prints the coverage and variant summary statistics for one sample
	 */
	private static void printStats(long totalCallables, int[][] variantFreqDistr, int[] coverageFreqDistr, int[][] vcfCoverageFreqDistr, float[] variantSum, int[] totalVariants, long coverageSum, long[] vcfCoverageSum, String sampleName, String vcfFilePropName, String[] vcfSuffixes)
	{
		// Print the final results for this sample
		float meanCoverage = (float)coverageSum / (float)totalCallables;
		System.out.println("#################################################################################");
		System.out.println("####### Statistics for " + sampleName + "'s sample");
		System.out.println("#################################################################################");

		System.out.println("MCB coverage mean: " + String.format("%.1f", meanCoverage));
		System.out.println("MCB coverage cumulative distribution:");
		
		int binSize = 1; // 1% percentage range for each coverage cumulative distribution bin
		long cumulativeBaseCoverage = 0; // Number of bases counted so far
		float currentPercent = 0; // if currentPercent < desired percentCoverage we need to keep summing in coverage values from the bins
		int coverageCumulativeDistr = 0; // Index into coverage frequency distribution bins
		ArrayList<Integer> cumulativeCoverages = new ArrayList<Integer>(100 / binSize + 1); // Coverage reached at each percentile
		// For each percentile from 1 to 100, bins are consumed until the cumulative share of bases
		// reaches that percentile. The last bin consumed is then recorded.
		for (int percentile = binSize; percentile <= 100; percentile += binSize)
		{ // coverageFreqDistr.length should be maxCoverage + 1, where the extra 1 is just a large catch-all
			while (currentPercent < percentile && coverageCumulativeDistr < coverageFreqDistr.length)
			{ // 1st loop condition will hit at latest when we've added coverages from each entry of array, so there's an implicit check that percentile <= 100
				// Add coverage values from next bin of the frequency distribution
				cumulativeBaseCoverage += coverageFreqDistr[coverageCumulativeDistr];
				// Converting to float before dividing avoids integer division truncating the share
				// to 0.
				currentPercent = (float)cumulativeBaseCoverage / (float)totalCallables * 100F; // Should do ordering of operations accordingly to prevent rounding errors due to integer division
				coverageCumulativeDistr++;
			}
			System.out.print(percentile + "\t");
			cumulativeCoverages.add(coverageCumulativeDistr - 1); // If at this percentile interval, the entry in cumulativeCoverages corresponding to the top of range.
															  // So at 1% intervals, add the array element representing 1% coverage, at 50% the element will be 50% coverage, etc.
		}
		System.out.println(); // Line break for cleanliness
		for (Integer coverage : cumulativeCoverages)
		{ // The last bin is a catch-all, so values reaching it are printed as a lower bound
			// The recorded value is the last bin used. The last bin is the catch-all for coverages
			// at or above maxReportedCoverage: with 10001 bins, a stored 10000 prints as ">9999".
			if (coverage < coverageFreqDistr.length - 1)
				System.out.print(coverage + "\t");
			else
				System.out.print(">" + (coverage - 1) + "\t");
		}
		System.out.println(); // Line break for cleanliness

		for (int suffixIndex = 0; suffixIndex < vcfSuffixes.length; suffixIndex++)
		{
			System.out.println("####### Statistics for MCB variants from file " + vcfFilePropName + vcfSuffixes[suffixIndex]);
			// The denominator is the number of MCB sites with parsed allele counts. When it is
			// zero, the result is NaN.
			float vcfMeanCoverage = (float)vcfCoverageSum[suffixIndex] / (float)totalVariants[suffixIndex];
			System.out.println("Coverage mean: " + String.format("%.1f", vcfMeanCoverage));

			System.out.println("Coverage cumulative distribution:");
			
			// Same as above, but the percentage is taken relative to totalVariants instead of totalCallables
			binSize = 1;
			cumulativeBaseCoverage = 0;
			currentPercent = 0;
			coverageCumulativeDistr = 0;
			cumulativeCoverages = new ArrayList<Integer>(100 / binSize + 1);
			for (int percentile = binSize; percentile <= 100; percentile += binSize)
			{ // vcfCoverageFreqDistr[suffixIndex].length should be maxCoverage + 1, where the extra 1 is just a large catch-all
				// This is the same walk as above, but over the per-VCF coverage bins (ref + alt
				// counts).
				while (currentPercent < percentile && coverageCumulativeDistr < vcfCoverageFreqDistr[suffixIndex].length)
				{ // 1st loop condition will hit at latest when we've added coverages from each entry of array, so there's an implicit check that percentile <= 100
					// Add coverage values from next bin of the frequency distribution
					cumulativeBaseCoverage += vcfCoverageFreqDistr[suffixIndex][coverageCumulativeDistr];
					currentPercent = (float)cumulativeBaseCoverage / (float)totalVariants[suffixIndex] * 100F; // Should do ordering of operations accordingly to prevent rounding errors due to integer division
					coverageCumulativeDistr++;
				}
				System.out.print(percentile + "\t");
				cumulativeCoverages.add(coverageCumulativeDistr - 1); // If at this percentile interval, the entry in cumulativeCoverages corresponding to the top of range.
																  // So at 1% intervals, add the array element representing 1% coverage, at 50% the element will be 50% coverage, etc.
			}
			System.out.println(); // Line break for cleanliness
			for (Integer coverage : cumulativeCoverages)
			{ // The last bin is a catch-all, so values reaching it are printed as a lower bound
				if (coverage < vcfCoverageFreqDistr[suffixIndex].length - 1)
					System.out.print(coverage + "\t");
				else
					System.out.print(">" + (coverage - 1) + "\t");
			}
			System.out.println(); // Line break for cleanliness
	
			System.out.println("Total MCB variants: " + totalVariants[suffixIndex]);
			float meanVariant = variantSum[suffixIndex] / (float)totalVariants[suffixIndex];
			System.out.println("Variants mean: " + String.format("%.3f", meanVariant));
	
			System.out.println("Variants frequency distribution:");
			for (int i = 0; i < 100; i++)
				System.out.print(i + "-" + (i + 1) + "%\t");
			System.out.println();
			for (int i = 0; i < 100; i++)
				System.out.print(variantFreqDistr[suffixIndex][i] + "\t");
			System.out.println();
		}
		System.out.println();
	}
	
	/**
	 * Updates the existing callable stats with the callable count and coverage information from this chromosome
	 * @param callableCounts
	 *               Site-by-site array of how many callables were found for this position
	 * @param coverage
	 *               Site-by-site array of coverage values
	 * @param coverageFreqDistr
	 *               Container that holds the number of bases in the reference genome that shared a particular coverage value.
	 *               E.G., coverage [14] = 5,031 means that 5,031 bases had a coverage of 14
	 */
	private static void fillCallableStats(int[] callableCounts, int[] coverage, int[] coverageFreqDistr)
	{
		for (int i = 0; i < callableCounts.length; i++)
		{
			if (callableCounts[i] > 2)
			{ // This base was callable for all 3 files, add it to the coverage frequency distribution in the proper bin
				// Values beyond the tracked range go into the last bin rather than raising an
				// index error.
				if (coverage[i] < coverageFreqDistr.length)
				{
					coverageFreqDistr[coverage[i]]++;
				}
				else
				{
					coverageFreqDistr[coverageFreqDistr.length - 1]++; // Put this entry in the last bin, representing a coverage that is too high to be specifically tracked
				}
			}
		}
	}
	
	/**
	 * Updates the existing callable stats with the variant percentage and coverage information from this chromosome
	 * @param callableCounts
	 *               Site-by-site array of how many callables were found for this position
	 * @param variants
	 *               Site-by-site array of qualified variants
	 * @param variantFreqDistr
	 *               Container that holds the number of variant entries that shared a particular qualified variant percent
	 * @param variantStats
     *               Array of 3 receiving the following fields: totalVariant, variantSum, variantCoverageSum
	 * @param vcfCoverageFreqDistr
	 *               Container that holds the number of variant entries that shared a particular coverage value
	 */
	private static void fillVariantStats(int[] callableCounts, String[] variants, int[] variantFreqDistr, float[] variantStats, int[] vcfCoverageFreqDistr)
	{
		int totalVariants = 0;
		float variantSum = 0;
		long vcfCoverageSum = 0; // In 1 billion 35x entries sum needs 36 bits, so needs a long
		for (int i = 0; i < callableCounts.length; i++)
		{
			if (callableCounts[i] > 2)
			{ // This base was callable for all 3 files, add it to the variant frequency distribution in the proper bin
				// The default "0" from addVariants splits into one token, so a site absent from
				// the VCF is skipped here.
				String[] alleleTokens = variants[i].split(",");
				if (alleleTokens.length == 2)
				{ // Allele counts were present for this site in the vcf file
					totalVariants++; // For determining the mean
					int refAllele = Integer.parseInt(alleleTokens[0]);
					int altAllele = Integer.parseInt(alleleTokens[1]);
					// This coverage is the ref + alt depth from the VCF, separate from the
					// coverage-file depth.
					int variantCoverage = refAllele + altAllele;
					vcfCoverageSum += variantCoverage;
					// Update the coverage frequency distribution
					if (variantCoverage < vcfCoverageFreqDistr.length)
						vcfCoverageFreqDistr[variantCoverage]++;
					else
						vcfCoverageFreqDistr[vcfCoverageFreqDistr.length - 1]++;
					
					float variantPercentage = (float)altAllele / (float)(altAllele + refAllele);
					// NaN arises when both allele counts are 0 (0/0). Such sites still count
					// toward totalVariants and the coverage distribution, but not toward the
					// fraction sum or histogram.
					if (!Float.isNaN(variantPercentage))
					{
						variantSum += variantPercentage;
						// A fraction of 0.537 goes to bin 53. A fraction of exactly 1.0 would give
						// 100, so it is capped into bin 99.
						int percentageIndex = (int)Math.min(variantPercentage * 100, 99);
						variantFreqDistr[percentageIndex]++;
					}
				}
			}
		}
		variantStats[0] = totalVariants;
		variantStats[1] = variantSum;
		variantStats[2] = vcfCoverageSum;
	}

	/**
	 * Fetches the VCF information of the given name from the properties
	 * @param propertyPrefix Prefix of the property names holding the VCF information
	 * @param handler Source of property information
	 * @return A rectangular array of String[3][numVCFs]; row 0 holds the property name suffixes, row 1 the file paths and row 2 the VCF formats as integer strings
	 */
	private static String[][] getVCFInfo(String propertyPrefix, PropertiesFileHandler handler)
	{
		// Properties named with this prefix are collected. The handler is asked for between 1 and
		// 10 of them.
		ArrayList<String> propertyNames = handler.getPropertyNames(propertyPrefix, 1, 10);
		String[][] result = new String[3][propertyNames.size()];
		
		for (int i = 0; i < propertyNames.size(); i++)
		{
			String propertyName = propertyNames.get(i);
			// Get any suffix attached to the property prefix
			if (propertyName.length() > propertyPrefix.length())
				result[0][i] = propertyName.substring(propertyPrefix.length());
			else
				result[0][i] = "";
			
			String propertyValue = handler.getString(propertyName);
			// The value must have the form "format,path". Only the first comma splits it, so the
			// path itself may contain commas.
			int firstComma = propertyValue.indexOf(",");
			if (firstComma < 0)
				throw new RuntimeException("Property " + propertyName + " has invalid value\nExpected: vcf_format,vcf_file_path\nFound: " + propertyValue);
			// A comma at index 0 means the format part is empty.
			if (firstComma < 1)
				throw new RuntimeException("Property " + propertyName + " contains no value for vcf_format\nExpected: vcf_format,vcf_file_path\nFound: " + propertyValue);
			// A comma as the last character means the path part is empty.
			if (firstComma == propertyValue.length() - 1)
				throw new RuntimeException("Property " + propertyName + " contains no value for vcf_file_path\nExpected: vcf_format,vcf_file_path\nFound: " + propertyValue);
			
			String vcfFormat = propertyValue.substring(0, firstComma);
			if (vcfFormat.equalsIgnoreCase(VCF_FORMAT_GATK))
			{ // GATK VCF format
				// These strings are parsed to ints in main and compared with
				// VCF_FORMAT_GATK_AS_INT and VCF_FORMAT_SAMTOOLS_AS_INT.
				result[2][i] = "" + VCF_FORMAT_GATK_AS_INT;
			}
			else if (vcfFormat.equalsIgnoreCase(VCF_FORMAT_SAMTOOLS))
			{ // Samtools VCF format
				result[2][i] = "" + VCF_FORMAT_SAMTOOLS_AS_INT;
			}
			else
			{
				throw new RuntimeException("Property " + propertyName + " contains invalid value for vcf_format\nExpected: " + VCF_FORMAT_GATK + " or " + VCF_FORMAT_SAMTOOLS + "\nFound: " + vcfFormat);
			}

			String vcfFile = propertyValue.substring(firstComma + 1);
			PropertiesFileHandler.verifyInputFile(vcfFile, propertyName);
			result[1][i] = vcfFile;
		}
		return result;
	}
	
	public static final String LINE_SEPARATOR = System.lineSeparator(); // The newline character(s) used on the system this program runs on
	public static final String VCF_FORMAT_GATK = "GATK";
	public static final String VCF_FORMAT_SAMTOOLS = "Samtools";
	/**
	 * getVCFInfo stores these in row 2, as strings.
	 */
	public static final int VCF_FORMAT_GATK_AS_INT = 0;
	public static final int VCF_FORMAT_SAMTOOLS_AS_INT = 1;
}
