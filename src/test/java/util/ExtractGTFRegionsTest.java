/*
 * Runs ExtractGTFRegions.main three times on one GTF and one position list. It checks which
 * chr/pos lines survive under the default, region:exon and known_genes:yes settings, and expects
 * the # header line in every output.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractGTFRegionsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsPositionsInsideTheChosenFeatureType() throws Exception
	{
		File dir = tmp.getRoot();
		String gtf = TestData.write(dir, "a.gtf",
				"#comment",
				"chr1\tsrc\tCDS\t100\t200\t.\t+\t0\tgene_id \"G1\"; gene_name \"AAA\";",
				"chr1\tsrc\tCDS\t150\t300\t.\t+\t0\tgene_id \"G1\"; gene_name \"AAA\";",
				"chr1\tsrc\texon\t400\t500\t.\t+\t.\tgene_id \"G2\";",
				"chr2\tsrc\tCDS\t10\t20\t.\t+\t0\tgene_id \"G3\";");
		String input = TestData.write(dir, "in.txt", "#chr\tpos", "chr1\t99", "chr1\t100", "chr1\t300",
				"chr1\t301", "chr1\t450", "chr2\t20", "chr3\t15");
		String out = new File(dir, "out.txt").getPath();

		// By default only CDS spans count, with both ends inclusive: 100 and 300 fall in the chr1
		// spans 100-200 and 150-300, while 99, 301 and the exon-only 450 fall outside.
		ExtractGTFRegions.main(new String[] {input, gtf, out});
		assertEquals(Arrays.asList("#chr\tpos", "chr1\t100", "chr1\t300", "chr2\t20"), TestData.read(out));

		ExtractGTFRegions.main(new String[] {input, gtf, out, "region:exon"});
		assertEquals(Arrays.asList("#chr\tpos", "chr1\t450"), TestData.read(out));

		// Only G1 carries a gene_name, so chr2:20, inside G3's unnamed CDS, is dropped.
		ExtractGTFRegions.main(new String[] {input, gtf, out, "known_genes:yes"});
		assertEquals(Arrays.asList("#chr\tpos", "chr1\t100", "chr1\t300"), TestData.read(out));
	}
}
