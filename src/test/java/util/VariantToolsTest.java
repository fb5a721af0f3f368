/*
 * Runs the VCF and variant-list tools through main on files written to a temporary folder,
 * checking each output file line by line. For MergeFileColumns it also checks the error raised on
 * a bad property. The vcf and record helpers build single-sample VCFs whose chr1 records carry a
 * 0/1 genotype and a given AD, and annovar builds the variant lines ResidueToolsTest also uses.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The VCF and variant-list tools of util, run through their main
 */
public class VariantToolsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static final String HEADER = "Gene\tChr\tPos\tRef\tAlt";

	private String out(String name)
	{
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * The sample name becomes both the header's sample column and the file name, name.vcf.
	 */
	private String vcf(String name, String... records) throws Exception
	{
		String[] lines = new String[records.length + 2];
		lines[0] = "##fileformat=VCFv4.1";
		lines[1] = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + name;
		for (int i = 0; i < records.length; i++) lines[i + 2] = records[i];
		return TestData.write(tmp.getRoot(), name + ".vcf", lines);
	}

	private static String record(int pos, String ref, String alt, String filter, String ad)
	{
		return "chr1\t" + pos + "\t.\t" + ref + "\t" + alt + "\t50\t" + filter + "\t.\tGT:AD\t0/1:" + ad;
	}

	@Test
	public void getVariantInfoFromVCFMatchesDeletionsSecondAllelesAndPassRecordsOnly() throws Exception
	{
		File dir = tmp.getRoot();
		// G5 and G6: the second and third alleles of ATG at 500 delete its G and insert a T after it
		String list = TestData.write(dir, "list.txt", HEADER, "G1\tchr1\t100\tA\tG", "G2\tchr1\t201\tTG\t-",
				"G3\tchr1\t300\tC\tT", "G4\tchr1\t400\tG\tC", "G5\tchr1\t502\tG\t-", "G6\tchr1\t502\t-\tT");
		// S2's path is a folder, not a VCF file
		String samples = TestData.write(dir, "samples.txt", "S1\t" + vcf("S1", record(100, "A", "G", "PASS", "6,4"),
				record(200, "ATG", "A", "PASS", "8,2"), record(300, "C", "G,T", "PASS", "2,3,5"),
				record(400, "G", "C", "LowQual", "1,9"), record(500, "ATG", "A,AT,ATGT", "PASS", "1,2,3,4")), "S2\t" + dir.getPath());
		// AD counts are ref first, then each alt in order. G1 is 4/(6+4) = 0.4, and G2's deletion
		// at 201 matches ATG>A at 200 for 2/10. G3 takes T, the second alt, for 5/10, while G5 and
		// G6 take the AT and ATGT alts for 3/10 and 4/10. G4's LowQual record counts as 0, and S2,
		// a folder, is NA.
		GetVariantInfoFromVCF.main(new String[] {list, "5", samples, out("vaf.txt"), "VAF"});
		assertEquals(Arrays.asList(HEADER + "\tS1\tS2", "G1\tchr1\t100\tA\tG\t0.4\tNA", "G2\tchr1\t201\tTG\t-\t0.2\tNA",
				"G3\tchr1\t300\tC\tT\t0.5\tNA", "G4\tchr1\t400\tG\tC\t0\tNA", "G5\tchr1\t502\tG\t-\t0.3\tNA",
				"G6\tchr1\t502\t-\tT\t0.4\tNA"), TestData.read(out("vaf.txt")));
		// depths writes the AD sum then the alt depth, e.g. 1+2+3+4 = 10 for G5. The sixth
		// argument - fills only G4's filtered record, while S2 still gets NA,NA.
		GetVariantInfoFromVCF.main(new String[] {list, "5", samples, out("depths.txt"), "depths", "-"});
		assertEquals(Arrays.asList(HEADER + "\tS1\tS2", "G1\tchr1\t100\tA\tG\t10,4\tNA,NA", "G2\tchr1\t201\tTG\t-\t10,2\tNA,NA",
				"G3\tchr1\t300\tC\tT\t10,5\tNA,NA", "G4\tchr1\t400\tG\tC\t-\tNA,NA", "G5\tchr1\t502\tG\t-\t10,3\tNA,NA",
				"G6\tchr1\t502\t-\tT\t10,4\tNA,NA"), TestData.read(out("depths.txt")));
	}

	@Test
	public void makePseudoVCFWritesTheFirstPassRecordOfEachResidue() throws Exception
	{
		File dir = tmp.getRoot();
		String residues = TestData.write(dir, "res.txt", HEADER, "G1\tchr1\t100\tA\tG", "G2\tchr1\t201\tTG\t-");
		String s1 = vcf("S1", record(100, "A", "G", "LowQual", "5,5"), record(200, "ATG", "A", "PASS", "8,2"));
		String s2 = vcf("S2", record(100, "A", "G", "PASS", "6,4"), record(500, "C", "T", "PASS", "6,4"));
		String samples = TestData.write(dir, "samples.txt", "S1\t" + s1, "S2\t" + s2);
		// G1's record comes from S2 because S1's record at 100 is LowQual, G2's comes from S1, and
		// S2's 500 record matches no residue. The header names only S1, and S1's record is written
		// first.
		MakePseudoVCF.main(new String[] {residues, samples, out("pseudo.vcf")});
		assertEquals(Arrays.asList("##CustomDescriptionTag=This is a pseudo VCF file", "##fileformat=VCFv4.1",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1", record(200, "ATG", "A", "PASS", "8,2"),
				record(100, "A", "G", "PASS", "6,4")), TestData.read(out("pseudo.vcf")));
	}

	/**
	 * Fields are a line id, the variant type, the gene, a colon-joined string ending in p.G12D,
	 * chromosome, start and end (both pos), ref and alt.
	 */
	static String annovar(String type, String gene, String chr, int pos, String ref, String alt)
	{
		return "line1\t" + type + "\t" + gene + "\t" + gene + ":NM_1:exon2:c.X:p.G12D,\t" + chr + "\t" + pos + "\t" + pos
				+ "\t" + ref + "\t" + alt;
	}

	@Test
	public void createVariantListKeepsVariantsSharedByBothFilesOfAPair() throws Exception
	{
		File dir = tmp.getRoot();
		String kras = annovar("nonsynonymous SNV", "KRAS", "chr12", 100, "G", "A");
		String syn = annovar("synonymous SNV", "GENE2", "chr1", 50, "C", "T");
		String tp53 = annovar("stopgain", "TP53", "chr17", 300, "C", "T");
		String a1 = TestData.write(dir, "a1.txt", kras, syn, annovar("nonsynonymous SNV", "-", "chr1", 70, "A", "G"),
				annovar("nonsynonymous SNV", "BRAF", "chr7", 200, "T", "A"));
		String a2 = TestData.write(dir, "a2.txt", syn, kras, annovar("nonsynonymous SNV", "-", "chr1", 70, "A", "G"));
		String b = TestData.write(dir, "b.txt", tp53);
		String input = TestData.write(dir, "in.txt", "#id\tname\tpath", "T1\tcaseA\t" + a1, "N1\tcaseA\t" + a2,
				"T2\tcaseB\t" + b, "N2\tcaseB\t" + b);
		// Rows are paired by the name column. For caseA only KRAS is in both a1 and a2, so BRAF
		// (a1 only) is dropped, as are the gene named - and the synonymous line. caseB lists b.txt
		// twice, so TP53 is kept. include_synonymous adds GENE2 as the first row.
		CreateVariantList.main(new String[] {input, out("list.txt")});
		assertEquals(Arrays.asList("KRAS\tchr12\t100\tG\tA\tG12D\tnonsynonymous SNV", "TP53\tchr17\t300\tC\tT\tG12D\tstopgain"),
				TestData.read(out("list.txt")));
		CreateVariantList.main(new String[] {input, out("list.txt"), "include_synonymous"});
		assertEquals("GENE2\tchr1\t50\tC\tT\tG12D\tsynonymous SNV", TestData.read(out("list.txt")).get(0));
	}

	/**
	 * Builds a 14-field tab line with the given id and allele, a missense_variant consequence, and
	 * the key=value extra field last.
	 */
	private static String vep(String id, String allele, String extra)
	{
		return id + "\tloc\t" + allele + "\tENSG\tENST\tTranscript\tmissense_variant\t-\t-\t-\t-\t-\t-\t" + extra;
	}

	@Test
	public void mergeVEPResultsKeepsTheMostSevereImpactAndLowestSift() throws Exception
	{
		File dir = tmp.getRoot();
		String vepFile = TestData.write(dir, "vep.txt", "#Uploaded_variation",
				vep("chr1_100_A/G", "G", "IMPACT=LOW;SIFT=tolerated(0.3)"),
				vep("chr1_100_A/G", "G", "IMPACT=MODERATE;SIFT=deleterious(0.01)"),
				vep("chr1_100_A/G", "G", "IMPACT=MODIFIER;SIFT=tolerated(0.5)"),
				vep("chr1_201_TG/-", "-", "IMPACT=HIGH"), vep("chr1_301_-/TT", "TT", "IMPACT=MODIFIER"));
		String file1 = TestData.write(dir, "f1.txt", "#meta", HEADER, "G1\tchr1\t100\tA\tG", "G2\tchr1\t201\tTG\t-",
				"G3\tchr1\t300\t-\tTT", "G4\tchr1\t400\tC\tT");
		// chr1_100_A/G has LOW, MODERATE and MODIFIER rows; MODERATE and the lowest SIFT score,
		// 0.01, are kept. The insertion at 300 matches the id chr1_301_-/TT, one position past it.
		// Rows without SIFT give Not evaluated, G4 with no VEP line gives NA twice, and #meta is
		// widened for the two new columns.
		MergeVEPResults.main(new String[] {file1, "6", vepFile, out("merged.txt")});
		assertEquals(Arrays.asList("#meta\t#meta\t#meta", HEADER + "\tVEP_IMPACT\tSIFT",
				"G1\tchr1\t100\tA\tG\tMODERATE\tdeleterious(0.01)", "G2\tchr1\t201\tTG\t-\tHIGH\tNot evaluated",
				"G3\tchr1\t300\t-\tTT\tMODIFIER\tNot evaluated", "G4\tchr1\t400\tC\tT\tNA\tNA"), TestData.read(out("merged.txt")));
	}

	@Test
	public void mergeFileColumnsRunsFromTheTemplate() throws Exception
	{
		File dir = tmp.getRoot();
		String file1 = TestData.write(dir, "f1.txt", "k1\ta", "", "k2\tb", "k3\tc");
		String file2 = TestData.write(dir, "f2.txt", "x1\tk1", "x2\tk1", "y\tk2");
		String template = "src/main/resources/util/MergeFileColumns.properties";
		String[] args = {template, "file1=" + file1, "file2=" + file2, "output_file=" + out("out.txt"), "key2_col=2"};
		// key2_col=2 keys file2 on its second column. The empty line of file1 yields no row, and
		// k3, with no match, gets NA.
		MergeFileColumns.main(args);
		assertEquals(Arrays.asList("k1\ta\tk1", "k2\tb\tk2", "k3\tc\tNA"), TestData.read(out("out.txt")));

		String[] all = Arrays.copyOf(args, args.length + 3);
		all[args.length] = "output_matches=all";
		all[args.length + 1] = "output_columns=f1,1;f2,1;FIX";
		all[args.length + 2] = "column_output_delimiter=,";
		// output_matches=all joins both k1 matches as x1;x2. output_columns picks each file's
		// first column plus the literal FIX, and columns are separated by commas. For unmatched
		// k3, FIX also becomes NA.
		MergeFileColumns.main(all);
		assertEquals(Arrays.asList("k1,x1;x2,FIX", "k2,y,FIX", "k3,NA,NA"), TestData.read(out("out.txt")));

		try
		{
			// The misspelled name output_column must raise IllegalArgumentException with a message
			// naming it.
			MergeFileColumns.main(new String[] {template, "file1=" + file1, "file2=" + file2,
					"output_file=" + out("out.txt"), "output_column=f1,1"});
			fail("an unknown property name is refused");
		}
		catch (IllegalArgumentException expected)
		{
			assertEquals("Unknown property name found in the properties_file or the command line arguments: output_column",
					expected.getMessage());
		}
	}

	@Test
	public void addDepthOfCoveragePutsEachSampleDepthFirst() throws Exception
	{
		File dir = tmp.getRoot();
		String matrix = TestData.write(dir, "matrix.txt", HEADER + "\tS1\tS2", "G1\tchr1\t100\tA\tG\t10,4\t20,5",
				"G2\tchr1\t200\tC\tT\t8,1\tNA,NA", "G3\tchr1\t200\tC\tA\t8,1\t7,7");
		String depth = TestData.write(dir, "depth.txt", "Locus\tTotal_Depth\tAverage_Depth_sample\tDepth_for_S1",
				"chr1:100\t35\t35.00\t35", "chr1:200\t12\t12.00\t12", "chr1:300\t9\t9.00\t9");
		String samples = TestData.write(dir, "samples.txt", "#id\tname\tdepth", "S1\tn1\t" + depth,
				"S2\tn2\t" + out("missing.txt"), "S3\tn3\t" + depth);
		List<String> expected = Arrays.asList(HEADER + "\tS1\tS2", "G1\tchr1\t100\tA\tG\t35,10,4\tNA,20,5",
				"G2\tchr1\t200\tC\tT\t12,8,1\tNA,NA,NA", "G3\tchr1\t200\tC\tA\t12,8,1\tNA,7,7");
		// Each sample cell gets its locus depth from that sample's depth file put in front, so G2
		// and G3 at chr1:200 both get 12. S2's path holds no file, so NA is prefixed. S3 has no
		// matrix column.
		AddDepthOfCoverage.main(new String[] {matrix, "5", samples, out("out.txt")});
		assertEquals(expected, TestData.read(out("out.txt")));
		// overwrite, given in place of an output path, rewrites the matrix file itself with the
		// same lines.
		AddDepthOfCoverage.main(new String[] {matrix, "5", samples, "overwrite"});
		assertEquals(expected, TestData.read(matrix));
	}
}
