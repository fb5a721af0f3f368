package ralbezo.trio;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import util.TimeMemoryUtil;

/**
 * Streams a coordinate-sorted BAM through samtools and writes one gzipped row per reference
 * position of each selected chromosome, holding one chromosome's per-position counts in memory at
 * a time.
 */
public class TatsumotoSummarizeBam {
	
	public static final int INCL_DEFAULT = 0;
	public static final int INCL_LIST = 1;
	public static final int EXCL_LIST = 2;

	/**
	 * Upper bound on alignment lines consumed per call to processChromosomeAlignmentLines before
	 * output is flushed, which bounds how far reading runs ahead of writing.
	 */
	public static final int ALIGNMENT_BATCH_SIZE = 5000000;
	/**
	 * Safety gap behind the latest alignment start: positions closer than this to it are held back
	 * because a later read (or an insertion reported one base earlier) could still touch them.
	 */
	public static final int ALIGNMENT_POSITION_MARGIN = 2000;

	public static void main(String[] args) throws IOException {
		// Accepts exactly the BAM path and output path, plus at most one incl:/excl: argument.
		if(args.length < 2 || args.length > 3) { 
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		String inputBamFile = args[0];
		String outputFile = args[1];
		String optionalArg = null;
		if(args.length == 3) {
			optionalArg = args[2];
		}

		System.out.println(TimeMemoryUtil.getTimeStamp() + ": TatsumotoSummarizeBam process started");
		
		String commandLine = "samtools view -h " + inputBamFile;
		System.out.println("Executing command line:\n" + commandLine);
		//pass the file path as a single argument so paths containing spaces are not split
		Process process = Runtime.getRuntime().exec(new String[]{"samtools", "view", "-h", inputBamFile});
		// exitValue throws IllegalThreadStateException while the process is still alive, so this
		// only detects a samtools that already exited with an error by the time it is checked.
		try {
			int exitValue = process.exitValue();
			if(exitValue != 0) {
				System.out.println("Failed to execute command line:\n" + commandLine);
				BufferedReader processOutput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String line = processOutput.readLine();
				System.out.println("Command line output:\n");
				while (line != null) {
					System.out.println(line);
					line = processOutput.readLine();
				}
				processOutput.close();
				throw new RuntimeException("Failed to read bam file through samtools command");
			}
		} catch(IllegalThreadStateException e) {
			//expected exception, indicates that samtools is still running fine
		}
		BufferedReader processOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));

