package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Very similar to AddGeneName.java, but looks up the gene names by the ensembl gene id found at the start of a
 * colon-separated column of the input file, using a gene id -> gene name map built from the gtf file
 */
public class AddGeneNameCustomized {

	public static void main(String[] args) throws IOException{
		//variables to be populated from the command line
		int geneNameCol;//1-based column before which the gene name is inserted
		int geneIdCol;//column that contains the gene id

		//parse command line
		if (args.length != 5){
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		String inputFile = args[0];
		String gtfFile = args[1];
		String outputFile = args[2];
		String strGeneNameCol = args[3];
		String strGeneIdCol = args[4];

		try {
			geneNameCol = Integer.parseInt(strGeneNameCol);
			if (geneNameCol < 1)
				throw new RuntimeException();
		}
		catch (RuntimeException re) {
			throw new IllegalArgumentException("Invalid argument gene_name_col found\n" +
					"Expected: positive integer\nFound: " + strGeneNameCol);
		}
		
		try {
			geneIdCol = Integer.parseInt(strGeneIdCol);
			if (geneIdCol < 1)
				throw new RuntimeException();
		}
		catch (RuntimeException re) {
			throw new IllegalArgumentException("Invalid argument gene_id_col found\n" +
					"Expected: positive integer\nFound: " + strGeneIdCol);
		}
		//convert to 0-based
		int zeroBasedGeneNameCol = geneNameCol - 1;
		
		String geneIdSeparator = ":";//for discerning ensembl id from other id's in column geneIdCol
		String unknownGenes = "-"; 
				
		// Both columns use 1-based numbers here. The gene name goes in before column
		// gene_name_col, or after the last one when it is one past it, so each row must have
		// gene_name_col - 1 and gene_id_col columns.
		int minNumberOfColumns = Math.max(zeroBasedGeneNameCol, geneIdCol);

		System.out.println(TimeMemoryUtil.getTimeStamp() + ": AddGeneNameCustomized started");
		System.out.println("Runtime arguments:\ninput_file: " + inputFile + "\ngtf_file: " + gtfFile + "\noutput_file: " + outputFile);
		
		//read the genes file and initialize the map gene id -> gene name 
		Map<String, String> geneIdNameMap = new TreeMap<String, String>();
		System.out.println("Reading GTF file: " + gtfFile);
		BufferedReader gtfReader = ExtractGTFRegions.getFileReader(gtfFile);
		int lineNumber = 1;
		String line = gtfReader.readLine();
		while(line != null){						
			//check whether this row is a comment line
			if (!line.startsWith("#")){							
				String[] tokens = line.split("\t");
				//check to see whether the line has enough tokens
				if (tokens.length < 9){
					//not enough tokens, throw an exception
					gtfReader.close();
					throw new RuntimeException("An error occurred while reading gtf_file: " + gtfFile + "\nAt line " + lineNumber + ": " + 
							line + "\nError details: GTF line has fewer than 5 columns:\n");
				}	
				// Every "gene" row is mapped, including rows without gene_name, which map to "-".
				// A later row with the same gene_id replaces the earlier entry.
				if (tokens[2].equals("gene")){
					// If gene_id is missing, indexOf returns -1. The start offset then points into
					// the string without matching anything, and substring may throw an unchecked
					// exception or return garbage.
					int geneIdStart = tokens[8].indexOf("gene_id") + "gene_id=\"".length();
					int geneIdEnd = tokens[8].indexOf("\"", geneIdStart);
					String geneId = tokens[8].substring(geneIdStart, geneIdEnd);
					
					String geneName = unknownGenes;
					if (tokens[8].contains("gene_name")){
						int geneNameStart = tokens[8].indexOf("gene_name") + "gene_name=\"".length();
						int geneNameEnd = tokens[8].indexOf("\"", geneNameStart);
						geneName = tokens[8].substring(geneNameStart, geneNameEnd);
					}
					geneIdNameMap.put(geneId, geneName);
				}	
			}
			
			//line processed successfully, read the next line
			line = gtfReader.readLine();
			lineNumber++;
		}
		gtfReader.close();
					
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Reading \ninput_file: " + inputFile);
		
		BufferedReader inputReader = ExtractGTFRegions.getFileReader(inputFile);
		Writer outputWriter = ExtractGTFRegions.getFileWriter(outputFile);
		
		//read each line of the input file, get the gene name from gene_id
		//check gene name is non-null, write to the output file
		line = inputReader.readLine();
		lineNumber = 1;
		int nonCommentInputCount = 0;
		int unknownGeneLines = 0;
		int knownGeneLines = 0;
		while (line != null){	
			if (line.startsWith("#")){
				//write the commented input directly
				outputWriter.write(line + "\n");
			}
			else{
				nonCommentInputCount ++;

				String[] tokens = line.split("\t", -1); //keep trailing empty columns
				// Rows are only checked against the minimum count, not against each other, so rows
				// of different widths are allowed here.
				if (tokens.length < minNumberOfColumns){
					inputReader.close();
					outputWriter.close();
					throw new RuntimeException("An error occurred while reading input_file: " + inputFile + "\nAt line " + lineNumber + 
							": " + line + "\nError details: line has too few columns" + "\nExpected: " + minNumberOfColumns + " or more columns" +
							"\nFound: " + tokens.length + " columns");
				}		
				
				String[] tokensWithGeneId = tokens[geneIdCol - 1].split(geneIdSeparator);
				// split drops trailing empty strings, so an empty or all-colon cell gives length 0
				// and is rejected here. A leading colon gives an empty id that will not be found.
				if (tokensWithGeneId.length < 1){
					inputReader.close();
					outputWriter.close();
					throw new RuntimeException("An error occurred while reading input_file: " + inputFile + "\nAt line " + lineNumber + ": " + 
							line + "\nError details: invalid column " + geneIdCol + " value" + "\nExpected: value starting with ensembl gene id separated by " +
							geneIdSeparator +							
							"\nFound: empty value");
				}
				
				String geneId = tokensWithGeneId[0];
				String geneName = geneIdNameMap.get(geneId);
				//if geneName is null, it is assumed to be unknown
				if (geneName == null)
					geneName = unknownGenes;
				
				//determine the gene label for the position being inserted
				if (geneName.equals(unknownGenes))
					unknownGeneLines++;					
				else
					knownGeneLines++;
												
				//initialize outputLine to be written based on the column where the new gene has to be inserted
				String outputLine = null;
				if (zeroBasedGeneNameCol == 0)
					outputLine = geneName + "\t" + line;
				else if (zeroBasedGeneNameCol == tokens.length)
					outputLine = line + "\t" + geneName;
				else{
					//genes have to be inserted between two columns
					StringBuilder outputBuilder = new StringBuilder();
					for (int i = 0; i < zeroBasedGeneNameCol; i++){
						outputBuilder.append(tokens[i]).append("\t");
					}
					//insert the gene column
					outputBuilder.append(geneName);
					
					for (int i = zeroBasedGeneNameCol; i < tokens.length; i++){
						outputBuilder.append("\t").append(tokens[i]);
					}
					outputLine = outputBuilder.toString();
				}
												
				//write the output line						
				outputWriter.write(outputLine + "\n");				
				
			}//end of non-comment line processing
			
			if (lineNumber % 250000 == 0){
				System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + lineNumber + " input lines processed");
				System.out.println(knownGeneLines + " inside known genes, " + unknownGeneLines + " not inside known genes");
			}
			
			//read the next line
			line = inputReader.readLine();
						
			lineNumber++;
		}//end of reading all lines in the input file
						
		//close all readers/writers
		inputReader.close();
		outputWriter.close();
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": AddGeneNameCustomized completed successfully");		
		System.out.println("Total input genomic variants/mutations: " + nonCommentInputCount);
		System.out.println("Total inside known genes: " + knownGeneLines);
		System.out.println("Total not inside known genes: " + unknownGeneLines);
	}
	
	private static void printUsage(){
		System.out.println("######################################################################################################################################");
		System.out.println("## Usage: java -Xmx8g -cp Ralbezo.jar util.AddGeneNameCustomized input_file gtf_file output_file gene_name_col gene_id_col        ##");
		System.out.println("## Recommeneded JVM arguments: -Xmx8g, maximum Java memory to be passed right after the java command: see JVM documentation         ##");
		System.out.println("## Commad line arguments:                                                                                                           ##");
		System.out.println("##    input_file:     tab-delimited (such as vcf or bed) text of gzip compressed file (.gz) with variants/mutations, one per line,  ##");
		System.out.println("##                    satisfying the following assumptions:                                                                         ##");
		System.out.println("##                    1. Column gene_id_col starts with ensembl gene id.                                                            ##");
		System.out.println("##                    2. If column gene_id_col has more tokens, they must be separated by colons (:).                               ##"); 
		System.out.println("##                    Lines starting with # are written to the output_file regardless of their content.                             ##");
		System.out.println("##    gtf_file:       GTF format (can be gzip compressed) containing the annotated genomic regions including ensembl gene_id        ##");
		System.out.println("##                    official gene symbol denoted as (gene_name)                                                                   ##");
		System.out.println("##    output_file:    Path to output file containing all lines of input_file with gene names added before the gene_name_col column  ##");
		System.out.println("##                    Will be automatically compressed if the file path ends with .gz extension                                     ##");
		System.out.println("##    gene_name_col:  1-based column number before which the gene name to be added in the output file                               ##");
		System.out.println("##    gene_id_col:    1-based column number indicating the column that contains the ensembl gene id in the input file               ##");				
		System.out.println("######################################################################################################################################");
	}
	
}
