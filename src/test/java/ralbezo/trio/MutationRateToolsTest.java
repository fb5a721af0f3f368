/*
 * Runs the trio mutation-rate tools through their main methods on hand-built tables, gVCFs and
 * index files, and checks the printed text or the written files. Two tests share one table layout:
 * three coverages per position, then AD pairs for mother, father and child in each call set. The
 * tools filter these rows by a coverage range and a minimum child allele fraction. The de novo
 * test sends one joint gVCF of two parents and two children through per-child and shared outputs.
 * The last test counts the FILTER values found at listed positions.
 */
package ralbezo.trio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.TestData;

/**
 * CalculateMutationRate, MutationRateByDomain, TatsumotoCalculateMutationRate and VariantFailureReason,
 * run through their main
 */
public class MutationRateToolsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static final String HEADER = "Chromosome\tPos\tCoverage_Mother\tCoverage_Father\tCoverage_Child";

	private static String labels(int count)
	{
		// Tab-separated labels 0 to count-1, as printed above each distribution.
		StringBuilder result = new StringBuilder("0");
		for (int i = 1; i < count; i++) result.append("\t").append(i);
		return result.toString();
	}

	/** counts[i] at the listed indexes, 0 elsewhere */
	private static String counts(int length, int... indexCountPairs)
	{
		int[] values = new int[length];
		// Pairs are (index, count); a later pair for the same index overwrites an earlier one.
		for (int i = 0; i < indexCountPairs.length; i += 2) values[indexCountPairs[i]] = indexCountPairs[i + 1];
		StringBuilder result = new StringBuilder("" + values[0]);
		for (int i = 1; i < length; i++) result.append("\t").append(values[i]);
		return result.toString();
	}

	@Test
	public void calculateMutationRateRoundsMinVariantAndLabelsEachSlot() throws Exception
	{
		String input = TestData.write(tmp.getRoot(), "trio.txt",
				HEADER + "\tVariant_MotherA\tVariant_FatherA\tVariant_ChildA\tVariant_MotherB\tVariant_FatherB\tVariant_ChildB",
				"chr1\t1\t15\t15\t25\t15,0\t15,0\t5,20\t15,0\t15,0\t5,20", "chr1\t2\t15\t15\t15\t15,0\t15,0\t7,8\t15,0\t15,0\t7,8",
				"chr1\t3\t12\t15\t15\t12,0\t15,0\t12,13\t12,0\t15,0\t12,13", "chr1\t4\t10\t12\t20\t10,0\t12,0\t5,15\t9,1\t12,0\t5,15",
				"chr1\t5\t20\t20\t20\t20,0\t20,0\t20,0\t20,0\t20,0\t20,0", "chr1\t6\t9\t20\t20\t9,0\t20,0\t5,15\t9,0\t20,0\t5,15");
		// Rows 1 and 6 fall outside 10..20 (child 25, mother 9), leaving 4 of 6 bases. Each
		// passing row is binned by its smallest coverage, so rows 2-5 land at 15, 12, 10 and 20.
		// The rate is called variants over those 4 bases: 1/4 = 0.25 for the intersection.
		String printed = TestData.stdout(() -> CalculateMutationRate.main(new String[] {input, "10", "20", "0.53"}));
		assertTrue(printed, printed.contains("Total mutual callable bases (MCB): 6\nMCBs passed coverage filter: 4\n"
				+ "MCBs passed coverage frequency distribution:\n" + labels(21) + "\t>20\n" + counts(22, 10, 1, 12, 1, 15, 1, 20, 1)
				+ "\n\n############# reporting stats for intersection call set ##############\n"
				+ "Child-specific variants passing all filters: 1\nEstimated mutation rate: 0.25\n"
				+ "Called variants by MCB coverage frequency distribution:\n" + labels(21) + "\n" + counts(21, 15, 1) + "\n\nMutation"));
		// call set A: the child's variants at rows 2 and 4 (52% at row 3 is below 53%), call set B: row 2
		assertTrue(printed, printed.contains("Variant_ChildA call set ##############\nChild-specific variants passing all filters: 2\nEstimated mutation rate: 0.5\n"
				+ "Called variants by MCB coverage frequency distribution:\n" + labels(21) + "\n" + counts(21, 10, 1, 15, 1) + "\n\n"
				+ "Called variants by child coverage frequency distribution:\n" + labels(21) + "\t>20\n" + counts(22, 15, 1, 20, 1) + "\n"));
		// Set B loses row 4 because its mother shows an alternate read (9,1), leaving only row 2;
		// unlike the MCB distribution, the child-coverage one has a >20 slot.
		assertTrue(printed, printed.contains("Variant_ChildB call set ##############\nChild-specific variants passing all filters: 1\n"
				+ "Estimated mutation rate: 0.25\nCalled variants by MCB coverage frequency distribution:\n" + labels(21) + "\n"
				+ counts(21, 15, 1) + "\n\nCalled variants by child coverage frequency distribution:\n" + labels(21) + "\t>20\n" + counts(22, 15, 1) + "\n"));
	}

	@Test
	public void mutationRateByDomainSplitsIntergenicOtherAndDNARepairGenes() throws Exception
	{
		File dir = tmp.getRoot();
		// Row 6 (mother 9) is the only row outside 10..25, so 7 of 8 bases pass, chr2 included;
		// child variants at rows 1 and 5 and at chr2:1 give 3/7.
		String callables = TestData.write(dir, "trio.txt", HEADER + "\tVariant_MotherA\tVariant_FatherA\tVariant_ChildA",
				"chr1\t1\t15\t15\t20\t15,0\t15,0\t5,15", "chr1\t2\t15\t15\t15\t15,0\t15,0\t15,0",
				"chr1\t3\t15\t15\t25\t15,0\t15,0\t12,13", "chr1\t4\t15\t15\t15\t15,0\t15,0\t15,0",
				"chr1\t5\t15\t15\t20\t15,0\t15,0\t5,15", "chr1\t6\t9\t15\t20\t9,0\t15,0\t5,15",
				"chr1\t7\t15\t15\t15\t15,0\t15,0\t15,0", "chr2\t1\t15\t15\t20\t15,0\t15,0\t5,15");
		// Only gene lines mark genic regions: GENEX's exon line spans 3-7 but its gene line spans
		// 3-4, so 5 and 7 count as intergenic along with chr2:1, giving 3 bases and 2 variants.
		// BRCA2 at 1-2 is in the repair list, so those 2 bases and row 1's variant form the repair
		// domain.
		String gtf = TestData.write(dir, "genes.gtf", "#gtf",
				"chr1\tsrc\tgene\t1\t2\t.\t+\t.\tgene_id \"G1\"; gene_name \"BRCA2\";",
				"chr1\tsrc\texon\t3\t7\t.\t+\t.\tgene_id \"G2\"; gene_name \"GENEX\";",
				"chr1\tsrc\tgene\t3\t4\t.\t+\t.\tgene_id \"G2\"; gene_name \"GENEX\";");
		String repair = TestData.write(dir, "repair.txt", "Gene", "BRCA2");
		// max_coverage 25 keeps row 3, whose child is at 52%, below min_variant 0.53
		String printed = TestData.stdout(() -> MutationRateByDomain.main(new String[] {callables, gtf, repair, "10", "25", "0.53"}));
		assertTrue(printed, printed.endsWith("Callable information for the complete autosomal region:\n"
				+ "Bases passing filters: 7\tChild-specific variants: 3\tMutation rate: 0.42857143\n\n"
				+ "Callable information for intergenic regions and pseudo-genes:\n"
				+ "Bases passing filters: 3\tChild-specific variants: 2\tMutation rate: 0.6666667\n\n"
				+ "Callable information for non-DNA repair genic regions:\n"
				+ "Bases passing filters: 2\tChild-specific variants: 0\tMutation rate: 0.0\n\n"
				+ "Callable information for DNA repair regions:\n"
				+ "Bases passing filters: 2\tChild-specific variants: 1\tMutation rate: 0.5\n"));
	}

	private static final String FORMAT = "GT:AD:DP:GQ:PL";
	/**
	 * Genotype fields in FORMAT order; HOM_REF and HET pass the filters in every sample slot where
	 * they are used.
	 */
	private static final String HOM_REF = "0/0:30,0:30:99:0,120,1800";
	private static final String HET = "0/1:15,15:30:99:300,0,300";

	private static String record(int pos, String ref, String alt, String format, String... samples)
	{
		// Builds a joint chr1 record with QUAL 50 and PASS, the FORMAT keys, and one field per
		// sample in F, M, C1, C2 order.
		return "chr1\t" + pos + "\t.\t" + ref + "\t" + alt + "\t50\tPASS\t.\t" + format + "\t" + String.join("\t", samples);
	}

	@Test
	public void tatsumotoCalculateMutationRateFindsDenovoSNPs() throws Exception
	{
		File dir = tmp.getRoot();
		// chr5 is in neither input
		String fai = TestData.write(dir, "ref.fa.fai", "chr5\t10\t6\t60\t61", "chr1\t20\t6\t60\t61", "chrX\t10\t40\t60\t61");
		String[] callables = new String[11];
		callables[0] = "#Chromosome\tPosition\tF\tM\tC1\tC2";
		// C2 is LoDep at 3, so C2 has 9 callable positions and loses the de novo at 3. That leaves
		// C2 and the shared set with position 2 only (1/9 = 0.11111111), against C1's 2/10 = 0.2.
		for (int i = 1; i <= 10; i++) callables[i] = "chr1\t" + i + "\tCALLABLE\tCALLABLE\tCALLABLE\t" + (i == 3 ? "LoDep" : "CALLABLE");
		String vcfHeader = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tF\tM\tC1\tC2";
		String denovo2 = record(2, "A", "C", FORMAT, HOM_REF, HOM_REF, HET, HET);
		String denovo3 = record(3, "G", "T", FORMAT, HOM_REF, HOM_REF, HET, HET);
		String gvcf = TestData.write(dir, "combined.g.vcf.gz", "##fileformat=VCFv4.2", vcfHeader, denovo2, denovo3,
				record(4, "AT", "A", FORMAT, HOM_REF, HOM_REF, HET, HET), record(5, "A", "<NON_REF>", FORMAT, HOM_REF, HOM_REF, HOM_REF, HOM_REF),
				record(6, "T", "C", "GT:AD:GQ:PL", "0/0:30,0:99:0,120,1800", "0/0:30,0:99:0,120,1800", "0/1:15,15:99:300,0,300", "./."),
				record(7, "G", "A", FORMAT, HET, HOM_REF, HET, HOM_REF),
				record(8, "C", "T", FORMAT, HOM_REF, HOM_REF, "0/1:15,15:30:99:100,0,300", HOM_REF),
				record(9, "C", "T", FORMAT, HOM_REF, HOM_REF, HOM_REF, ".|.:0,0:0:0:0,0,0"),
				record(10, "C", "T", FORMAT, HOM_REF, HOM_REF, "./1:0,5:5:10:100,0,10", HOM_REF));
		String prefix = new File(dir, "trio").getPath();
		// The arguments are the index, the gVCF, the callables table, the father and mother sample
		// names, the children joined by a comma, and the output prefix.
		TestData.stdout(() -> TatsumotoCalculateMutationRate.main(new String[] {fai,  gvcf,
				TestData.write(dir, "callables.txt.gz", callables), "F", "M", "C1,C2", prefix}));

		// Each de novo file holds the VCF column header and the matching records exactly as they
		// were written.
		assertEquals(Arrays.asList(vcfHeader, denovo2, denovo3), TestData.read(prefix + ".C1.denovo_germline_variants.vcf"));
		assertEquals(Arrays.asList(vcfHeader, denovo2), TestData.read(prefix + ".C2.denovo_germline_variants.vcf"));
		assertEquals(Arrays.asList(vcfHeader, denovo2), TestData.read(prefix + ".shared.denovo_germline_variants.vcf"));
		assertEquals(Arrays.asList("C1: Total callables=10", "C1: Possible denovos=2", "C1: Mutation rate=0.2", "",
				"C2: Total callables=9", "C2: Possible denovos=1", "C2: Mutation rate=0.11111111", "",
				"Shared total callables=9", "Shared possible denovos=1", "Shared mutation rate=0.11111111"),
				TestData.read(prefix + ".denovo_summary.txt").subList(0, 11));

		List<String> details = TestData.read(prefix + ".variant_details.txt.gz");
		String fields = "\tGT:AD:DP:GQ:PL_";
		assertEquals("#Chromosome\tPosition\tBase_Status_Child(C1)\tBase_Status_Child(C2)\tSNP(Ref/Alt)" + fields + "Father(F)"
				+ fields + "Mother(M)" + fields + "Child(C1)" + fields + "Child(C2)\tSNP_Status_Child(C1)\tDenono_Filter_Child(C1)"
				+ "\tSNP_Status_Child(C2)\tDenono_Filter_Child(C2)", details.get(0));
		// All eight trailing columns read NA for sites that are not SNPs (the indel at 4 and the
		// <NON_REF> site at 5) or that lack DP (6).
		String noInfo = "\tNA\tNA\tNA\tNA\tNA\tNA\tNA\tNA";
		// Position 1 has no gVCF record and no detail row. At 7 the father is heterozygous, so
		// there is no violation. At 8 C1's first PL value is 100 instead of HET's 300, and the
		// site is rejected with the reason shown. A .|. or ./1 child genotype gives UnableToInfer.
		assertEquals(Arrays.asList("chr1\t2\tCALLABLE\tCALLABLE\tA/C\t" + HOM_REF + "\t" + HOM_REF + "\t" + HET + "\t" + HET
				+ "\tPossibleDenovo\tPassed\tPossibleDenovo\tPassed",
				"chr1\t3\tCALLABLE\tLoDep\tG/T\t" + HOM_REF + "\t" + HOM_REF + "\t" + HET + "\t" + HET + "\tPossibleDenovo\tPassed\tNA\tNA",
				"chr1\t4\tCALLABLE\tCALLABLE\tNoSNP" + noInfo, "chr1\t5\tCALLABLE\tCALLABLE\tNoSNP" + noInfo,
				"chr1\t6\tCALLABLE\tCALLABLE\tSNP_NoInfo" + noInfo,
				"chr1\t7\tCALLABLE\tCALLABLE\tG/A\t" + HET + "\t" + HOM_REF + "\t" + HET + "\t" + HOM_REF
				+ "\tNoMendalianViolation\tNA\tNoMendalianViolation\tNA",
				"chr1\t8\tCALLABLE\tCALLABLE\tC/T\t" + HOM_REF + "\t" + HOM_REF + "\t0/1:15,15:30:99:100,0,300\t" + HOM_REF
				+ "\tMedalianViolation\tChild Het: PLD=(100<200)\tNoMendalianViolation\tNA",
				"chr1\t9\tCALLABLE\tCALLABLE\tC/T\t" + HOM_REF + "\t" + HOM_REF + "\t" + HOM_REF + "\t.|.:0,0:0:0:0,0,0"
				+ "\tNoMendalianViolation\tNA\tUnableToInfer\tChild's genotype isn't called",
				"chr1\t10\tCALLABLE\tCALLABLE\tC/T\t" + HOM_REF + "\t" + HOM_REF + "\t./1:0,5:5:10:100,0,10\t" + HOM_REF
				+ "\tUnableToInfer\tNA\tUnableToInfer\tNA"), details.subList(1, details.size()));
	}

	@Test
	public void variantFailureReasonCountsTheFilterOfEachListedPosition() throws Exception
	{
		File dir = tmp.getRoot();
		String positions = TestData.write(dir, "positions.txt", "chr\tpos", "chr1\t10", "chr1\t20", "chr2\t5", "chr2\t6");
		// The record at chr3 6 does not match the listed chr2 6, so that position counts as
		// absent: 2 LowQual, 1 PASS and 1 absent out of 4.
		String vcf = TestData.write(dir, "filtered.vcf", "##fileformat=VCFv4.2", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER",
				"chr1\t10\t.\tA\tG\t5\tLowQual", "chr1\t20\t.\tA\tG\t50\tPASS", "chr2\t5\t.\tA\tG\t5\tLowQual", "chr3\t6\t.\tA\tG\t50\tPASS");
		List<String> printed = Arrays.asList(TestData.stdout(() -> VariantFailureReason.main(new String[] {positions, vcf})).split("\n"));
		assertEquals("4 Total variant positions", printed.get(1));
		// the counts come in no fixed order
		assertEquals(new HashSet<>(Arrays.asList("1 Abscent", "2 LowQual", "1 PASS")), new HashSet<>(printed.subList(2, 5)));
	}
}
