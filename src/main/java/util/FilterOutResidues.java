package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class used to filter out all residues present in a first list (e.g. residue list for a ptm type)
 * from a second list of residues, so that only the new residues are kept in the output
 */
public class FilterOutResidues 
{
	/** Filters out all residues present in a first list (e.g. residue list for a ptm type)
	 * from a second list of residues, so that only the new residues are kept in the output
	 * @param args command-line arguments are: 
	 * existing_residues: (required) path to file with existing residue list 
	 * new_residues: (required) path to file with new residues to be filtered
	 * output_file: (required) the list of new residues not found in existing residues
	 */
	public static void main(String[] args) throws IOException 
	{
		// Exactly three positional arguments are accepted.
		if(args.length != 3) 
		{
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}
		
		String strExistingResidues = args[0];
		String strNewResidues = args[1];
		String strOutputFile = args[2];
		
		PropertiesFileHandler.verifyInputFile(strExistingResidues, "existing_residues");
		PropertiesFileHandler.verifyInputFile(strNewResidues, "new_residues");
		PropertiesFileHandler.verifyOutputFile(strOutputFile, "output_file");
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + " FilterOutResidues started...");
		
		//Reading the information about existing residues
		Set<GetVariantInfoFromVCF.Variant> existingResidues = new TreeSet<GetVariantInfoFromVCF.Variant>
			(new GetVariantInfoFromVCF.VariantComparator());
		
		BufferedReader reader = new BufferedReader(new FileReader(strExistingResidues));
		
		String line = reader.readLine();
		int lineNumber = 1;
		int numberOfColumns = -1;
		while(line != null)
		{
			// Any line starting with "Gene" is skipped here, not only the first line.
			if(!line.startsWith("Gene")) //skip header line
			{
				// The column count comes from the first non-header line and is reused for every
				// later line, so lines with a different width are parsed with the first line's
				// count.
				if(numberOfColumns < 0) numberOfColumns = line.split("\t").length;
				GetVariantInfoFromVCF.Variant residue = GetVariantInfoFromVCF.Variant.fromVariantLine(line, numberOfColumns);
				// Lines that give a null variant are left out of the existing set.
				if(residue != null) existingResidues.add(residue);
			}
			
			lineNumber++;
			line = reader.readLine();
		}	
		
		reader.close();
		
		//Reading the information about the new residues, filtering it and writing it to the output file
		reader = new BufferedReader(new FileReader(strNewResidues));
		FileWriter writer = new FileWriter(strOutputFile);
		
		line = reader.readLine();
		lineNumber = 1;
		numberOfColumns = -1;
		int inputResidues = 0;
		int outputResidues = 0;
		while(line != null)
		{
			// Fixed by the first line. If that line is a header, the branch below sets the same
			// value again.
			if(numberOfColumns < 0) numberOfColumns = line.split("\t").length;
			
			// Only a "Gene" line on line 1 is a header here; any later such line is treated as a
			// residue.
			if(lineNumber == 1 && line.startsWith("Gene")) //header line
			{
				numberOfColumns = line.split("\t").length;
				writer.write(line + LINE_SEPARATOR);
			}
			else
			{
				inputResidues++;
				// A null result is not added to the existing set, so contains(null) is called with
				// it. Its result depends on the comparator, which is not part of this file.
				GetVariantInfoFromVCF.Variant residue = GetVariantInfoFromVCF.Variant.fromVariantLine(line, numberOfColumns);
				if(!existingResidues.contains(residue)) //new residue found
				{
					outputResidues++;
					writer.write(line + LINE_SEPARATOR);
				}
			}
			
			lineNumber++;
			line = reader.readLine();
		}
		
		reader.close();
		writer.close();
		
		System.out.println(TimeMemoryUtil.getTimeStamp() + " FilterOutResidues successfully completed");
		System.out.println("Number of input residues: " + inputResidues);
		System.out.println("Number of output residues: " + outputResidues);
	}
	
	/** Prints the instructions for using this class on the command-line
	 */
	public static void printUsage()
	{
		System.out.println("####################################################################################################################");
		System.out.println("## Usage: java -cp Ralbezo.jar util.FilterOutResidues existing_residues new_residues output_file                ##");
		System.out.println("## Commad line arguments:                                                                                         ##");
		System.out.println("##    existing_residues:  path to file with existing residue list                                                 ##");
		System.out.println("##    new_residues:       path to file with new residues to be filtered                                           ##");
		System.out.println("##    output_file:        the list of new residues not found in existing residues                                 ##");
		System.out.println("####################################################################################################################");
	}
	
	/** Platform-dependent new line character(s) */
	public static final String LINE_SEPARATOR = System.lineSeparator();
}
