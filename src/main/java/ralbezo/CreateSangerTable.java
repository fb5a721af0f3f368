package ralbezo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Joins subject, sample, run and file metadata into one tab-delimited table with file presence and
 * size.
 */
public class CreateSangerTable {

	public static void main(String[] args) throws IOException {

		// the base folder is the first argument, if given
		String baseDir = args.length > 0 ? args[0] + "/" : "/scratch/jdoe/workDir/ralbezo/WES/human_mucosal_melanoma/";
		String sampleRunMapFile = baseDir + "metadata/Study_Experiment_Run_sample.map";
		String sampleMetaFile = baseDir + "metadata/Run_Sample_meta_info.map";
		String outputFile = baseDir + "metadata/completeTable.txt";
		
		// build sample-subject and subject-sample maps using information from metadata/samples/ directory		
		Object[] subjectSampleMaps = getSubjectSampleMaps(baseDir);
		// Element 0 maps subject to its samples, as built by getSubjectSampleMaps.
		Map<String, Set<String>> subSampleMap = (Map<String,Set<String>>) subjectSampleMaps[0];
		
		// build sample_id -> run_id_list map
		Map<String, ArrayList<String>> sampleRunMap = getSampleRunMap(sampleRunMapFile);
		
		// build run_id -> run accession and file names map
		Map<String, ArrayList<String>> runFilesMap = getRunFilesMap(baseDir);
		
		Set<String> subjectIdsFromPhenotypeFile = new TreeSet<String>();
		ArrayList<String> values;
		ArrayList<String> columnNames = new ArrayList<String>();
		FileWriter writer = new FileWriter(outputFile);
		BufferedReader reader = new BufferedReader(new FileReader(sampleMetaFile));
		String line = reader.readLine();
		String subjectId;
		Set<String> sampleIds;
		boolean firstLine = true;
		while(line != null) {
			String[] tokens = line.split(";");
			values = new ArrayList<String>();
			// Column names come from the left side of each name=value pair on the first line,
			// which is then also written as data.
			if(firstLine) { // print first line
				for(String token : tokens) {
					String[] nameValuePair = token.split("=");
					columnNames.add(nameValuePair[0]);
				}
				for(String column : columnNames) {
					writer.write(column + "\t");
				}
				writer.write("short_subject_id" + "\t" + "sample_id" + "\t" + "run_id" + "\t" + "run_accession" + "\t" + "file_name" + "\t" + "file_exists" + "\t" + "file_size" + LINE_SEPARATOR);
				firstLine = false;
			}
			for(String token : tokens) {
				String[] nameValuePair = token.split("=");
				values.add(nameValuePair[1]);
			}
			// The fourth pair on each line is taken as the subject ID.
			subjectId = values.get(3);
			if(!subjectIdsFromPhenotypeFile.contains(subjectId)) { // allow only the first line per subject -> avoid duplicates
				subjectIdsFromPhenotypeFile.add(subjectId);
				// Adds one extra column, so rows written below match the seven extra header
				// columns.
				values.add(subjectId.substring(0, subjectId.length()-1)); // shortened subject ID (without last character)
				sampleIds = subSampleMap.get(subjectId);
				// Unknown subject: the short ID is the only extra value, so six "Unknown" fields
				// fill the rest.
				if(sampleIds == null) {
					for(String column : values) {
						writer.write(column + "\t");
					}
					writer.write("Unknown" + "\t");
					writer.write("Unknown" + "\t");
					writer.write("Unknown" + "\t");
					writer.write("Unknown" + "\t");
					writer.write("Unknown" + "\t");
					writer.write("Unknown" + LINE_SEPARATOR);
				} else for(String sampleId : sampleIds) { // each sample of the subject, such as tumour and normal
					values.add(sampleId);
					ArrayList<String> runIds = sampleRunMap.get(sampleId);
					if(runIds == null) {
						// print unknown
						for(String column : values) {
							writer.write(column + "\t");
						}
						writer.write("Unknown" + "\t");
						writer.write("Unknown" + "\t");
						writer.write("Unknown" + "\t");
						writer.write("Unknown" + "\t");
						writer.write("Unknown" + LINE_SEPARATOR);					
					} else {
						ArrayList<String> runFiles;
						for(String runid : runIds) {
							runFiles = runFilesMap.get(runid); // get the run files list
							if(runFiles == null) {
								// print unknown
								for(String column : values) {
									writer.write(column + "\t");
								}
								writer.write(runid + "\t");
								writer.write("Unknown" + "\t");
								writer.write("Unknown" + "\t");
								writer.write("Unknown" + "\t");
								writer.write("Unknown" + LINE_SEPARATOR);												
								continue;
							}
							// we have run files list
							for(int i=1; i < runFiles.size(); i++) { // print information: starting at index 1 because the first item in file list is the run accession
								for(String column : values) {
									writer.write(column + "\t");
								}
								String runFile = runid + "_" + runFiles.get(i);
								String fileExists = (new File(baseDir + "cram/" + runFile).exists()) ? "yes" : "no";
								String fileSize = "Unknown";
								if(fileExists.equals("yes")) {
									// Bytes divided by 1,000,000, e.g. 2,500,000 bytes gives "3
									// Mbytes"; float precision may shift large sizes slightly.
									fileSize = Math.round(((float)new File(baseDir + "cram/" + runFile).length())/1000000) + " Mbytes"; // may include minor rounding errors
								}
								writer.write(runid + "\t");
								writer.write(runFiles.get(0) + "\t");
								writer.write(runFile + "\t" + fileExists + "\t" + fileSize + LINE_SEPARATOR);
							}
						}
					}
					values.remove(values.size() - 1); // the next sample takes the sample_id column
				}
			}
			line = reader.readLine();
		}
		reader.close();
		writer.close();
	}
	
