/*
 * Wraps a java.util.Properties set, either read from a file or passed in, and offers getters that
 * convert and validate one property each. Failures throw a RuntimeException whose message names
 * the property and, for absent ones, the properties file. Most getters funnel through the
 * four-argument getString, which checks presence, optionally trims and rejects empty values. The
 * typed getters then parse, range-check or match against a list of allowed values. Static verify
 * methods check files, folders and integers and can also be used without an instance.
 */
package util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class PropertiesFileHandler {

    /**
     * Checks that the file exists and is readable before loading it; fileName is kept only for
     * error messages.
     */
    public PropertiesFileHandler(String fileName) throws IOException {
        this.fileName = fileName;
        verifyInputFile(fileName, "properties");
        properties = new Properties();
        FileReader reader = new FileReader(fileName);
        properties.load(reader);
        reader.close();
    }


    /**
     * Uses the given Properties object as is, without touching the file system.
     */
    public PropertiesFileHandler(Properties properties, String fileName) {
        this.fileName = fileName;
        this.properties = properties;
    }


    /**
     * Defaults: the property is mandatory, must not be empty, and is trimmed.
     */
    public String getString(String propertyName) {
        return getString(propertyName, true, false);
    }


    public String getString(String propertyName, boolean mandatory, boolean canBeEmpty) {
        return getString(propertyName, mandatory, canBeEmpty, true);
    }


    /**
     * A missing mandatory property throws; a missing optional one returns null. Trimming runs
     * before the empty check, so a value of only spaces counts as empty when trim is true.
     */
    public String getString(String propertyName, boolean mandatory, boolean canBeEmpty, boolean trim) {
        String value = properties.getProperty(propertyName);
        if (mandatory && value == null) {
            throw new RuntimeException("Property '" + propertyName + "' could not be found in properties file " + fileName);
        }
        if (value != null) {
            if (trim) {
                value = value.trim();
            }
            if (!canBeEmpty && value.length() == 0) {
                throw new RuntimeException("Property '" + propertyName + "' cannot be empty");
            }
        }
        return value;
    }


    public ArrayList<String> getPropertyNames(String propertyNamePrefix) {
        return getPropertyNames(propertyNamePrefix, 0, Integer.MAX_VALUE);
    }


    /**
     * Collects every property name that starts with the prefix, in the unspecified iteration order
     * of the name set. It throws unless the count lies within minExpected..maxExpected inclusive.
     * An empty prefix matches every name.
     */
    public ArrayList<String> getPropertyNames(String propertyNamePrefix, int minExpected, int maxExpected) {
        ArrayList<String> propertyNames = new ArrayList<>();
        for (String property: properties.stringPropertyNames()) {
            if (property.startsWith(propertyNamePrefix)) {
                propertyNames.add(property);
            }
        }
        if (propertyNames.size() >= minExpected && propertyNames.size() <= maxExpected) {
            return propertyNames;
        }
        else {
            throw new RuntimeException("The number of properties with prefix'" + propertyNamePrefix + "' is different from the expercted range.\n" + 
                                       "Expected range: " + minExpected + "-" + maxExpected + " properties\n" +
                                       "Found: " + propertyNames.size() + " properties");
        }
    }


    public String getDelimiter(String propertyName) {
        return getDelimiter(propertyName, true, false);
    }


    /**
     * Delimiters are read without trimming, so a tab or space value is kept intact.
     */
    public String getDelimiter(String propertyName, boolean mandatory, boolean canBeEmpty) {
        return getString(propertyName, mandatory, canBeEmpty, false);
    }


    /**
     * Returns the zero-based position of the required value in possibleValues, found by exact,
     * case-sensitive match.
     */
    public int getStringIndex(String propertyName, String[] possibleValues) {
        String strValue = getString(propertyName);
        return getIndex(propertyName, strValue, possibleValues);
    }


    /**
     * Splits the value using seperator as a regular expression, trims each token and checks it
     * against possibleValues, so with seperator "," the value "A, B" gives ["A", "B"].
     * minimumExpected matters only when it is zero, where an empty value is accepted.
     */
    public String[] getSeperatedStrings(String propertyName, String[] possibleValues, String seperator, int minimumExpected, 
                                        boolean mandatory, boolean redundantAllowed) {
        String seperatedStrings = getString(propertyName, mandatory, minimumExpected == 0);
        if (seperatedStrings != null) {
            String[] tokens = seperatedStrings.split(seperator);
            // Splitting an empty or blank string yields one blank token, which is treated here as
            // no values.
            if (minimumExpected == 0 && tokens.length == 1 && tokens[0].trim().length() == 0) {
                return new String[0];
            }
            Set<Integer> tokensIndices = new HashSet<>();
            for (int i = 0; i < tokens.length; i++) {
                tokens[i] = tokens[i].trim();
                int index = getIndex(propertyName, tokens[i], possibleValues);
                // Duplicates are detected by their index in possibleValues, so two tokens count as
                // the same only if they match the same allowed entry after trimming.
                if (!redundantAllowed) {
                    if (tokensIndices.contains(index)) {
                        throw new RuntimeException("Redundant value '" + tokens[i] + "' found in property '" + propertyName + "'");
                    }
                    tokensIndices.add(index);
                }
            }
            return tokens;
        }
        else {
            // A missing optional property also gives an empty array.
            return new String[0];
        }
    }
    

    /**
     * The path must exist and be readable.
     */
    public String getInputFile(String propertyName) {
        String value = getString(propertyName);
        verifyInputFile(value, propertyName);
        return value;
    }


    /**
     * The path must be creatable or, if it already exists, writable.
     */
    public String getOutputFile(String propertyName) {
        String value = getString(propertyName);
        verifyOutputFile(value, propertyName);
        return value;
    }
    

    public String getInputFolder(String propertyName) {
        String value = getString(propertyName);
        verifyInputFolder(value, propertyName);
        return value;
    }


    public int getInteger(String propertyName) {
        return getInteger(propertyName, Integer.MIN_VALUE, Integer.MAX_VALUE, true, -1);
    }


    /**
     * For an optional property an empty value is allowed and, like a missing one, returns
     * defaultValue. For a mandatory one, a missing or empty value throws in getString. Bounds are
     * inclusive.
     */
    public int getInteger(String propertyName, int min, int max, boolean mandatory, int defaultValue) {
        String strValue = getString(propertyName, mandatory, !mandatory);
        if (!mandatory && (strValue == null || strValue.isEmpty())) {
            return defaultValue;
        }
        return verifyInteger(propertyName, strValue, min, max);
    }


    public float getFloat(String propertyName) {
        // Float.MIN_VALUE is the smallest positive float, so this overload rejects zero and
        // negative values.
        return getFloat(propertyName, Float.MIN_VALUE, Float.MAX_VALUE, true);
    }


    /**
     * Reads the value as required and non-empty, parses it as a double narrowed to float, and
     * throws when the result falls outside min..max inclusive.
     */
    public float getFloat(String propertyName, float min, float max, boolean mandatory) {
        String strValue = getString(propertyName, true, false);
        float value = 0f;
        try {
            value = (float) Double.parseDouble(strValue);
            if (value < min) {
                throw new RuntimeException(getFloatException(propertyName, strValue, min, max));
            }
            if (value > max) {
                throw new RuntimeException(getFloatException(propertyName, strValue, min, max));
            }
            return value;
        }
        catch (NumberFormatException nfe) {
            throw new RuntimeException(getFloatException(propertyName, strValue, min, max));
        }
    }


    public Properties getProperties() {
        return properties;
    }


    /**
     * Checks that exactly one argument was given and that it names an existing, readable path.
     */
    public static void verifyInputArgumentAsPropertiesFile(String toolName, String[] args) {
        if (args.length != 1) {
            throw new RuntimeException("Invalid number of arguments: " + toolName + " expects exactly one argument: " + PROPERTIES_ARG_NAME);
        }
        File file = new File(args[0]);
        if (!file.exists()) {
            throw new RuntimeException("Cannont find properties file: " + args[0]);
        }
        if (!file.canRead()) {
            throw new RuntimeException("No read access to properties file: " + args[0]);
        }
    }


    /**
     * The range exceptions thrown inside the try are not NumberFormatExceptions, so they pass the
     * catch unchanged; only unparsable text is reported through the catch.
     */
    public static int verifyInteger(String propertyName, String strValue, int min, int max) {
        int value = 0;
        try {
            value = Integer.parseInt(strValue);
            if (value < min) {
                throw new RuntimeException(getIntegerException(propertyName, strValue, min, max));
            }
            if (value > max) {
                throw new RuntimeException(getIntegerException(propertyName, strValue, min, max));
            }
            return value;
        }
        catch (NumberFormatException nfe) {
            throw new RuntimeException(getIntegerException(propertyName, strValue, min, max));
        }
    }


    public static void verifyInputFile(String filePath, String propertyName) {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new RuntimeException("Cannont find " + propertyName + " file: " + filePath);
        }
        if (!file.canRead()) {
            throw new RuntimeException("No read access to " + propertyName + " file: " + filePath);
        }
    }


    /**
     * For a path that does not exist yet, creates an empty file and deletes it again to show it
     * can be written. An existing file is only checked with canWrite and is never truncated.
     */
    public static void verifyOutputFile(String filePath, String propertyName) {
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                FileWriter writer = new FileWriter(file);
                writer.close();
                file.delete();
            }
            catch (IOException ex) {
                throw new RuntimeException("Cannot create " + propertyName + " file at: " + filePath);
            }
        }
        else {
            if (!file.canWrite()) {
                throw new RuntimeException("No write access to " + propertyName + " file: " + filePath);
            }
        }
    }


    /**
     * Checks existence, then read access, then that the path is a directory, so the first failing
     * check decides the message.
     */
    public static void verifyInputFolder(String folderPath, String propertyName) {
        File file = new File(folderPath);
        if (!file.exists()) {
            throw new RuntimeException("Cannont find " + propertyName + " folder: " + folderPath);
        }
        if (!file.canRead()) {
            throw new RuntimeException("No read access to " + propertyName + " folder: " + folderPath);
        }
        if (!file.isDirectory()) {
            throw new RuntimeException("Property " + propertyName + " with value " + folderPath + " doesn't represent a folder path.");
        }
    }


    /**
     * Linear search that returns the first matching index and throws for a value not in the list.
     */
    private static int getIndex(String propertyName, String strValue, String[] possibleValues) {
        int index = -1;
        for (int i = 0; i < possibleValues.length && index == -1; i++) {
            if (strValue.equals(possibleValues[i])) {
                index = i;
            }
        }
        if (index == -1) {
            throw new RuntimeException("Invalid property value '" + strValue + "' found for property '" + propertyName + "'");
        }
        return index;
    }


    /**
     * Picks the message wording from which bounds sit at the int extremes; for min 1 and max
     * Integer.MAX_VALUE it says "no less than 1".
     */
    private static String getIntegerException(String propertyName, String value, int min, int max) {
        String strException = null;
        if (min > Integer.MIN_VALUE && max < Integer.MAX_VALUE) {
            strException = "Invalid property value '" + value + "' found for property '" + propertyName + "' " + 
                           "Value must be an integer number between " + min + " and " + max;
        }
        else if (min == Integer.MIN_VALUE) {
            strException = "Invalid property value '" + value + "' found for property '" + propertyName + "' " + 
                           "Value must be an integer number no greater than " + max;
        }
        else if (max == Integer.MAX_VALUE) {
            strException = "Invalid property value '" + value + "' found for property '" + propertyName + "' " + 
                           "Value must be an integer number no less than " + min;
        }
        else {
            strException = "Invalid property value '" + value + "' found for property '" + propertyName + "' " + 
                           "Value must be an integer number";
        }
        return strException;
    }


    /**
     * Chooses wording the same way as the integer variant, but the open lower bound is
     * -Float.MAX_VALUE; for min 0 and max 1 it says "between 0.0 and 1.0".
     */
    private static String getFloatException(String propertyName, String value, float min, float max) {
        String strException = null;
        if (min > -Float.MAX_VALUE && max < Float.MAX_VALUE) {
            strException = "Invalid property value '" + value + "' found for property '" + propertyName + "' " + 
                           "Value must be a real number between " + min + " and " + max;
        }
        else if (min == -Float.MAX_VALUE) {
            strException = "Invalid property value '" + value + "' found for property '" + propertyName + "' " + 
                           "Value must be a real number no greater than " + max;
        }
        else if (max == Float.MAX_VALUE) {
            strException = "Invalid property value '" + value + "' found for property '" + propertyName + "' " + 
                           "Value must be a real number no less than " + min;
        }
        else {
            strException = "Invalid property value '" + value + "' found for property '" + propertyName + "' " + 
                           "Value must be a real number";
        }
        return strException;
    }


    /**
     * Name of the source file, used only in error messages; with the Properties constructor it can
     * be any label.
     */
    protected String fileName;
    protected Properties properties;

    /**
     * Argument name shown in the argument-count error of verifyInputArgumentAsPropertiesFile.
     */
    public static final String PROPERTIES_ARG_NAME = "properties_file";

}
