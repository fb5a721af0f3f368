package ralbezo.trio;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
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

public class TatsumotoCalculateMutationRate {

	public static void main(String[] args) throws IOException {
		printUsage();

		// Reading command line arguments
		String fatherId = args[3];
		String motherId = args[4];
		String[] childIds = args[5].split(",");
		String outputPrefix = args[6];

		String refIndexFile = args[0];
		String inputGVCF = args[1];
		String inputCallables = args[2];

		// Reading chromosome names and lengths from the reference index file
		ArrayList<String> chromosomes = new ArrayList<>();
		Map<String, Integer> chromosomeLengths = new HashMap<>();
		TatsumotoGetSampleCallables.getChromosomeLengths(chromosomeLengths, chromosomes, refIndexFile);

		// Finding and reading VCF header lines to extract sample columns
		GZIPInputStream gvcfStream = new GZIPInputStream(new FileInputStream(inputGVCF));
		BufferedReader gvcfReader = new BufferedReader(new InputStreamReader(gvcfStream));
		String gvcfHeader = gvcfReader.readLine();
		// Skips header lines up to the column line; a file without "#CHROM" ends in a
		// NullPointerException on null.
		while (!gvcfHeader.startsWith("#CHROM")) {
			gvcfHeader = gvcfReader.readLine();
		}
		StringBuilder message = new StringBuilder();
		int[] gvcfSampleColumnNumbers = getColumnNumbers(fatherId, motherId, childIds, gvcfHeader, 9, message);
		if (message.length() > 0) {
			gvcfReader.close();
			throw new RuntimeException("Error while reading combined_gvcf file: " + inputGVCF + "\nError details:"
					+ message.toString() + "\nIn line: " + gvcfHeader);
		}

		GZIPInputStream callablesStream = new GZIPInputStream(new FileInputStream(inputCallables));
		BufferedReader callablesReader = new BufferedReader(new InputStreamReader(callablesStream));
		String line = callablesReader.readLine();
		while (!line.startsWith("#Chromosome")) {
			line = callablesReader.readLine();
		}

		int[] callablesColumnNumbers = getColumnNumbers(fatherId, motherId, childIds, line, 2, message);
		if (message.length() > 0) {
			callablesReader.close();
			throw new RuntimeException("Error while reading combined_callables file: " + inputCallables
					+ "\nError details:" + message.toString() + "\nIn line: " + line);
		}

		Map<String, Byte> callableStatusMap = createCallableStatusMap();

		// Creating individual VCF outputs
		FileWriter[] VCFWriters = new FileWriter[childIds.length + 1];
		for (int i = 0; i < childIds.length; i++) {
			VCFWriters[i] = new FileWriter(outputPrefix + "." + childIds[i] + ".denovo_germline_variants.vcf");
			VCFWriters[i].write(gvcfHeader + "\n");
		}
		VCFWriters[childIds.length] = new FileWriter(outputPrefix + ".shared.denovo_germline_variants.vcf");
		VCFWriters[childIds.length].write(gvcfHeader + "\n");

		// Variables needed to detect possible denovo variants
		String lastLineCallables = callablesReader.readLine();
		String lastLineVCF = gvcfReader.readLine();

		long[] callablesCounts = new long[childIds.length + 1];
		int[] denovoCounts = new int[childIds.length + 1];
		FileOutputStream outputStream4Details = new FileOutputStream(outputPrefix + ".variant_details.txt.gz");
		Writer detailsWriter = new OutputStreamWriter(new GZIPOutputStream(outputStream4Details), "UTF-8");

		// Writing the header for the variant_details.txt file
		String[] detailsNames = new String[childIds.length + 2];
		String[] detailsIds = new String[childIds.length + 2];
		detailsNames[0] = "Father";
		detailsIds[0] = fatherId;
		detailsNames[1] = "Mother";
		detailsIds[1] = motherId;
		for (int i = 0; i < childIds.length; i++) {
			detailsNames[i + 2] = "Child";
			detailsIds[i + 2] = childIds[i];
		}

		detailsWriter.write("#Chromosome\tPosition");
		for (int i = 2; i < detailsNames.length; i++) {
			detailsWriter.write("\tBase_Status_" + detailsNames[i] + "(" + detailsIds[i] + ")");
		}
		detailsWriter.write("\tSNP(Ref/Alt)");
		for (int i = 0; i < detailsNames.length; i++) {
			detailsWriter.write("\tGT:AD:DP:GQ:PL_" + detailsNames[i] + "(" + detailsIds[i] + ")");
		}
		for (int i = 2; i < detailsNames.length; i++) {
			detailsWriter.write("\tSNP_Status_" + detailsNames[i] + "(" + detailsIds[i] + ")");
			detailsWriter.write("\tDenono_Filter_" + detailsNames[i] + "(" + detailsIds[i] + ")");
		}
		detailsWriter.write("\n");

		// Reporting variables
		long[][] baseStats = new long[childIds.length][CALLABLE_STATUS.length];

		// Start processing chromosome by chromosome
		for (String chromosome : chromosomes) {
			int chrLength = chromosomeLengths.get(chromosome);
			// One byte per base for each child plus the shared slot, sized to the full chromosome
			// length, so memory grows with chromosome size times the number of children.
			byte[][] childCallableStatus = new byte[chrLength][childIds.length + 1];

			// Read callables bed for the current chromosome
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + chromosome + ", reading callables bed...");
			// Both inputs must list chromosomes in the reference index order and each chromosome
			// as one contiguous block. The first line of the next chromosome is kept in
			// lastLineCallables and is not read again, so it starts the next pass.
			int linesRead = 1;
			boolean startedChromosome = false;
			boolean endedChromosome = false;
			// If a chromosome has no lines at all, the first line of another indexed chromosome
			// ends its pass and is kept for that chromosome.
			while (lastLineCallables != null && !endedChromosome) {
				String[] tokens = lastLineCallables.split("\t");

				if (tokens[0].equals(chromosome)) {
					startedChromosome = true;

					// #Chromosome Position GT1 GT2 GT3 GT4
					// 1 1 POOR_MAPPING_QUALITY POOR_MAPPING_QUALITY
					// POOR_MAPPING_QUALITY POOR_MAPPING_QUALITY

					int chrPosition = Integer.parseInt(tokens[1]) - 1;// Storing positions on 0-based
					// Finding the status of parents and children
					Byte fatherCode = callableStatusMap.get(tokens[callablesColumnNumbers[0]]);
					// Status strings not present in CALLABLE_STATUS map to null and are counted as
					// OTHER, which still sits below CALLABLE.
					Byte motherCode = callableStatusMap.get(tokens[callablesColumnNumbers[1]]);
					if (fatherCode == null) {
						fatherCode = OTHER;
					}
					if (motherCode == null) {
						motherCode = OTHER;
					}
					// Status codes are ordered so that a lower code dominates: taking the minimum
					// lets any non-callable parent state override the child, and CALLABLE (the
					// highest code) survives only when father, mother and child are all CALLABLE.
					byte minParentCode = (byte) Math.min(fatherCode, motherCode);

					// If both parents are callable we'll look at children otherwise in the given
					// position every child is either callable or not defined by the minimum parents
					// code
					boolean allCallables = true;
					for (int i = 0; i < childIds.length; i++) {
						Byte childCode = callableStatusMap.get(tokens[callablesColumnNumbers[i + 2]]);
						if (childCode == null) {
							childCode = OTHER;
						}
						// Every base of each child is counted once in baseStats, so each child
						// column of the base summary adds up to the callables lines read.
						byte minCode = (byte) Math.min(minParentCode, childCode);
						childCallableStatus[chrPosition][i] = minCode;
						baseStats[i][minCode]++;
						if (minCode == CALLABLE) {
							callablesCounts[i]++;
						} else {
							allCallables = false;
						}
					}
					// The shared slot is CALLABLE only when every child is CALLABLE at this
					// position; it feeds the shared denominator.
					if (allCallables) {
						childCallableStatus[chrPosition][childIds.length] = CALLABLE;
						callablesCounts[childIds.length]++;
					} else {
						childCallableStatus[chrPosition][childIds.length] = OTHER;
					}
				} else if (startedChromosome || chromosomeLengths.containsKey(tokens[0])) {
					endedChromosome = true;
				}

				if (!endedChromosome) {
					lastLineCallables = callablesReader.readLine();
					linesRead++;
				}
			}
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Finished processing callables status for chromosome: "
					+ chromosome);
			System.out.println("" + (linesRead - 1) + " lines read for " + chromosome);

