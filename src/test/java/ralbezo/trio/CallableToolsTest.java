/*
 * Runs the per-base coverage and callability tools through their main methods on small BAM, gVCF,
 * index, BED and coverage files, and checks their output position by position. The BAM tests need
 * a samtools executable on the path to turn SAM text into BAM before the summarizer reads it. In
 * their summaries the header is row 0, so rows.get(p) is position p of the first chromosome. The
 * callability test feeds one gVCF and one such summary to the status tool. The last test combines
 * callable BEDs, coverage tables and VCFs for a mother, father and child, named in a properties
 * file.
 */
package ralbezo.trio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.TestData;

/**
 * TatsumotoSummarizeBam, TatsumotoGetSampleCallables, CombineCallables, GetDepthStatsFromVCF and
 * CallableCoverageStats, run through their main
 */
public class CallableToolsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private String out(String name)
	{
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Summary fields for a position that no read covers: allele N, three zero coverages, and N for
	 * allele coverage and distance.
	 */
	private static final String NONE = "N\t0\t0\t0\tN\tN";

	/** @return a BAM file that samtools makes of the SAM lines */
	private String bam(String... samLines) throws Exception
	{
		// Every call writes the same in.sam and in.bam in the test's folder, so a test holds one
		// BAM at a time; the zero exit code of samtools view -b is asserted before the path is
		// returned.
		String bam = out("in.bam");
		String sam = TestData.write(tmp.getRoot(), "in.sam", samLines);
		assertEquals(0, new ProcessBuilder("samtools", "view", "-b", "-o", bam, sam).inheritIO().start().waitFor());
		return bam;
	}

	@Test(timeout = 60000)
	public void tatsumotoSummarizeBamPlacesDeletionsAndInsertionsAndFinishes() throws Exception
	{
		String bam = bam("@HD\tVN:1.6\tSO:coordinate", "@SQ\tSN:chr1\tLN:60", "@SQ\tSN:chr2\tLN:30", "@SQ\tSN:chrX\tLN:20",
				"r1\t0\tchr1\t20\t60\t5M2D5M\t*\t0\t0\tACGTAACGTA\t*", "r2\t16\tchr1\t40\t60\t5M2I5M\t*\t0\t0\tACGTATTCGTAC\t*",
				"r3\t0\tchr2\t5\t60\t10M\t*\t0\t0\tAAAAACCCCC\t*");

		// chrX's 20 positions are left out: the 91 rows are the header plus chr1's 60 and chr2's
		// 30, so chr2 position p is row 60+p.
		TestData.stdout(() -> TatsumotoSummarizeBam.main(new String[] {bam, out("summary.gz")}));
		List<String> rows = TestData.read(out("summary.gz"));
		assertEquals(91, rows.size());
		assertEquals("Chromosome\tPos\tAlleles\tLocus_Cov\tForward_Locus_Cov\tReverse_Locus_Cov\tAllele_Cov(F:R)\tDistance_To_Read_Ends",
				rows.get(0));
		// r1: bases at 20-23, the deletion at its anchor 24, bases 25-26 deleted, then 27-31
		assertEquals(Arrays.asList("chr1\t19\t" + NONE, "chr1\t20\tA\t1\t1\t0\t1:0\t0.0", "chr1\t23\tT\t1\t1\t0\t1:0\t3.0",
				"chr1\t24\tD2\t1\t1\t0\t1:0\t5.0", "chr1\t25\t" + NONE, "chr1\t26\t" + NONE, "chr1\t27\tA\t1\t1\t0\t1:0\t5.0",
				"chr1\t31\tA\t1\t1\t0\t1:0\t1.0", "chr1\t32\t" + NONE), Arrays.asList(rows.get(19), rows.get(20), rows.get(23),
				rows.get(24), rows.get(25), rows.get(26), rows.get(27), rows.get(31), rows.get(32)));
		// r2, reverse strand: the insertion once at its anchor 44, then 45-49
		assertEquals(Arrays.asList("chr1\t43\tT\t1\t0\t1\t0:1\t3.0", "chr1\t44\tI2TT\t1\t0\t1\t0:1\t5.0",
				"chr1\t45\tC\t1\t0\t1\t0:1\t5.0", "chr1\t49\tC\t1\t0\t1\t0:1\t1.0", "chr1\t50\t" + NONE),
				Arrays.asList(rows.get(43), rows.get(44), rows.get(45), rows.get(49), rows.get(50)));
		// Distance_To_Read_Ends fits min(i, L-i) for read offset i among L aligned bases: chr2 14
		// is offset 9 of r3's 10 bases, giving 1, and r1's chr1 27 is offset 5, giving 5.
		assertEquals(Arrays.asList("chr2\t5\tA\t1\t1\t0\t1:0\t0.0", "chr2\t14\tC\t1\t1\t0\t1:0\t1.0", "chr2\t30\t" + NONE),
				Arrays.asList(rows.get(65), rows.get(74), rows.get(90)));

		TestData.stdout(() -> TatsumotoSummarizeBam.main(new String[] {bam, out("chr2.gz"), "incl:chr2"}));
		// The incl:chr2 run writes the same rows as the chr2 block of the full run (rows 61 to 90)
		// after its own header.
		assertEquals(rows.subList(61, 91), TestData.read(out("chr2.gz")).subList(1, 31));
	}

	@Test(timeout = 60000)
	public void tatsumotoSummarizeBamReadsEveryCigarAndChromosome() throws Exception
	{
		// chr3 has no reads; two contig names differ only after a colon
		String bam = bam("@HD\tVN:1.6\tSO:coordinate", "@SQ\tSN:chr1\tLN:10", "@SQ\tSN:chr3\tLN:5", "@SQ\tSN:chr2\tLN:10",
				"@SQ\tSN:HLA-A*01:01\tLN:5", "@SQ\tSN:HLA-A*01:02\tLN:5",
				"r1\t0\tchr1\t1\t60\t2H3M2N2=1X2S\t*\t0\t0\tACGTTCGG\t*", "r2\t69\tchr1\t2\t0\t*\t=\t2\t0\tACGT\t*",
				"r3\t0\tchr2\t3\t60\t2M\t*\t0\t0\tGG\t*");

		// The 2S clip is left out of r1's length: its 6 aligned bases put the C at 8 at offset 5,
		// and min(5, 6-5) = 1.
		TestData.stdout(() -> TatsumotoSummarizeBam.main(new String[] {bam, out("summary.gz")}));
		List<String> rows = TestData.read(out("summary.gz"));
		// The 26 rows are the header plus the 10, 5 and 10 positions of chr1, chr3 and chr2;
		// neither HLA contig yields a row.
		assertEquals(26, rows.size());
		// r1: 1-3, 4-5 skipped, 6-8; the hard and soft clips and the unmapped r2 count nowhere
		assertEquals(Arrays.asList("chr1\t1\tA\t1\t1\t0\t1:0\t0.0", "chr1\t2\tC\t1\t1\t0\t1:0\t1.0", "chr1\t4\t" + NONE,
				"chr1\t6\tT\t1\t1\t0\t1:0\t3.0", "chr1\t8\tC\t1\t1\t0\t1:0\t1.0", "chr1\t9\t" + NONE, "chr3\t1\t" + NONE,
				"chr3\t5\t" + NONE, "chr2\t3\tG\t1\t1\t0\t1:0\t0.0", "chr2\t4\tG\t1\t1\t0\t1:0\t1.0"),
				Arrays.asList(rows.get(1), rows.get(2), rows.get(4), rows.get(6), rows.get(8), rows.get(9), rows.get(11),
						rows.get(15), rows.get(18), rows.get(19)));

		// the listed chromosomes come in the order of the header
		TestData.stdout(() -> TatsumotoSummarizeBam.main(new String[] {bam, out("incl.gz"), "incl:chr2,chr1"}));
		// The header and chr1 are rows 0 to 10 and chr2 is rows 16 to 25 of the full run; chr3's
		// rows 11 to 15 drop out because only chr2 and chr1 are listed.
		List<String> expected = new ArrayList<>(rows.subList(0, 11));
		expected.addAll(rows.subList(16, 26));
		assertEquals(expected, TestData.read(out("incl.gz")));
	}

	private static String band(String chr, int pos, int end, int depth)
	{
		// A gVCF reference block from pos to END with the given DP and GQ 99.
		return chr + "\t" + pos + "\t.\tA\t<NON_REF>\t.\t.\tEND=" + end + "\tGT:DP:GQ\t0/0:" + depth + ":99";
	}

	private static String summary(String chr, int pos, String fields)
	{
		return chr + "\t" + pos + "\t" + fields;
	}

	@Test
	public void tatsumotoGetSampleCallablesGivesEachBaseItsStatus() throws Exception
	{
		File dir = tmp.getRoot();
		// chrX is in the index but gets no rows; the expected rows follow the index order chr1,
		// chr3, chr2.
		String fai = TestData.write(dir, "ref.fa.fai", "chr1\t30\t6\t60\t61", "chr3\t5\t30\t60\t61", "chrX\t10\t40\t60\t61",
				"chr2\t25\t80\t60\t61");
		String gvcf = TestData.write(dir, "s.g.vcf.gz", "##fileformat=VCFv4.2", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS",
				band("chr1", 1, 10, 20), band("chr1", 11, 12, 5), band("chr1", 13, 13, 40), "chr1\t14\t.\tAT\tA\t.\tInDel\t.\tGT:DP\t0/1:20",
				band("chr1", 15, 24, 20), "chr1\t25\t.\tA\tG\t50\tPASS\t.\tGT:DP\t0/1:20", band("chr1", 26, 28, 20),
				band("chr2", 1, 11, 20), "chr2\t12\t.\tA\tG\t50\tPASS\t.\tGT:DP\t0/1:20", band("chr2", 13, 25, 20));
		List<String> summaryLines = new ArrayList<>();
		summaryLines.add("Chromosome\tPos\tAlleles\tLocus_Cov\tForward_Locus_Cov\tReverse_Locus_Cov\tAllele_Cov(F:R)\tDistance_To_Read_Ends");
		for (int pos = 1; pos <= 30; pos++)
		{
			// Default summary row: 20 reads split 10:10, 30 bases from the read ends; positions 2,
			// 3 and 4 lower only the forward coverage, the reverse coverage or the distance, and
			// expect LoFWDep, LoRVDep and Gap.
			String fields = "A\t20\t10\t10\t10:10\t30.0";
			if (pos == 2) fields = "A\t13\t3\t10\t3:10\t30.0";
			if (pos == 3) fields = "A\t12\t10\t2\t10:2\t30.0";
			if (pos == 4) fields = "A\t20\t10\t10\t10:10\t5.0";
			// The SNP at 25 has both alleles on both strands (6:4 and 4:6) and stays CALLABLE,
			// whereas the alternate allele at chr2:12 has 5 forward and 0 reverse reads.
			if (pos == 25) fields = "A,G\t20\t10\t10\t6:4,4:6\t30.0";
			summaryLines.add(summary("chr1", pos, fields));
		}
		for (int pos = 1; pos <= 25; pos++)
			summaryLines.add(summary("chr2", pos, pos == 12 ? "A,G\t20\t15\t5\t10:5,5:0\t30.0" : "A\t20\t10\t10\t10:10\t30.0"));
		String bamSummary = TestData.write(dir, "s.summary.gz", summaryLines.toArray(new String[0]));
		// min_depth becomes max(5, 20 - 3*3) = 11 and max_depth 20 + 3*3 = 29
		TestData.stdout(() -> TatsumotoGetSampleCallables.main(new String[] {gvcf, bamSummary, fai, "5", "20", "3", out("callables.gz")}));

		List<String> expected = new ArrayList<>();
		for (int pos = 1; pos <= 30; pos++)
		{
			// Band depths decide 11 to 13: 5 is under min_depth 11 and 40 is over max_depth 29;
			// the InDel record gives 14 INDEL, and 29 and 30, past the last band ending at 28, are
			// NoBase.
			String status = "CALLABLE";
			if (pos == 2) status = "LoFWDep";
			if (pos == 3) status = "LoRVDep";
			if (pos == 4) status = "Gap";
			if (pos == 11 || pos == 12) status = "LoDep";
			if (pos == 13) status = "HiDep";
			if (pos == 14) status = "INDEL";
			if (pos > 28) status = "NoBase";
			expected.add("chr1\t" + pos + "\t" + status);
		}
		// chr3 is in neither input
		for (int pos = 1; pos <= 5; pos++) expected.add("chr3\t" + pos + "\tNoBase");
		// the strand-biased SNP at chr2:12 marks 10 bases on each side
		for (int pos = 1; pos <= 25; pos++) expected.add("chr2\t" + pos + "\t" + (pos >= 2 && pos <= 22 ? "SNPBias" : "CALLABLE"));
		List<String> rows = TestData.read(out("callables.gz"));
		// Rows 0 to 7 come before the column header and are not checked.
		assertEquals("#Chromosome\tPosition\tBase status", rows.get(8));
		assertEquals(expected, rows.subList(9, rows.size()));
	}

	@Test
	public void combineCallablesPutsTheSamplesSideBySide() throws Exception
	{
		File dir = tmp.getRoot();
		String a = TestData.write(dir, "a.gz", "# comment", "#Chromosome\tPosition\tBase status", "chr1\t1\tCALLABLE", "chr1\t2\tLoDep",
				"chr2\t1\tGap");
		String b = TestData.write(dir, "b.gz", "#Chromosome\tPosition\tBase status", "chr1\t1\tHiDep", "chr1\t2\tCALLABLE",
				"chr2\t1\tCALLABLE");
		String table = TestData.write(dir, "table.txt", "#path\tsample", a + "\tFather", b + "\tChild");
		// Only the last four rows are checked; the "# comment" line of a.gz leaves no trace in
		// them, and the samples become columns in table order, Father then Child.
		TestData.stdout(() -> CombineCallables.main(new String[] {table, "2", "1", out("combined.gz")}));
		List<String> rows = TestData.read(out("combined.gz"));
		assertEquals(Arrays.asList("#Chromosome\tPosition\tFather\tChild", "chr1\t1\tCALLABLE\tHiDep", "chr1\t2\tLoDep\tCALLABLE",
				"chr2\t1\tGap\tCALLABLE"), rows.subList(rows.size() - 4, rows.size()));
	}

	@Test
	public void getDepthStatsFromVCFCountsEveryBaseOfABand() throws Exception
	{
		String gvcf = TestData.write(tmp.getRoot(), "s.g.vcf.gz", "##fileformat=VCFv4.2", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS",
				band("chr1", 1, 4, 10), "chr1\t5\t.\tA\tG\t50\tPASS\t.\tGT:DP\t0/1:20", "chr1\t6\t.\tA\tG\t50\tPASS\t.\tGT\t0/1",
				band("chr2", 1, 2, 30), "chrX\t1\t.\tA\tG\t50\tPASS\t.\tGT:DP\t0/1:100");
		// Position 6 has no DP and chrX is not an autosome, so neither is counted: 4 + 1 + 2 = 7
		// bases.
		GetDepthStatsFromVCF.main(new String[] {gvcf, out("stats.txt"), "highD:25"});
		List<String> lines = TestData.read(out("stats.txt"));
		assertEquals(Arrays.asList("Reported chromosomes: All autosomes", "Total bases: 7"), lines.subList(1, 3));
		// depths 10 x4, 20 and 30 x2: mean 120/7, variance (4*(10-m)^2 + (20-m)^2 + 2*(30-m)^2)/7
		assertEquals(120.0 / 7, Double.parseDouble(lines.get(3).substring("Mean depth: ".length())), 1e-5);
		assertEquals(Math.sqrt(542.857142857 / 7), Double.parseDouble(lines.get(4).substring("Standard deviation: ".length())), 1e-4);
		assertEquals(Arrays.asList("10\t4", "20\t1", "25\t0", ">25\t2"),
				Arrays.asList(lines.get(18), lines.get(28), lines.get(33), lines.get(34)));

		GetDepthStatsFromVCF.main(new String[] {gvcf, out("stats.txt"), "incl:chrX"});
		// With incl:chrX only the single chrX base, of DP 100, is reported.
		assertEquals(Arrays.asList("Reported chromosomes: chrX", "Total bases: 1", "Mean depth: 100.0", "Standard deviation: 0.0"),
				TestData.read(out("stats.txt")).subList(1, 5));
	}

	private String vcf(String name, String... records) throws Exception
	{
		String[] lines = new String[records.length + 4];
		lines[0] = "##fileformat=VCFv4.2";
		// chr5 is declared before chr1, but every record is on chr1.
		lines[1] = "##contig=<ID=chr5,length=10>";
		lines[2] = "##contig=<ID=chr1,length=30>";
		lines[3] = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + name;
		for (int i = 0; i < records.length; i++) lines[i + 4] = "chr1\t" + records[i];
		return TestData.write(tmp.getRoot(), name + ".vcf", lines);
	}

	private String coverage(String name, int... depths) throws Exception
	{
		String[] lines = new String[31];
		lines[0] = "Locus\tTotal_Depth\tAverage_Depth_sample\tDepth_for_" + name;
		// One row for each chr1 locus from 1 to 30; only the fourth column, the sample's depth,
		// varies.
		for (int pos = 1; pos <= 30; pos++) lines[pos] = "chr1:" + pos + "\t0\t0\t" + depths[pos - 1];
		return TestData.write(tmp.getRoot(), name + ".coverage", lines);
	}

	private static String repeat(String value, int times)
	{
		// Each of the times copies of value is followed by a tab, matching a printed row that ends
		// in a tab: repeat("12", 2) is "12\t12\t".
		return new String(new char[times]).replace("\0", value + "\t");
	}

	@Test
	public void callableCoverageStatsCountsWholeIntervalsAndItsPercentiles() throws Exception
	{
		File dir = tmp.getRoot();
		int[] motherDepths = new int[30];
		Arrays.fill(motherDepths, 5);
		// Mother depths are 10 at 1-10, 12 at 16-20 and 25, and 5 elsewhere; only the 16 mutually
		// callable bases affect the output.
		Arrays.fill(motherDepths, 0, 10, 10);
		Arrays.fill(motherDepths, 15, 20, 12);
		motherDepths[24] = 12;
		int[] fatherDepths = new int[30];
		Arrays.fill(fatherDepths, 19);
		int[] childDepths = new int[30];
		Arrays.fill(childDepths, 25);
		// BED intervals are 0-based and half-open: mother's 10 15 LOW_COVERAGE covers 11-15, and
		// child's 24 25 covers only 25; each VCF value has a caller name before the comma.
		String properties = TestData.write(dir, "trio.properties",
				"mother_callable_file=" + TestData.write(dir, "m.bed", "chr1\t0\t10\tCALLABLE", "chr1\t10\t15\tLOW_COVERAGE",
						"chr1\t15\t30\tCALLABLE"),
				"father_callable_file=" + TestData.write(dir, "f.bed", "chr1\t0\t30\tCALLABLE"),
				"child_callable_file=" + TestData.write(dir, "c.bed", "chr1\t0\t20\tCALLABLE", "chr1\t24\t25\tCALLABLE"),
				"mother_coverage_file=" + coverage("M", motherDepths), "father_coverage_file=" + coverage("F", fatherDepths),
				"child_coverage_file=" + coverage("C", childDepths),
				"mother_vcf_file=GATK," + vcf("M", "10\t.\tA\tG\t50\tPASS\t.\tGT:AD\t0/1:6,6", "20\t.\tA\tG\t50\tLowQual\t.\tGT:AD\t0/1:6,6"),
				"father_vcf_file=GATK," + vcf("F", "1\t.\tA\tG\t50\tLowQual\t.\tGT:AD\t0/0:19,0",
						"3\t.\tA\tG\t50\tPASS\t.\tGT:AD\t0/0:19,0"),
				"child_vcf_file=GATK," + vcf("C", "25\t.\tA\tG\t50\tPASS\t.\tGT:AD\t0/1:12,13"),
				"output_file=" + out("mcb.txt"), "ordered_chromosome_names=chr5,chr1", "max_reported_coverage=20");
		// chr5 is in no file
		String printed = TestData.stdout(() -> CallableCoverageStats.main(new String[] {properties}));

		// mutually callable: 1-10, 16-20 and the one-base interval 25
		List<String> rows = TestData.read(out("mcb.txt"));
		assertEquals(17, rows.size());
		// Variant columns show the AD of PASS records only: the mother's LowQual record at 20 and
		// the father's at 1 read 0, but the father's PASS 0/0 at 3 shows 19,0.
		assertEquals(Arrays.asList("Chromosome\tPos\tCoverage_Mother\tCoverage_Father\tCoverage_Child\tVariant_Mother\tVariant_Father"
				+ "\tVariant_Child", "chr1\t1\t10\t19\t25\t0\t0\t0", "chr1\t3\t10\t19\t25\t0\t19,0\t0", "chr1\t10\t10\t19\t25\t6,6\t0\t0",
				"chr1\t16\t12\t19\t25\t0\t0\t0", "chr1\t20\t12\t19\t25\t0\t0\t0", "chr1\t25\t12\t19\t25\t0\t0\t12,13"),
				Arrays.asList(rows.get(0), rows.get(1), rows.get(3), rows.get(10), rows.get(11), rows.get(15), rows.get(16)));

		String percentiles = "MCB coverage cumulative distribution:\n";
		for (int i = 1; i <= 100; i++) percentiles += i + "\t";
		// Mother's mean is (10*10 + 6*12)/16 = 10.75, printed as 10.8; 10 of 16 bases is 62.5%, so
		// percentiles 1-62 read 10 and 63-100 read 12. Her variant statistics count only the PASS
		// record at 10, whose coverage 12 is the AD sum 6+6, not the table's 10.
		assertTrue(printed, printed.contains("Total mutually callable bases (MCB): 16\n"));
		assertTrue(printed, printed.contains("MCB coverage mean: 10.8\n" + percentiles + "\n"
				+ repeat("10", 62) + repeat("12", 38) + "\n####### Statistics for MCB variants from file mother_vcf_file\n"
				+ "Coverage mean: 12.0\nCoverage cumulative distribution:\n"
				+ percentiles.substring(percentiles.indexOf('\n') + 1) + "\n" + repeat("12", 100) + "\nTotal MCB variants: 1\n"));
		// father: 19 is still an exact depth; child: 25 is in the last bin, depths of 20 and more
		assertTrue(printed, printed.contains("MCB coverage mean: 19.0\n" + percentiles + "\n" + repeat("19", 100) + "\n"));
		assertTrue(printed, printed.contains("MCB coverage mean: 25.0\n" + percentiles + "\n" + repeat(">19", 100) + "\n"));
	}
}
