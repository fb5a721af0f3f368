package util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class was designed to extract all single nucleotide polymorphisms (SNPs) that fall within the exonic (or other) region
 * of any gene from a list of mutations. Any regions from the GTF file (full gene, exons, UTR, CDS, etc.) can be used
 * to extract SNPs from a tab-delimited file containing genomic positions in two columns: chromosome and chromosome position
 */
public class ExtractGTFRegions 
{
	/**
	 * Extracts all genomic positions falling in a gtf-defined genomic region type (exons, CDS, 3' utr, 5' utr etc)
	 * from a list of genomic positions with the chromosome in a given column, e.g. 1, 2, 9X etc. and chromosome position 
	 * in a given column, e.g. 13323.
	 * @param args input_file, gtf_file and output_file, followed by
	 * Optional parameters:  
	 * region:value
	 * known_genes:value 
	 * chr_col:value
	 * pos_col:value
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException 
	{
		// The first three arguments are positional; every later one must be a key:value option,
		// each accepted at most once.
		if(args.length < 3)
		{
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		
		// Setting default values for optional parameters:
		String regionCode = "CDS"; 
		boolean knownGenes = false;
		int chrCol = 1; //one-based index
		int posCol = 2; //one-based index
		
		boolean regionCodeGiven = false;
		boolean knownGenesGiven = false;
		boolean chrColGiven = false;
		boolean posColGiven = false;

		String inputFile = args[0];
		String gtfFile = args[1];
		String outputFile = args[2];
		
		for(int i=3; i<args.length; i++)
		{
			if(args[i].startsWith("region:"))
			{
				if(regionCodeGiven) throw new IllegalArgumentException("Duplicate optional argument [region:value] found");
				regionCode = args[i].substring("region:".length());
				regionCodeGiven =  true;
			}
			else if(args[i].startsWith("known_genes:"))
			{
				if(knownGenesGiven) throw new IllegalArgumentException("Duplicate optional argument [known_genes:value] found");
				String strKnownGene = args[i].substring("known_genes:".length()).toLowerCase();
				if(strKnownGene.equals("no")) 
					knownGenes = false;
				else if(strKnownGene.equals("yes")) 
					knownGenes = true;
				else throw new IllegalArgumentException("Invalid optional argument [known_genes:value] found\nExpected: no or yes\nFound: " + strKnownGene);
				knownGenesGiven = true;
			}
			else if(args[i].startsWith("chr_col:"))
			{
				if(chrColGiven) throw new IllegalArgumentException("Duplicate optional argument [chr_col:value] found");
				
				try
				{
					chrCol = Integer.parseInt(args[i].substring("chr_col:".length()));
					// Thrown only to reach the catch below, so a non-number and a value below 1
					// give the same message.
					if(chrCol < 1) throw new RuntimeException();
				}
				catch(RuntimeException re) 
				{
					throw new IllegalArgumentException("Invalid optional argument [chr_col:value] found\nExpected: positive integer\nFound: " 
							+ args[i].substring("chr_col:".length()));
				}
				
				chrColGiven = true;
			}
			else if(args[i].startsWith("pos_col:"))
			{
				if(posColGiven) throw new IllegalArgumentException("Duplicate optional argument [pos_col:value] found");
				
				try
				{
					posCol = Integer.parseInt(args[i].substring("pos_col:".length()));
					if(posCol < 1) throw new RuntimeException();
				}
				catch(RuntimeException re) 
				{
					throw new IllegalArgumentException("Invalid optional argument [pos_col:value] found\nExpected: positive integer\nFound: " 
							+ args[i].substring("pos_col:".length()));
				}
				
				posColGiven = true;
			}
			else
			{
				printUsage();
				throw new IllegalArgumentException("Unknown optional argument " + args[i] + " found. See usage");
			}
		}
		
		// Both columns must differ, or one token would serve as both chromosome and position.
		if(chrCol == posCol) 
		{
			throw new IllegalArgumentException("Optional arguments [chr_col] and [pos_col] cannot have "
					+ "the same value: " + chrCol);
		}
		
		String strKnownGenes;
		if(knownGenes) strKnownGenes = "yes";
		else strKnownGenes = "no";
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": ExtractGTFRegions started");		
		System.out.println("Runtime arguments:\ninput_file: " + inputFile + "\ngtf_file: " + gtfFile + "\noutput_file: " +
				outputFile + "\nregion: " + regionCode + "\nknown_genes: " + strKnownGenes + "\nchr_col: " + chrCol +
				"\npos_col: " + posCol + "\n");
	
		//chromosome name --> ordered set of regions in the GTF file
		//using TreeMaps to keep the chromosome regions sorted
		Map<String, Map<Region, Region>> regionsMap = new TreeMap<String, Map<Region, Region>>();
		
		//reading in the GTF annotated regions
		System.out.println("Reading GTF file: " + gtfFile);
		BufferedReader gtfReader = getFileReader(gtfFile);
		int lineNumber = 1; //the current number of the line being read
		String line = gtfReader.readLine();
		while(line != null)
		{
			if(!line.startsWith("#"))
			{
				//regular gtf line
				String[] tokens = line.split("\t");
				// Columns 1 to 5 are indexed directly. tokens[8] is read only when known_genes is
				// yes, and a line with fewer than 9 columns then throws an
				// ArrayIndexOutOfBoundsException.
				if(tokens.length < 5)
				{
					gtfReader.close();
					throw new RuntimeException("An error occurred while reading gtf_file: " +
							gtfFile + "\nAt line " + lineNumber + ": " + line + "\nError details: GTF line "
									+ "has fewer than 5 columns:\n");
				}
				// Compares the feature type exactly, so case matters: "cds" does not match the
				// default CDS.
				if(tokens[2].equals(regionCode) && (!knownGenes || tokens[8].contains("gene_name")))
				{
					String chrName = tokens[0];
					Region region = null;
					try
					{
						int start = Integer.parseInt(tokens[3]);
						int end = Integer.parseInt(tokens[4]);
						region = new Region(start, end);
					}
					catch(RuntimeException re)
					{
						gtfReader.close();
						throw new RuntimeException("An error occurred while reading gtf_file: " +
								gtfFile + "\nAt line " + lineNumber + ": " + line + "\nError details: Invalid "
								+ "start and/or end position\nMore: " + re.getMessage());
					}
					
					Map<Region, Region> chromosomeRegions = regionsMap.get(chrName);
					if(chromosomeRegions == null)
					{
						chromosomeRegions = new TreeMap<Region, Region>();
						regionsMap.put(chrName, chromosomeRegions);
					}
					
					Region.insertRegion(chromosomeRegions, region);				
				}
			}
			
			line = gtfReader.readLine();
			lineNumber++;
		}
		gtfReader.close();
		
		// Computed while the indexes are still 1-based. For chr_col 1 and pos_col 5 a line needs
		// at least 5 columns.
		int minColumns = Math.max(chrCol, posCol); //the minimum number of columns required in the input_file
		
		chrCol--; //substract 1 to convert from 1- to 0-based indexes
		posCol--;
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": Extracting " + regionCode + " regions from\ninput_file: " + inputFile);
		
		BufferedReader inputReader = getFileReader(inputFile);
		Writer outputWriter = getFileWriter(outputFile);
		
		line = inputReader.readLine();
		lineNumber = 1;
		int nonCommentInputCount = 0; //the number of genomic positions read from the input_file
		int nonCommentOutputCount = 0; //the number of genomic positions written to the output_file
		
		while(line != null)
		{
			if(line.startsWith("#"))
			{
				//writing out comments
				outputWriter.write(line + "\n");
			}
			else
			{
				//processing regular lines
				nonCommentInputCount++;
				String[] tokens = line.split("\t");
				// split drops trailing empty strings, so a line ending in empty columns can count
				// fewer than it shows.
				if(tokens.length < minColumns)
				{
					inputReader.close();
					outputWriter.close();			
					throw new RuntimeException("An error occurred while reading input_file: " +
							inputFile + "\nAt line " + lineNumber + ": " + line + "\nError details: line has too few "
									+ "columns\nExpected: " + minColumns + " or more columns\nFound: " + tokens.length + " columns");
				}
				
				String chrName = tokens[chrCol];
				int position = 0; //the chromosome position of the line being read
				
				try
				{
					position = Integer.parseInt(tokens[posCol]);				
					// Zero is refused too, as a Region's start must be positive.
					if(position <= 0) throw new RuntimeException();
				}
				catch(RuntimeException re)
				{
					inputReader.close();
					outputWriter.close();			
					throw new RuntimeException("An error occurred while reading input_file: " +
							inputFile + "\nAt line " + lineNumber + ": " + line + "\nError details: invalid chromosome "
									+ "position\nExpected: positive integer\nFound: " + tokens[posCol]);
				}
				
				//checking if the position falls within any of the genomic regions
				Map<Region, Region> chromosomeRegions = regionsMap.get(chrName);
				// Chromosome names must match the GTF text exactly; positions on a chromosome
				// absent from the GTF are never written.
				if(chromosomeRegions != null && containsPosition(chromosomeRegions.keySet(), position))
				{
					//writing out processing positions
					nonCommentOutputCount++;
					outputWriter.write(line + "\n");
				}
			}
			
			// Reports progress every 250000 lines, counting comment lines as well.
			if(lineNumber % 250000 == 0)
			{
				System.out.println(TimeMemoryUtil.getTimeStamp() + ": " + lineNumber + " input lines processed");
			}
			
			line = inputReader.readLine();
			lineNumber++;
		}
		
		inputReader.close();
		outputWriter.close();
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + ": ExtractGTFRegions completed successfully");
		
		System.out.println("Total input genomic positions: " + nonCommentInputCount);
		System.out.println("Total genomic positions extracted to ouput: " + nonCommentOutputCount);
	}
	
	/**
	 * Creates a BufferedReader to read from a file that may be gzip compressed or not
	 * Compression detection is based on the file extension: .gz or .GZ
	 * @param filePath the local path to the file
	 * @return the BufferedReader object
	 * @throws IOException
	 */
	public static BufferedReader getFileReader(String filePath) throws IOException
	{
		BufferedReader result = null;
		// Only the path suffix decides decompression; the file contents are never checked.
		if(!filePath.endsWith(".gz") && !filePath.endsWith(".GZ"))
		{
			result = new BufferedReader(new FileReader(filePath));
		}
		else
		{
			GZIPInputStream gzStream = new GZIPInputStream(new FileInputStream(filePath));
			// Uses the platform default charset, while the gzip writer below always uses UTF-8.
			result = new BufferedReader(new InputStreamReader(gzStream));
		}
		
		return result;
	}
	
