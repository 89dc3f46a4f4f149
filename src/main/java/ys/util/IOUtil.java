/*
 * Static helpers for reading and writing UTF-8 text files, draining a stream into a string, and
 * reading a file's modification time. Each file method opens and closes its own streams.
 * inputStreamToString leaves the caller's stream open.
 */
package ys.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class IOUtil{
	public static FileInputStream getFileInputStream(String filePath) throws FileNotFoundException {
		return new FileInputStream(new File(filePath));
	}
	
	/**
	 * Every line gets "\r\n" appended, so line endings become CRLF and a trailing CRLF is added.
	 * For example, "a\nb" returns "a\r\nb\r\n", and an empty file returns "".
	 */
	public static String readFileText(String filePath) throws IOException{
		FileInputStream inputStream = new FileInputStream(filePath);
		InputStreamReader inputReader = new InputStreamReader(inputStream, "utf-8");
		BufferedReader reader = new BufferedReader(inputReader);
		
		StringBuffer sb = new StringBuffer();
		try {
			while (true) {
				String line = reader.readLine();
				if(line == null)
					break;
				sb.append(line);
				sb.append("\r\n");
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}
	
	public static void writeFileText(String filePath, String text) throws IOException{
		// Opened without append, so an existing file is truncated.
		FileOutputStream outputSteam = new FileOutputStream(filePath);
		OutputStreamWriter writer = new OutputStreamWriter(outputSteam, "utf-8");
		
		try {
			writer.write(text);
			writer.flush();
		} finally {
			writer.close();
		}
	}
	
	public static String inputStreamToString(InputStream inputStream) throws IOException { 
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		
		// Reads one byte at a time and buffers everything in memory. UTF-8 decoding happens only
		// at the end, so multi-byte characters are never split.
		while (true) {
			int c = inputStream.read();
			if (c == -1) {
				break;
			}
			arrayOutputStream.write(c);
		}
		
		return arrayOutputStream.toString("utf-8"); 
	}
	
	public static long getFileModified(String filePath)
	{
		File file = new File(filePath);
		// File.lastModified returns 0 if the file does not exist or an I/O error occurs.
		return file.lastModified();
	}

	
}
