package ralbezo.trio;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import util.TimeMemoryUtil;

public class TatsumotoGetSampleCallables {
	/** The number of lines read between progress reports */
	public static final int LOGGING_ITERATIONS = 10000000;
	
	public static void main(String[] args) throws IOException{
		// Usage is printed on every run. Fewer than seven arguments ends the run with an array
		// index exception.
		printUsage();
		
		//Reading command line parameters
		String gvcfFile = args[0];
		String bamSummaryFile = args[1];
		String refIndexFile = args[2];
		int  minDepth = Integer.parseInt(args[3]);
		float depthMean = (float) Double.parseDouble(args[4]);
		float depthSd = (float) Double.parseDouble(args[5]);
		// With depth_mean 30 and depth_sd 5, min_depth is raised to at least 30 - 15 = 15 and
		// max_depth becomes 45. A larger supplied min_depth is kept as given.
		String outputFile = args[6];
		
		//Sanity check:
		minDepth = (int) Math.max(minDepth, depthMean -  3f * depthSd);
		//Maximum depth filter
		int maxDepth = Math.round(depthMean +  3f * depthSd);
		
		//Getting the chromosome name and their lengths
		ArrayList<String> chromosomes = new ArrayList<String>();
		Map<String,Integer> chromosomeLengths = new HashMap<String,Integer>();
		getChromosomeLengths(chromosomeLengths, chromosomes, refIndexFile);
		
		//Initialization
		GZIPInputStream gvcfStream = new GZIPInputStream(new FileInputStream(gvcfFile));
		BufferedReader gvcfReader = new BufferedReader(new InputStreamReader(gvcfStream));
		GZIPInputStream summaryStream = new GZIPInputStream(new FileInputStream(bamSummaryFile));
		BufferedReader summaryReader = new BufferedReader(new InputStreamReader(summaryStream));
		FileOutputStream outputStream = new FileOutputStream(outputFile);
		// The output is gzip-compressed UTF-8 with CRLF line endings, matching the header lines
		// below.
		Writer writer = new OutputStreamWriter(new GZIPOutputStream(outputStream), "UTF-8");
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": TatsumotoGetSampleCallables started");
		
		//Writing the header of the output file:
		writer.write("# NoBase:  locus not present in GVCF file\r\n");
		writer.write("# INDEL:   locus surrounding an indel\r\n");
		writer.write("# LoDep:   reported locus depth (DP in GVCF) < min_depth\r\n");
		writer.write("# HiDep:   reported locus depth (DP in GVCF) > max_depth\r\n");
		writer.write("# LoFWDep: reported locus forward depth (Forward_Locus_Cov in bam summary) < 5\r\n");
		writer.write("# LoRVDep: reported locus reverse depth (Reverse_Locus_Cov in bam summary) < 5\r\n");
		writer.write("# Gap:     reported locus mean distance from read ends (Distance_To_Read_Ends in bam summary) < 10\r\n");
		writer.write("# SNPBias: locus within 10 bp of a strand-biased SNP: SNPs that have either reference or alternative alleles with " +
				"zero reads in one strand (Allele_Cov(F:R) in bam summary)\r\n");
		writer.write("#Chromosome\tPosition\tBase status\r\n");
		
		// This map carries state between calls. The two readers are shared by every chromosome, so
		// the line read ahead at the end of one chromosome must reach the next call through
		// "vcf_line" and "summary_line". The SNP lists also pass from the GVCF pass to the summary
		// pass this way.
		Map<String,Object> additionalArguments = new HashMap<String,Object>();
		additionalArguments.put("vcf_line", null);
		additionalArguments.put("vcf_line_number", 0L);
		additionalArguments.put("summary_line", null);
		additionalArguments.put("summary_line_number", 0L);
		additionalArguments.put("minDepth", minDepth);
		additionalArguments.put("maxDepth", maxDepth);
		//Minimum depth per strand (TODO: Change them to command line arguments?)
		additionalArguments.put("minFWDepth", 5);
		additionalArguments.put("minRVDepth", 5);
		//A chromosome without lines ends at the first line of another indexed chromosome
		additionalArguments.put("chromosome_lengths", chromosomeLengths);
		
