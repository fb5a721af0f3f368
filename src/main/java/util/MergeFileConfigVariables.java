/*
 * Holds the runtime settings for MergeFileColumns, read from a properties file whose values can be
 * replaced by name=value command-line arguments. The constructor applies the overrides, parses and
 * checks every setting in initVariables, and only then rejects property names outside the known
 * set. The output_columns setting becomes three parallel arrays indexed by output position (source
 * kind, source column number and fixed text), which the index-checked getters expose.
 */
package util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MergeFileConfigVariables {
	private String file1, file2, outputFile;
	private int key1Col;
	private int key2Col;
	private boolean outputFirstMatchOnly;
	/**
	 * Read only when output_matches is not "first"; otherwise it stays null.
	 */
	private String mutipleMatchDelimiter;
	private int outputColumnCount;
	/**
	 * Holds one SOURCE_COLUMN_ code per output position; outputColumns holds the 1-based source
	 * column for file positions and fixedOutputColumns holds the text for fixed positions, with
	 * the unused slot left at 0 or null.
	 */
	private int[] outputColumnSources;
	private int[] outputColumns;
	private String[] fixedOutputColumns;
	private String outputDelimiter;
	
	private Set<String> knownArgumentNames;
	
	/**
	 * inputArguments[0] is the properties file path. Each later argument is split at its first
	 * "=", so a value may itself contain "=", while a missing "=" or an empty name is rejected.
	 * Overrides replace or add properties before any setting is read.
	 */
	public MergeFileConfigVariables(String[] inputArguments) throws IOException {
		int i, j;
		String argument, name, value;
		
		PropertiesFileHandler propertiesHandler = new PropertiesFileHandler(inputArguments[0]);
		
		for (i = 1; i < inputArguments.length; i++) {
			argument = inputArguments[i];
			j = argument.indexOf("=");
			if (j < 1) {
				throw new IllegalArgumentException("Invalid command line argument: " + argument + "\nExpected: property_name=property_value");
			}
			name = argument.substring(0, j);
			value = argument.substring(j + 1);
			propertiesHandler.properties.setProperty(name, value);
		}
		initVariables(propertiesHandler);

		// Any property name not in this set, whether from the file or the command line, makes
		// construction throw IllegalArgumentException.
		knownArgumentNames = new HashSet<String>();
		knownArgumentNames.add(FILE1);
		knownArgumentNames.add(FILE2);
		knownArgumentNames.add(OUTPUT_FILE);
		knownArgumentNames.add(KEY1_COL);
		knownArgumentNames.add(KEY2_COL);
		knownArgumentNames.add(OUTPUT_MATCHES);
		knownArgumentNames.add(MULTIPLE_MATCHES_DELIMITER);
		knownArgumentNames.add(OUTPUT_COLUMNS);
		knownArgumentNames.add(COLUMN_OUTPUT_DELIMITER);
		// check for unknown property names
		for (String property: propertiesHandler.properties.stringPropertyNames()) {
			if (!knownArgumentNames.contains(property)) {
				throw new IllegalArgumentException("Unknown property name found in the properties_file or the command line arguments: " + property);
			}
		}
	}
	
	private void initVariables(PropertiesFileHandler propertiesHandler) {
		String[] outputColumnsAsStrings, columnTokens;
		String column;
		
		file1 = propertiesHandler.getInputFile(FILE1);
		file2 = propertiesHandler.getInputFile(FILE2);
		outputFile = propertiesHandler.getOutputFile(OUTPUT_FILE);
		key1Col = propertiesHandler.getInteger(KEY1_COL, 1, 10000, true, -1);
		key2Col = propertiesHandler.getInteger(KEY2_COL, 1, 10000, true, -1);
		// True exactly when the output_matches value is found at index 0 of OUTPUT_MATCHES_VALUES,
		// that is "first".
		outputFirstMatchOnly = propertiesHandler.getStringIndex(OUTPUT_MATCHES, OUTPUT_MATCHES_VALUES) == OUTPUT_MATCHES_VALUE_FIRST;
		if (!outputFirstMatchOnly) {
			// The delimiter is read only in "all" mode, so in first-only mode it is neither read
			// nor checked here.
			mutipleMatchDelimiter = propertiesHandler.getDelimiter(MULTIPLE_MATCHES_DELIMITER);
		}
		
		// Now, let's parse the output columns property
		outputColumnsAsStrings = propertiesHandler.getString(OUTPUT_COLUMNS).split(";");
		outputColumnCount = outputColumnsAsStrings.length;
		outputColumnSources = new int[outputColumnCount];
		outputColumns = new int[outputColumnCount];
		fixedOutputColumns = new String[outputColumnCount];
		for (int i = 0; i < outputColumnCount; i++) {
			column = outputColumnsAsStrings[i];
			columnTokens = column.split(",");
			if (columnTokens.length == 2) {
				// Determine the file which this column comes from
				if (columnTokens[0].equals(OUTPUT_SOURCE_FILE1)) {
					outputColumnSources[i] = SOURCE_COLUMN_FILE1;
				}
				else {
					if (columnTokens[0].equals(OUTPUT_SOURCE_FILE2)) {
						outputColumnSources[i] = SOURCE_COLUMN_FILE2;
					}
					else {
						throw new RuntimeException("Unknown column file source '" + columnTokens[0] + "' found in property " + OUTPUT_COLUMNS);
					}
				}
				// Determine the column number in the source file
				try {
					// Values below 1 are rejected because the caller subtracts 1 to index the
					// split line; the RuntimeException thrown for them is not a
					// NumberFormatException, so it passes through the catch unchanged.
					outputColumns[i] = Integer.parseInt(columnTokens[1]);
					if (outputColumns[i] < 1) {
						throw new RuntimeException("Invalid column number " + columnTokens[1] + " found in property " + OUTPUT_COLUMNS + "\n" + "Expected: a positive integer");
					}
				}
				catch (NumberFormatException nfe) {
					throw new RuntimeException("Invalid column number " + columnTokens[1] + " found in property " + OUTPUT_COLUMNS + "\n" + "Expected: a positive integer");
				}
			}
			else {
				// A single token has no comma, so fixed text can't contain one; three or more
				// comma-separated parts are rejected.
				if (columnTokens.length == 1) {
					outputColumnSources[i] = SOURCE_COLUMN_FIXED_VALUE;
					fixedOutputColumns[i] = column;
				}
				else {
					throw new RuntimeException("Invalid column value '" + column + "' found in property " + OUTPUT_COLUMNS);
				}
			}
		}
		
		outputDelimiter = propertiesHandler.getDelimiter(COLUMN_OUTPUT_DELIMITER);

	}
	
	public String getFile1() {
		return file1;
	}

	public String getFile2() {
		return file2;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public int getKey1Col() {
		return key1Col;
	}

	public int getKey2Col() {
		return key2Col;
	}

	public int getOutputColumnCount() {
		return outputColumnCount;
	}

	/**
	 * column is the 0-based output position; anything outside 0 to outputColumnCount - 1 throws,
	 * and the two other positional getters apply the same check.
	 */
	public int getOutputSourceFile(int column) {
		if (column >= outputColumnCount || column <= -1) {
			throw new RuntimeException("Unexpected program behavior when calling getOutputSourceFile\n" +
																 "Column value found: " + column + "\n" +
																 "Expected: an integer between 0 and " + (outputColumnCount - 1));
		}
		return outputColumnSources[column];
	}

	public int getOutputSourceColumn(int column) {
		if (column >= outputColumnCount || column <= -1) {
			throw new RuntimeException("Unexpected program behavior when calling getOutputSourceColumn\n" +
																 "Column value found: " + column + "\n" +
																 "Expected: an integer between 0 and " + (outputColumnCount - 1));
		}
		return outputColumns[column];
	}

	/**
	 * Returns null for positions whose value comes from a file.
	 */
	public String getFixedOutputColumn(int column) {
		if (column >= outputColumnCount || column <= -1) {
			throw new RuntimeException("Unexpected program behavior when calling getFixedOutputColumn\n" +
																 "Column value found: " + column + "\n" +
																 "Expected: an integer between 0 and " + (outputColumnCount - 1));
		}
		return fixedOutputColumns[column];
	}

	public boolean isOutputFirstMatchOnly() {
		return outputFirstMatchOnly;
	}

	public String getMutipleMatchDelimiter() {
		return mutipleMatchDelimiter;
	}

	public String getOutputDelimiter() {
		return outputDelimiter;
	}

	/**
	 * Allowed output_matches values; their order fixes the index codes OUTPUT_MATCHES_VALUE_FIRST
	 * and OUTPUT_MATCHES_VALUE_ALL.
	 */
	public static final String[] OUTPUT_MATCHES_VALUES = { "first", "all" };
	public static final String OUTPUT_SOURCE_FILE1 = "f1";
	public static final String OUTPUT_SOURCE_FILE2 = "f2";

	/**
	 * Property names accepted in the properties file and on the command line; each one is
	 * registered in knownArgumentNames.
	 */
	public static final String FILE1 = "file1";
	public static final String FILE2 = "file2";
	public static final String OUTPUT_FILE = "output_file";
	public static final String KEY1_COL = "key1_col";
	public static final String KEY2_COL = "key2_col";
	public static final String OUTPUT_MATCHES = "output_matches";
	public static final String MULTIPLE_MATCHES_DELIMITER = "mutiple_matches_delimiter";
	public static final String OUTPUT_COLUMNS = "output_columns";
	public static final String COLUMN_OUTPUT_DELIMITER = "column_output_delimiter";

	/**
	 * Source codes stored in outputColumnSources and compared by MergeFileColumns when it fills
	 * each output column.
	 */
	public static final int SOURCE_COLUMN_FIXED_VALUE = 0;
	public static final int SOURCE_COLUMN_FILE1 = 1;
	public static final int SOURCE_COLUMN_FILE2 = 2;

	public static final int OUTPUT_MATCHES_VALUE_FIRST = 0;
	public static final int OUTPUT_MATCHES_VALUE_ALL = 1;

}
