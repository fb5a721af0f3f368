/*
 * Splits a genotype string on '/' or '|' and prints each part, here "0" then "1".
 */
package ralbezo.trio;

import java.io.IOException;

public class Test {

	public static void main(String[] args) throws IOException {
		String CIGAR = "90M43S";
		String GT = "0/1";
		String[] split = GT.split("/|\\|");
		for(String s : split)
			System.out.println(s);
		
	}
}
