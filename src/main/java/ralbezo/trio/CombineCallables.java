/*
 * Merges per-sample gzip callable-status files, listed in a tab-delimited table, into one gzip
 * table with a row per locus and a status column per sample. The table is parsed first and every
 * callables reader is opened up front in table order, so reader i, sampleIds i and callablePaths i
 * always refer to the same sample. Loci are then streamed in batches: the first file supplies
 * chromosome, position and its own status for each row, and every other file contributes only its
 * third field from the same line number. Files are aligned purely by line count; positions in
 * other files are not compared.
 */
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
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import util.TimeMemoryUtil;

/*
 * Combines one or more callable loci files into a single tab-delimited output file.
 * The output file is also compressed
 * All input files are expected to be compressed
 */
public class CombineCallables {
	/**
	 * Rows per batch; the row buffer of this many String arrays is allocated once, so memory grows
	 * with this value times the sample count plus two.
	 */
	public static final int BATCH_SIZE = 20000000;
	
	public static void main(String[] args) throws IOException {
		// Usage is printed on every run, before the arguments are read by position: table path,
		// 1-based sample column, 1-based file column, output path.
		printUsage();
		String sampleFileTable = args[0];
		int sampleColumn = Integer.parseInt(args[1]);
		int fileColumn = Integer.parseInt(args[2]);
		// A line must have at least as many tab-separated fields as the larger column number, so
		// both 1-based indexes below stay in range; with sample column 1 and file column 3 a line
		// needs at least three fields.
		int maxColumn = Math.max(sampleColumn, fileColumn);
		String outputFile = args[3];
		
		final ArrayList<String> sampleIds = new ArrayList<>();
		final ArrayList<String> callablePaths = new ArrayList<>();
		Set<String> sampleIdSet = new HashSet<>();
		Set<String> fileSet = new HashSet<>();
		
		ArrayList<BufferedReader> callableReaders = new ArrayList<>();
		BufferedReader tableReader = new BufferedReader(new FileReader(sampleFileTable));
		String line = tableReader.readLine();
		long lineNumber = 1;
		while(line != null) {
			// Comment and blank lines are skipped but still counted in lineNumber, so error
			// messages cite the real table line.
			if(!line.startsWith("#") && line.trim().length() > 0) {
				String[] tokens = line.split("\t");
				if(tokens.length < maxColumn) {
					tableReader.close();
					throw new RuntimeException("An error occurred while reading sample_file_table: " + sampleFileTable + "\nAt line " + lineNumber + ": " + line + "\nError details: unexpected number of columns\n"
							+ "Found: " + tokens.length + "\nExpected: at least " + maxColumn);
				}
				String sampleId = tokens[sampleColumn-1];
				String filePath = tokens[fileColumn-1];
				// A repeated sample id only warns and still gets its own output column, whereas a
				// repeated file path aborts the run.
				if(!sampleIdSet.add(sampleId)) {
					System.err.println("Warning: sample_file_table line " + lineNumber + " contains a duplicate sample name/id: " + sampleId);
				}
				if(!fileSet.add(filePath)) {
					tableReader.close();
					throw new RuntimeException("An error occurred while reading sample_file_table: " + sampleFileTable + "\nAt line " + lineNumber + ": " + line + "\nError details: duplicate callablse file path found:\n"
							+ filePath);
				}
				sampleIds.add(sampleId);
				callablePaths.add(filePath);
				try {
					// The GZIPInputStream constructor reads the gzip header, so a missing or
					// non-gzip file fails here rather than later during merging.
					GZIPInputStream callablesStream = new GZIPInputStream(new FileInputStream(filePath));
					BufferedReader callablesReader = new BufferedReader(new InputStreamReader(callablesStream));
					callableReaders.add(callablesReader);
				}
				catch(Exception ex) {
					// Readers already opened for earlier table lines are closed before the failure
					// is rethrown.
					tableReader.close();
					for(int i = 0; i < callableReaders.size(); i++) {
						callableReaders.get(i).close();
					}
					throw new RuntimeException("An error occurred while trying to read callables file: " + filePath + "\nError details: " + ex.getMessage());
				}
			}
			line = tableReader.readLine();
			lineNumber++;
		}
		tableReader.close();
		if(sampleIds.size() == 0) {
			throw new RuntimeException("Cannot combine callables for 0 samples");
		}
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": CombineCallables will combine callables for the following samples:\n" + String.join(", ", sampleIds));
		
