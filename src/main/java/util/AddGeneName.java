package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Adds to each genomic position of a tab-delimited input file the names of the genes from a GTF file
 * whose regions contain that position
 */
public class AddGeneName{

	public static void main(String[] args) throws IOException{						
		//variables to be populated from the command line
		int chrCol = 1;//column that contains the chromosome
		int posCol = 2;
		int geneCol = 1;//1-based column index before which the gene has to be added
		String unknownGenes = "Unknown"; 
		
		boolean chrColGiven = false;
		boolean posColGiven = false;
		boolean geneColGiven = false;
		boolean unknownGenesGiven = false;

		//parse command line
		if (args.length < 3){
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		String inputFile = args[0];
		String gtfFile = args[1];
		String outputFile = args[2];
		
		for (int i = 3; i < args.length; i++) {			
			if (args[i].startsWith("chr_col:")) {
				if (chrColGiven)
					throw new IllegalArgumentException("Duplicate optional argument [chr_col:value] found");
		  	    //optional parameter found
			    try {
			    	chrCol = Integer.parseInt(args[i].substring("chr_col:".length()));
			    	if (chrCol < 1)
			    		throw new RuntimeException();
			    }
			    catch (RuntimeException re) {
			    	throw new IllegalArgumentException("Invalid optional argument [chr_col:value] found\n" +
			    			"Expected: positive integer\nFound: " + args[i].substring("chr_col:".length()));
			    }
			    chrColGiven = true;
			    continue;
			}
			if (args[i].startsWith("pos_col:")) {
				if (posColGiven)
					throw new IllegalArgumentException("Duplicate optional argument [pos_col:value] found");
		  	    //optional parameter found
			    try {
			    	posCol = Integer.parseInt(args[i].substring("pos_col:".length()));
			    	if (posCol < 1)
			    		throw new RuntimeException();
			    }
			    catch (RuntimeException re) {
			    	throw new IllegalArgumentException("Invalid optional argument [pos_col:value] found\n" +
			    			"Expected: positive integer\nFound: " + args[i].substring("pos_col:".length()));
			    }
			    posColGiven = true;
			    continue;
			}
			if (args[i].startsWith("gene_col:")) {
				if (geneColGiven)
					throw new IllegalArgumentException("Duplicate optional argument [gene_col:value] found");
		  	    //optional parameter found
			    try {
			    	geneCol = Integer.parseInt(args[i].substring("gene_col:".length()));
			    	// Unlike chr_col and pos_col, 0 is accepted here and means append at the end.
			    	if (geneCol < 0)
			    		throw new RuntimeException();
			    }
			    catch (RuntimeException re) {
			    	throw new IllegalArgumentException("Invalid optional argument [gene_col:value] found\n" +
			    			"Expected: an integer\nFound: " + args[i].substring("gene_col:".length()));
			    }			   			
			    geneColGiven = true;
			    continue;
			}
			if (args[i].startsWith("unknown_genes:")) {
				if (unknownGenesGiven)
					throw new IllegalArgumentException("Duplicate optional argument [unknown_genes:value] found");			  	    
		  	    unknownGenes = args[i].substring("unknown_genes:".length());				
			    unknownGenesGiven = true;
			    continue;
			}
					
			printUsage();
			throw new IllegalArgumentException("Unknown optional argument " + args[i] + " found. See usage");			
		}//end for loop over optional command line arguments
		
		// The two columns must differ. geneCol is not checked against them because it only chooses
		// where the label goes.
		if (chrCol == posCol)
			throw new IllegalArgumentException("Optional arguments [chr_col] and [pos_col] cannot have the same value: " + chrCol);

		System.out.println(TimeMemoryUtil.getTimeStamp() + ": AddGeneName started");
		System.out.println("Runtime arguments:\ninput_file: " + inputFile + "\ngtf_file: " + gtfFile + "\noutput_file: " + outputFile +
				"\nchr_col: " + chrCol + "\npos_col: " + posCol + "\ngene_col: " + geneCol + "\nunknown_genes: " + unknownGenes);
		
		//read the genes file and initialize a searchable structure
		//for every chromosome: store regions in an interval tree since intervals may overlap 
		//gene regions
		Map<String, Map<RegionWithKnownGene, RegionWithKnownGene>> regionsMap = new TreeMap<String, Map<RegionWithKnownGene, RegionWithKnownGene>>();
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
				// Only "gene" feature rows that carry a gene_name are indexed. Other rows and rows
				// without a name are skipped without warning.
				if (tokens[2].equals("gene") && tokens[8].contains("gene_name")){
					//examine if the relevant fields can be extracted				
					String chrName = tokens[0];
					RegionWithKnownGene region = null;
					try {
						int start = Integer.parseInt(tokens[3]);
						int end = Integer.parseInt(tokens[4]);
						//extract gene name, do not consider gene id here
						int geneNameStart = tokens[8].indexOf("gene_name") + "gene_name=\"".length();
						int geneNameEnd = tokens[8].indexOf("\"", geneNameStart);
						region = new RegionWithKnownGene(start, end, tokens[8].substring(geneNameStart, geneNameEnd));
					}
					catch (RuntimeException re) {
						//invalid start, end or gene name, throw an exception
						gtfReader.close();
						throw new RuntimeException("An error occurred while reading gtf_file: " + gtfFile + "\nAt line " + lineNumber + ": " + 
								line + "\nError details: Invalid start and/or end position" + "\n" + "More: " + re.getMessage());
					}
					
					//parsed region successfully, now insert into interval tree
					Map<RegionWithKnownGene, RegionWithKnownGene> chromosomeRegions = regionsMap.get(chrName);
					if (chromosomeRegions == null){
						//add the chromosome to regionsMap
						chromosomeRegions = new TreeMap<RegionWithKnownGene, RegionWithKnownGene>();
						regionsMap.put(chrName, chromosomeRegions);
					}
					RegionWithKnownGene.insertRegion(chromosomeRegions, region);
				}									
			}
			
			//line processed successfully, read the next line
			line = gtfReader.readLine();
			lineNumber++;
		}
		gtfReader.close();
		