	/** This method decides the type of writer (compressed or uncompressed)
	 * based on the presence of a specific extension in the filePath argument (.gz or .GZ)
	 * @param filePath the target path for the output file
	 * @return the writer object
	 * @throws IOException
	 */
	public static Writer getFileWriter(String filePath) throws IOException
	{
		Writer result = null;
		if(!filePath.endsWith(".gz") && !filePath.endsWith(".GZ"))
		{
			result = new FileWriter(filePath);
		}
		else
		{ 
			FileOutputStream outputStream = new FileOutputStream (filePath);
			result = new OutputStreamWriter(new GZIPOutputStream(outputStream), "UTF-8");
		}
		return result;
	}
		
	/**
	 * Data structure to store information about a genomic region: start and end positions
	 */
	public static class Region implements Comparable<Region>
	{
		/**
		 * Creates and initializes a genomic region
		 * @param start the 1-based start position of the region
		 * @param end the end position of the region
		 */
		public Region(int start, int end)
		{
			// Both bounds are inclusive, so a region with start equal to end covers one position.
			if(start > end || start <=0) throw new IllegalArgumentException("Cannot initialize a region with start=" + 
					start + " and end=" + end);
			
			this.start = start;
			this.end = end;
		}
		
		/**
		 * Compares this region with another one to determine their relative order
		 * Necessary to be able to store the regions into ordered maps
		 */
		@Override
		public int compareTo(Region o) 
		{
			// Not a total order for overlapping regions in general. It is consistent only while
			// the stored regions never overlap, which insertRegion keeps true.
			if(this.end < o.start) return -1;
			else if(this.start > o.end) return 1;
			else return 0;
		}
		
