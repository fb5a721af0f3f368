/*
 * Exercises three gene-annotation tools through their main methods on GTF files and small
 * tab-separated inputs written to a temporary folder. Each output file is compared line by line.
 * The gene helper builds chr1 gene lines whose gene_id is the name prefixed with ID, so
 * gene("CCC", 1000, 2000) has gene_id "IDCCC" and gene_name "CCC".
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AddGeneName, AddGeneNameCustomized and AddHumanVariant, run through their main
 */
public class GeneToolsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static String gene(String name, int start, int end)
	{
		return "chr1\tsrc\tgene\t" + start + "\t" + end + "\t.\t+\t.\tgene_id \"ID" + name + "\"; gene_name \"" + name + "\";";
	}

	@Test
	public void addGeneNameLabelsNestedAndOverlappingGenes() throws Exception
	{
		File dir = tmp.getRoot();
		String input = TestData.write(dir, "in.txt", "#h", "chr1\t1250\tA", "chr1\t1500\tB", "chr1\t2500\tC", "chr2\t5\tD");
		String out = new File(dir, "out.txt").getPath();
		String gtf = TestData.write(dir, "a.gtf", gene("CCC", 1000, 2000), gene("DDD", 1200, 1300), gene("EEE", 1900, 2400),
				"chr1\tsrc\tgene\t2400\t2600\t.\t+\t.\tgene_id \"IDX\";");
		// 1250 lies in both CCC (1000-2000) and DDD (1200-1300), so both names appear comma-joined
		// in GTF order. 2500 is covered only by the IDX line, which has no gene_name, so like
		// chr2:5 it gets Unknown.
		AddGeneName.main(new String[] {input, gtf, out});
		assertEquals(Arrays.asList("#h", "CCC,DDD\tchr1\t1250\tA", "CCC\tchr1\t1500\tB", "Unknown\tchr1\t2500\tC",
				"Unknown\tchr2\t5\tD"), TestData.read(out));

		gtf = TestData.write(dir, "b.gtf", gene("DDD", 1200, 1300), gene("CCC", 1000, 2000));
		// With the GTF order reversed the names come out as DDD,CCC; gene_col:0 moves the name
		// column to the end and unknown_genes:- replaces Unknown.
		AddGeneName.main(new String[] {input, gtf, out, "gene_col:0", "unknown_genes:-"});
		assertEquals(Arrays.asList("#h", "chr1\t1250\tA\tDDD,CCC", "chr1\t1500\tB\tCCC", "chr1\t2500\tC\t-",
				"chr2\t5\tD\t-"), TestData.read(out));
	}

	@Test
	public void addGeneNameCustomizedLooksUpTheGeneId() throws Exception
	{
		File dir = tmp.getRoot();
		String gtf = TestData.write(dir, "a.gtf", gene("AAA", 10, 20),
				"chr1\tsrc\tgene\t30\t40\t.\t+\t.\tgene_id \"IDB\";");
		String input = TestData.write(dir, "in.txt", "x\tIDAAA:tr1", "y\tIDB:tr2", "z\tIDC");
		String out = new File(dir, "out.txt").getPath();
		// Column 2 holds the id, read up to the colon. IDAAA resolves to AAA, while IDB (no
		// gene_name) and IDC (not in the GTF) both give -. The name is placed as column 2.
		AddGeneNameCustomized.main(new String[] {input, gtf, out, "2", "2"});
		assertEquals(Arrays.asList("x\tAAA\tIDAAA:tr1", "y\t-\tIDB:tr2", "z\t-\tIDC"), TestData.read(out));

		// appended after the last column, which may be empty
		input = TestData.write(dir, "in.txt", "x\tIDAAA:tr1\tnote", "y\tIDB:tr2\t");
		AddGeneNameCustomized.main(new String[] {input, gtf, out, "4", "2"});
		assertEquals(Arrays.asList("x\tIDAAA:tr1\tnote\tAAA", "y\tIDB:tr2\t\t-"), TestData.read(out));
	}

	@Test
	public void addHumanVariantComparesTheAlignedHumanResidue() throws Exception
	{
		File dir = tmp.getRoot();
		// the alignment names the transcript, which the annotation maps to G1 whatever its version
		String alignment = TestData.write(dir, "align.fa", ">ENST01.2_human", "MKIALS", "TQW", ">ENST01.2_dog", "M-VALSTQ-");
		String gtf = TestData.write(dir, "human.gtf",
				"chr1\tsrc\ttranscript\t1\t30\t.\t+\t.\tgene_id \"X\"; transcript_id \"ENST01.2\"; gene_name \"G1\";");
		String variant = "\tchr1\t100\tA\tG\t";
		String residues = TestData.write(dir, "res.txt", "#meta", "Gene\tChr\tPos\tRef\tAlt\tAA\tType",
				"G1" + variant + "V2I\tnonsynonymous SNV", "G1" + variant + "A3G\tnonsynonymous SNV",
				"G1" + variant + "K3R\tnonsynonymous SNV", "G1" + variant + "Q8R\tnonsynonymous SNV", "G2" + variant + "A3G\tnonsynonymous SNV",
				"G1" + variant + "A3A\tsynonymous SNV");
		String out = new File(dir, "out.txt").getPath();
		// Ungapped, the _dog sequence is MVALSTQ. Its residue 2 (V) aligns to human I, the alt of
		// V2I, and its residue 3 (A) aligns to human A, the ref of A3G. K3R names a residue that
		// is not there, Q8R lies past the seventh residue, G2 has no alignment and the synonymous
		// row is not checked. Header and # lines gain the two new columns after the first.
		AddHumanVariant.main(new String[] {residues, "2", alignment, out, gtf});
		assertEquals(Arrays.asList("#meta\t#meta\t#meta", "Gene\tHuman_var\tHuman_var_comment\tChr\tPos\tRef\tAlt\tAA\tType",
				"G1\tI\tMatches alt" + variant + "V2I\tnonsynonymous SNV",
				"G1\tA\tMatches ref" + variant + "A3G\tnonsynonymous SNV",
				"G1\tNA\tNo matching residues" + variant + "K3R\tnonsynonymous SNV",
				"G1\tNA\tNo potential protein" + variant + "Q8R\tnonsynonymous SNV",
				"G2\tNA\tNo gene alignments" + variant + "A3G\tnonsynonymous SNV",
				"G1\tNA\tNot missense" + variant + "A3A\tsynonymous SNV"), TestData.read(out));
	}
}