		// This is computed while chrCol and posCol are still 1-based, so it equals the number of
		// columns a row needs to have.
		int minColumns = Math.max(chrCol, posCol);//minimum number of columns to expect in each line
		int actualNumberOfColumns = -1;
		//convert to 0-based index
		chrCol --;
		posCol --;
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Reading \ninput_file: " + inputFile);
		
		BufferedReader inputReader = ExtractGTFRegions.getFileReader(inputFile);
		Writer outputWriter = ExtractGTFRegions.getFileWriter(outputFile);
		
		//read each line of the input file, determine if the position is found the the body of any region, 
		//update label if needed and write to the output file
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

				String[] tokens = line.split("\t");
				//initialize actualNumberOfColumns at first non-comment row
				if (actualNumberOfColumns < 0){
					actualNumberOfColumns = tokens.length;
					
					//convert geneCol to 0-based index, or append at the end when it is out of range
					if (geneCol >= 1 && geneCol <= tokens.length)
						geneCol--;
					else
						geneCol = tokens.length;
					
					if (actualNumberOfColumns < minColumns){
						inputReader.close();
						outputWriter.close();
						throw new RuntimeException("An error occurred while reading input_file: " + inputFile + "\nAt line " + lineNumber + 
								": " + line + "\nError details: line has too few columns" + "\nExpected: " + minColumns + " or more columns" +
								"\nFound: " + tokens.length + " columns");
					}				
				}		
				
				if (tokens.length != actualNumberOfColumns){
					inputReader.close();
					outputWriter.close();
					throw new RuntimeException("An error occurred while reading input_file: " + inputFile + "\nAt line " + lineNumber + ": " + 
							line + "\nError details: line has invalid number of columns" + "\nExpected: " + actualNumberOfColumns + 
							"\nFound: " + tokens.length + " columns");
				}
				
				String chrName = tokens[chrCol];
				int position = 0;				
				try {
					position = Integer.parseInt(tokens[posCol]);
					// Position 0 is refused too, as the probe region must start at 1 or later.
					if (position <= 0)
						throw new RuntimeException();
				}
				catch (RuntimeException re) {
					inputReader.close();
					outputWriter.close();
					throw new RuntimeException("An error occurred while reading input_file: " + inputFile + "\nAt line " + lineNumber + ": " + 
							line + "\nError details: invalid chromosome position" + "\nExpected: positive integer" + 
							"\nFound: " + tokens[posCol]);
				}

				//get the interval tree for the chromosome
				Map<RegionWithKnownGene, RegionWithKnownGene> chromosomeRegions = regionsMap.get(chrName);

