/*
 * Reads a whole file into a byte array, or writes a byte array as a file's entire content, using
 * commons-io. Try-with-resources closes each stream even when an exception is thrown.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 注意 I/O流的操作最后需要进行close()关闭
 */
public class SparkIOUtils {
    
	public static byte[] readAllBytes(String filePath) throws IOException{
		
		try (InputStream ins = new FileInputStream(filePath)) {
			return IOUtils.toByteArray(ins);
		}
		
	}
	
	public static void writeAllBytes(byte[] content, String filePath) throws IOException {
		// FileOutputStream without append mode creates the file, or truncates an existing one,
		// before writing.
		try (OutputStream ous=new FileOutputStream(filePath)) {
			IOUtils.write(content, ous);
		}
	}
	
}