		/**
		 * Adds a new region to the existing regions for a given chromosome
		 * Ensures the new regions do not overlap with any existing ones
		 * @param regionMap the existing regions for the target chromosome
		 * @param region the new region to be inserted
		 */
		public static void insertRegion(Map<Region, Region> regionMap, Region region)
		{	
			// get returns one stored region that overlaps the new one, if any.
			Region existingRegion = regionMap.get(region);	
			
			if(existingRegion != null)
			{
				//two regions overlap, need to merge them
				boolean needsUpdate = false;
				// A new region that lies wholly inside the existing one is dropped, since the
				// existing region already covers it.
				if(region.start < existingRegion.start) needsUpdate = true;
				if(region.end > existingRegion.end) needsUpdate = true;
				
				if(needsUpdate)
				{
					// The region is changed only while it is outside the map, so keys already
					// stored are never modified. Example: with 10-20 stored, inserting 15-30
					// removes 10-20 and inserts 10-30.
					region.start = Math.min(region.start, existingRegion.start);
					region.end = Math.max(region.end, existingRegion.end);
					
					regionMap.remove(existingRegion);
					// Recursion merges any further regions the widened span now overlaps, one per
					// call, until nothing overlaps.
					insertRegion(regionMap, region);
				}
			}
			else
			{
				regionMap.put(region, region);
			}
		}
		
