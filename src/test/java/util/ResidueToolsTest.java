/*
 * Runs the residue-list, residue-matrix and variance tools through main on small files in a
 * temporary folder, comparing output line by line. Variant lines come from
 * VariantToolsTest.annovar, and sample lists pair a sample name with file paths. Several tests run
 * a tool twice to check an option against the default result.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The residue list and matrix tools of util, run through their main
 */
public class ResidueToolsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static final String HEADER = "Gene\tChr\tPos\tRef\tAlt";
	/**
	 * Each annovar line carries p.G12D, which is why every protein column below reads G12D
	 * whatever the gene.
	 */
	private static final String KRAS = VariantToolsTest.annovar("nonsynonymous SNV", "KRAS", "chr12", 100, "G", "A");
	private static final String SYN = VariantToolsTest.annovar("synonymous SNV", "GENE2", "chr1", 50, "C", "T");
	private static final String TP53 = VariantToolsTest.annovar("stopgain", "TP53", "chr17", 300, "C", "T");
	private static final String BRAF = VariantToolsTest.annovar("nonsynonymous SNV", "BRAF", "chr7", 200, "T", "A");

	private String out(String name)
	{
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void createResidueListSomaticListsEachResidueOnce() throws Exception
	{
		File dir = tmp.getRoot();
		String a = TestData.write(dir, "a.txt", KRAS, SYN);
		String list = TestData.write(dir, "list.txt", "S1\t" + a, "S2\t" + TestData.write(dir, "b.txt", TP53, KRAS), "S3\t" + a);
		// KRAS sits in both a.txt and b.txt, and a.txt is listed for two samples, yet each residue
		// is expected once. The synonymous GENE2 line is left out unless include_synonymous is
		// given, in which case its chr1 row comes first.
		CreateResidueListSomatic.main(new String[] {list, out("res.txt")});
		assertEquals(Arrays.asList("KRAS\tchr12\t100\tG\tA\tG12D\tnonsynonymous SNV", "TP53\tchr17\t300\tC\tT\tG12D\tstopgain"),
				TestData.read(out("res.txt")));
		CreateResidueListSomatic.main(new String[] {list, out("res.txt"), "include_synonymous"});
		assertEquals("GENE2\tchr1\t50\tC\tT\tG12D\tsynonymous SNV", TestData.read(out("res.txt")).get(0));
	}

	@Test
	public void createSomaticMatrixMarksEachSampleVariant() throws Exception
	{
		File dir = tmp.getRoot();
		String list = TestData.write(dir, "list.txt", "S1\t" + TestData.write(dir, "a.txt", KRAS, SYN),
				"S2\t" + TestData.write(dir, "b.txt", TP53, KRAS), "S1\t" + TestData.write(dir, "c.txt", BRAF));
		// S1 is listed twice, so its KRAS and BRAF variants from a.txt and c.txt share one S1
		// column. A cell is 1 when that sample's files hold the variant and 0 otherwise.
		CreateSomaticMatrix.main(new String[] {list, out("matrix.txt")});
		assertEquals(Arrays.asList("Gene\tChromosome\tPosition\tRef\tAlt\tProtein\tMutationType\tS1\tS2",
				"KRAS\tchr12\t100\tG\tA\tG12D\tnonsynonymous SNV\t1\t1", "BRAF\tchr7\t200\tT\tA\tG12D\tnonsynonymous SNV\t1\t0",
				"TP53\tchr17\t300\tC\tT\tG12D\tstopgain\t0\t1"), TestData.read(out("matrix.txt")));
	}

	/**
	 * Builds a 51-field tab line of x placeholders. It sets chromosome at index 0, position at 1,
	 * ref at 3, alt at 4, ref and alt read counts at 25 and 26, and the verdict at 50.
	 */
	private static String callStats(int pos, String ref, String alt, int refCount, int altCount, String verdict)
	{
		String[] tokens = new String[51];
		Arrays.fill(tokens, "x");
		tokens[0] = "chr1";
		tokens[1] = "" + pos;
		tokens[3] = ref;
		tokens[4] = alt;
		tokens[25] = "" + refCount;
		tokens[26] = "" + altCount;
		tokens[50] = verdict;
		return String.join("\t", tokens);
	}

	@Test
	public void getResidueVarianceSomaticReadsCallStatsAndStrelka() throws Exception
	{
		File dir = tmp.getRoot();
		String residues = TestData.write(dir, "res.txt", HEADER, "G1\tchr1\t100\tA\tG", "G2\tchr1\t201\tTG\t-", "G3\tchr1\t300\tC\tT");
		String stats = TestData.write(dir, "call_stats.txt", "#comment", callStats(100, "A", "G", 30, 10, "KEEP"),
				callStats(300, "C", "T", 10, 10, "REJECT"));
		String strelka = TestData.write(dir, "strelka.vcf", "#CHROM",
				"chr1\t200\t.\tATG\tA\t.\tPASS\t.\tDP:TAR:TIR\t30:30,30:0,0\t40:30,31:8,12");
		String samples = TestData.write(dir, "samples.txt", "S1\t" + stats + "\t" + strelka, "S2\t" + out("no") + "\t" + out("no"));
		// For S1, G1 gives 10 alt of 40 reads = 0.25. G2's TG deletion at 201 matches the Strelka
		// ATG>A record at 200 and gives 0.2, which is the tumor column's first TIR value 8 over
		// its DP 40. The REJECT call for G3 counts as 0. S2's paths hold no files, so its column
		// is NA.
		GetResidueVarianceSomatic.main(new String[] {residues, "5", samples, out("out.txt")});
		assertEquals(Arrays.asList(HEADER + "\tS1\tS2", "G1\tchr1\t100\tA\tG\t0.25\tNA", "G2\tchr1\t201\tTG\t-\t0.2\tNA",
				"G3\tchr1\t300\tC\tT\t0\tNA"), TestData.read(out("out.txt")));
		GetResidueVarianceSomatic.main(new String[] {residues, "5", samples, out("out.txt"), "filter_MAF_uncalled:no", "default_value:-1"});
		// filter_MAF_uncalled:no keeps the REJECT call, giving 10 of 20 reads = 0.5, and
		// default_value:-1 leaves S2's NA in place.
		assertEquals("G3\tchr1\t300\tC\tT\t0.5\tNA", TestData.read(out("out.txt")).get(3));
	}

	/**
	 * The .gz name makes TestData write this file gzip compressed. S2 has no call at 300 (./.),
	 * and that record's AD holds counts for C, G and T in order.
	 */
	private String combinedVCF() throws Exception
	{
		return TestData.write(tmp.getRoot(), "combined.vcf.gz", "##fileformat=VCFv4.1",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2",
				"chr1\t100\t.\tA\tG\t50\tPASS\t.\tGT:AD:DP\t0/1:6,4:10\t0/0:12,0:12",
				"chr1\t300\t.\tC\tG,T\t50\tPASS\t.\tGT:AD:DP\t1/2:2,3,5:10\t./.");
	}

	@Test
	public void getResidueVarianceFromCombinedVCFFillsTheListedResidues() throws Exception
	{
		String residues = TestData.write(tmp.getRoot(), "res.txt", HEADER, "G1\tchr1\t100\tA\tG", "G3\tchr1\t300\tC\tT",
				"G4\tchr1\t400\tG\tC");
		String vcf = combinedVCF();
		// VAF is alt depth over DP: 4/10 = 0.4 at 100, and 5/10 = 0.5 for T, the second alt at
		// 300. Computed values print as 0.0, but the ./. call and the unmatched G4 print 0.
		GetResidueVarianceFromCombinedVCF.main(new String[] {residues, "5", vcf, out("vaf.txt"), "VAF"});
		assertEquals(Arrays.asList(HEADER + "\tS1\tS2", "G1\tchr1\t100\tA\tG\t0.4\t0.0", "G3\tchr1\t300\tC\tT\t0.5\t0",
				"G4\tchr1\t400\tG\tC\t0\t0"), TestData.read(out("vaf.txt")));
		// In depths mode a cell is DP,alt depth, and the sixth argument NA fills cells with no
		// call or no record.
		GetResidueVarianceFromCombinedVCF.main(new String[] {residues, "5", vcf, out("depths.txt"), "depths", "NA"});
		assertEquals(Arrays.asList(HEADER + "\tS1\tS2", "G1\tchr1\t100\tA\tG\t10,4\t12,0", "G3\tchr1\t300\tC\tT\t10,5\tNA",
				"G4\tchr1\t400\tG\tC\tNA\tNA"), TestData.read(out("depths.txt")));
	}

	@Test
	public void getResidueVarianceFromCombinedVCF2WritesEveryAllele() throws Exception
	{
		String vcf = combinedVCF();
		// With no residue list, each alternate allele gets its own row, so 300 splits into G (3/10
		// = 0.3) and T (5/10 = 0.5), and S2's ./. call is NA.
		GetResidueVarianceFromCombinedVCF2.main(new String[] {vcf, out("vaf.txt"), "VAF"});
		assertEquals(Arrays.asList("#Chromosome\tPosition\tRef\tAlt\tS1\tS2", "chr1\t100\tA\tG\t0.4\t0.0",
				"chr1\t300\tC\tG\t0.3\tNA", "chr1\t300\tC\tT\t0.5\tNA"), TestData.read(out("vaf.txt")));
		// reset_low_DP:yes with cutoff 11 replaces S1's value at 100 (DP 10) with the default -,
		// while S2 (DP 12) keeps 0.0.
		GetResidueVarianceFromCombinedVCF2.main(new String[] {vcf, out("vaf.txt"), "vaf", "reset_low_DP:yes",
				"low_DP_cutoff:11", "default_value:-"});
		assertEquals("chr1\t100\tA\tG\t-\t0.0", TestData.read(out("vaf.txt")).get(1));
	}

	@Test
	public void filterOutResiduesKeepsOnlyNewResidues() throws Exception
	{
		File dir = tmp.getRoot();
		String existing = TestData.write(dir, "existing.txt", HEADER, "G1\tchr1\t100\tA\tG");
		String newer = TestData.write(dir, "new.txt", HEADER, "G9\tchr1\t100\tA\tG", "G2\tchr1\t100\tA\tT");
		// G9 differs from G1 only by gene name and is still dropped, so residues are matched on
		// chr, pos, ref and alt.
		FilterOutResidues.main(new String[] {existing, newer, out("out.txt")});
		assertEquals(Arrays.asList(HEADER, "G2\tchr1\t100\tA\tT"), TestData.read(out("out.txt")));
	}

	@Test
	public void transformResidueMatrixSplitsAndTransposes() throws Exception
	{
		String input = TestData.write(tmp.getRoot(), "in.txt", "Patient\tTumor\tNormal\tM3\tM4\tM5\tR1(T)\tR2(T)\tR1(N)\tR2(N)",
				"p1\tT1\tN1\ta\tb\tc\t0.5\t0\t0.1\t1", "p2\tT2\tN2\td\te\tf\t0.25\t1\t0\t0");
		// Columns suffixed (T) go to the tumor file and those suffixed (N) to the normal file,
		// with the suffix stripped. Each file is transposed so samples become columns under
		// Sample_id, the other sample column stays as a row, and values are rewritten as decimals
		// (0 becomes 0.0).
		TransformResidueMatrix.main(new String[] {input, out("normal.txt"), out("tumor.txt")});
		assertEquals(Arrays.asList("Sample_id\tN1\tN2", "Patient\tp1\tp2", "Tumor\tT1\tT2", "M3\ta\td", "M4\tb\te", "M5\tc\tf",
				"R1\t0.1\t0.0", "R2\t1.0\t0.0"), TestData.read(out("normal.txt")));
		assertEquals(Arrays.asList("Sample_id\tT1\tT2", "Patient\tp1\tp2", "Normal\tN1\tN2", "M3\ta\td", "M4\tb\te", "M5\tc\tf",
				"R1\t0.5\t0.25", "R2\t0.0\t1.0"), TestData.read(out("tumor.txt")));
	}
}
