/*
 * Splits a tab-separated matrix whose rows are samples into two transposed files, one with normal
 * values and one with tumor values. The header holds six metadata names, then tumor residue
 * columns ending in "(T)", then as many normal columns; each data row follows the same layout.
 * Everything is read into memory first. Each output then gets metadata rows followed by one row
 * per residue, with one column per input row.
 */
package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TransformResidueMatrix {

    /**
     * Expects input_file, output_normal and output_tumor in that order; the usage line is printed
     * on every run.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("Usage: java -cp Ralbezo.jar util.TransformResidueMatrix input_file output_normal output_tumor");
        if (args.length != 3) {
            throw new RuntimeException("Invalid number of commad line arguments passed. See usage.");
        }
        
        // These sizes are only initial capacities; the lists grow as needed.
        ArrayList<String[]> metaData = new ArrayList<String[]>(600);
        ArrayList<String> residueNames = new ArrayList<String>(150000);
        ArrayList<float[]> normalData = new ArrayList<float[]>(600);
        ArrayList<float[]> tumorData = new ArrayList<float[]>(600);
        
        BufferedReader reader = new BufferedReader(new FileReader(args[0]));
        String line = reader.readLine();
        String[] columns = line.split("\t");
        boolean done = false;
        int index = META_COLUMNS;
        // Scans the header from the first residue column and stops at the first name without the
        // "(T)" suffix. Each name is stored without its last three characters.
        while (!done) {
            if (columns[index].endsWith("(T)")) {
                residueNames.add(columns[index].substring(0, columns[index].length()-3));
            }
            else {
                done = true;
            }
            index++;
        }
        
        line = reader.readLine();
        int lineNumber = 2;
        while (line != null) {
            String[] tokens = line.split("\t");
            String[] meta = new String[META_COLUMNS];
            for (int i = 0; i < meta.length; i++) {
                meta[i] = tokens[i];
            }
            metaData.add(meta);
            // Normal columns are located purely by offset. With 3 residues, tumor values come from
            // 0-based columns 6 to 8 and normal values from 9 to 11; normal header names are never
            // read.
            float[] tumorPortion = new float[residueNames.size()];
            float[] normalPortion = new float[residueNames.size()];
            int tumorIndex = META_COLUMNS;
            int normalIndex = tumorIndex + residueNames.size();
            for (int i = 0; i < residueNames.size(); i++) {
                try {
                    tumorPortion[i] = (float) Double.parseDouble(tokens[tumorIndex]);
                }
                catch (RuntimeException re) {
                    System.err.println("Error at line "+lineNumber+" column "+(tumorIndex+1));
                    throw re;
                }
                try {
                    normalPortion[i] = (float) Double.parseDouble(tokens[normalIndex]);
                }
                catch (RuntimeException re) {
                    System.err.println("Error at line "+lineNumber+" column "+(normalIndex+1));
                    throw re;
                }
                tumorIndex++;
                normalIndex++;
            }
            tumorData.add(tumorPortion);
            normalData.add(normalPortion);
            line = reader.readLine();
            lineNumber++;
        }
        reader.close();
        
        FileWriter normalWriter = new FileWriter(args[1]);
        // The normal output uses metadata column 2 as the sample id, and the tumor output uses
        // column 1.
        writeMetaData(normalWriter, columns, metaData, NORMAL_ID_COL);
        writeResidueData(normalWriter, residueNames, normalData);
        normalWriter.close();

        FileWriter tumorWriter = new FileWriter(args[2]);
        writeMetaData(tumorWriter, columns, metaData, TUMOR_ID_COL);
        writeResidueData(tumorWriter, residueNames, tumorData);
        tumorWriter.close();
    }
    
    /**
     * The first row is Sample_id followed by each input row's id. Every other metadata column then
     * becomes one row headed by its header name, skipping the id column.
     */
    private static void writeMetaData(FileWriter writer, String[] columns, ArrayList<String[]> metaData, int sampleIdCol) throws IOException {
        writer.write("Sample_id");
        for (int i = 0; i < metaData.size(); i++) {
            writer.write("\t"+metaData.get(i)[sampleIdCol]);
        }
        writer.write(LINE_SEPARATOR);
        
        for (int i = 0; i < META_COLUMNS; i++) {
            if (i != sampleIdCol) {
                writer.write(columns[i]);
                for (int j = 0; j < metaData.size(); j++) {
                    writer.write("\t" + metaData.get(j)[i]);
                }
                writer.write(LINE_SEPARATOR);
            }
        }
    }

    /**
     * Transposes the data so each residue becomes a row and each input row a column, with values
     * printed by float-to-string conversion.
     */
    private static void writeResidueData(FileWriter writer, ArrayList<String> residueNames, ArrayList<float[]> residueData) throws IOException {
        for (int i = 0; i < residueNames.size(); i++) {
            writer.write(residueNames.get(i));
            for (int j = 0; j < residueData.size(); j++) {
                writer.write("\t" + residueData.get(j)[i]);
            }
            writer.write(LINE_SEPARATOR);
        }
    }
    
    public static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Number of leading metadata columns in both the header and the data rows.
     */
    public static final int META_COLUMNS = 6;
    public static final int TUMOR_ID_COL = 1;
    public static final int NORMAL_ID_COL = 2;

}