		private int start; //the 1-based start position of this genomic region
		private int end; //the end position of this genomic region
	}
	
	/**
	 * Checks if a genomic location is found in an ordered set of regions
	 * @param regionSet the orderred set of regions to search in
	 * @param position the 1-based position to check
	 * @return true if location is found in the specified regions or false otherwise
	 */
	public static boolean containsPosition(Set<Region> regionSet, int position)
	{
		// A single-position region equals any stored region containing it, so contains is one
		// ordered lookup. Position must be at least 1 or the constructor throws.
		Region r = new Region(position, position);
		return regionSet.contains(r);
	}
	
	/**
	 * Prints the usage information to the standard out
	 */
	private static void printUsage()
	{
		System.out.println("################################################################################################################################################");
		System.out.println("## Usage: java -Xmx8g -cp Ralbezo.jar util.ExtractGTFRegions input_file gtf_file output_file [optional_param:param_value]                   ##");
		System.out.println("## Recommeneded JVM arguments: -Xmx8g, maximum Java memory to be passed right after the java command: see JVM documentation                   ##");
		System.out.println("## Commad line arguments:                                                                                                                     ##");
		System.out.println("##    input_file:        tab-delimited (such as vcf or bed) text of gzip compressed file (.gz) with genomic positions, one per line, to be    ##");
		System.out.println("##                       extracted to the output_file. Lines starting with # are written to the output_file regardless of their content.      ##");
		System.out.println("##    gtf_file:          GTF format (can be gzip compressed) containing the annotated genomic regions of interest                             ##");
		System.out.println("##    output_file:       Path to output file containing all lines of input_file corresponding to the extracted genomic region, e.g. CDS       ##");
		System.out.println("##                       Will be automatically compressed if the file path ends with .gz extension                                            ##");
		System.out.println("##    [region:CDS]:      optional parameter indicating a region of interest to be extracted to the output_file                                ##");
		System.out.println("##                           format: region:value     default value: CDS                                                                      ##");
		System.out.println("##    [known_genes:no]:  optional parameter indicating whether to limit regions extracted to the output_file to known genes (with gene_name)  ##");
		System.out.println("##                           format: known_genes:value     default value: no     possible values: no, yes                                     ##");		
		System.out.println("##    [chr_col:1]:       optional parameter indicating 1-based column number containing the chromosome in the input_file                      ##");
		System.out.println("##                           format: chr_col:value     default value: 1                                                                       ##");
		System.out.println("##    [pos_col:2]:       optional parameter indicating 1-based column number containing the chromosome position in the input_file             ##");
		System.out.println("##                           format: pos_col:value     default value: 2                                                                       ##");
		System.out.println("######################################################################################################################################@#########");
	}
}