		int numberOfSamples = sampleIds.size();
		// Columns 0 and 1 hold chromosome and position from the first file, and column k+2 holds
		// the status of sample k; with three samples a row has five cells.
		String[][] buffer = new String[BATCH_SIZE][numberOfSamples+2];
		FileOutputStream outputStream = new FileOutputStream(outputFile);
        Writer writer = new OutputStreamWriter(new GZIPOutputStream(outputStream), "UTF-8");
        writer.write("# NoBase:  locus not present in GVCF file\r\n");
        writer.write("# INDEL:   locus surrounding an indel\r\n");
        writer.write("# LoDep:   reported locus depth (DP in GVCF) < min_depth\r\n");
        writer.write("# HiDep:   reported locus depth (DP in GVCF) > max_depth\r\n");
        writer.write("# LoFWDep: reported locus forward depth (Forward_Locus_Cov in bam summary) < 5\r\n");
        writer.write("# LoRVDep: reported locus reverse depth (Reverse_Locus_Cov in bam summary) < 5\r\n");
        writer.write("# Gap:     reported locus mean distance from read ends (Distance_To_Read_Ends in bam summary) < 10\r\n");
        writer.write("# SNPBias: locus within 10 bp of a strand-biased SNP: SNPs that have either reference or alternative alleles with zero reads in one strand (Allele_Cov(F:R) in bam summary)\r\n");
        writer.write("# Other statuses are from callables bed file\r\n");
        // Header columns follow table order, matching the order in which readers were opened and
        // buffer columns are filled.
        writer.write("#Chromosome\tPosition\t" + String.join("\t", sampleIds) + "\r\n");
        String[] callableLines = new String[numberOfSamples];
        for(int i = 0 ; i < numberOfSamples; i++) {
        	BufferedReader ithReader = callableReaders.get(i);
        	callableLines[i] = ithReader.readLine();
        	// Only the leading run of '#' lines is skipped; a '#' line after the first data line
        	// is treated as data.
        	while(callableLines[i] != null && callableLines[i].startsWith("#")) {
        		callableLines[i] = ithReader.readLine();
        	}
        }
        // lineNumber is reused here as a count of loci read from the first file.
        lineNumber = 0;
        while(callableLines[0] != null) {
        	System.out.println(TimeMemoryUtil.getTimeStamp() + ": Reading next batch of loci if any...");
        	int actualBufferRead = 0;
        	BufferedReader firstReader = callableReaders.get(0);
        	// A batch ends when the first file is exhausted or BATCH_SIZE rows are filled; rows
        	// past actualBufferRead keep values from the previous batch but are never written.
        	while(callableLines[0] != null && actualBufferRead < BATCH_SIZE) {
        		String[] tokens = callableLines[0].split("\t");
                // Each first-file line is expected to have at least three tab fields: chromosome,
                // position and status.
                buffer[actualBufferRead][0] = tokens[0];
                buffer[actualBufferRead][1] = tokens[1];
                buffer[actualBufferRead][2] = tokens[2];
                actualBufferRead++;
                callableLines[0] = firstReader.readLine();
    			lineNumber++;
        	}
        	// Other files are read one at a time for the whole batch, each advancing exactly
        	// actualBufferRead lines, which keeps them in step with the first file; their own
        	// chromosome and position fields are ignored.
        	for(int i = 1; i < numberOfSamples; i++) {
            	BufferedReader ithReader = callableReaders.get(i);
        		for(int j = 0; j < actualBufferRead; j++) {
        			// A shorter file fails the whole run, and so does a longer one once the first
        			// file ends.
        			if(callableLines[i] == null) {
        				writer.close();
        				for(BufferedReader reader : callableReaders) {
        					reader.close();
        				}
        				throw new RuntimeException("Fewer lines found in callables file: " + callablePaths.get(i) + "\nthan in file: " + callablePaths.get(0));
        			}
        			String[] ithTokens = callableLines[i].split("\t");
        			buffer[j][i+2] = ithTokens[2];
    				callableLines[i] = ithReader.readLine();
        		}
        	}
    		System.out.println("" + lineNumber + " loci processed from each file");
        	// actualBufferRead is at least one here because the outer loop only runs while the
        	// first file still has a line.
        	System.out.println(TimeMemoryUtil.getTimeStamp() + ": Writing output genomic range: " + buffer[0][0] + ":" + buffer[0][1] + 
        			" to " + buffer[actualBufferRead-1][0] + ":" + buffer[actualBufferRead-1][1]);
        	for(int j = 0; j < actualBufferRead; j++) {
    			writer.write(String.join("\t", buffer[j]) + "\r\n");
        	}
        }
        writer.close();
        for(BufferedReader reader : callableReaders) {
        	reader.close();
        }
        // Leftover lines in the other files are checked only after the output is closed, so a
        // longer file leaves a complete-looking output but still ends the run with an error. With
        // one sample this loop does nothing.
        for(int i = 1; i < numberOfSamples; i++) {
        	if(callableLines[i] != null) {
        		throw new RuntimeException("More lines found in callables file: " + callablePaths.get(i) + "\nthan in file: " + callablePaths.get(0));
        	}
        }
        System.out.println(TimeMemoryUtil.getTimeStamp() + ": CombineCallables completed successfully");
	}
	
	/**
	 * Prints the command-line usage banner and returns normally, so it does not stop the program.
	 */
	private static void printUsage() {
			System.out.println("####################################################################################################################################");
			System.out.println("## Usage: java -Xmx32g -cp Ralbezo.jar ralbezo.trio.CombineCallables sample_file_table sample_column file_column output_file  ##");
			System.out.println("## Recommeneded JVM arguments: -Xmx32g, maximum Java memory to be passed right after the java command: see JVM documentation      ##");
			System.out.println("## Commad line arguments:                                                                                                         ##");
			System.out.println("##    sample_file_table:  A tab_delimited input file containing sample names/ids and callable file paths                          ##");
			System.out.println("##                        Lines starting with # will be ignored                                                                   ##");
			System.out.println("##                        Callable files follow the format generated by TatsumotoGetSampleCallables tool                          ##");
			System.out.println("##                        Callable files are expected to have a gzip format                                                       ##");
			System.out.println("##    sample_column:      1-based value for the column number containing the sample name/id in sample_file_table                  ##");
			System.out.println("##    file_column:        1-based value for the column number containing the callable file path                                   ##");
			System.out.println("##    output_file:        A tab-delimited output containing the callable status for genome positions where each sample            ##");
			System.out.println("##                        has a separate column. The output file will also have a gzip format                                     ##");
			System.out.println("####################################################################################################################################");
	}

}
