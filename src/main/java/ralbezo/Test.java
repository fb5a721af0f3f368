/*
 * Turns the pipes in one VCF data line into tabs, splits on tabs and passes the fields to
 * fromVCFTokens, ignoring the result.
 */
package ralbezo;

import util.GetVariantInfoFromVCF;

public class Test {

	public static void main(String[] args) {
		
		String vcfTestLine = "chr4|70568751|.|G|T|59.74|PASS|AC=2;AF=1.00;AN=2;DP=2;ExcessHet=3.0103;FS=0.000;MLEAC=2;MLEAF=1.00;MQ=47.12;QD=29.87;SOR=0.693|GT:AD:DP:GQ:PL|1/1:0,2:2:6:87,6,0";
		String[] tokens = vcfTestLine.replace("|", "\t").split("\t");
		GetVariantInfoFromVCF.Variant.fromVCFTokens(tokens);
		
		int x = 0;

	}

}