			// Process VCF variants
			linesRead = 1;
			startedChromosome = false;
			endedChromosome = false;
			while (lastLineVCF != null && !endedChromosome) {
				String[] tokens = lastLineVCF.split("\t");
				if (tokens[0].equals(chromosome)) {
					startedChromosome = true;

					// Input positions are 1-based; a position beyond the index length overflows
					// the status array.
					int chrPosition = Integer.parseInt(tokens[1]) - 1;// Storing positions on 0-based

					// We'll do processing only if at least one child is callable in the given
					// position
					boolean shouldCheckVCF = false;
					// Variants are examined only where at least one child is CALLABLE; other
					// positions write nothing to the details file.
					for (int i = 0; i < childIds.length && !shouldCheckVCF; i++) {
						if (childCallableStatus[chrPosition][i] == CALLABLE) {
							shouldCheckVCF = true;
						}
					}

					if (shouldCheckVCF) {
						StringBuilder vcfDetails = new StringBuilder();
						detailsWriter.write(chromosome + "\t" + (chrPosition + 1));

						// SNP_info_details: builds information for a possible denovo SNP
						String[] denovoSNPs = getSNPStatus(tokens, gvcfSampleColumnNumbers,
								childCallableStatus[chrPosition], vcfDetails);

						if (denovoSNPs != null) {
							for (int i = 0; i < denovoSNPs.length; i++) {
								// The loop covers the shared entry too (index childIds.length), so
								// shared denovos are written to the shared VCF and counted in its
								// slot.
								boolean denovoPassed = denovoSNPs[i].startsWith(SNP_STATUS[SNP_STATUS_POSSIBLE_DENOVO]);
								// The child-level CALLABLE check matches what getSNPStatus already
								// requires, so a PossibleDenovo always comes from a callable
								// child.
								if (denovoPassed && childCallableStatus[chrPosition][i] == CALLABLE) {
									denovoCounts[i]++;
									VCFWriters[i].write(lastLineVCF + "\n");
								}
							}
						}

						// Printing details for the current variant for all children
						for (int i = 0; i < childIds.length; i++) {
							detailsWriter.write("\t" + CALLABLE_STATUS[childCallableStatus[chrPosition][i]]);
						}
						detailsWriter.write("\t" + vcfDetails.toString() + "\n");
					}
				} else if (startedChromosome || chromosomeLengths.containsKey(tokens[0])) {
					endedChromosome = true;
				}

				if (!endedChromosome) {
					// Get and process the next line
					lastLineVCF = gvcfReader.readLine();
					linesRead++;
				}
			}
			System.out
					.println(TimeMemoryUtil.getTimeStamp() + ": Finished processing variants for chromosome: " + chromosome);
			System.out.println("" + (linesRead - 1) + " GVCF lines read for " + chromosome);
		}

		// Closing inputs and output writers
		gvcfReader.close();
		callablesReader.close();
		for (FileWriter vcfWriter : VCFWriters) {
			vcfWriter.close();
		}
		detailsWriter.close();

		// Writing the summary of non-shared result
		FileWriter summaryWriter = new FileWriter(outputPrefix + ".denovo_summary.txt");
		for (int i = 0; i < childIds.length; i++) {
			summaryWriter.write(childIds[i] + ": Total callables=" + callablesCounts[i] + "\r\n");
			summaryWriter.write(childIds[i] + ": Possible denovos=" + denovoCounts[i] + "\r\n");
			// Float division: a child with zero callable bases gives NaN or Infinity instead of an
			// exception.
			summaryWriter.write(childIds[i] + ": Mutation rate=" + ((float)denovoCounts[i]/callablesCounts[i]) + "\r\n\r\n");
		}

		// Writing the summary for shared result
		summaryWriter.write("Shared total callables=" + callablesCounts[childIds.length] + "\r\n");
		summaryWriter.write("Shared possible denovos=" + denovoCounts[childIds.length] + "\r\n");
		summaryWriter.write("Shared mutation rate=" + ((float)denovoCounts[childIds.length]/callablesCounts[childIds.length]) + "\r\n");

		// Writing the detailed summary of the callable status
		summaryWriter.write("\r\nBase summary\r\nBase type");
		for (String childId : childIds) {
			summaryWriter.write("\t" + childId);
		}
		summaryWriter.write("\r\n");
		for (int j = 0; j < CALLABLE_STATUS.length; j++) {
			summaryWriter.write(CALLABLE_STATUS[j]);
			for (int i = 0; i < childIds.length; i++) {
				summaryWriter.write("\t" + baseStats[i][j]);
			}
			summaryWriter.write("\r\n");
		}

		summaryWriter.close();
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": TatsumotoCalculateMutationRate process completed successfully");
	}

	private static String[] getSNPStatus(String[] tokens, int[] gvcfColumnNumbers, byte[] childCallableStatus, StringBuilder vcfDetails) {

		String[] result = null;

		// Skipping indels only SNPs are needed
		if (!tokens[3].matches("^[ACGT]$")) {
			fillNoVCFDetails("NoSNP", gvcfColumnNumbers.length - 2, vcfDetails);
			return null;
		}
		String[] altVars = tokens[4].split(",");

		// Checking Alt variant is defined and it is a SNP (Single Nucleotide Ref and Alt)
		boolean isAlt = altVars[0].matches("^[ACGT]$") && !altVars[0].equals(tokens[3]);
		if (isAlt) {
			String detailsKey = "SNP_NoInfo";
			// Finding field column numbers by searching for the declarations in the 9th column
			int GTColumn = -1;
			int alleleDepthColumn = -1;
			int depthColumn = -1;
			int GQColumn = -1;
			int PLColumn = -1;
			String[] formatToken = tokens[8].split(":");
			for (int i = 0; i < formatToken.length; i++) {
				if (formatToken[i].equals("GT")) {
					// genotype, allele values separated by '/' or '|' ("./." when no call was made)
					GTColumn = i;
				} else if (formatToken[i].equals("AD")) {
					// allelic depths for the ref and alt alleles in the order listed
					alleleDepthColumn = i;
				} else if (formatToken[i].equals("DP")) {
					// Read depth at this position for this sample
					depthColumn = i;
				} else if (formatToken[i].equals("GQ")) {
					// Genotype quality
					GQColumn = i;
				} else if (formatToken[i].equals("PL")) {
					// Phred-scaled likelihoods for genotypes as defined in the VCF specification
					PLColumn = i;
				}
			}

			// Check detected field columns and report errors if missing
			if (depthColumn < 0) {
				// No depth info is found
			} else if (GTColumn < 0) {
				System.err.println("GT not found in: " + tokens[8]);
				System.err.println("VCF line: " + String.join("\t", tokens));
			} else if (alleleDepthColumn < 0) {
				System.err.println("AD not found in: " + tokens[8]);
				System.err.println("VCF line: " + String.join("\t", tokens));
			} else if (GQColumn < 0) {
				System.err.println("GQ not found in: " + tokens[8]);
				System.err.println("VCF line: " + String.join("\t", tokens));
			} else if (PLColumn < 0) {
				System.err.println("PL not found in: " + tokens[8]);
				System.err.println("VCF line: " + String.join("\t", tokens));
			} else {
				detailsKey = "SNP_info";

				int numberOfChildren = gvcfColumnNumbers.length - 2;
				// Rows follow gvcfColumnNumbers order: 0 father, 1 mother, 2.. children; the five
				// columns are GT, AD, DP, GQ, PL, in the order of the details header.
				String[][] vcfInfo = new String[numberOfChildren + 2][5];// Father, mother and children
				int[][] genotypes = new int[numberOfChildren + 2][2];// Father, mother and children
				int[] genotypeQualities = new int[numberOfChildren + 2];// Father, mother and children
				int[] PLDifference = new int[numberOfChildren + 2];// Father, mother and children

				ArrayList<String> lineWarningMessages = new ArrayList<>();

				for (int i = 0; i < gvcfColumnNumbers.length; i++) {
					// Extract genotype values
					String sampleVCFFormat = tokens[gvcfColumnNumbers[i]];
					String[] sampleVCFFormatTokens = sampleVCFFormat.split(":");
					vcfInfo[i][0] = sampleVCFFormatTokens[GTColumn];
					vcfInfo[i][1] = sampleVCFFormatTokens[alleleDepthColumn];
					vcfInfo[i][2] = sampleVCFFormatTokens[depthColumn];
					vcfInfo[i][3] = sampleVCFFormatTokens[GQColumn];
					vcfInfo[i][4] = sampleVCFFormatTokens[PLColumn];

					// "./." and the phased ".|." are treated as no call; other forms such as "." or
					// "./1" are reported as unparsable.
					if (sampleVCFFormatTokens[GTColumn].matches("\\.[/|]\\.")) {
						genotypes[i][0] = -1;
						genotypes[i][1] = -1;
						genotypeQualities[i] = -1;
						PLDifference[i] = -1;
					} else {
						// Finding and storing genotype values as integers
						String[] GTTokens = sampleVCFFormatTokens[GTColumn].split("/|\\|");
						if (GTTokens.length != 2) {
							lineWarningMessages.add("Unable to parse GT value: " + sampleVCFFormatTokens[GTColumn]);
						} else {
							// Phased ("|") and unphased ("/") genotypes are read alike, so phase
							// is ignored.
							try {
								genotypes[i][0] = Integer.parseInt(GTTokens[0]);
								genotypes[i][1] = Integer.parseInt(GTTokens[1]);
							} catch (NumberFormatException nfe) {
								lineWarningMessages.add("Unable to parse GT value: " + sampleVCFFormatTokens[GTColumn]);
							}
						}

						// Storing genotype quality
						try {
							genotypeQualities[i] = Integer.parseInt(sampleVCFFormatTokens[GQColumn]);
						} catch (NumberFormatException nfe) {
							lineWarningMessages.add("Unable to parse GQ value: " + sampleVCFFormatTokens[GQColumn]);
						}

						// PL holds one likelihood per genotype, scaled so the called genotype
						// scores 0; the smallest nonzero entry is how far the next-best genotype
						// lies behind. Example "0,30,450" gives 30.
						String[] PLTokens = sampleVCFFormatTokens[PLColumn].split(",");
						int tempPLDifference = Integer.MAX_VALUE;
						boolean PLDifferenceUpdated = false;
						try {
							for (int PLIndex = 0; PLIndex < PLTokens.length; PLIndex++) {
								int thisPL = Integer.parseInt(PLTokens[PLIndex]);
								// Zeros are skipped, so an all-zero PL leaves PLDifference at its
								// initial 0 and the comparison below sees 0, which fails both
								// denovo thresholds.
								if (thisPL > 0 && thisPL < tempPLDifference) {
									tempPLDifference = thisPL;
									PLDifferenceUpdated = true;
								}
							}
							if (PLDifferenceUpdated) {
								PLDifference[i] = tempPLDifference;
							}

							// A flag is raised when the derived difference is below the reported
							// GQ; any such flag makes the whole line UnableToInfer for every
							// child.
							if (PLDifference[i] < genotypeQualities[i]) {
								lineWarningMessages.add("GQ=" + genotypeQualities[i] + ", calculated=" + PLDifference[i]);
							}
						} catch (NumberFormatException nfe) {
							lineWarningMessages.add("Unable to parse PL value: " + sampleVCFFormatTokens[PLColumn]);
						}
					}
				}

				// At this part genotype information for all father, mother and children and also GQ values are extracted.
				result = new String[numberOfChildren + 1];

				// lineWarningMessages contains warnings detected while parsing VCF line attributes
				if (lineWarningMessages.size() > 0) {
					System.err.print("" + lineWarningMessages.size() + " warnings found while processing VCF line: " + String.join("\t", tokens) + "\nWarnings:");
					for (int i = 0; i < lineWarningMessages.size(); i++) {
						System.err.print(" " + (i + 1) + ". " + lineWarningMessages.get(i));
					}
					System.err.println();
					System.err.println("Denovo status will not be evaluated for the above line");
					for (int i = 0; i < result.length; i++) {
						result[i] = SNP_STATUS[SNP_STATUS_UNABLE_TO_INFER] + "\t" + "NA";
					}
				} else {
					int totalChildrenWithDenovo = 0;

					int[] fatherGenotype = genotypes[0];
					int[] motherGenotype = genotypes[1];
					// A missing-call parent marks every child UnableToInfer and therefore the
					// shared entry as well.
					if (fatherGenotype[0] < 0 || motherGenotype[0] < 0) {
						for (int i = 0; i < numberOfChildren; i++) {
							result[i] = SNP_STATUS[SNP_STATUS_UNABLE_TO_INFER] + "\t" + "A parent's genotype isn't called";
						}
					} else {
						// Here we are skipping child status check if it is not callable
						for (int i = 0; i < numberOfChildren; i++) {
							if (childCallableStatus[i] == CALLABLE) {
								int[] childGenotype = genotypes[i + 2];
								if (childGenotype[0] < 0) {
									result[i] = SNP_STATUS[SNP_STATUS_UNABLE_TO_INFER] + "\t" + "Child's genotype isn't called";
								} else {
									// Check mendalian violation
									boolean mendalianViolation = true;

									// Possibility 1
									if ((childGenotype[0] == fatherGenotype[0] || childGenotype[0] == fatherGenotype[1])
											&& (childGenotype[1] == motherGenotype[0] || childGenotype[1] == motherGenotype[1])) {
										// Child genotype is shared from the parents
										mendalianViolation = false;
									}

									// Possibility 2
									if (mendalianViolation
											&& (childGenotype[1] == fatherGenotype[0] || childGenotype[1] == fatherGenotype[1])
											&& (childGenotype[0] == motherGenotype[0] || childGenotype[0] == motherGenotype[1])) {
										// Child genotype is shared from the parents
										mendalianViolation = false;
									}

									if (mendalianViolation) {
										String firstResultPart = SNP_STATUS[SNP_STATUS_MENDALIAN_VIOLATION];
										String secondResultPart = "NA";

										StringBuilder denovoFilterResult = new StringBuilder();
										// Filters run father, mother, child and stop at the first
										// failure, so the reason names only that sample.
										boolean passedDenovoFilter = isDenovoFilterPassed(fatherGenotype, PLDifference[0], denovoFilterResult);
										if (!passedDenovoFilter) {
											secondResultPart = "Father " + denovoFilterResult.toString();
										} else {
											passedDenovoFilter = isDenovoFilterPassed(motherGenotype, PLDifference[1], denovoFilterResult);
											if (!passedDenovoFilter) {
												secondResultPart = "Mother " + denovoFilterResult.toString();
											} else {
												passedDenovoFilter = isDenovoFilterPassed(childGenotype, PLDifference[i + 2], denovoFilterResult);
												if (!passedDenovoFilter) {
													secondResultPart = "Child " + denovoFilterResult.toString();
												} else {
													firstResultPart = SNP_STATUS[SNP_STATUS_POSSIBLE_DENOVO];
													secondResultPart = "Passed";
													totalChildrenWithDenovo++;
												}
											}
										}
										result[i] = firstResultPart + "\t" + secondResultPart;
									} else {
										result[i] = SNP_STATUS[SNP_STATUS_NO_MENDALIAN_VIOLATION] + "\t" + "NA";
									}
								}
							} else {
								result[i] = SNP_STATUS[SNP_STATUS_NA] + "\t" + "NA";
							}
						}
					}

					// The shared entry passes only when every child is a PossibleDenovo at this
					// site.
					if (totalChildrenWithDenovo == numberOfChildren) {
						result[numberOfChildren] = SNP_STATUS[SNP_STATUS_POSSIBLE_DENOVO] + "\t" + "Passed";
					} else {
						result[numberOfChildren] = SNP_STATUS[SNP_STATUS_UNABLE_TO_INFER] + "\t" + "NA";
					}
				}

				vcfDetails.append(tokens[3]).append("/").append(altVars[0]);
				for (int i = 0; i < vcfInfo.length; i++) {
					vcfDetails.append("\t").append(String.join(":", vcfInfo[i]));
				}

				for (int i = 0; i < numberOfChildren; i++) {
					vcfDetails.append("\t").append(result[i]);
				}
			}

			// Add NA details if info is missing
			if (detailsKey.equals("SNP_NoInfo")) {
				fillNoVCFDetails("SNP_NoInfo", gvcfColumnNumbers.length - 2, vcfDetails);
			}
		} else {
			fillNoVCFDetails("NoSNP", gvcfColumnNumbers.length - 2, vcfDetails);
		}
		return result;
	}

	private static boolean isDenovoFilterPassed(int[] genotype, int PLDifference, StringBuilder filterResult) {
		// For homozygous (final) PL difference should be at least 100
		if (genotype[0] == genotype[1]) {
			if (PLDifference < 100) {
				filterResult.append("Hom: PLD=(" + PLDifference + "<100)");
				return false;
			}
		} else {
			// For heterozygous (final) PL difference should be at least 200
			if (PLDifference < 200) {
				filterResult.append("Het: PLD=(" + PLDifference + "<200)");
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the SNP column, two NA for the parents' fields and three NA per child (its fields, SNP
	 * status and denovo filter), as many fields as the details header.
	 */
	private static void fillNoVCFDetails(String detailKey, int numberOfChildren, StringBuilder fill) {
		fill.append(detailKey).append("\tNA\tNA");
		for (int i = 0; i < numberOfChildren; i++) {
			fill.append("\tNA\tNA\tNA");
		}
	}

	/**
	 * Finds the column numbers of the father, mother and children in a header line.
	 * @param startingColumn Column numbers before this will be ignored when looking for fatherId, motherId and
	 *                       childIds. This is important to reduce chance of ID confusion.
	 *                       For a GVCF header line 9 should be passed here, so the fixed columns are skipped.
	 * @param message Receives a description of every ID that is not found in the line
	 * @return column numbers in the order father, mother, children; -1 for IDs that were not found
	 */
	private static int[] getColumnNumbers(String fatherId, String motherId, String[] childIds, String line,
			int startingColumn, StringBuilder message) {
		String[] tokens = line.split("\t");

		int[] columnNumbers = new int[childIds.length + 2];
		for (int i = 0; i < columnNumbers.length; i++) {
			columnNumbers[i] = -1;
		}

		// Columns before startingColumn are skipped so fixed fields never match an ID. A repeated
		// ID keeps its last column, and an ID that equals the father's is taken as the father's.
		for (int i = startingColumn; i < tokens.length; i++) {
			if (tokens[i].equals(fatherId)) {
				columnNumbers[0] = i;
			} else if (tokens[i].equals(motherId)) {
				columnNumbers[1] = i;
			} else {
				boolean columnFound = false;
				for (int j = 0; j < childIds.length && !columnFound; j++) {
					if (tokens[i].equals(childIds[j])) {
						columnFound = true;
						columnNumbers[j + 2] = i;
					}
				}
			}
		}

		// Check if any column is missing
		for (int i = 0; i < columnNumbers.length; i++) {
			if (columnNumbers[i] < 0) {
				if (i == 0) {
					message.append(" father_id: " + fatherId + " was not found");
				} else if (i == 1) {
					message.append(" mother_id: " + motherId + " was not found");
				} else {
					message.append(" child_id: " + childIds[i - 2] + " was not found");
				}
			}
		}

		return columnNumbers;
	}

	/**
	 * Each status string maps to its index, so a code can be used to index both CALLABLE_STATUS
	 * and baseStats.
	 */
	private static Map<String, Byte> createCallableStatusMap() {
		Map<String, Byte> result = new HashMap<>();
		for (byte i = 0; i < CALLABLE_STATUS.length; i++) {
			result.put(CALLABLE_STATUS[i], i);
		}
		return result;
	}

	private static void printUsage() {
		System.out.println(
				"################################################################################################################################################");
		System.out.println(
				"## Usage: java -Xmx16g -cp Ralbezo.jar ralbezo.trio.TatsumotoCalculateMutationRate                                                        ##");
		System.out.println(
				"##                         reference_index combined_gvcf combined_callables father_id mother_id child_id(s) output_prefix                     ##");
		System.out.println(
				"## Recommeneded JVM arguments: -Xmx16g, maximum Java memory to be passed right after the java command: see JVM documentation                  ##");
		System.out.println(
				"## Commad line arguments:                                                                                                                     ##");
		System.out.println(
				"##    reference_index:     fai format index file for the reference genome                                                                     ##");
		System.out.println(
				"##    combined_gvcf:       A VCF/GVCF file containing all needed samples variants                                                             ##");
		System.out.println(
				"##    combined_callables:  A tab-delimited bed file containing all needed samples callable status generated by CombineCallables tool          ##");
		System.out.println(
				"##                         CombineCallables tool                                                                                              ##");
		System.out.println(
				"##    father_id:           Sample name/id for the father (must exist in both combined_gvcf and combined_callables)                            ##");
		System.out.println(
				"##    mother_id:           Sample name/id for the mother (must exist in both combined_gvcf and combined_callables)                            ##");
		System.out.println(
				"##    child_id(s):         A comma-delimited sample name(s)/id(s) for the children (must exist in both combined_gvcf and combined_callables)  ##");
		System.out.println(
				"##    output_prefix:       Prefix of output path were all result files will written                                                           ##");
		System.out.println(
				"################################################################################################################################################");
	}

	public static final byte STATUS_NA = 0;
	public static final byte NO_BASE = 1;
	public static final byte LOW_COVERAGE = 2;
	public static final byte POOR_MAPPING_QUALITY = 3;
	public static final byte LO_DEP = 4;
	public static final byte HI_DEP = 5;
	public static final byte LO_FW_DEP = 6;
	public static final byte LO_RV_DEP = 7;
	public static final byte INDEL = 8;
	public static final byte GAP = 9;
	public static final byte SNP_BIAS = 10;
	public static final byte OTHER = 11;
	public static final byte CALLABLE = 12;

	/**
	 * Order must match the byte codes above; CALLABLE has to stay last and highest for the minimum
	 * rule when reading the callables file.
	 */
	public static final String[] CALLABLE_STATUS = { "NA", "NoBase", "LOW_COVERAGE", "POOR_MAPPING_QUALITY", "LoDep",
			"HiDep", "LoFWDep", "LoRVDep", "INDEL", "Gap", "SNPBias", "Other", "CALLABLE" };

	public static final byte FAILED_NONE = 0;
	public static final byte FAILED_CHILD = 1;
	public static final byte FAILED_PARENT = 2;
	public static final byte FAILED_BOTH = 3;
	public static final String[] FAILED_SAMPLE = { "NA", "Child", "Parent", "BOTH" };

	public static final byte SNP_STATUS_NA = 0;
	public static final byte SNP_STATUS_UNABLE_TO_INFER = 1;
	public static final byte SNP_STATUS_NO_MENDALIAN_VIOLATION = 2;
	public static final byte SNP_STATUS_MENDALIAN_VIOLATION = 3;
	public static final byte SNP_STATUS_POSSIBLE_DENOVO = 4;

	public static final String[] SNP_STATUS = { "NA", "UnableToInfer", "NoMendalianViolation", "MedalianViolation",
			"PossibleDenovo" };

}
