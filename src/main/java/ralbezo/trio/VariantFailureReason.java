/*
 * Tallies why listed variant positions are missing or filtered. Positions from a tab-separated
 * file, header skipped, start as "Abscent". The VCF's FILTER value then replaces that for each
 * matching position. The program prints one line per distinct reason with its count.
 */
package ralbezo.trio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class VariantFailureReason {
	public static void main(String[] args) throws IOException {
		System.out.println("Usage: java -cp Ralbezo.jar ralbezo.trio.VariantFailureReason chr_positions_file filtered_vcf_file");
		if(args.length != 2) {
			System.out.println("Invalid number of arguments, see usage above");
			System.exit(-1);
		}
		Map<String, String> reasonMap = new TreeMap<String, String>();
		BufferedReader reader = new BufferedReader(new FileReader(args[0]));
		String line = reader.readLine(); //skip header
		line = reader.readLine();
		while(line != null) {
			String[] tokens = line.split("\t");
			// Joins the first two columns, e.g. "chr1" and "12345" give "chr1_12345", so a
			// repeated position counts once.
			String key = tokens[0] + "_" + tokens[1];
			reasonMap.put(key, "Abscent");
			line = reader.readLine();
		}
		reader.close();
		System.out.println("" + reasonMap.size() + " Total variant positions");
		reader = new BufferedReader(new FileReader(args[1]));
		line = reader.readLine();
		// An all-header file leaves every position absent.
		while(line != null && line.startsWith("#")) {
			line = reader.readLine();
		}
		while(line != null) {
			String[] tokens = line.split("\t");
			String key = tokens[0] + "_" + tokens[1];
			String reason = reasonMap.get(key);
			// Only positions from the first file are updated. Other VCF records are ignored, and a
			// later record at the same position overwrites an earlier one.
			if(reason != null) { 
				// Column index 6 is the VCF FILTER field, e.g. PASS.
				reasonMap.put(key, tokens[6]);
			}
			line = reader.readLine();
		}
		reader.close();
		Map<String, Integer> reasonCounts = new HashMap<String, Integer>();
		for(String reason : reasonMap.values()) {
			if(reasonCounts.containsKey(reason)) {
				int count = reasonCounts.get(reason);
				reasonCounts.put(reason, ++count);
			} else {
				reasonCounts.put(reason, 1);
			}
		}
		for(Map.Entry<String, Integer> entry : reasonCounts.entrySet()) {
			System.out.println("" + entry.getValue() + " " + entry.getKey());
		}
	}

}
