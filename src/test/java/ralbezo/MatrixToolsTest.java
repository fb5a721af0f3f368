/*
 * Runs the residue-matrix tool and the metadata-table tool through their main methods, on small
 * files written into a fresh temporary folder for each test. Each output file is then compared
 * line by line with a table worked out by hand. The matrix test writes three sample mutation files
 * and a list that names them. It then runs the tool twice on the same list, with thresholds 2 and
 * 1, and the second run overwrites the first output. The table test builds a folder of maps,
 * sample and run XML files and one sized data file before a single run.
 */
package ralbezo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.TestData;

/**
 * CreateResidueMutationMatrix and CreateSangerTable, run through their main
 */
public class MatrixToolsTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static String mutation(String type, String gene, String protein)
	{
		// Builds a tab-separated mutation line whose fourth field holds the protein change as its
		// fifth colon-separated part, closed by a comma; the other fields are fixed.
		return "line\t" + type + "\t" + gene + "\tE1:T1:exon2:c.X:" + protein + ",\tchr1\t100";
	}

	@Test
	public void createResidueMutationMatrixCountsEachSampleOnce() throws Exception
	{
		File dir = tmp.getRoot();
		String s1 = TestData.write(dir, "s1.txt", mutation("nonsynonymous SNV", "KRAS", "p.G12D"),
				mutation("synonymous SNV", "TP53", "p.R175R"), mutation("nonsynonymous SNV", "-", "p.A1T"));
		String s2 = TestData.write(dir, "s2.txt", mutation("nonsynonymous SNV", "KRAS", "p.G12V"), mutation("stopgain", "TP53", "p.R175X"));
		String s3 = TestData.write(dir, "s3.txt", mutation("nonsynonymous SNV", "NRAS", "p.Q61K"),
				mutation("nonsynonymous SNV", "NRAS", "p.Q61R"), "");
		String list = TestData.write(dir, "samples.txt", "#name\tfile", "S1\t" + s1, "S2\t" + s2, "S3\t" + s3);
		String out = new File(dir, "matrix.txt").getPath();
		// With threshold 2 only KRAS:p.G12 is kept: p.G12D in S1 and p.G12V in S2 count as one
		// residue, the two NRAS p.Q61 changes of S3 count once, and the synonymous TP53 line and
		// the gene "-" line count nowhere.
		CreateResidueMutationMatrix.main(new String[] {list, out, "2"});
		assertEquals(Arrays.asList("Sample_id\tKRAS:p.G12", "S1\t1", "S2\t1", "S3\t0"), TestData.read(out));
		CreateResidueMutationMatrix.main(new String[] {list, out, "1"});
		assertEquals(Arrays.asList("Sample_id\tKRAS:p.G12\tNRAS:p.Q61\tTP53:p.R175", "S1\t1\t0\t0", "S2\t1\t0\t1", "S3\t0\t1\t0"),
				TestData.read(out));
	}

	@Test
	public void createSangerTableJoinsTheMetadataUnderTheGivenFolder() throws Exception
	{
		File base = tmp.getRoot();
		new File(base, "metadata/samples").mkdirs();
		new File(base, "metadata/runs").mkdirs();
		new File(base, "cram").mkdirs();
		// SUBJ1A appears on two lines, yet every SUBJ1A row of the expected table carries the
		// first line's values 1, 2, 3.
		TestData.write(base, "metadata/Run_Sample_meta_info.map", "a=1;b=2;c=3;subject_id=SUBJ1A", "a=4;b=5;c=6;subject_id=SUBJ2B",
				"a=7;b=8;c=9;subject_id=SUBJ1A");
		TestData.write(base, "metadata/samples/EGAN0001.sample.xml", "<SAMPLE>", "<TAG>subject_id</TAG>", "<VALUE>SUBJ1A</VALUE>");
		// a second sample of the same subject, with no run
		TestData.write(base, "metadata/samples/EGAN0002.sample.xml", "<SAMPLE>", "<TAG>Donor Id</TAG>", "<VALUE>SUBJ1A</VALUE>");
		TestData.write(base, "metadata/Study_Experiment_Run_sample.map", "0\t1\t2\t3\t4\t5\t6\t7\t8\t9\t10\tEGAR0001\t12\t13\tEGAN0001");
		TestData.write(base, "metadata/runs/EGAR0001.run.xml", "<RUN_SET>", "<RUN accession=\"ERR001\" alias=\"x\">",
				"<FILE filename=\"s1.cram.gpg\" filetype=\"cram\"/>", "<FILE filename=\"s1.crai.gpg\"/>");
		RandomAccessFile cram = new RandomAccessFile(new File(base, "cram/EGAR0001_s1.cram"), "rw");
		// A file of 2,600,000 bytes is reported as 3 Mbytes; the crai file is never created, so
		// its row shows no and Unknown.
		cram.setLength(2600000);
		cram.close();

		CreateSangerTable.main(new String[] {base.getPath()});
		// short_subject_id drops the last letter (SUBJ1A to SUBJ1); file_name is the run id, an
		// underscore and the listed name without .gpg.
		String first = "1\t2\t3\tSUBJ1A\tSUBJ1\tEGAN0001\tEGAR0001\tERR001\tEGAR0001_s1.";
		assertEquals(Arrays.asList("a\tb\tc\tsubject_id\tshort_subject_id\tsample_id\trun_id\trun_accession\tfile_name\tfile_exists\tfile_size",
				first + "cram\tyes\t3 Mbytes", first + "crai\tno\tUnknown",
				"1\t2\t3\tSUBJ1A\tSUBJ1\tEGAN0002\tUnknown\tUnknown\tUnknown\tUnknown\tUnknown",
				"4\t5\t6\tSUBJ2B\tSUBJ2\tUnknown\tUnknown\tUnknown\tUnknown\tUnknown\tUnknown"),
				TestData.read(new File(base, "metadata/completeTable.txt").getPath()));
	}
}
