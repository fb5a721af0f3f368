/*
 * Joins two tab-delimited files on a key column and writes one output line per non-blank line of
 * file1, with columns taken from file1, from matching lines of file2, or from fixed text, as set
 * in MergeFileConfigVariables. file2 is read first and cached: for each line only the columns the
 * output needs are kept, and a map from key value to line positions supplies the matches. file1 is
 * then streamed; each key is looked up in that map and the merged line is written at once, so only
 * file2 is held in memory. Column numbers from the configuration are 1-based.
 */
package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MergeFileColumns {


	public static void printUsage() {
		System.out.println("##########################################################################################################");
		System.out.println("## Usage: java -cp Ralbezo.jar util.MergeFileColumns properties_file [property_name=property_value]   ##");
		System.out.println("## Mandatory command line arguments:                                                                    ##");
		System.out.println("##    properties_file:               path to a properties file format including all runtime parameters  ##");
		System.out.println("## Optional command line arguments:                                                                     ##");
		System.out.println("##    property_name=property_value:  Override runtime arguments passed in the properties_file           ##");
		System.out.println("##                                   See properties_file template for details                           ##");
		System.out.println("##########################################################################################################");
	}

	/**
	 * Needs at least the properties file path; any further arguments are name=value overrides
	 * handled by MergeFileConfigVariables, which also rejects unknown names.
	 */
	public static void main(String[] args) throws IOException {
		MergeFileConfigVariables config;

		BufferedReader reader;
		String line, key1, key2;
		String[] columns, outputColumns;
		ArrayList<Map<Integer, String>> file2ColumnValues;
		Map<Integer, String> lineColumns;
		Map<String, ArrayList<Integer>> key2LineNumbers;
		ArrayList<Integer> file2MatchingLineNumbers;
		Map<Integer, String> matchedLineColumns;
		Map<Integer, StringBuilder> file2OutputColumnValues;
		StringBuilder columnValue;
		StringBuilder firstProcessedColumnData;
		ArrayList<Integer> file2Columns;
		FileWriter writer;
		int lineNumber;
		int numberOfOutputColumns, minFile1NumberOfColumns, minFile2NumberOfColumns, columnNumber;

		if (args.length < 1) {
			printUsage();
			throw new IllegalArgumentException("Invalid number of command-line arguments. See usage");
		}

		// first argument must be the properties file
		PropertiesFileHandler.verifyInputArgumentAsPropertiesFile("MergeFileColumns", new String[] { args[0] });

		// this will also validate the remaining args as property name=property value
		config = new MergeFileConfigVariables(args);

		// some initializations
		file2Columns = new ArrayList<Integer>();
		numberOfOutputColumns = config.getOutputColumnCount();
		minFile2NumberOfColumns = config.getKey2Col();
		// Collects the file2 columns used by the output and the smallest column count a file2 line
		// must have, which is the largest of key2_col and those column numbers. For example,
		// key2_col 1 with output entries f2,4 and f2,2 gives file2Columns [4, 2] and a minimum of
		// 4.
		for (int i = 0; i < numberOfOutputColumns; i++) {
			if (config.getOutputSourceFile(i) == MergeFileConfigVariables.SOURCE_COLUMN_FILE2) {
				file2Columns.add(config.getOutputSourceColumn(i));
				if (config.getOutputSourceColumn(i) > minFile2NumberOfColumns) {
					minFile2NumberOfColumns = config.getOutputSourceColumn(i);
				}
			}
		}

		// init more complex structures, read file2, cache its data
		file2ColumnValues = new ArrayList<Map<Integer, String>>();
		key2LineNumbers = new TreeMap<String, ArrayList<Integer>>();
		reader = new BufferedReader(new FileReader(config.getFile2()));
		line = reader.readLine();
		lineNumber = 0;

		// lineNumber is the 0-based position of the line in file2 and also its index in
		// file2ColumnValues.
		while (line != null) {
			if (!line.trim().isEmpty()) {
				columns = line.split("\t");
				if (columns.length < minFile2NumberOfColumns) {
					reader.close();
					throw new RuntimeException("Error occured while processing file2 at line: " + (lineNumber + 1) + "\n" +
																		 "Line: " + line + "\n" +
																		 "Error details: line has fewer than " + minFile2NumberOfColumns + " columns.");
				}

				// store the value for file2 col required in output
				lineColumns = new HashMap<Integer, String>();
				for (int i = 0; i < file2Columns.size(); i++) {
					columnNumber = file2Columns.get(i);
					// Only the requested columns are stored, keyed by their 1-based number, so the
					// cache stays smaller than the whole file.
					lineColumns.put(columnNumber, columns[columnNumber - 1]);
				}
				file2ColumnValues.add(lineColumns);

				// store line number indexed to key2 value
				key2 = columns[config.getKey2Col() - 1];
				// Lines sharing a key value are listed in file order, so the first entry is always
				// the earliest matching line in file2.
				file2MatchingLineNumbers = key2LineNumbers.get(key2);
				if (file2MatchingLineNumbers == null) {
					file2MatchingLineNumbers = new ArrayList<Integer>();
					file2MatchingLineNumbers.add(lineNumber);
					key2LineNumbers.put(key2, file2MatchingLineNumbers);
				}
				else {
					file2MatchingLineNumbers.add(lineNumber);
				}
			}
			else {
				// Blank lines get a null slot so that stored line numbers stay aligned with list
				// indexes; no key entry ever points at these slots.
				file2ColumnValues.add(null);
			}

			line = reader.readLine();
			lineNumber++;
		}
		reader.close();

		// The same minimum-width rule applies to file1, using key1_col and the f1 output columns;
		// a shorter line stops the run after closing both the reader and the writer.
		minFile1NumberOfColumns = config.getKey1Col();
		for (int i = 0; i < numberOfOutputColumns; i++) {
			if (config.getOutputSourceFile(i) == MergeFileConfigVariables.SOURCE_COLUMN_FILE1 && config.getOutputSourceColumn(i) > minFile1NumberOfColumns) {
				minFile1NumberOfColumns = config.getOutputSourceColumn(i);
			}
		}

		reader = new BufferedReader(new FileReader(config.getFile1()));
		writer = new FileWriter(config.getOutputFile());
		line = reader.readLine();
		lineNumber = 0;

		while (line != null) {
			// Blank file1 lines produce no output line.
			if (!line.trim().isEmpty()) {
				columns = line.split("\t");
				if (columns.length < minFile1NumberOfColumns) {
					reader.close();
					writer.close();
					throw new RuntimeException("Error occured while processing file1 at line: " + (lineNumber + 1) + "\n" +
																		 "Line: " + line + "\n" +
																		 "Error details: line has fewer than " + minFile1NumberOfColumns + " columns.");
				}
				key1 = columns[config.getKey1Col() - 1];

				file2OutputColumnValues = null;
				// The file1 key is matched against file2 key values by exact string equality; null
				// here means no file2 line matched.
				file2MatchingLineNumbers = key2LineNumbers.get(key1);
				if (file2MatchingLineNumbers != null) {

					file2OutputColumnValues = new HashMap<Integer, StringBuilder>();
					matchedLineColumns = file2ColumnValues.get(file2MatchingLineNumbers.get(0));
					for (int col: file2Columns) {
						firstProcessedColumnData = new StringBuilder(matchedLineColumns.get(col));
						file2OutputColumnValues.put(col, firstProcessedColumnData);
					}

					// In "all" mode, values from further matching lines are appended in file2
					// order, column by column, with the multiple-match delimiter. For example, if
					// key A matches file2 lines whose column 3 holds x and y and the delimiter is
					// a comma, the output for f2,3 becomes x,y.
					if (!config.isOutputFirstMatchOnly() && file2MatchingLineNumbers.size() > 1) {
						for (int i = 1; i < file2MatchingLineNumbers.size(); i++) {
							matchedLineColumns = file2ColumnValues.get(file2MatchingLineNumbers.get(i));
							for (int col: file2Columns) {
								columnValue = file2OutputColumnValues.get(col);
								columnValue.append(config.getMutipleMatchDelimiter()).
														append(matchedLineColumns.get(col));
							}
						}
					}
				}

				// ready to write out the merged line
				outputColumns = new String[numberOfOutputColumns];
				// Output columns follow the order of output_columns. With no file2 match, both
				// file2 columns and fixed-text columns become NA, while file1 columns are still
				// copied.
				for (int i = 0; i < numberOfOutputColumns; i++) {
					if (config.getOutputSourceFile(i) == MergeFileConfigVariables.SOURCE_COLUMN_FILE1) {
						outputColumns[i] = columns[config.getOutputSourceColumn(i) - 1];
					}
					else {
						if (config.getOutputSourceFile(i) == MergeFileConfigVariables.SOURCE_COLUMN_FILE2) {
							if (file2OutputColumnValues == null) {
								outputColumns[i] = "NA";
							}
							else {
								outputColumns[i] = file2OutputColumnValues.get(config.getOutputSourceColumn(i)).toString();
							}
						}
						else {
							if (file2OutputColumnValues == null) {
								outputColumns[i] = "NA";
							}
							else {
								outputColumns[i] = config.getFixedOutputColumn(i);
							}
						}
					}
				}
				// Columns are joined with the output delimiter, with none before the first column
				// or after the last.
				writer.write(outputColumns[0]);
				for (int i = 1; i < outputColumns.length; i++) {
					writer.write(config.getOutputDelimiter() + outputColumns[i]);
				}
				writer.write(LINE_SEPARATOR);
			}

			line = reader.readLine();
			lineNumber++;
		}

		reader.close();
		writer.close();
	}

	/**
	 * Platform line separator that ends each merged output line.
	 */
	public static final String LINE_SEPARATOR = System.lineSeparator();

}
