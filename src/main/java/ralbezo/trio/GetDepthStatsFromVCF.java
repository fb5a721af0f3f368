/*
 * Builds a per-base read-depth histogram from a gzip GVCF and writes its mean, standard deviation
 * and full distribution to a text file. Optional highD and incl arguments are parsed first; the
 * GVCF is then streamed once, and each data line on an accepted chromosome adds its sample DP
 * value once per base it covers, expanding reference blocks through END. Depths up to highD are
 * counted in a fixed array, while larger ones are kept individually so the mean and deviation
 * still use their exact values.
 */
package ralbezo.trio;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import util.TimeMemoryUtil;

/*
 * Gets depth distribution from an input VCF file, saves mean and standard deviation 
 */
public class GetDepthStatsFromVCF {
	/**
	 * Upper depth of the detailed distribution when no highD argument is given.
	 */
	public static final int DEFAULT_HIGH_DEPTH = 1000;
	
	public static void main(String[] args) throws IOException {
		// Two required arguments plus up to two optional ones, each allowed once and in either
		// order.
		if(args.length < 2 || args.length > 4) {
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		String inputGVCF = args[0];
		String outputFile = args[1];
		
		int highD = -1;
		String[] chromosomeList = null;
		Set<String> chromosomeSet = new HashSet<>();
		if(args.length > 2) {
			for(int i = 2; i < args.length; i++) {
				if(args[i].startsWith("highD:")) {
					if(highD >= 0) {
						throw new RuntimeException("Duplicate command line argument: highD");
					}
					try {
						String[] strHighD = args[i].split(":");
						// A value with a second colon, such as highD:5:6, is rejected, as is zero
						// or a negative number; every failure, including a non-numeric value, is
						// reported by the catch below.
						if(strHighD.length != 2) { throw new RuntimeException(); }
						highD = Integer.parseInt(strHighD[1]);
						if(highD < 1) { throw new RuntimeException(); }
					}
					catch(RuntimeException re) {
						throw new RuntimeException("Invalid value found for argument highD\nFound: " + args[i].substring("highD:".length()) + "\nExpected: a positing integer");
					}
				}
				else if(args[i].startsWith("incl:")) {
					if(chromosomeList != null) {
						throw new RuntimeException("Duplicate command line argument: incl");
					}
					// Names are taken after the colon and split on commas; a duplicate only warns
					// and stays in chromosomeList, so it is repeated in the output header.
					chromosomeList = args[i].split(":")[1].split(",");
					for(String chromosome : chromosomeList) {
						if(!chromosomeSet.add(chromosome)) {
							System.err.println("Warning: Duplicate chromosome " + chromosome + " was found in incl argument.");
						}
					}
				}
				else {
					throw new RuntimeException("Unknown command line argument: " + args[i]);
				}
			}
		}

		// highD falls back to DEFAULT_HIGH_DEPTH when absent. -1 marks the argument
		// as not yet given, which also lets duplicates be detected.
		if(highD < 0) {
			highD = DEFAULT_HIGH_DEPTH;
		}
		// Slots 0 through highD inclusive; the default gives 1001 slots.
		int[] depthDistribution = new int[highD+1];
		long totalBases = 0;
		long depthSum = 0;
		ArrayList<Integer> unreportedDepths = new ArrayList<>();
		String line;
        System.out.println(TimeMemoryUtil.getTimeStamp() + ": GetDepthStatsFromVCF process started");
		System.out.println("Started processing input_gvcf: " + inputGVCF);
		GZIPInputStream gzipStream = new GZIPInputStream(new FileInputStream(inputGVCF));
		BufferedReader gvcfReader = new BufferedReader(new InputStreamReader(gzipStream));
		line = gvcfReader.readLine();
		int lineNumber = 1;
		while(line != null) {
			if(!line.startsWith("#")) {
				String[] tokens = line.split("\t");
				if(tokens.length < 10) {
					gvcfReader.close();
					throw new RuntimeException("An error occurred while reading input_gvcf: " + inputGVCF + "\nAt line " + lineNumber + ": " + line + "\nError details: line has fewer than 10 columns.");
				}
				String chromosome = tokens[0];
				// Without incl, only names of chr followed by digits pass, so chrX, chrY and chrM
				// are skipped; with incl, only listed names pass, since chromosomeSet is empty
				// when no incl was given.
				if((chromosomeList == null && chromosome.matches("^chr[0-9]+$")) || chromosomeSet.contains(chromosome)) {
					String format = tokens[8];
					int depthIndex = -1;
					String[] formatTokens = format.split(":");
					// Position of DP among the FORMAT keys; the first match wins.
					for(int i = 0; i < formatTokens.length && depthIndex < 0; i++) {
						if(formatTokens[i].equals("DP")) {
							depthIndex = i;
						}
					}
					if(depthIndex < 0) {
						// if depth information (DP) is missing from format then we cannot read it from info
						System.err.println("Warning: Unable to read depth information (DP) from line " + lineNumber + "\nLine: " + line);
					}
					else {
						// tokens[9] is the first sample column, whose colon-separated values line
						// up with the FORMAT keys.
						String info = tokens[9];
						String[] infoTokens = info.split(":");
						try {
							// A missing entry, a non-numeric value such as "." or a negative depth
							// all throw a RuntimeException and end in the warning below, and the
							// line then adds nothing.
							if(infoTokens.length < depthIndex) {
								throw new RuntimeException();
							}
							int depth = Integer.parseInt(infoTokens[depthIndex]);
							if(depth < 0) {
								throw new RuntimeException();
							}
							int bandSize = 1;
							// A reference block with END covers POS through END inclusive: POS 100
							// with END=104 gives bandStart 99, bandEnd 103 and bandSize 5, so the
							// depth is added for five bases. Without END the line counts as one
							// base.
							if(tokens[7].startsWith("END=")) {
								int bandStart = Integer.parseInt(tokens[1])-1;
								int bandEnd = Integer.parseInt(tokens[7].substring(4))-1;
								bandSize = bandEnd-bandStart+1;
							}
							for(int i = 0; i < bandSize; i++) {
								totalBases++;
								depthSum += depth;
								// Each base of a block above highD adds its own list entry, so a
								// five-base block at depth 2000 adds five entries.
								if(depth > highD) {
									// for depths above highD we don't keep a count, but we save the obs in unreportedDepths
									unreportedDepths.add(depth);
								}
								else {
									depthDistribution[depth]++;
								}
							}
						}
						catch(RuntimeException re) {
							System.err.println("Warning: Unable to read depth information (value) from line " + lineNumber + "\nLine: " + line);
						}
					}
				}
			}
			// Progress counts every line read, headers included, and is printed every ten million
			// lines.
			if(lineNumber % 10000000 == 0) {
				System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + lineNumber + " VCF lines processed");
			}
			lineNumber++;
			line = gvcfReader.readLine();
		}
		gvcfReader.close();
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Finished processing input_gvcf: " + inputGVCF);
		System.out.println("Calculating standard depth deviation...");
		// Population statistics over all counted bases, in float: depths 10, 10 and 40 give mean
		// 20, variance (100+100+400)/3 = 200 and a standard deviation of about 14.14. If no base
		// was counted, totalBases is zero and both come out NaN.
		float depthMean = ((float)depthSum)/((float) totalBases);
		float variance = 0f;
		for(int i = 0; i <= highD; i++) {
			float diff = i - depthMean;
			variance += depthDistribution[i]*diff*diff;
		}
		// Each depth above highD contributes its own squared difference, so the deviation is not
		// clipped at highD.
		for(int highDepth : unreportedDepths) {
			float diff = highDepth - depthMean;
			variance += diff*diff;
		}
		variance = variance/((float) totalBases);
		float depthSD = (float) Math.sqrt(variance);
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Finished calculating standard depth deviation");
		
		FileWriter writer = new FileWriter(outputFile);
		writer.write("Depth stats for gvcf file: " + inputGVCF + "\r\n");
		writer.write("Reported chromosomes: ");
		// "All autosomes" stands for the default chr-plus-digits filter applied above.
		if(chromosomeList == null) {
			writer.write("All autosomes");
		}
		else {
			writer.write(String.join(", ", chromosomeList));
		}
		writer.write("\r\nTotal bases: " + totalBases + "\r\nMean depth: " + depthMean + "\r\nStandard deviation: " + depthSD + "\r\n\r\nDetailed distribution:\r\nDepth\tNumber of bases\r\n");
		for(int i = 0; i <= highD; i++) {
			writer.write("" + i + "\t" + depthDistribution[i] + "\r\n");
		}
		if(!unreportedDepths.isEmpty()) {
			// Depths above highD are summarized in one row whose count is a number of bases, not
			// of lines.
			writer.write(">" + highD + "\t" + unreportedDepths.size() + "\r\n");
		}
		writer.close();
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": GetDepthStatsFromVCF completed successfully\r\nFind the results in " + outputFile);
	}
	
	/**
	 * Prints the usage banner; main calls it only when the argument count is out of range.
	 */
	private static void printUsage() {
		System.out.println("####################################################################################################################################");
		System.out.println("## Usage: java -cp Ralbezo.jar ralbezo.trio.GetDepthStatsFromVCF input_gvcf output_file [highD:depth] [incl:chr1,..]          ##");
		System.out.println("## Commad line arguments:                                                                                                         ##");
		System.out.println("##    input_vcf:              The input GVCF file to calculate depth stats from (gzip format is expected)                         ##");
		System.out.println("##    output_file:            A statistics summary of the coverage distribution including the mean and the standard deviation     ##");
		System.out.println("##    [highD:depth]:          An optional highest depth value (after keyword highD:) where distribution details will be reported  ##");
		System.out.println("##                            default value: " + DEFAULT_HIGH_DEPTH + "                                                                                 ##");
		System.out.println("##    [incl:chr1,..]:         Optional parameter specifying included chromosomes/contigs, comma-separated after incl: keyword     ##");
		System.out.println("##                            default value: all autosomes (I.e. chrX, chrY and chrM will be excluded)                            ##");
		System.out.println("####################################################################################################################################");
	}

}
