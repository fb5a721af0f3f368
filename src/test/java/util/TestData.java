package util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes the small input files a test needs and reads back a tool's output,
 * gzip compressed when the name ends with .gz (through the tools' own reader and writer)
 */
public class TestData
{
	/**
	 * Writes the lines, each followed by a newline, to a file in dir
	 * @return the file's path
	 */
	public static String write(File dir, String name, String... lines) throws IOException
	{
		String path = new File(dir, name).getPath();
		// The tools' own writer compresses a .gz name, so the tools read these files as they would
		// real input.
		Writer writer = ExtractGTFRegions.getFileWriter(path);
		// Every line, the last included, ends with a newline.
		for(String line : lines) writer.write(line + "\n");
		writer.close();
		return path;
	}

	/**
	 * @return the lines of a file
	 */
	public static List<String> read(String path) throws IOException
	{
		List<String> result = new ArrayList<String>();
		BufferedReader reader = ExtractGTFRegions.getFileReader(path);
		for(String line = reader.readLine(); line != null; line = reader.readLine()) result.add(line);
		reader.close();
		return result;
	}

	/** A tool's run */
	public interface Run
	{
		void run() throws Exception;
	}

	/**
	 * @return what the run printed to the standard output
	 */
	public static String stdout(Run run) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush sends each println into the buffer as it is printed.
		System.setOut(new PrintStream(bytes, true));
		try
		{
			run.run();
		}
		finally
		{
			// Restored in finally, so later tests print to the real output even when the run
			// throws.
			System.setOut(old);
		}
		return bytes.toString();
	}
}