				//search region if chromosome data is found
				String positionContainingGenes = null;				
				if (chromosomeRegions != null){
					// A one-position probe region compares as equal to any stored region covering
					// that position, so get() performs the interval search.
					RegionWithKnownGene region = chromosomeRegions.get(new RegionWithKnownGene(position, position, ""));
					if (region != null)
						positionContainingGenes = region.getGenesContaining(position);
				}				
				
				//determine the gene label for the position being inserted
				if (positionContainingGenes == null){
					positionContainingGenes = unknownGenes;
					unknownGeneLines++;					
				}
				else
					knownGeneLines++;
									
				//initialize outputLine to be written based on the column where the new gene has to be inserted
				String outputLine = null;
				// Index 0 puts the label first and index tokens.length puts it last. Any other
				// value rebuilds the row with the label inserted before column geneCol.
				if (geneCol == 0)
					outputLine = positionContainingGenes + "\t" + line;
				else if (geneCol == tokens.length)
					outputLine = line + "\t" + positionContainingGenes;
				else{
					//genes have to be inserted between two columns
					StringBuilder outputBuilder = new StringBuilder();
					for (int i = 0; i < geneCol; i++){
						outputBuilder.append(tokens[i]).append("\t");
					}
					//insert the gene column
					outputBuilder.append(positionContainingGenes);
					
					for (int i = geneCol; i < tokens.length; i++){
						outputBuilder.append("\t").append(tokens[i]);
					}
					outputLine = outputBuilder.toString();
				}
				
