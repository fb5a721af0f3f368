/*
 * Builds one combined, sorted list of variants from pairs of annotated variant files, one pair per
 * sample name. main reads the input list and groups rows into pairs by sample name, rejecting any
 * name that does not have exactly two rows. For each pair, populateNewResidues first collects the
 * first file's variants that are not already in the shared final set. It then keeps only those of
 * the second file's variants that also occur in that first set. Each pair's result is added to the
 * final set, and the whole set is written out one variant per line.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CreateVariantList
{
	public static void main(String[] args) throws IOException
	{
		System.out.println("Usage: java -cp Ralbezo.jar util.CreateVariantList input_file_path output_file_path [include_synonymous]");
		System.out.println("Input file must have 3 columns: sample_id, sample_name and path to annova variant output with gene names");
		System.out.println("Tumor and normal samples for one case must have the same sample_name");
		System.out.println("Optional flag: include_synonymous must be the last argument. If missing, synonymous mutations will be excluded.");
		
		// Two or three arguments are accepted; the optional third must be exactly the
		// include_synonymous flag, ignoring case.
		if(args.length < 2 || args.length > 3) throw new IllegalArgumentException("Invalid number of arguments found. See usage!");
		
		boolean includeSynoymous = false;
		if(args.length == 3)
		{
			if(!args[2].equalsIgnoreCase("include_synonymous")) throw new IllegalArgumentException("Invalid third argument found.\n" +
					"Expected: include_synonymous or no third argument\nFound: " + args[2]);
			else includeSynoymous = true;
		}
		
		// The output path is checked before any input is read, so a bad output location fails
		// early.
		PropertiesFileHandler.verifyOutputFile(args[1], "output_file_path");
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Processing input file: " + args[0]);
		// Maps a sample name to its rows, each stored as "sample_id<TAB>path". A name may hold at
		// most two rows.
		Map<String, ArrayList<String>> tumorNormalMap = new HashMap<String, ArrayList<String>>();
			
		BufferedReader fileListReader = new BufferedReader(new FileReader(args[0]));		
		String line = fileListReader.readLine();
		int lineNumber = 1;
		while(line != null)
		{
			// Comment lines are skipped but still counted, so the line numbers in error messages
			// match the file.
			if(!line.startsWith("#"))
			{
				String tokens[] = line.split("\t");
				if(tokens.length != 3) 
				{
					fileListReader.close();
					throw new RuntimeException("Invalid number of columns found while reading input file: " + args[0] + 
							"\nAt line " + lineNumber + ": " + line + "\nExpected: 3 columns, found: " + tokens.length);
				}
				
				// Joining with a tab lets the later split put the path at index 1. The
				// three-column check ensures the path itself contains no tab.
				String sampleInfo = tokens[0] + "\t" + tokens[2];
				String sampleName = tokens[1];
				
				ArrayList<String> tumorNormalInfo = tumorNormalMap.get(sampleName);
				
				if(tumorNormalInfo != null)
				{
					// A name that already has two rows fails here on its third row.
					if(tumorNormalInfo.size() > 1)
					{
						fileListReader.close();
						throw new RuntimeException("Sample " + sampleName + " at line " + lineNumber + " was found in more than two lines. " +
								"Each sample must occur exactly in two lines.");						
					}
				}
				else
				{
					tumorNormalInfo = new ArrayList<String>(2);
					tumorNormalMap.put(sampleName, tumorNormalInfo);
				}
				
				tumorNormalInfo.add(sampleInfo);
			}
			
			line = fileListReader.readLine();
			lineNumber++;
		}
		fileListReader.close();
		
		//Checking if all samples have two entries
		for(Map.Entry<String, ArrayList<String>> entry: tumorNormalMap.entrySet())
		{
			// Extra rows were rejected while reading, so only names with a single row can fail
			// here.
			if(entry.getValue().size() != 2)
			{
				throw new RuntimeException("Sample " + entry.getKey() + " was found in only one line. Each sample must occur exactly in two lines.");
			}
		}
		
		GetVariantInfoFromVCF.VariantComparator comparator = new GetVariantInfoFromVCF.VariantComparator();
		// Variants that the comparator treats as equal are stored once, and the output follows the
		// comparator's order.
		Set<GetVariantInfoFromVCF.Variant> finalResidueList = new TreeSet<GetVariantInfoFromVCF.Variant>(comparator);
		
		int sampleCounter = 1;
		for(Map.Entry<String, ArrayList<String>> entry: tumorNormalMap.entrySet())
		{
			System.out.println(TimeMemoryUtil.getTimeStamp() + " Processing sample " + entry.getKey() 
					+ " (" + sampleCounter  + " of " + tumorNormalMap.size()+ ")");
			
			ArrayList<String> sampleInfo = entry.getValue();
			String[] info1 = sampleInfo.get(0).split("\t");
			String[] info2 = sampleInfo.get(1).split("\t");
			
			File file1 = new File(info1[1]);
			File file2 = new File(info2[1]);
			
			if(!file1.isFile() || !file1.canRead())
			{
				System.out.println("Skipping sample " + entry.getKey() + " because file "+ info1[1] + " doesn't exist or no read access to it.");
				sampleCounter++;
				continue;
			}
			
			if(!file2.isFile() || !file2.canRead())
			{
				System.out.println("Skipping sample " + entry.getKey() + " because file "+ info2[1] + " doesn't exist or no read access to it.");
				sampleCounter++;
				continue;
			}
			
			Set<GetVariantInfoFromVCF.Variant> file1Residues = new TreeSet<GetVariantInfoFromVCF.Variant>(comparator);
			// Passing null for fromFile1 selects the first-file branch, which drops variants
			// already in the final set.
			populateNewResidues(file1, finalResidueList, null, file1Residues, includeSynoymous);
			
			Set<GetVariantInfoFromVCF.Variant> file2Residues = new TreeSet<GetVariantInfoFromVCF.Variant>(comparator);
			// Keeps the intersection of the two files. For example, if A is already known, the
			// first file holds A and B, and the second holds B and C, then the first set is {B}
			// and the result is {B}.
			populateNewResidues(file2, finalResidueList, file1Residues, file2Residues, includeSynoymous);
			
			// Variants are added to the final set only after both files are read, so a sample's
			// own variants never filter itself.
			for(GetVariantInfoFromVCF.Variant residue: file2Residues) finalResidueList.add(residue);	
			
			sampleCounter++;
		}
				
		System.out.println(TimeMemoryUtil.getTimeStamp() + " Writing results to: " + args[1]);
		FileWriter writer = new FileWriter(args[1]);
			
		for(GetVariantInfoFromVCF.Variant residue: finalResidueList) 
		{
			writer.write(residue.toString());
			writer.write(LINE_SEPARATOR);
		}
		
		writer.close();
			
		System.out.println(TimeMemoryUtil.getTimeStamp() + " CreateResidueList finished successfully");
	}
	
	/**
	 * Reads one file line by line and adds the parsed variants that pass to fromThisFile. With
	 * fromFile1 null, it keeps variants absent from knownResidues. Otherwise it keeps variants
	 * present in fromFile1. A null parse result is skipped.
	 */
	public static void populateNewResidues(File file, Set<GetVariantInfoFromVCF.Variant> knownResidues, 
			Set<GetVariantInfoFromVCF.Variant> fromFile1, Set<GetVariantInfoFromVCF.Variant> fromThisFile, boolean includeSynoymous) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = reader.readLine();
		int lineNumber = 1;
		
		while(line != null)
		{
			try
			{
				GetVariantInfoFromVCF.Variant residue = GetVariantInfoFromVCF.Variant.fromAnnovaLine(line, includeSynoymous);
				if(fromFile1 != null) //looking at the second file
				{
					if(residue != null && fromFile1.contains(residue)) //accept only overlapping residues not found in the final list
					{					
						fromThisFile.add(residue);
					}
				}
				else //looking at the first file
				{			
					if(residue != null && !knownResidues.contains(residue)) 
					{
						fromThisFile.add(residue);
					}
				}								
			}
			catch(RuntimeException re)
			{
				System.err.println("Warning: unable to process variant information at line " + lineNumber + ": " + line + "\nfrom file: " + file.getPath() 
						+ "\nDetails: " + re.getMessage());
			}
			
			line = reader.readLine();
			lineNumber++;
		}
		
		reader.close();
	}
	
	/**
	 * The platform line separator, used after each variant written to the output.
	 */
	public static final String LINE_SEPARATOR = System.lineSeparator();
}
