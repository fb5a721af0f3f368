/*
 * Counts, for each analyzed breed, the variants in a tab-separated variants table that enough of
 * that breed's samples carry, split between genes in a DNA repair gene list and all other genes.
 * It writes the two counts and the repair fraction per breed. main parses the arguments and loads
 * the gene set, the sample-to-breed map and the ordered breed list with the static readers below.
 * It then maps header columns to breeds and streams the data rows once. Three structures indexed
 * by breed position (counts, sample columns, cutoffs) are built in the same order, so index i
 * means the same breed in all of them.
 */
package ralbezo.newsnps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import util.ExtractGTFRegions;
import util.PropertiesFileHandler;
import util.TimeMemoryUtil;

public class CountDNARepairVariants {

	public static void main(String[] args) throws IOException{
		// Only the first five arguments are positional; every argument after index 4 must be one
		// of the key:value options parsed below.
		if(args.length < 5){
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		String strVariantsFile = args[0];
		String strDNARepairFile = args[1];
		String strSampleBreedTable = args[2];
		String strAnalyzedBreeds = args[3];
		String strOutputFile = args[4];

		PropertiesFileHandler.verifyOutputFile(strOutputFile, "output_file");

		// Defaults: rows whose gene column equals this label are left out of both counts, a sample
		// carries a variant at VAF 0.2 or more, and at least half of a breed's samples must carry
		// it.
		String strUnknownGenes = "Unknown";
		float VAFCutoff = 0.2f;
		float samplePropCutoff = 0.5f;

		//process optional params
		boolean unknownGenesGiven = false;
		boolean VAFCutoffGiven = false;
		boolean samplePropGiven = false;
		// Each option is matched by its prefix and its value is the rest of the token, so
		// "VAF_cutoff:0.3" sets 0.3. A repeated key throws, and an unrecognised token prints usage
		// and then throws.
		for(int i = 5; i < args.length; i++){
			if(args[i].startsWith("unknown_genes:")){
				if(unknownGenesGiven){
					throw new IllegalArgumentException("Duplicate optional argument [unknown_genes:value] found");
				}
				strUnknownGenes = args[i].substring("unknown_genes:".length());
				unknownGenesGiven = true;
			}
			else if(args[i].startsWith("VAF_cutoff:")){
				if(VAFCutoffGiven){
					throw new IllegalArgumentException("Duplicate optional argument [VAF_cutoff:value] found");
				}
				// NumberFormatException is a RuntimeException, so an unparsable value and an
				// out-of-range value both reach the same catch; values must lie in (0,1], so 0 and
				// 1.5 are both rejected.
				try{
					VAFCutoff = (float)Double.parseDouble(args[i].substring("VAF_cutoff:".length()));
					if(VAFCutoff <= 0 || VAFCutoff > 1){
						throw new RuntimeException();
					}
				}catch(RuntimeException re){
					throw new IllegalArgumentException("Invalid optional argument [VAF_cutoff:value] found\nExpected: a floating point number (0,1]\nFound: "+args[i].substring("VAF_cutoff:".length()));
				}				
				VAFCutoffGiven = true;
			}
			else if(args[i].startsWith("sample_prop_cutoff:")){
				if(samplePropGiven){
					throw new IllegalArgumentException("Duplicate optional argument [sample_prop_cutoff:value] found");
				}
				// Same parsing and (0,1] range rule as VAF_cutoff, with its own duplicate flag.
				try{
					samplePropCutoff = (float)Double.parseDouble(args[i].substring("sample_prop_cutoff:".length()));
					if(samplePropCutoff <= 0 || samplePropCutoff > 1){
						throw new RuntimeException();
					}
				}catch(RuntimeException re){
					throw new IllegalArgumentException("Invalid optional argument [sample_prop_cutoff:value] found\nExpected: a floating point number (0,1]\nFound: "+args[i].substring("sample_prop_cutoff:".length()));
				}				
				samplePropGiven = true;
			}
			else{
				printUsage();
				throw new IllegalArgumentException("Unknown optional argument "+args[i]+" found. See usage");
			}
		}

		System.out.println(TimeMemoryUtil.getTimeStamp()+": CountDNARepairVariants started");
		System.out.println("Runtime arguments:\nvariants_file: "+strVariantsFile+"\ndna_repair_file: "+strDNARepairFile+"\nsample_breed_table: "+strSampleBreedTable+"\nanalyzed_breeds: "+strAnalyzedBreeds+"\noutput_file: "+strOutputFile+"\nunknown_genes: "+strUnknownGenes+"\nVAF_cutoff: "+VAFCutoff+"\nsample_prop_cutoff: "+samplePropCutoff);

		System.out.println("Reading file: "+strDNARepairFile);
		// Held as a set so each data row's gene lookup is a hash check rather than a scan of the
		// list.
		Set<String> dnaRepairGenes = readFirstColumnAsSet(strDNARepairFile);
		
		System.out.println("Reading file: "+strSampleBreedTable);
		Map<String,String> sampleBreedMap = readSampleBreedTable(strSampleBreedTable);
		
		System.out.println("Reading file: "+strAnalyzedBreeds);
		// Breed order in this file fixes each breed's index and the order of output rows. If a
		// name repeats, the map keeps the later index, so the earlier slot receives no sample
		// columns.
		ArrayList<String> analyzedBreedsList = readFirstColumn(strAnalyzedBreeds);
		Map<String,Integer> analyzedBreedsIndices = new HashMap<String, Integer>();
		ArrayList<int[]> finalResultCount = new ArrayList<int[]>(); //for each breed, [0] increased by 1 for each DNA repair variant, [1] same for non-DNA-repair
		ArrayList<ArrayList<Integer>> breedsSampleColumnList = new ArrayList<ArrayList<Integer>>(); //for each breed, a list of column indices depicting the samples corresponding to that breed
		for(int i = 0; i < analyzedBreedsList.size(); i++){
			analyzedBreedsIndices.put(analyzedBreedsList.get(i),i);
			finalResultCount.add(new int[]{0,0});
			breedsSampleColumnList.add(new ArrayList<Integer>());
		}		

		System.out.println("Reading variants_file header line");		
		BufferedReader reader = ExtractGTFRegions.getFileReader(strVariantsFile);
		// The first line is always taken as the header, with no # check. Sample names start at
		// column 5, after the five fixed variant columns.
		String line = reader.readLine();
		int lineNumber = 1;
		String[] tokens = line.split("\t");
		for(int i = 5; i < tokens.length; i++){
			// Samples missing from the breed table, or whose breed is not analyzed, get no column
			// list and are ignored in every row.
			String sampleBreed = sampleBreedMap.get(tokens[i]);
			if(sampleBreed != null && analyzedBreedsIndices.containsKey(sampleBreed)){
				int breedIndex = analyzedBreedsIndices.get(sampleBreed);
				ArrayList<Integer> breedSampleColumns = breedsSampleColumnList.get(breedIndex);
				breedSampleColumns.add(i);
			}
		}
		
		// Each cutoff is the ceiling of the breed's sample count times the proportion: 7 samples
		// at 0.5 gives ceil(3.5) = 4. A breed with no matched samples gets cutoff 0, so it counts
		// every row that is not skipped.
		int[] breedSampleCutoffs = new int[analyzedBreedsList.size()];
		for(int i = 0; i < breedSampleCutoffs.length; i++){
			breedSampleCutoffs[i] = (int)Math.ceil(breedsSampleColumnList.get(i).size()*samplePropCutoff);
		}
		
		System.out.println("Reading variants_file remaining lines");
		line = reader.readLine();
		lineNumber++;
		int variantsProcessed = 0;
		while(line != null){
			if(!line.startsWith("#")){
				tokens = line.split("\t");
				
				// Rows labelled with the unknown-genes label add to neither count, but they still
				// add to the progress counter below.
				if(!tokens[0].equals(strUnknownGenes)){
					//find if this is a DNA repair gene
					int geneDomainIndex; 
					// 0 selects the DNA-repair slot and 1 the non-repair slot of each breed's
					// int[2].
					if(dnaRepairGenes.contains(tokens[0])){
						geneDomainIndex = 0;
					}
					else{
						geneDomainIndex = 1;
					}
					//count this sample variant based on the number of samples per breed it appears in
					for(int i = 0; i < finalResultCount.size(); i++){
						int[] thisBreedCounts = finalResultCount.get(i);
						ArrayList<Integer> thisBreedColumns = breedsSampleColumnList.get(i);
						int breedCutoff = breedSampleCutoffs[i];
						int variantSampleCount = 0;
						// NA cells are missing data and never count; other cells are parsed as VAF
						// and count when at or above the cutoff. With cutoff 0.2, cells 0.25, NA
						// and 0.1 give a count of 1.
						for(int column: thisBreedColumns){
							if(!tokens[column].equals("NA")){
								float VAF = (float)Double.parseDouble(tokens[column]);							
								if(VAF >= VAFCutoff){
									variantSampleCount++;
								}								
							}							
						}
						//if enough samples have the variant then count it for this breed
						if(variantSampleCount >= breedCutoff){
							thisBreedCounts[geneDomainIndex]++;
						}
					}					
				}
	
				// Progress is reported every 100000 non-comment rows, including skipped
				// unknown-gene rows.
				variantsProcessed++;
				if(variantsProcessed % 100000 == 0){
					System.out.println(TimeMemoryUtil.getTimeStamp()+": "+variantsProcessed+" variants processed");
				}
			}
			line = reader.readLine();
			lineNumber++;
		}
		reader.close();
		
		System.out.println("Writing results..");
		FileWriter writer = new FileWriter(strOutputFile);
		writer.write("Breed\tDNA-repair variants count\tNon-DNA-repair variants count\tRatio\n");
		for(int i = 0; i < analyzedBreedsList.size(); i++){
			int[] resultsCount = finalResultCount.get(i);
			// The ratio is the repair count over the total, cast to float to avoid integer
			// division: 3 and 9 give 0.25000. If both counts are 0, the result is 0/0.0 = NaN,
			// which prints as "NaN".
			String ratio = String.format("%.5f", resultsCount[0]/((float)(resultsCount[0]+resultsCount[1])));
			writer.write(analyzedBreedsList.get(i)+"\t"+resultsCount[0]+"\t"+resultsCount[1]+"\t"+ratio+"\n");
		}
		
		writer.close();
		System.out.println(TimeMemoryUtil.getTimeStamp()+": CountDNARepairVariants completed successfully");
	}


	/**
	 * Reads the first column (tab-separated) of the table in the given input file. Ignores lines starting with #.
	 */
	public static Set<String> readFirstColumnAsSet(String inputFile) throws IOException{
		// Duplicates in the first column collapse here, unlike readFirstColumn, which keeps them
		// in file order.
		Set<String> result = new HashSet<String>();
		result.addAll(readFirstColumn(inputFile));
		return result;
	}
	
	/**
	 * Returns the first tab-separated token of every line not starting with #, in file order. A
	 * line without a tab yields the whole line, and an empty line yields an empty string.
	 */
	public static ArrayList<String> readFirstColumn(String inputFile) throws IOException{
		BufferedReader reader = new BufferedReader(new FileReader(inputFile));
		ArrayList<String> result = new ArrayList<String>();
		String line = reader.readLine();
		while(line != null){
			if(!line.startsWith("#")){
				result.add(line.split("\t")[0]);
			}
			line = reader.readLine();
		}
		reader.close();
		return result;
	}
	
	/**
	 * Assumes a 2-column tab-separated file. key:column1 value:column2
	 */
	public static Map<String,String> readSampleBreedTable(String inputFile) throws IOException{
		// Later lines overwrite earlier ones for the same sample name. A non-comment line without
		// a tab has no tokens[1], so it throws ArrayIndexOutOfBoundsException.
		BufferedReader reader = new BufferedReader(new FileReader(inputFile));
		Map<String,String> result = new HashMap<String, String>();
		String line = reader.readLine();
		while(line != null){
			if(!line.startsWith("#")){
				String[] tokens = line.split("\t");
				result.put(tokens[0], tokens[1]);
			}
			line = reader.readLine();
		}
		reader.close();
		return result;
	}
	
	/**
	 * Prints the usage text to standard output. main calls it before throwing when there are too
	 * few arguments or an unknown option.
	 */
	public static void printUsage(){
		System.out.println("################################################################################################################################################################");	
		System.out.println("## Usage: java -cp Ralbezo.jar ralbezo.newsnps.CountDNARepairVariants variants_file dna_repair_file sample_breed_table analyzed_breeds output_file        ##");		
		System.out.println("##                                    [optional_param:param_value]                                                                                            ##");
		System.out.println("## Commad line arguments:                                                                                                                                     ##");
		System.out.println("##    variants_file:             Tab-delimited input file containing the variants. Extension .gz will be treated as a compressed file                         ##");
		System.out.println("##                               First line is header and must contain sample names. Expected columns are:                                                    ##");
		System.out.println("##                                    Gene     Chromosome     Position     Ref     Alt     Sample1     Sample2     ...     SampleN                            ##");
		System.out.println("##    dna_repair_file:           Tab-delimited (if multiple columns) input file containing the DNA repair genes in the first column.                          ##");
		System.out.println("##                               Lines starting with # will be ignored.                                                                                       ##");
		System.out.println("##    sample_breed_table:        Tab-delimited input file containing the breed information for each sample (column 1: sample, column 2: breed                 ##");
		System.out.println("##                               Lines starting with # will be ignored.                                                                                       ##");
		System.out.println("##    analyzed_breeds:           Tab-delimited (if multiple columns) input file containing the list of analyzed breeds in the first column.                   ##");
		System.out.println("##                               Lines starting with # will be ignored.                                                                                       ##");
		System.out.println("##    output_file:               Tab-delimited output file containing the variant counts in DNA repair and non-DNA-repair genes per analyzed breed.           ##");
		System.out.println("##                                    Columns:     Breed     DNA-repair variants count     non-DNA-repair variants count                                      ##");
		System.out.println("##                               Gene     Chromosome     Position     Ref     Alt     Sample1     Sample2     ...     SampleN                                 ##");
		System.out.println("##    [unknown_genes:Unknown]:   Optional parameter indicating gene labels for variants that should not be counted in either DNA or non-DNA-repair.           ##");
		System.out.println("##                                    format: unknown_genes:value     default value: Unknown                                                                  ##");
		System.out.println("##    [VAF_cutoff:0.2]:          Optional parameter indicating the Variant Allele Frequency below which a sample variant is not counted.                      ##");
		System.out.println("##                                    format: VAF_cutoff:value     default value: 0.2                                                                         ##");
		System.out.println("##    [sample_prop_cutoff:0.5]:  Optional parameter the minimum proportion of samples with a variant needed for a breed to count the variant for that breed.  ##");
		System.out.println("##                                    format: sample_prop_cutoff:value     default value: 0.5                                                                 ##");
		System.out.println("#################################################################################################################################################@##############");		
	}


}