		//Starting chromosome by chromosome
		for (String chromosome: chromosomes){
			int chrLength = chromosomeLengths.get(chromosome);
			// Index i holds the status of 1-based position i+1. Both input files must list
			// chromosomes in the same order as the reference index, because the readers only move
			// forward.
			String[] callableStatus = new String[chrLength];
			additionalArguments.put("chromosome", chromosome);

			//Update the null base locations from GVCF
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + chromosome + ", reading GVCF...");
			additionalArguments.put("update_null", true);
			// The GVCF pass must run first. It is the only pass that fills null positions
			// (update_null true), and it collects the SNP positions that the summary pass reads.
			updateCallablesGVCF(callableStatus, gvcfReader, additionalArguments);

			//Update the callables status infromation from bam summary
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + chromosome + ", reading bam summary...");
			additionalArguments.put("update_null", false);
			// With update_null false, the summary pass only refines positions already CALLABLE.
			// Bases missing from the GVCF stay null and are written as NoBase.
			updateCallablesSummary(callableStatus, summaryReader, additionalArguments);
			
			//Outputting the callable status
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + chromosome + ", writing output...");
			// One line is written for every base of the chromosome, including bases never seen in
			// either input.
			for (int i=0; i<callableStatus.length; i++){
				String value = callableStatus[i];
				//Set all the null values to NoBase
				if (value == null)
					value = "NoBase";
				//Writing the line in (1-based) bed format
				writer.write(chromosome + "\t" + (i+1) + "\t" + value + "\r\n");
			}
			
		}
		
		gvcfReader.close();
		summaryReader.close();
		// Closing the writer finishes the gzip stream. Without it the output file is truncated.
		writer.close();
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": TatsumotoGetSampleCallables completed successfully");
	}

	private static void updateCallablesGVCF(String[] callableStatus, BufferedReader reader, Map<String, Object> additionalArguments) throws IOException {
		// On later chromosomes this is the first line of the new chromosome, read but not
		// processed by the previous call.
		String line = (String) additionalArguments.get("vcf_line");
		long lineNumber = (Long) additionalArguments.get("vcf_line_number");
		int minDepth = (Integer) additionalArguments.get("minDepth");
		int maxDepth = (Integer) additionalArguments.get("maxDepth");
		String chromosome = (String) additionalArguments.get("chromosome");
		Map<?, ?> chromosomeLengths = (Map<?, ?>) additionalArguments.get("chromosome_lengths");
		boolean updateNull = (Boolean) additionalArguments.get("update_null");
		
		// Save PASS SNPs from the GVCF for SNPBias filtering
		ArrayList<String> SNPs = new ArrayList<String>();
		ArrayList<Integer> SNPPositions = new ArrayList<Integer>();
		
		//Read the first line:
		if (line == null){
			line = reader.readLine();
			lineNumber++;
		}
	
		boolean startedChromosome=false, endedChromosome = false;
		//Listing the lines in the section
		while (line != null && (!endedChromosome)){
			if (!line.startsWith("#")){
				String[] tokens = line.split("\t");
				
				//if the line belongs to current chromosome:
				if (tokens[0].equals(chromosome)){
					startedChromosome = true;
					// This converts the 1-based VCF position to an array index. END is inclusive,
					// so POS=100 with END=105 covers indices 99 to 104.
					int startPosition = Integer.parseInt(tokens[1]) - 1;
					int endPosition = startPosition;
					//Reading the end position from the INFO column
					if (tokens[7].startsWith("END=")){
						endPosition = Integer.parseInt(tokens[7].substring(4)) - 1;
					}

					//Finding the new base value
					String newStatus = null;
					//If the line is a masked indel region, marking all its bases as INDEL
					if (tokens[6].equals("InDel")){
						newStatus = "INDEL";
					//If the line is for an specific base
					// We assume that there is only one genotype in the data
					//Checking the depth as the minimum depth filter
					}else if (tokens.length > 9){
						//Finding the depth information column in the format
						int depthIndex = -1;
						String[] format = tokens[8].split(":");
						for (int i=0; i< format.length && depthIndex < 0; i++){
							if (format[i].equals("DP")){
								depthIndex = i;
							}
						}
						//Gettingt the depth from the information
						if (depthIndex < 0){
							newStatus = "LoDep";
							System.err.println("Warning: Unable to read depth information (DP) from line "+lineNumber+"\nLine: " + line);
						} else {
							String info = tokens[9];
							String[] infoTokens = info.split(":");
							int depth = Integer.parseInt(infoTokens[depthIndex]);
							//Applying the depth filter
							if (depth < minDepth){
								newStatus = "LoDep";
							} else if (depth > maxDepth){
								newStatus = "HiDep";
							} else {
								newStatus = "CALLABLE";
							}
						}
					}
					//Updating the bases status (write down the reason status)
					for (int chrPosition = startPosition; chrPosition <= endPosition; chrPosition++){
						// Overwrite rule: a null position is set only when update_null is true,
						// and a CALLABLE position can always be replaced. Any failing status is
						// kept, so the first failure reason seen for a base wins. If no status was
						// derived, newStatus stays null and the base is later written as NoBase.
						boolean updatePosition = false;
						if (callableStatus[chrPosition] == null){
							if (updateNull)
								updatePosition = true;
						}else if (callableStatus[chrPosition].equals("CALLABLE")){
							//Only callable positions can be overwritten with a new status
							updatePosition = true;
						}
						if (updatePosition)
							callableStatus[chrPosition] = newStatus;
					}
					//Save SNPs
					if (tokens[6].equals("PASS")) {
						String[] altTokens = tokens[4].split(",");
						ArrayList<String> tempSNPs = new ArrayList<String>(altTokens.length + 1);
						for (String altVariant:altTokens) {
							if (altVariant.length()==1) {
								tempSNPs.add(altVariant);
							}
						}
						if (tempSNPs.size()>0) {
							// Add reference allele
							tempSNPs.add(tokens[3]);
							SNPs.add(String.join(",", tempSNPs));
							SNPPositions.add(startPosition);
						}
					}
				}else if (startedChromosome || chromosomeLengths.containsKey(tokens[0])) {
					// The first line of a later chromosome ends this section. It is not consumed;
					// it is handed back through the map for the next call.
					endedChromosome = true;
				}
			}
			//Reporting progress
			if (lineNumber % LOGGING_ITERATIONS == 0){
				System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + lineNumber + " lines processed");
			}
			//Reading the next line		
			if (! endedChromosome){
				line = reader.readLine();
				lineNumber++;
			}
		}		
		
		//Update values into the additionl arguments
		additionalArguments.put("vcf_line", line);
		additionalArguments.put("vcf_line_number", lineNumber);
		additionalArguments.put("SNPs", SNPs);
		additionalArguments.put("SNP_positions", SNPPositions);
	}

	private static void updateCallablesSummary(String[] callableStatus, BufferedReader reader, Map<String, Object> additionalArguments) throws IOException{
		String line = (String) additionalArguments.get("summary_line");
		long lineNumber = (Long) additionalArguments.get("summary_line_number");
		int minFWDepth = (Integer) additionalArguments.get("minFWDepth");
		int minRVDepth = (Integer) additionalArguments.get("minRVDepth");
		String chromosome = (String) additionalArguments.get("chromosome");
		Map<?, ?> chromosomeLengths = (Map<?, ?>) additionalArguments.get("chromosome_lengths");
		boolean updateNull = (Boolean) additionalArguments.get("update_null");
		ArrayList<String> SNPs = (ArrayList<String>) additionalArguments.get("SNPs");
		ArrayList<Integer> SNPPositions = (ArrayList<Integer>) additionalArguments.get("SNP_positions");
		
		// A value of -1 means there is no SNP to check on this chromosome. The cursor moves only
		// on an exact position match, so summary lines must reach the SNP positions in ascending
		// order for every SNP to be examined.
		int currentSNPIndex = -1;
		int currentSNPPosition = -1;
		if (!SNPPositions.isEmpty()) {
			currentSNPIndex = 0;
			currentSNPPosition = SNPPositions.get(currentSNPIndex);
		}
		
		
		//Read the first line:
		if (line == null){
			line = reader.readLine();
			lineNumber++;
		}
	
		boolean startedChromosome=false, endedChromosome = false;
		//Listing the lines in the section
		while (line != null && (!endedChromosome)){
			if (!line.startsWith("#")){
				String[] tokens = line.split("\t");
				// An unexpected column count only produces a warning. Later token indexes (up to
				// 7) still assume the eight-column layout.
				if (tokens.length !=8){
					System.err.println("Warning: Unexpected bam summary line: " + line);
				}
				
				//if the line belongs to current chromosome:
				if (tokens[0].equals(chromosome)){
					startedChromosome = true;
					// This converts the 1-based summary position to an array index, as in the GVCF
					// pass.
					int chrPosition = Integer.parseInt(tokens[1]) - 1;
					boolean updatePosition = false;

					if (callableStatus[chrPosition] == null){
						if (updateNull)
							updatePosition = true;
					}else if (callableStatus[chrPosition].equals("CALLABLE")){
						//Only callable positions can be overwritten with a new status
						updatePosition = true;
					}
					if (updatePosition){
						
						//Updating the status
						int fwDepth =  Integer.parseInt(tokens[4]);
						int rvDepth =  Integer.parseInt(tokens[5]);

						//Checking for forward depth
						if (fwDepth < minFWDepth){
							callableStatus[chrPosition] = "LoFWDep";
						}
						//Checking for reverse depth
						else if (rvDepth < minRVDepth){
							callableStatus[chrPosition] = "LoRVDep";
						}
						//Checking the mean distance to read ends (Distance_To_Read_Ends) >= 10 bp
						else{
							boolean gapRegion = true;
							String strDistanceToReadEnd = tokens[7];
							// "N" means no distance was reported, and the base stays a Gap.
							if (!strDistanceToReadEnd.equals("N")){
								double distance = Double.parseDouble(strDistanceToReadEnd);
								//Updating the gapRegion flag if the mean distance is >= 10 bps
								if (distance >= 10){
									gapRegion = false; 
								}
							}
							if (gapRegion)
								callableStatus[chrPosition] = "Gap";
						} 
					}

					// Check if there is a SNP in this position
					if (currentSNPPosition==chrPosition) {
						// Update alleles (either reporting SNPBias, or keeping callable)
						updateAllelicBias(currentSNPPosition, SNPs.get(currentSNPIndex), tokens, callableStatus, updateNull);
						
						// Update position and index
						currentSNPIndex++;						
						if (currentSNPIndex < SNPPositions.size()) {
							currentSNPPosition = SNPPositions.get(currentSNPIndex);
						}
					}
				}else if (startedChromosome || chromosomeLengths.containsKey(tokens[0])) {					
					endedChromosome = true;
				}
			}
			//Reporting progress
			if (lineNumber % LOGGING_ITERATIONS == 0){
				System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + lineNumber + " lines processed");
			}
			//Reading the next line		
			if (! endedChromosome){
				line = reader.readLine();
				lineNumber++;
			}
		}
		//Update values into the additionl arguments
		additionalArguments.put("summary_line", line);
		additionalArguments.put("summary_line_number", lineNumber);
		additionalArguments.remove("SNPs");
		additionalArguments.remove("SNP_positions");
	}
	
	/**
	 * Function that sets the status of a SNP position and its 10 base surrounding neighborhood to SNPBias if any of the
	 * alleles has no reads in one of the strands.
	 * @param position
	 * @param alleles
	 * @param summaryTokens
	 * @param callableStatus
	 * @param updateNull
	 */
	private static void updateAllelicBias(int position, String alleles, String[] summaryTokens, String[] callableStatus, boolean updateNull) {
		//Locations to be updated to SNPBias from 10 bases left to 10 bases right
		ArrayList<Integer> positionsToUpdate = new ArrayList<Integer>(21);
		// The window is the SNP plus 10 bases on each side, 21 positions, clipped to the
		// chromosome. A SNP at index 3 covers indices 0 to 13.
		int start = position - 10;
		int end = position + 10;
		for (int i=start; i<=end; i++) {
			// Filter positions out of the chromosome length
			if (i>-1 && i < callableStatus.length) {
				// The same overwrite rule applies as in the other passes: a null position only
				// with update_null, and otherwise only CALLABLE. Positions already failing keep
				// their reason.
				if (callableStatus[i] == null){
					if (updateNull)
						positionsToUpdate.add(i);
				// Check if current status is callable, then update
				} else if (callableStatus[i].equals("CALLABLE")) {
					positionsToUpdate.add(i);
				}
			}
		}
		
		// Check the allelic bias if there is any positions to be updated
		if (positionsToUpdate.size() > 0) {
			// All alleles in this position are assumed to be bias unless at least one read in both strands is observed.
			boolean alleleBias = false;
			// Checking whether summary tokens has N as allele coverage or not. 
			// If N is reported, there is no allele coverage and the position is considered biased.
			if (summaryTokens[2].equals("N")) {
				// "N" in the allele coverage column means no alleles were covered, so the whole
				// window is marked.
				alleleBias = true;
			// Process the information in Summary file
			} else {
				Map<String, Integer> forwardMap = new HashMap<String, Integer>();
				Map<String, Integer> reverseMap = new HashMap<String, Integer>();
					
				// Read alleles from summary file
				String[] allelesSummary = summaryTokens[2].split(",");
				// Read depth for summary file
				String[] depthSummary = summaryTokens[6].split(","); // for locus depth (Sorted in the same order as the Alleles_Cov(F:R))

				// Entries in column 6 line up by index with the alleles in column 2. An "N" entry
				// counts as zero reads on both strands.
				for (int i=0; i<allelesSummary.length; i++) {
					if (depthSummary[i].equals("N")) {
						System.err.println("Warning: a SNP (pos:" + (position+1) + ", alleles:" + alleles + ") was reported in the GVCF file with 0 depth in the bam summary file"
								+ "\nLine: " + String.join("\t",summaryTokens));
						
						// Add the coverage to the map for this allele
						forwardMap.put(allelesSummary[i],  0);
						reverseMap.put(allelesSummary[i],  0);
					} else {
						String[] fwRvDepth = depthSummary[i].split(":");
					
						// Add the coverage to the map for this allele
						forwardMap.put(allelesSummary[i],  Integer.parseInt(fwRvDepth[0]));
						reverseMap.put(allelesSummary[i],  Integer.parseInt(fwRvDepth[1]));
					}
				}
				
				// Now check coverage for reported alleles in gVCF
				String[] vcfAlleles = alleles.split(",");
				// Each GVCF allele, including the appended reference, must appear in the summary
				// with at least one forward and one reverse read. Otherwise the window is marked
				// biased.
				for (int i=0; i<vcfAlleles.length && !alleleBias; i++) {
					if (forwardMap.containsKey(vcfAlleles[i]) == false
							|| forwardMap.get(vcfAlleles[i]) == 0
							|| reverseMap.get(vcfAlleles[i]) == 0) {
						// Set flag as true
						alleleBias = true;
					}
				}
			}
			
			// Only the positions collected above change, so already failing bases in the window
			// keep their own status.
			if (alleleBias) {
				//Set SNPBIas to corresponding positions
				for (int updatePos:positionsToUpdate) {
					callableStatus[updatePos] = "SNPBias";
				}
			}
			
		}
	}
	
	/**
	 * Read chromosome lengths (required to only output callables for supported chromosomes)
	 * @param chromosomeLengths an empty map for getting chromosome lengths from reference index file
	 * @param chromosomes an empty array list for getting chromosome names read from reference index file
	 * @param referenceIndexFile the file address of reference index file (ex. from fasta index file)
	 * @throws IOException 
	 */
	public static void getChromosomeLengths(Map<String, Integer> chromosomeLengths, ArrayList<String> chromosomes, String referenceIndexFile) throws IOException{
		BufferedReader reader = new BufferedReader(new FileReader(referenceIndexFile));
		String line = reader.readLine();
		while (line != null){
			if (line.trim().length() > 0){
				String[] tokens = line.split("\t");
				// Only names of the form chr followed by digits are kept. Others, such as chrX,
				// chrM or names without the prefix, are never output. Output follows the order of
				// the index file.
				if (tokens[0].matches("^chr[0-9]+$")){
					int length = Integer.parseInt(tokens[1]);
					chromosomeLengths.put(tokens[0], length);
					chromosomes.add(tokens[0]);
				}
			}
			// Blank lines are skipped, and a non-empty line with fewer than two tab fields would
			// fail at parsing.
			line = reader.readLine();
		}
		reader.close();
	}
	
	private static void printUsage(){
		System.out.println("####################################################################################################################################");
		System.out.println("## Usage: java -Xmx48g -cp Ralbezo.jar ralbezo.trio.TatsumotoGetSampleCallables input_vcf input_bam_summary reference_index   ##");
		System.out.println("##               min_depth depth_mean depth_sd output_file                                                                        ##");
		System.out.println("## Recommeneded JVM arguments: -Xmx48g, maximum Java memory to be passed right after the java command: see JVM documentation      ##");
		System.out.println("## Commad line arguments:                                                                                                         ##");
		System.out.println("##    input_vcf:              The input GVCF file to for that sample with masked indel regions (gzip format is expected)          ##");
		System.out.println("##    input_bam_summary:      The bam summary generated by TatsumotoSummarizeBam tool (gzip format is expected)                   ##");
		System.out.println("##    reference_index:        fai format index file for the reference genome                                                      ##");
		System.out.println("##    min_depth:              A global minimum depth for required a callable base                                                 ##");
		System.out.println("##    depth_mean:             The read depth mean for this sample                                                                 ##");
		System.out.println("##    depth_sd:               The read depth standard deviation for this sample                                                   ##");
		System.out.println("##    output_file:            A bed file with callable status filtered by Tatsumoto workflow in gzip format                       ##");
		System.out.println("##                            Filters applied in the output:                                                                      ##");
		System.out.println("##                               1. min_depth must be satisfied (as reported in the gvcf file)                                    ##");
		System.out.println("##                               2. locus isn't masked indel region (as reported in the gvcf file)                                ##");
		System.out.println("##                               3. locus depth depth mean +- 3 standard deviation (unless smaller than min depth)                ##");
		System.out.println("##                               4. locus forward and reverse depth must be >= 5                                                  ##");
		System.out.println("##                               5. min_depth must be satisfied                                                                   ##");
		System.out.println("##                               6. 10 bp surrounding strand-biased SNVs are removed                                              ##");
		System.out.println("##                                  To retain, alt and ref must be both covered by at least one forward and one reverse read      ##");
		System.out.println("##                               7. locus mean distance to read ends must be >= 10bp                                              ##");
		System.out.println("####################################################################################################################################");
	}

}