	public static Object[] getSubjectSampleMaps(String baseDir) throws IOException {
		File xmlDir = new File(baseDir + "metadata/samples");
		String[] xmlFiles = xmlDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("EGAN") && name.endsWith(".sample.xml");
			}
		});
		Map<String, Set<String>> subSampleMap = new TreeMap<String,Set<String>>();
		Map<String, String> sampleSubMap = new TreeMap<String,String>();
		String subjectId;
		String sampleName;
		for(String file : xmlFiles) {
			sampleName = file.substring(0, file.indexOf(".sample.xml")); // EGAN accession number = sample name
			// The subject ID is read from the line after the matching tag; every sample of a
			// subject is kept in subSampleMap, in sorted order.
			subjectId = getXMLTagValue(xmlDir + "/" + file, "(.*)subject_id(.*)|(.*)Donor Id(.*)"); // subject ID from the "subject_id" or "Donor Id" XML-tag
			subSampleMap.computeIfAbsent(subjectId, k -> new TreeSet<String>()).add(sampleName);
			sampleSubMap.put(sampleName, subjectId);
		}
		return new Object[] {subSampleMap, sampleSubMap};
	}

	public static Map<String, ArrayList<String>> getRunFilesMap(String baseDir) throws IOException {
		File xmlDir = new File(baseDir + "metadata/runs");
		String[] xmlFiles = xmlDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("EGAR") && name.endsWith(".run.xml");
			}
		});
		Map<String, ArrayList<String>> result = new TreeMap<String,ArrayList<String>>();
		String runId;
		ArrayList<String> runFiles;
		for(String file : xmlFiles) {
			runId = file.substring(0, file.indexOf(".run.xml")); // EGAR accession number = run id
			runFiles = processRunXML(xmlDir + "/" + file);
			result.put(runId, runFiles);
		}
		return result;
	}
	
	/**
	 * Returns the text between the first ">" and the next "<" on the line after the first line
	 * matching the regex.
	 */
	public static String getXMLTagValue(String fileName, String xmlTagRegex) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		String line = reader.readLine();
		// The regex must match the whole line, hence the leading and trailing (.*).
		while(!line.matches(xmlTagRegex)) {
			line = reader.readLine();
			if(line == null) {
				reader.close();
				throw new RuntimeException("Cannont find tag regex: " + xmlTagRegex + " inside file: " + fileName);
			}
		}
		// get the next line containing needed information
		line = reader.readLine();
		reader.close();
		int start = line.indexOf(">") + 1;
		int end = line.indexOf("<", start);
		return line.substring(start, end);
	}
	
	public static ArrayList<String> processRunXML(String fileName) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		ArrayList<String> result = new ArrayList<String>(2);
		String line;
		String substr;
		
		line = reader.readLine();
		// find the RUN element || get run accession
		while(!line.contains("<RUN ")) line = reader.readLine(); 
		substr = line.substring(line.indexOf("accession"));
		result.add(substr.split("\"")[1]);
		
		// process run-related lines || get the run file names
		line = reader.readLine();
		int wrongExtension;
		String runFileName;
		while(line != null) {
			if(line.contains("<FILE ")) { // process
				substr = line.substring(line.indexOf("filename"));
				runFileName = substr.split("\"")[1];
				// Strips ".gpg" and anything after it, so "a.cram.gpg" becomes "a.cram"; a match
				// at index 0 is left as is.
				wrongExtension = runFileName.indexOf(".gpg");
				if(wrongExtension > 0) // clean up needed
					runFileName = runFileName.substring(0, wrongExtension);
				result.add(runFileName);
			}
			line = reader.readLine();
		}
		reader.close();
		return result;
	}
	
	public static Map<String, ArrayList<String>> getSampleRunMap(String sampleRunMapFile) throws IOException {
		Map<String, ArrayList<String>> result = new TreeMap<String, ArrayList<String>>();
		BufferedReader reader = new BufferedReader(new FileReader(sampleRunMapFile));
		String line = reader.readLine();
		String[] tokens;
		String runId;
		String sampleId;
		ArrayList<String> runs;
		while(line != null) {
			tokens = line.split("\t");
			// Run ID is in column 12 and sample ID in column 15, both zero-based indexes 11 and
			// 14.
			runId = tokens[11];
			sampleId = tokens[14];
			runs = result.get(sampleId);
			if(runs == null) {
				runs = new ArrayList<String>(2);
				runs.add(runId);
				result.put(sampleId, runs);
			} else {
				runs.add(runId);
			}
			line = reader.readLine();
		}
		reader.close();
		return result;
	}

	public static final String LINE_SEPARATOR = System.lineSeparator();
	
}