				//write the output line
				outputWriter.write(outputLine + "\n");
				
			}//end of non-comment line processing
			
			// lineNumber counts comment lines too, so progress is reported every 250000 physical
			// lines.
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
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": AddGeneName completed successfully");		
		System.out.println("Total input genomic positions: " + nonCommentInputCount);
		System.out.println("Total inside known genes: " + knownGeneLines);
		System.out.println("Total not inside known genes: " + unknownGeneLines);		
	}

	/**
	 * Represents a genomic region with a known gene that can be used with an interval tree based intersection search
	 */
	public static class RegionWithKnownGene implements Comparable<RegionWithKnownGene>{
		//the start and end genomic positions of the region
		//start is guaranteed to be at or before end
		private int start;
		private int end;
		//A list of gene names corresponding to this region
		//The list can contain the same name for duplicate rows
		//The list can contain different names for genes that overlap in genomic position 
		private ArrayList<String> geneNames;
		//keep track of each individual gene's boundaries in order to correctly report 
		//the names of multiple genes that a position could be in 
		private ArrayList<int[]> geneBoundaries;

		/**
		 * Constructs a new RegionWithKnownGene for the given positions and with the given gene name
		 * @param start
		 * @param end
		 * @param geneName
		 */
		public RegionWithKnownGene(int start, int end, String geneName) {
			// Positions are 1-based. A zero or negative start, or an end before the start, is
			// rejected. This also rejects lookups for position 0.
			if (start <= end && start > 0) {
				this.start = start;
				this.end = end;
				this.geneNames = new ArrayList<String>();
				this.geneNames.add(geneName);
				this.geneBoundaries = new ArrayList<int[]>();
				this.geneBoundaries.add(new int[]{start, end});
			}
			else {
				throw new IllegalArgumentException("Cannot initialize a region with start=" + start + " and end=" + end);
			}
		}
		
		/**
		 * Implement the following interval comparison function:
		 * If this interval intersects with the o interval, return 0
		 * If this interval is to the left of o interval, return -1
		 * If this interval is to the right of o interval, return 1
		 */
		@Override
		public int compareTo(RegionWithKnownGene o) {
			if (this.end < o.start)
				return -1;
			else if (this.start > o.end)
				return 1;
			else return 0;
		}
		
		/**
		 * Updates the region coordinates and gene names to include those from the given region, which should intersect with this region
		 */
		public void mergeWithRegion(RegionWithKnownGene region) {
			//update the region coordinates
			this.start = Math.min(region.start, this.start);
			this.end = Math.max(region.end, this.end);
			//add all gene names from the intersecting region by appending their lists
			this.geneNames.addAll(region.geneNames);
			this.geneBoundaries.addAll(region.geneBoundaries);
		}
		
		/**
		 * 
		 * @param position
		 * @return comma-separated names of the genes containing the position, null if there are none
		 */
		public String getGenesContaining(int position) {
			// The merged region can cover gaps between genes, so each gene's own bounds are
			// checked. A position in such a gap returns null even though the region matched.
			StringBuilder genes = new StringBuilder();
			for (int i = 0; i < geneNames.size(); i++) {
				int[] boundary = geneBoundaries.get(i);
				if (position >= boundary[0] && position <= boundary[1]) {
					genes.append(geneNames.get(i)).append(",");
				}
			}
			
			if (genes.length() > 0)
				return genes.toString().substring(0, genes.length() - 1);//discard last comma
			else 
				return null;//no gene containing the position
		}
				
		/**
		 * Inserts the region into the given map, merging it with all intersecting regions
		 * @param regionMap
		 * @param region
		 */
		public static void insertRegion(Map<RegionWithKnownGene, RegionWithKnownGene> regionMap, RegionWithKnownGene region) {
			// get() returns one stored region that overlaps the new one. If the new region lies
			// wholly inside it, its gene name and bounds are merged into it and its key stays valid.
			RegionWithKnownGene existingRegion = regionMap.get(region);
			if (existingRegion != null) {
				//an intersecting region exists
				//Update will be needed in some cases
				boolean needsUpdate = false;
				
				if (region.start < existingRegion.start)
					needsUpdate = true;
				if (region.end > existingRegion.end)
					needsUpdate = true;
				
				// When the new region sticks out on either side, the merged region grows and may
				// now overlap further stored regions, so the old key is removed and the merged
				// region is inserted again until no overlap is left.
				if (needsUpdate) {
					//Merge regions at the existing position
					existingRegion.mergeWithRegion(region);
					//delete the existing entry in the map
					regionMap.remove(existingRegion);
					//call this function recursively to ensure that the merged region does not contain other regions not merged hitherto
					insertRegion(regionMap, existingRegion); 
				}
				else
					existingRegion.mergeWithRegion(region);
			}
			else {
				//no intersecting region found, can just add the new region to the map
				regionMap.put(region, region);
			}			
		}		
	}
	
	/**
	 * 
	 * @param regionSet
	 * @param position
	 * @return true if a region containing the given position is found in the set, false otherwise
	 */
	public static boolean containsPosition(Set<RegionWithKnownGene> regionSet, int position) {
		// A one-position probe finds any region containing the position, since the ordering treats
		// overlaps as equal. The set has to be ordered with this comparison, for example a
		// TreeSet, and position must be 1 or more.
		RegionWithKnownGene r = new RegionWithKnownGene(position, position, "");
		return regionSet.contains(r);		
	}
	
	private static void printUsage(){
		System.out.println("#####################################################################################################################################################");
		System.out.println("## Usage: java -Xmx8g -cp Ralbezo.jar util.AddGeneName input_file gtf_file output_file [optional_param:param_value]                              ##");
		System.out.println("## Recommeneded JVM arguments: -Xmx8g, maximum Java memory to be passed right after the java command: see JVM documentation                        ##");
		System.out.println("## Commad line arguments:                                                                                                                          ##");
		System.out.println("##    input_file:               tab-delimited (such as vcf or bed) text of gzip compressed file (.gz) with genomic positions, one per line, to be  ##");
		System.out.println("##                              extracted to the output_file. Lines starting with # are written to the output_file regardless of their content.    ##");
		System.out.println("##    gtf_file:                 GTF format (can be gzip compressed) containing the annotated genomic regions of interest                           ##");
		System.out.println("##    output_file:              Path to output file containing all lines of input_file with gene names added                                       ##");
		System.out.println("##                              Will be automatically compressed if the file path ends with .gz extension                                          ##");
		System.out.println("##    [chr_col:1]:              optional parameter indicating 1-based column number containing the chromosome in the input_file                    ##");
		System.out.println("##                                  format: chr_col:value     default value: 1                                                                     ##");
		System.out.println("##    [pos_col:2]:              optional parameter indicating 1-based column number containing the chromosome position in the input_file           ##");
		System.out.println("##                                  format: pos_col:value     default value: 2                                                                     ##");		
		System.out.println("##    [gene_col:1]:             optional parameter indicating 1-based column number before which the gene name to be added in the output file      ##");
		System.out.println("##                                  format: gene_col:value     default value: 1                                                                    ##");		
		System.out.println("##                              If gene_col is 0 or more than the number of columns in the input file, it will be added to end of the output file  ##");
		System.out.println("##    [unknown_genes:Unknown]:  optional parameter indicating the label to be used for variants not inside known genes (in the gtf_file)           ##");
		System.out.println("##                                  format: unknown_genes:value     default value: Unknown (for positions not in known genes regions)              ##");
		System.out.println("######################################################################################################################################@##############");
	}
}
