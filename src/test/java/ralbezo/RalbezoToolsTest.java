/*
 * Drives three command-line tools through their main methods on files in a temporary folder: a
 * mutation simulator in gene and residue mode, a per-breed repair-variant counter and a
 * normal/tumor shared-variant matcher. Each test compares the written file, or the text the run
 * prints, with values traced by hand. The last test checks that bad arguments end in an
 * IllegalArgumentException with a known message prefix. The helpers write fixed file names, so a
 * test that calls them twice overwrites its earlier inputs.
 */
package ralbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralbezo.newsnps.CountDNARepairVariants;
import ralbezo.qc.GermlineNormalTumorMatch;
import util.TestData;

/**
 * SimulateMutations, CountDNARepairVariants and GermlineNormalTumorMatch, run through their main
 */
public class RalbezoToolsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private String out(String name)
	{
		return new File(tmp.getRoot(), name).getPath();
	}

	/** S2 has no mutations, so each of its probabilities is 0 */
	private String[] simulationInput(String... matrix) throws Exception
	{
		// Returns the paths of the per-sample mutation counts, the callable base counts per gene
		// and whole exome, and the given matrix, in the order main takes them after the mode and
		// the simulation count.
		File dir = tmp.getRoot();
		return new String[] {TestData.write(dir, "counts.txt", "#sample\tcount", "S1\t100", "S2\t0", "S3\t50", "S4\t10"),
				TestData.write(dir, "callable.txt", "#Sample\tWhole Exome\tGENE1\tGENE2\tGENE3", "S1\t1000\t10\t0\t1",
						"S2\t1000\t10\t10\t1", "S3\t1000\t0\t20\t1", "S4\t1000\t5\t5\t1"),
				TestData.write(dir, "matrix.txt", matrix)};
	}

	@Test
	public void simulateMutationsGeneModeDrawsOnlySamplesThatCanBeMutated() throws Exception
	{
		// GENE4 is missing from the callable counts, so it is left out
		String[] in = simulationInput("Sample\tGENE1\tGENE2\tGENE3\tGENE4", "S1\t1\t0\t1\t0", "S2\t0\t0\t1\t0", "S3\t0\t1\t1\t1",
				"S4\t1\t1\t1\t0");
		// By the same rule S1's GENE3 value is 1-(1-1/1000)^100 = 0.0952, while S2's count of 0
		// makes every one of its values 0.
		String printed = TestData.stdout(() -> SimulateMutations.main(new String[] {"gene", "5", in[0], in[1], in[2], out("sim.txt")}));
		// 1-(1-gene/exome)^n: S1 GENE1 1-(1-10/1000)^100, S3 GENE2 1-(1-20/1000)^50, S4 GENE1 1-(1-5/1000)^10
		assertTrue(printed.contains("Mutation probability matrix\nSample name\tGENE1\tGENE2\tGENE3\tGENE4\n"
				+ "S1\t0.6340\t0.0000\t0.0952\t0.0000\nS2\t0.0000\t0.0000\t0.0000\t0.0000\nS3\t0.0000\t0.6358\t0.0488\t0.0000\n"
				+ "S4\t0.0489\t0.0489\t0.0100\t0.0000\n"));
		List<String> lines = TestData.read(out("sim.txt"));
		// Five simulations of seven lines each (title, header, four samples, blank) give 35 lines.
		assertEquals(35, lines.size());
		for (int i = 0; i < 5; i++)
		{
			// GENE1 and GENE2 each have two samples that can be mutated, and GENE3 is mutated in all
			assertEquals(Arrays.asList("Simulation " + (i + 1) + " results", "Sample name\tGENE1\tGENE2\tGENE3\tGENE4",
					"S1\t1\t0\t1\t0", "S2\t0\t0\t1\t0", "S3\t0\t1\t1\t0", "S4\t1\t1\t1\t0", ""), lines.subList(i * 7, i * 7 + 7));
		}
	}

	@Test
	public void simulateMutationsResidueModeKeepsEachColumnCount() throws Exception
	{
		String[] in = simulationInput("Sample\tR1\tR2\tR3", "S1\t1\t0\t1", "S2\t0\t0\t1", "S3\t0\t1\t1", "S4\t1\t0\t1");
		SimulateMutations.main(new String[] {"residue", "20", in[0], in[1], in[2], out("sim.txt")});
		List<String> lines = TestData.read(out("sim.txt"));
		// Twenty simulations of seven lines give 140; the sample rows of simulation i start at
		// line i*7+2, after its title and header.
		assertEquals(140, lines.size());
		for (int i = 0; i < 20; i++)
		{
			int[] columnCounts = new int[3];
			for (int sample = 0; sample < 4; sample++)
			{
				String[] cells = lines.get(i * 7 + 2 + sample).split("\t");
				for (int column = 0; column < 3; column++) columnCounts[column] += Integer.parseInt(cells[column + 1]);
			}
			// Each residue column keeps its input total of 2, 1 and 4; R3 has 4 hits over four
			// samples, so it must hit S2, which takes nothing else and always reads 0 0 1.
			assertEquals("[2, 1, 4]", Arrays.toString(columnCounts));
			assertEquals("S2\t0\t0\t1", lines.get(i * 7 + 3));
		}
	}

	@Test
	public void countDNARepairVariantsCountsPerBreed() throws Exception
	{
		File dir = tmp.getRoot();
		String[] variants = {"Gene\tChromosome\tPosition\tRef\tAlt\tS1\tS2\tS3\tS4\tS5",
				"BRCA1\tchr1\t1\tA\tG\t0.3\t0.2\t0\t0.1\t0.9", "GENEX\tchr1\t2\tA\tG\tNA\t0.5\t0.1\t0.25\t0",
				"Unknown\tchr1\t3\tA\tG\t1\t1\t1\t1\t1", "#comment", "GENEY\tchr1\t4\tA\tG\t0.4\t0.4\t0.4\t0.4\t0",
				"RAD51\tchr1\t5\tA\tG\t0.19\t0.19\t0.9\t0.5\t0"};
		String repair = TestData.write(dir, "repair.txt", "#gene", "BRCA1\tx", "RAD51");
		String breeds = TestData.write(dir, "breeds.txt", "S1\tBoxer", "S2\tBoxer", "S3\tBoxer", "S4\tBeagle", "S5\tPoodle");
		String analyzed = TestData.write(dir, "analyzed.txt", "Boxer", "Beagle");
		String header = "Breed\tDNA-repair variants count\tNon-DNA-repair variants count\tRatio";
		// Poodle (S5) is not in the analyzed list and gets no row; Ratio is repair over both
		// counts: 1/(1+1) = 0.5 and 1/(1+2) = 0.33333.
		CountDNARepairVariants.main(new String[] {TestData.write(dir, "v.txt.gz", variants), repair, breeds, analyzed, out("out.txt")});
		assertEquals(Arrays.asList(header, "Boxer\t1\t1\t0.50000", "Beagle\t1\t2\t0.33333"), TestData.read(out("out.txt")));
		// The same variants written without .gz and run with a cutoff of 0.15 raise Boxer's repair
		// count to 2 and its ratio to 2/3, while Beagle stays the same.
		CountDNARepairVariants.main(new String[] {TestData.write(dir, "v.txt", variants), repair, breeds, analyzed, out("out.txt"),
				"VAF_cutoff:0.15"});
		assertEquals(Arrays.asList(header, "Boxer\t2\t1\t0.66667", "Beagle\t1\t2\t0.33333"), TestData.read(out("out.txt")));
	}

	private String vcf(String name, int... positions) throws Exception
	{
		String[] lines = new String[positions.length + 2];
		lines[0] = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + name;
		for (int i = 0; i < positions.length; i++)
			lines[i + 1] = "chr1\t" + positions[i] + "\t.\tA\tG\t50\tPASS\tMQ=40;DP=20;AF=0.5\tGT\t0/1";
		// Each VCF ends with a QUAL 10 record at position 9 that is not counted: N1 lists four
		// positions and its expected count is 4.
		lines[positions.length + 1] = "chr1\t9\t.\tA\tG\t10\tPASS\tMQ=40;DP=20;AF=0.5\tGT\t0/1";
		return TestData.write(tmp.getRoot(), name + ".vcf", lines);
	}

	@Test
	public void germlineNormalTumorMatchCountsSharedVariants() throws Exception
	{
		File dir = tmp.getRoot();
		String table = TestData.write(dir, "table.txt", "#name\tnormal\ttumor", "P2\tN2\tT2", "P1\tN1\tT1", "P3\tN3\tT3");
		String files = TestData.write(dir, "files.txt", "N1\t" + vcf("N1", 1, 2, 3, 4), "T1\t" + vcf("T1", 1, 2, 3),
				"N2\t" + vcf("N2", 5, 6), "T2\t" + vcf("T2", 1, 5, 6, 7), "N3\t" + vcf("N3", 1), "T3\t" + out("missing.vcf"));
		GermlineNormalTumorMatch.main(new String[] {table, files, out("match")});
		String header = "Normal/Tumor\tNormalCounts\tSharedWithMatched\tP1\tP2\tP3";
		// Rows and columns come out as P1, P2, P3 even though the table lists P2 first; a shared
		// count is a position intersection, e.g. N1 {1,2,3,4} and T2 {1,5,6,7} share only position
		// 1.
		assertEquals(Arrays.asList(header, "TumorCounts\tNA\tNA\t3\t4\t-1", "SharedWithMatched\tNA\tNA\t3\t2\t-1",
				"P1\t4\t3\t3\t1\t-1", "P2\t2\t2\t0\t2\t-1", "P3\t1\t-1\t1\t1\t-1"), TestData.read(out("match.counts.txt")));
		// Each proportion is the shared count over the smaller of the normal and tumor counts: P1
		// against T2 is 1/min(4,4) = 0.25, and P2 against its own tumor is 2/min(2,4) = 1.
		assertEquals(Arrays.asList(header, "TumorCounts\tNA\tNA\t3\t4\t-1", "SharedWithMatched\tNA\tNA\t1.00000\t1.00000\t-1.00000",
				"P1\t4\t1.00000\t1.00000\t0.25000\t-1.00000", "P2\t2\t1.00000\t0.00000\t1.00000\t-1.00000",
				"P3\t1\t-1.00000\t1.00000\t1.00000\t-1.00000"), TestData.read(out("match.proportions.txt")));
	}

	private static void assertRefused(TestData.Run run, String message) throws Exception
	{
		try
		{
			TestData.stdout(run);
			// fail throws an AssertionError, which the catch below does not take, so a run that
			// returns normally fails the test.
			fail("refused: " + message);
		}
		catch (IllegalArgumentException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
		}
	}

	@Test
	public void badArgumentsAreRefused() throws Exception
	{
		String[] in = simulationInput("Sample\tGENE1", "S1\t1");
		assertRefused(() -> SimulateMutations.main(new String[] {"exon", "5", in[0], in[1], in[2], out("sim.txt")}),
				"Invalid value passed for simulation_type");
		assertRefused(() -> SimulateMutations.main(new String[] {"gene", "0", in[0], in[1], in[2], out("sim.txt")}),
				"Invalid value passed for number_of_simulations");
		assertRefused(() -> SimulateMutations.main(new String[] {"gene", "5"}), "Invalid number of command-line arguments");
		// A cutoff of 0 is refused, whereas 0.15 is accepted in the counting test.
		assertRefused(() -> CountDNARepairVariants.main(new String[] {in[0], in[0], in[0], in[0], out("o.txt"), "VAF_cutoff:0"}),
				"Invalid optional argument [VAF_cutoff:value]");
		assertRefused(() -> CountDNARepairVariants.main(new String[] {in[0], in[0], in[0], in[0], out("o.txt"), "min_VAF:0.1"}),
				"Unknown optional argument min_VAF:0.1");
		assertRefused(() -> GermlineNormalTumorMatch.main(new String[] {in[0], in[0]}), "Invalid number of command-line arguments");
	}
}