		// Consumes the header up to and including the first line after the @SQ block; that line
		// comes back as lastLine so it is not lost.
		Object[] chromosomeInfo = getChromosomes(processOutput, inputBamFile, optionalArg);
		@SuppressWarnings("unchecked")
		Map<String, Integer> chromosomeLengths = (Map<String, Integer>)chromosomeInfo[0]; //map from chromosome(contig) to length
		@SuppressWarnings("unchecked")
		ArrayList<String> chromosomes = (ArrayList<String>)chromosomeInfo[1]; //list of chromosomes(contigs) in same order as input
		//lastLine represents 1 line buffering of input samtools view outputso that we know when to stop
		//processing lines from one chromosome and go to the next one. Syncrhonize line reader variable
		//with lastLine by using line itself to set lastLine and not reading through lastLine.
		String lastLine = (String)chromosomeInfo[2];
		int lastLineNumber = (int)chromosomeInfo[3];
		//by the end of this while loop, the input bam file reader should only read SAM_LINES without a '@' at the beginning
		while(lastLine != null && lastLine.startsWith("@")) {
			lastLine = processOutput.readLine();
			lastLineNumber++;
		}
		// Carries reader state (buffered line, line count, batch size) into each batch call and
		// receives results back as strings.
		Map<String, String> additionalArguments = new HashMap<String, String>();
		additionalArguments.put("sam_line", lastLine);
		additionalArguments.put("line_number", "" + lastLineNumber);
		additionalArguments.put("batch_size", "" + ALIGNMENT_BATCH_SIZE);
		FileOutputStream outputStream = new FileOutputStream(outputFile);
		Writer writer = new OutputStreamWriter(new GZIPOutputStream(outputStream), "UTF-8");
		// Header names eight columns while each row emits chromosome, position and the six fields
		// of PositionInfo.toString.
		writer.write("Chromosome\tPos\tAlleles\tLocus_Cov\tForward_Locus_Cov\tReverse_Locus_Cov\tAllele_Cov(F:R)\tDistance_To_Read_Ends\r\n");
		for(String chr : chromosomes) {
			int lastWrittenPosition = 0;
			int lastAlignmentPosition = 0;
			boolean finishedChromosome = false;
			PositionInfo[] positionInfo = initializeChromosomeVariables(chr, chromosomeLengths);
			System.out.println(TimeMemoryUtil.getTimeStamp() + ": Processing data for " + chr);
			// One chromosome may need several batches; each batch both updates counts and allows
			// positions far enough behind to be written and freed.
			while(!finishedChromosome) {
				processChromosomeAlignmentLines(chr, positionInfo, processOutput, additionalArguments, chromosomes);
				lastAlignmentPosition = Integer.parseInt(additionalArguments.get("last_position"));
				boolean startedChromosome = additionalArguments.get("started_chromosome").equals("true");
				finishedChromosome = additionalArguments.get("finished_chromosome").equals("true");		
				
				/*Assuming alignments are ordered by coordinate, we may write up to this limit that must be lower than the smallest
				position of any aligned segment from this point on*/
				if(startedChromosome || finishedChromosome) {
					int endPosition = 0;
					if(finishedChromosome) {
						endPosition = positionInfo.length;
					} else {
						// E.g. last start 1,000,000 gives endPosition 998,000, so positions
						// 1..998,000 (1-based) are flushed. Early in a chromosome this can fall at
						// or below lastWrittenPosition, in which case nothing is written.
						endPosition = Math.max(lastWrittenPosition, lastAlignmentPosition - ALIGNMENT_POSITION_MARGIN);
					}
					System.out.println(TimeMemoryUtil.getTimeStamp() + ": Writing output for " + 
							chr + ":" + (lastWrittenPosition + 1) + "-" + endPosition);
					for(int i = lastWrittenPosition; i < endPosition; i++) {
						writer.write(chr + "\t" + (i+1) + "\t" + positionInfo[i] + "\r\n");
						//this is a memory hog program. Try to clean memory as soon as possible
						positionInfo[i] = null;
					}
					// Keeps the next flush from rewriting or revisiting nulled entries.
					lastWrittenPosition = endPosition;
				}
			}
		}
		processOutput.close();
		writer.close();
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": TatsumotoSummarizeBam completed successfully");
	}
	
	/**
	 * Reads up to batchSize alignment lines of chrName, updating positionInfo, and stops early
	 * when a line for another reference follows lines of this one, or a line for another of the
	 * chromosomes comes first. The line that ended the batch is handed back unprocessed through
	 * "sam_line".
	 */
	private static void processChromosomeAlignmentLines(String chrName, PositionInfo[] positionInfo, 
			BufferedReader samReader, Map<String, String> additionalArguments, ArrayList<String> chromosomes) throws IOException {
		String line = additionalArguments.get("sam_line");
		int lineNumber = Integer.parseInt(additionalArguments.get("line_number"));
		int batchSize = Integer.parseInt(additionalArguments.get("batch_size"));
		int thisCallLineCount = 0;
		// Reports the start of the last processed alignment; stays -1 if this call saw no line of
		// chrName.
		int lastAlignmentPosition = -1; //zero-based index, default -1 means did not start chromosome
		// A null buffered line means no line is pending; read one so the loop has input.
		if(line == null) {
			line = samReader.readLine();
			lineNumber++;
			thisCallLineCount++;
		}
		boolean startedProcessingChromosome = false;
		boolean finishedProcessingChromosome = false;
		// Only lines that match chrName count toward batchSize; skipped lines of other references
		// do not.
		while(line != null && thisCallLineCount < batchSize && !finishedProcessingChromosome) {
			String[] tokens = line.split("\t");
			// Lines for references preceding this chromosome are skipped until it starts; unmapped
			// reads with RNAME "*" are skipped the same way.
			if(tokens[2].equals(chrName)) { //RNAME == chromosome
				startedProcessingChromosome = true;
				/****
				 * Process an alignment line using its CIGAR information
				 ****/
				//position of the first read base with respect to reference position. This is zero-based
				int startPos = Integer.parseInt(tokens[3]) - 1;
				lastAlignmentPosition = startPos;
				String sequence = tokens[9];
				String CIGAR = tokens[5];
		        // Splits e.g. "90M43S" into alternating counts and operators; hard clips and
		        // paddings take no read or reference base and are dropped first.
		        StringTokenizer st = new StringTokenizer(CIGAR.replaceAll("[0-9]+[HP]", ""), "MIDNS=X", true);
		        // Two tokens per operation: "90M43S" yields 4 tokens, so 2 operations.
		        int[] cigarBaseCounts = new int[st.countTokens()/2];
		        char[] delims = new char[cigarBaseCounts.length];
		        for(int i = 0; i < delims.length; i++) {
		        	cigarBaseCounts[i] = Integer.parseInt(st.nextToken());
		        	delims[i] = st.nextToken().charAt(0);
		        }
		        //CIGAR will tell how to deal with "S" (soft clipped) bases
		        //"S" is only possible at terminal element of array (per SAM specification)
		        //an unmapped read has no CIGAR ("*") and no operation
		        if(delims.length > 0 && delims[delims.length-1] == 'S') {
		        	sequence = sequence.substring(0, sequence.length() - cigarBaseCounts[cigarBaseCounts.length-1]);
		        }
		        if(delims.length > 0 && delims[0] == 'S') {
		        	sequence = sequence.substring(cigarBaseCounts[0]);
		        }
		        
		        //FLAG value is at second column (index '1')
		        int flag = Integer.parseInt(tokens[1]);
		        //read is reverse strand if (flag & 0x10) != 0
		        boolean reverseStrand = (flag & 0x10) != 0;
		        
		        //start alignment at startPos
		        int currentReferencePos = startPos;
		        //may start from base[0] at alignment
		        int currentSequencePos = 0;
		        for(int i = 0; i < delims.length; i++) {
		        	String allele = null;
		        	int distanceToEnd = 0; //distance to closest read end
		        	switch(delims[i]) {
		        	case 'I': //insertion, report aligned at base that precedes inserted allele, position + 0
		        		int insertionEnd = currentSequencePos + cigarBaseCounts[i];
		        		allele = "I" + cigarBaseCounts[i] + sequence.substring(currentSequencePos, insertionEnd);
		        		// E.g. sequence length 100, insertion of 3 at read index 40: distance is
		        		// min(41, 57) = 41.
		        		distanceToEnd = Math.min(currentSequencePos + 1, sequence.length() - insertionEnd);
		        		//use max with 0 in first use in case of insertion at chromosome start. This might lead to the same locus aligning two distinct alleles 
		        		//and thus with table primary key colision, but it's better than loss of data.
		        		positionInfo[Math.max(0, currentReferencePos-1)].fillAlignmentInfo(allele, distanceToEnd, reverseStrand);
		        		currentSequencePos = insertionEnd;
		        		break;
		        	case 'D': //deletion, report deleted allele aligned at position preceding deletion. Position + 0
		        		allele = "D" + cigarBaseCounts[i];
		        		//deletions don't occupy sequence positions
		        		distanceToEnd = Math.min(currentSequencePos, sequence.length() - currentSequencePos);
		        		//see insertion case for explanation on "Math.max" function
		        		positionInfo[Math.max(0, currentReferencePos - 1)].fillAlignmentInfo(allele, distanceToEnd, reverseStrand);
		        		//deleted bases occupy reference positions
		        		currentReferencePos += cigarBaseCounts[i];
		        		break;
		        	case 'N': //skipped reference region, no base is reported
		        		currentReferencePos += cigarBaseCounts[i];
		        		break;
		        	case '=': //sequence match and mismatch are aligned bases as M
		        	case 'X':
		        	case 'M': //match bases, report nucleotides separately
		        		//if followed by insertion or deletion, the last M base will be reported individually
		        		//in the upcoming insertion/deletion case (following lines)
		        		int fillingEnd = cigarBaseCounts[i];
		        		if(i < (delims.length - 1) && (delims[i+1] == 'I' || delims[i+1] == 'D')) {
		        			fillingEnd--;
		        		}

		        		for(int j = 0; j < fillingEnd; j++) {
			        		try {
			        			allele = "" + sequence.charAt(currentSequencePos);
			        			// Read distance from the nearer end of the clipped sequence,
			        			// counted from 0 at the first base.
			        			distanceToEnd = Math.min(currentSequencePos, sequence.length() - currentSequencePos);
			        			positionInfo[currentReferencePos].fillAlignmentInfo(allele, distanceToEnd, reverseStrand);
				        		currentReferencePos++;
				        		currentSequencePos++;
			        		} catch(Exception ex) {
			        			System.err.println("CIGAR: " + CIGAR + "\nSequence: " + sequence + "\nSequence base: " + currentSequencePos + "\nLine: " + line);
			        			throw ex; 
			        		}
			        	}
		        		// Advances past the anchor base held back above so the next operation
		        		// starts in the correct place.
		        		if(fillingEnd < cigarBaseCounts[i]) { //last M base was left for the following insertion/deletion case, step over it
	        				currentSequencePos++;
	        				currentReferencePos++;
		        		}
		        		break;
		        	}
		        }
				line = samReader.readLine();
				lineNumber++;
				thisCallLineCount++;
			} else { 
				// Relies on coordinate-sorted input: once another reference appears after this
				// one, no more lines of this chromosome follow.
				// A line of another processed chromosome before any of this one means this one
				// has no reads.
				if(startedProcessingChromosome || chromosomes.contains(tokens[2])) { //previously started and now it's not this chromosome. DONE!
					finishedProcessingChromosome = true;
				} else { //has not started this chromosome yet
					//read next
					line = samReader.readLine();
					lineNumber++;
				}
			}
			// Progress message every million lines counted, including skipped ones.
			if(lineNumber % 1000000 == 0) {
				System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + lineNumber + " alignment lines processed");
			}
		}
		//the end of input finishes the current chromosome
		if(line == null) finishedProcessingChromosome = true;
		additionalArguments.put("line_number", "" + lineNumber);
		additionalArguments.put("last_position", "" + lastAlignmentPosition);
		additionalArguments.put("sam_line", line);
		additionalArguments.put("finished_chromosome", String.valueOf(finishedProcessingChromosome));
		additionalArguments.put("started_chromosome", String.valueOf(startedProcessingChromosome));
	}
	
	/**
	 * This method reads SAM output and fills the chromosome information present in the alignment header lines, 
	 * returning a Map from chromosome(contig) name to its length plus an array of chromosomes(contigs) in the
	 * same order as the alignment header SAM output.
	 * @param samOutputReader output of a SAM file read from the samtools view command
	 * @param bamFilePath BAM file name, in case of an exception description, to provide more information
	 * @param optionalArg an optional parameter separating chromosomes by incl: and excl: arguments. Use of this parameter
	 * implies that only a subset of chromosomes is processed 
	 * @return an array with four components: Map<String, Integer> chromosomeLengths, ArrayList<String> chromosomes
	 * String lastLine, Integer lineNumber
	 * @throws IOException
	 */
	private static Object[] getChromosomes(BufferedReader samOutputReader, String bamFilePath, String optionalArg) throws IOException {
		//this map represents chromosome names mapped to length. If the optionalArg is incl:, any entry in this
		//map must be initialized in order to be considered. In default (optionalArgument is empty) mode, 
		//this map starts empty
		Map<String, Integer> chromosomeLengths = new HashMap<String, Integer>();
		//this map represents the same order of chromosomes appearing in the SAM input, in order to be able to keep
		//the sorted structure in output
		ArrayList<String> chromosomes = new ArrayList<String>();
		
		//optional arguments can include a list of chromosomes to be included or excluded
		//If optionalArgument is empty, this is default behavior, include only "chr#", don't include
		//chr[XY], chrM, and any SN:contig sequence that doesn't match ^chr[0-9]+$
		//If optionalArgument starts with incl:, the chromosome list (comma separated) follows after colon
		//If optionalArgument starts with excl:, the chromosome list (comma separated) follows after colon
		
		Set<String> exclChromosomes = null;
		
		// Default keeps only chr followed by digits; incl: keeps only listed names; excl: keeps
		// everything except listed names.
		int includeMode = INCL_DEFAULT;
		if(optionalArg != null) {
			if(optionalArg.startsWith("incl:")) {
				includeMode = INCL_LIST;
				// Listed names are queued in header order as their @SQ lines are read, since the
				// alignments follow that order.
				String[] chrAsArray = optionalArg.substring("incl:".length()).split(",");
				for(String chr : chrAsArray) {
					if(chromosomeLengths.containsKey(chr)) {
						System.err.println("Warning: Optional argument " + optionalArg + 
								" contains duplicated chromosome name: " + chr);
					} else {
						//initialize with length 0, difference from default behavior below
						chromosomeLengths.put(chr, 0);
					}
				}
			} else if(optionalArg.startsWith("excl:")) {
				includeMode = EXCL_LIST;
				String[] chrAsArray = optionalArg.substring("excl:".length()).split(",");
				exclChromosomes = new HashSet<String>();
				for(String chr : chrAsArray) {
					if(!exclChromosomes.add(chr)) {
						System.err.println("Warning: Optional argument " + optionalArg + 
								" contains duplicated chromosome name: " + chr);
					}
				}
			} else {
				throw new IllegalArgumentException("Cannot process optional argument: " + optionalArg);
			}
		}

		boolean startedReadingLengths = false;
		boolean endedReadingLengths = false;
		String line = samOutputReader.readLine();
		int lineNumber = 1;
		// Assumes @SQ lines form one contiguous block. A header without @SQ lines, or ending
		// within the block, makes readLine return null and line.startsWith fails.
		while(!endedReadingLengths) {
			//line was already read in previous iteration
			boolean seqLengthLine = false;
			if(line.startsWith("@SQ")) {
				startedReadingLengths = true;
				seqLengthLine = true;
			} else if(startedReadingLengths) {
				//means previous line didn't start with '@', end of sequence info segment
				endedReadingLengths = true;
			}
			
			if(seqLengthLine) {
				String[] tokens = line.split("\t");
				if(tokens.length < 3) {
					samOutputReader.close();
					throw new RuntimeException("An error occurred while reading input_bam: " + 
							bamFilePath + "\nAt line " + lineNumber + ": " + line + 
							"\nError details: sequence length line tag contains fewer than three columns.");
				}
				if(!tokens[1].startsWith("SN:")) {
					samOutputReader.close();
					throw new RuntimeException("An error occurred while reading input_bam: " + 
							bamFilePath + "\nAt line " + lineNumber + ": " + line + 
							"\nError details: unexpected sequence id column\nFound: " + tokens[1] + "\nExpected: SN:sequence_id");
				}
				if(!tokens[2].matches("^LN:[0-9]+$")) {
					samOutputReader.close();
					throw new RuntimeException("An error occurred while reading input_bam: " + 
							bamFilePath + "\nAt line " + lineNumber + ": " + line + 
							"\nError details: unexpected sequence length column\nFound: " + tokens[2] + "\nExpected: LN:sequence_length");
				}
				
				// Takes all text after "SN:", so a name may contain ':'.
				String seqId = tokens[1].substring("SN:".length());
				int seqLength = -1;
				try {
					seqLength = Integer.parseInt(tokens[2].split(":")[1]);
					if(seqLength < 1) {
						throw new RuntimeException();
					}
				} catch(RuntimeException re) {
					samOutputReader.close();
					throw new RuntimeException("An error occurred while reading input_bam: " + 
							bamFilePath + "\nAt line " + lineNumber + ": " + line + 
							"\nError details: invalid chromosome length: " + tokens[2].split(":")[1] + 
							"\nChromosome length must be a positive integer");
				}
				boolean addToMap = true;
				switch(includeMode) {
				// In default mode every contig's length is stored, even when the contig is not
				// processed, so duplicates among unprocessed contigs are still detected.
				case INCL_DEFAULT: //every contig goes to the length map, only chr[0-9]+ goes to the processed list
					if(chromosomeLengths.containsKey(seqId)) {
						samOutputReader.close();
						throw new RuntimeException("An error occurred while reading input_bam: " + 
								bamFilePath + "\nAt line " + lineNumber + ": " + line + 
								"\nError details: duplicate chromosome name: " + seqId);
					} else if(seqId.matches("^chr[0-9]+$")) {
						chromosomes.add(seqId);						
					}
					break;
				case INCL_LIST: //only include chromosomes existing in chromosomeLengths Map
					if(chromosomeLengths.containsKey(seqId)) {
						int currentValue = chromosomeLengths.get(seqId);
						// A positive value means this listed name was already filled by an earlier
						// @SQ line.
						if(currentValue > 0) {
							samOutputReader.close();
							throw new RuntimeException("An error occurred while reading input_bam: " + 
									bamFilePath + "\nAt line " + lineNumber + ": " + line + 
									"\nError details: duplicate chromosome name: " + seqId);
						}
						//else not duplicate, has name in chromosomeLengths list
						chromosomes.add(seqId);
					} else {
						addToMap = false;
					}
					
					break;
				case EXCL_LIST: //only include chromosomes not found in exclChromosomes list
					if(exclChromosomes.contains(seqId)) {
						addToMap = false;
					} else {
						if(chromosomeLengths.containsKey(seqId)) {
							samOutputReader.close();
							throw new RuntimeException("An error occurred while reading input_bam: " + 
									bamFilePath + "\nAt line " + lineNumber + ": " + line + 
									"\nError details: duplicate chromosome name: " + seqId);
						} else {
							//add to chromosomes in serialized order
							chromosomes.add(seqId);
						}
					}
					
				// EXCL_LIST falls through into default, which only breaks, so behaviour matches an
				// explicit break.
				default:
					break;
				}
				if(addToMap) {
					chromosomeLengths.put(seqId, seqLength);
				}
			}

			//read next line, prepares loop to either process (if seqLengthLine and not endedReadingLengths) or stop
			//the analysis of lengths (if !seqLengthLine and startedReadingLengths) 
			lineNumber++;
			line = samOutputReader.readLine();
		} //end of while(!endedReadingLengths)
		
		//Sanity check. Every chromosome in the length map must have been found with a positive length
		for(Map.Entry<String, Integer> entry : chromosomeLengths.entrySet()) {
			if(entry.getValue() < 1) {
				samOutputReader.close();
				throw new RuntimeException("An error occurred while reading input_bam: " + 
						bamFilePath + "\nError details: no entry found for chromosome name: " + entry.getKey());
			}
		}
		
		// line is the first line after the @SQ block, still unprocessed; lineNumber is its 1-based
		// line number.
		return new Object[]{chromosomeLengths, chromosomes, line, lineNumber};
	}
	
	/**
	 * This method initializes PositionInfo[] variables that will store the information for an analysis of a given
	 * chromosome on the alignments produced from samtools view.
	 * @param chromosome the chromosome name whose information will be initiallized
	 * @param chromosomeLengths length of all chromosomes present in the map. The method outputs a RuntimeException if
	 * the chromosome information cannot be found
	 * @return a PositionInfo[] array determined by the chromosome length
	 */
	private static PositionInfo[] initializeChromosomeVariables(String chromosome, Map<String, Integer> chromosomeLengths) {
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Expecting alignment lines for " + chromosome);
		if(!chromosomeLengths.containsKey(chromosome)) {
			throw new RuntimeException(
					"Unexpected program behavior: chromosome " + chromosome + 
					" was not found in chromosomeLengths Map.");
		}

		int chrLength = chromosomeLengths.get(chromosome);
		// Allocates one object per reference base up front, which dominates memory use for large
		// chromosomes.
		PositionInfo[] result = new PositionInfo[chrLength];
		for(int i = 0; i < chrLength; i++) {
			result[i] = new PositionInfo();
		}
		
		return result;
	}
	
	/**
	 * This static nested class stores all the information output in the summary bam analysis
	 *
	 */
	static class PositionInfo {
		ArrayList<String> uniqueAlleles = new ArrayList<String>();
		int locusTotalCoverage;
		int locusForwardCoverage;
		int locusReverseCoverage;
		//parallel arraylists to alleles. if SNPs are more frequent than indels these calls should be very fast as few tests will be necessary
		ArrayList<Integer> alleleForwardCoverage = new ArrayList<Integer>();
		ArrayList<Integer> alleleReverseCoverage = new ArrayList<Integer>();
		int sumLocusDistanceToReadEnd;

		
		public PositionInfo() {
			super();
		}
		
		@Override
		public String toString() {
			// Uncovered position: allele N, zero coverage, and N for allele counts and mean
			// distance.
			if(locusTotalCoverage == 0) {
				return "N\t0\t0\t0\tN\tN";
			} else {
				StringBuilder result = new StringBuilder();
				result.append(String.join(",", uniqueAlleles)).append("\t").
				append(locusTotalCoverage).append("\t").
				append(locusForwardCoverage).append("\t");
				result.append(locusReverseCoverage).append("\t");
				result.append(alleleForwardCoverage.get(0)).append(":").append(alleleReverseCoverage.get(0));
				for(int i = 1; i < alleleForwardCoverage.size(); i++) {
					result.append(",").append(alleleForwardCoverage.get(i)).append(":").append(alleleReverseCoverage.get(i));
				}
				// E.g. sum 45 over 10 reads gives 4.5.
				float meanDistanceToReadEnd = (float)sumLocusDistanceToReadEnd/locusTotalCoverage;
				result.append("\t").append(String.format("%.1f", meanDistanceToReadEnd));
				return result.toString();
			}
		}
		
		/**
		 * Every call adds one to total coverage and one to exactly one strand, so forward plus
		 * reverse always equals total.
		 */
		public void fillAlignmentInfo(String allele, int distanceToReadEnd, boolean reverseStrand) {
			sumLocusDistanceToReadEnd += distanceToReadEnd;
			locusTotalCoverage++;
			if(reverseStrand) {
				locusReverseCoverage++;
			} else {
				locusForwardCoverage++;
			}
			int alleleIndex = -1;
			int iterator; //decided to go for a simpler (and shorter) loop by saving iterator on a variable
			for(iterator = 0; alleleIndex < 0 && iterator < uniqueAlleles.size(); iterator++) {
				if(uniqueAlleles.get(iterator).equals(allele)) {
					alleleIndex = iterator;
				}
			}
			if(alleleIndex < 0) { //did not find allele
				uniqueAlleles.add(allele);
				alleleForwardCoverage.add(0);
				alleleReverseCoverage.add(0);
				// After an unsuccessful search iterator equals the old list size, i.e. the index
				// of the allele just appended.
				alleleIndex = iterator; //iterator was increased by the end of previous for loop
			}
			if(reverseStrand) {
				alleleReverseCoverage.set(alleleIndex, alleleReverseCoverage.get(alleleIndex) + 1);
			} else {
				alleleForwardCoverage.set(alleleIndex, alleleForwardCoverage.get(alleleIndex) + 1);
			}
		}
	}
	
	private static void printUsage() {
		System.out.println("################################################################################################################################################");
		System.out.println("## Usage: java -Xmx48g -cp Ralbezo.jar ralbezo.trio.TatsumotoSummarizeBam input_bam output_file [incl:chr1,..] [excl:chr1,..]             ##");
		System.out.println("## Recommeneded JVM arguments: -Xmx48g, maximum Java memory to be passed right after the java command: see JVM documentation                  ##");
		System.out.println("## Commad line arguments:                                                                                                                     ##");
		System.out.println("##    input_bam:       The input alignment bam file to summarize                                                                              ##");
		System.out.println("##    output_file:     A tab-delimited file summarizing every included genomic locus with the following information:                          ##");
		System.out.println("##                     Column 1: chromosome/contig name                                                                                       ##");
		System.out.println("##                     Column 2: chromosome/contig position                                                                                   ##");
		System.out.println("##                     Column 3: comma-separated unique alleles aligned to this locus or N if no reads were aligned to this locus             ##");
		System.out.println("##                               Aligned deletions shown at locus - 1 with allele length > 1, Aligned deletions                               ##");
		System.out.println("##                     Column 4: total read depth covering this locus                                                                         ##");
		System.out.println("##                     Column 5: forward strand read depth covering this locus                                                                ##");
		System.out.println("##                     Column 6: reverse strand read depth covering this locus                                                                ##");
		System.out.println("##                     Column 7: per allele in column 3, colon-separated forward and reverse strand counts of reads having that allele. E.g.  ##");
		System.out.println("##                               Column 3: A,C       Column 8: A_forward_count:A_reverse_count,C_forward_count:C_reverse_count                ##");
		System.out.println("##                               N if no reads were aligned to this locus                                                                     ##");		
		System.out.println("##                     Column 8: average distance to the nearest read end covering this locus or N if no reads were aligned to this locus     ##");
		System.out.println("##    [incl:chr1,..]:  Optional parameter specifying included chromosomes/contigs, comma-separated after incl: keyword                        ##");
		System.out.println("##    [excl:chr1,..]:  If all chromosomes/contigs are included, this parameter specifies the excluded chromosomes after excl: keyword         ##");
		System.out.println("##                     [incl:chr1,..] and [excl:chr1,..] cannot be both passed to the same command line                                       ##");
		System.out.println("##                     if both [incl:chr1,..] and [excl:chr1,..] are absent, only autosomes will be included. I.e. every chr#                 ##");
		System.out.println("##                        seen in the reference_index file. chrX, chrY, chrM and any contig not starting with chr will be excluded.           ##");
		System.out.println("################################################################################################################################################");
	}
}
