/*
 * Static helpers for local file work: copying streams and files, deleting, reading text,
 * extracting and building zip archives, CRC32 hashing and readable size text. Methods that open
 * streams close them through closeQuietly in finally blocks, so a failing close cannot hide an
 * earlier error. Extraction runs through unzipWithFilter. It checks each entry's canonical path
 * against the destination, creates parent folders with ensureDirectory, and after closing the
 * archive recurses into any nested .zip entries. Failures come out either as IOException or as a
 * RuntimeException that wraps the cause, depending on the method.
 */
package com.evsanor.pressreader.android.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class FileUtils {

	/**
	 * Accepts null and swallows every exception from close, so it can sit in a finally block
	 * without masking an earlier error.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		
		try {
			closeable.close();
		} 
		catch(IOException ex) {
			
		} 
		catch(Exception ex) {
			
		}
	}

	/**
	 * Reads is in 2 KiB chunks into a 20 KiB write buffer, creating or truncating the file, and
	 * leaves is open for the caller. IOException and OutOfMemoryError are rethrown as
	 * RuntimeException.
	 */
	public static void copyStreamToFile(InputStream is, String pathToCopy) {
		BufferedOutputStream bur = null;
		try {
			try {
				bur = new BufferedOutputStream(new FileOutputStream(pathToCopy), 20 * 1024);
                byte[] data = new byte[2 * 1024];
                int count = 0;
                while ((count = is.read(data)) != -1)
                    bur.write(data, 0, count);

                bur.flush();           
			} catch (IOException e) {
				throw new RuntimeException("Unable to copy data to " + pathToCopy, e);
			} catch (OutOfMemoryError e){
				throw new RuntimeException("There are no memory to copy data to " + pathToCopy, e);
			}
			
		} finally {
			closeQuietly(bur);
		}
	}

	/**
	 * Does nothing for null, empty or root. Otherwise it creates missing parents too, ignores what
	 * mkdirs returns and checks existence again, so a directory that another thread created at the
	 * same time still counts as success.
	 */
	private static void ensureDirectory(String directory) throws IOException {
		if (directory == null || directory.length() == 0)
			return;

		if (directory.equals("/"))
			return;

		File dir = new File(directory);
		if (!dir.exists()) {
			dir.mkdirs();
			if (!dir.exists()) {
				throw new IOException("Unable to create directory " + dir.getAbsolutePath());
			}
		}
	}

	/**
	 * Only existing regular files are deleted; directories are ignored. A failed delete is retried
	 * on the canonical path, and a second failure is only printed.
	 */
	public static void deleteFileQuietly(File file) {
		if (file.exists() && file.isFile()) {
			try {
				if (!file.delete() && !file.getCanonicalFile().delete())
					throw new Exception("Failed to delete file " + file.getAbsolutePath());
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Works depth-first, emptying children before deleting the parent. Failures below are not
	 * reported, so any leftover child makes the final delete of this directory fail and return
	 * false.
	 */
	public static boolean deleteRecursively(File file) {
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					if (f.isDirectory()) {
						deleteRecursively(f);
					} else {
						deleteFileQuietly(f);
					}
				}
			}
		} 
		return file.delete();
	}

	/**
	 * Joins lines with '\n' and adds no trailing newline, so "a\r\nb\n" becomes "a\nb". A null
	 * stream gives an empty builder. The stream is closed here and decoded with the platform
	 * default charset.
	 */
	public static StringBuilder readAllLines(InputStream inputStream) throws IOException {
		StringBuilder result = new StringBuilder();
		if (inputStream != null) {
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(isr);
			try {
				String buffer = null;
				while ((buffer = reader.readLine()) != null) {
					if (result.length() > 0) {
						result.append('\n');
					}
					result.append(buffer);
				}
			} finally {
				reader.close();
				isr.close();
			}
		}
		return result;
	}
		
	/**
	 * A missing or empty archive is skipped silently instead of raising an error from ZipFile.
	 */
	public static void unzipFile(File zipArchive, File outputFolder) throws IOException {		
		if (zipArchive.exists() && zipArchive.length() > 0) 
			unzipTo(zipArchive.getAbsolutePath(), outputFolder.getAbsolutePath());
	}

	private static void unzipTo(String zipFile, String dstFolder) 
		throws IOException {		
		unzipWithFilter(zipFile, dstFolder, null);
	}

	/**
	 * With namesToUnzip null every entry is extracted; otherwise only the listed names, in list
	 * order.
	 */
	public static void unzipWithFilter(String zipFile, String dstFolder, final List<String> namesToUnzip) 
			throws IOException{
		List<String> zipsToUnzip = new ArrayList<String>();
		File path   = new File(zipFile);
		File dstDir = new File(dstFolder);
		ensureDirectory(dstFolder);
		int bufferSize = 5 * 1024;
		ZipFile zip = new ZipFile(path, ZipFile.OPEN_READ);
		
		try{
			Enumeration<? extends ZipEntry> entries = null;
			if (namesToUnzip != null){
				// Works on a copy of the names list. hasMoreElements drops leading names that the
				// archive lacks, so nextElement must follow a true hasMoreElements, or it may
				// return null. A name listed twice extracts the same entry twice.
				entries = new Enumeration<ZipEntry>(){
					private ArrayList<String> remainingNames = new ArrayList<String>(namesToUnzip);
					/**
					 * Method to iterate ZipEntries by its names, starting at beginning of "namesToUnzip" list
					 * @return the next ZipEntry according to searched names list
					 */
					@Override
					public ZipEntry nextElement() {
						int size = remainingNames.size();
						if (size > 0){
							try{
						        return zip.getEntry(remainingNames.get(0));
							}			        
					        finally{
					        	remainingNames.remove(0);//immediately removing returned element
					        }
						}
						return null;
					}
					@Override
					public boolean hasMoreElements() {
						while(!remainingNames.isEmpty()){
							if (zip.getEntry(remainingNames.get(0)) != null){
								return true;
							}
							else{
								remainingNames.remove(0);//skipping names missing from the archive
							}
						}
						return false;
					}
				};
			}
			else{
				entries = zip.entries();
			}
			while(entries.hasMoreElements()) {
		        ZipEntry entry = entries.nextElement();
		        final String entryName = entry.getName();
		        final File entryDestinationFile = new File(dstDir, entryName);
		        // Canonical paths resolve "..", so an entry "../x" under /data/out lands outside
		        // /data/out and fails the check below. The separator suffix stops a sibling such
		        // as /data/out2 from passing the prefix test.
		        String zipEntryPath = entryDestinationFile.getCanonicalPath();
		        String dstCanonicalPath = dstDir.getCanonicalPath();
		        if (!zipEntryPath.equals(dstCanonicalPath)
		        		&& !zipEntryPath.startsWith(dstCanonicalPath + File.separator)) {
		            throw new SecurityException("Zip Path Traversal Vulnerability");
		        }
		        // Nested archives are only recorded here and extracted after the outer ZipFile is
		        // closed.
		        if (entryName.endsWith(".zip")){
		        	zipsToUnzip.add(entryDestinationFile.getAbsolutePath());
		        }
		        // Creates the parent folder of a file entry first, since an archive may have no
		        // entries for its directories.
		        if (entry.isDirectory()) ensureDirectory(entryDestinationFile.getAbsolutePath());
		        else ensureDirectory(entryDestinationFile.getParentFile().getAbsolutePath());
		        if (!entry.isDirectory()){
			        InputStream is = null;
			        BufferedInputStream bis = null;
					BufferedOutputStream dest = null;					
					FileOutputStream fos = null;
					try{
						is = zip.getInputStream(entry);						
						byte data[] = new byte[bufferSize];
						bis = new BufferedInputStream(is);					
						int count = 0;
						fos = new FileOutputStream(entryDestinationFile);					
						dest = new BufferedOutputStream(fos, bufferSize);					
						while ((count = bis.read(data, 0, bufferSize)) != -1) {
							dest.write(data, 0, count);
						}						
						dest.flush();
					}
					catch(IOException ex){
						// A failing entry is printed and ends the extraction, so the caller
						// learns of the partial result.
						ex.printStackTrace();
						throw ex;
					}
			        finally{		
			        	// close ALL opened streams
			        	closeQuietly(bis);			        	
			        	closeQuietly(is);	        			        	
						closeQuietly(dest);
						closeQuietly(fos);						
					}
		        }
		    }			
		}
		finally{
			zip.close();
		}
		// Each nested archive gets its own folder, built from dstFolder plus its path with the
		// ".zip" suffix removed, and recursion repeats this for deeper archives. The nested .zip
		// file itself stays on disk.
		for(String zipToUnzip : zipsToUnzip){
			unzipTo(zipToUnzip, dstFolder + File.separatorChar 
					+ zipToUnzip.substring(0, zipToUnzip.lastIndexOf(".zip")));
		}
	}
	
	/**
	 * Fails early if dst is a directory and overwrites an existing file. Copies through channels,
	 * then compares lengths and copies the source's modification time.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if(dst.exists()) {
			if(dst.isDirectory()) {
				throw new IOException("Destination '" + dst + "' exists but is a directory");
			}
		}
		FileInputStream input = null;
		FileOutputStream output = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			input = new FileInputStream(src);
			output = new FileOutputStream(dst);
			inChannel = input.getChannel();
			outChannel = output.getChannel();
			long size = inChannel.size();
			long count = 0;
			long pos = 0;
			// transferFrom may move fewer bytes than requested, so pos advances by the real count,
			// in chunks capped at 30 MiB. A 70 MiB source needs at least three calls: 30, 30 and
			// 10.
			while (pos < size) {
				count = size - pos > 1024 * 1024 * 30 
					? 1024 * 1024 * 30 
					: size - pos;
				pos += outChannel.transferFrom(inChannel, pos, count);
			}
		} finally {
			closeQuietly(outChannel);
			closeQuietly(output);
			closeQuietly(inChannel);
			closeQuietly(input);
		}
		// Detects a short copy, for example when the source shrank during the transfer. The
		// partial dst is deleted before throwing.
		if(src.length() != dst.length()) {
			dst.delete(); // try to delete file after bad copy
			throw new IOException("Failed to copy full contents from '" + src + "' to '" + dst + "'");
		}
		dst.setLastModified(src.lastModified());
	}
	
	/**
	 * Replaces any existing content using the platform default charset. IOException becomes a
	 * RuntimeException.
	 */
	public static void writeStringToFile(String data, File dst) {
		FileWriter writer = null;
    	try {
    		try {
    			writer = new FileWriter(dst);
                writer.write(data);
                writer.flush();
            } catch(IOException e) {
            	throw new RuntimeException("Unable to save data to " + dst, e);
            }
    	} finally {
    		closeQuietly(writer);
    	}
    }
	
	/**
	 * Hashes the bytes in the default charset. Long.toHexString drops leading zeros, so the result
	 * has 1 to 8 hex digits.
	 */
	public static String crc32Hex(String value){
		CRC32 crc32 = new CRC32();
		byte[] byteVal = value.getBytes();
		crc32.update(byteVal, 0, byteVal.length);
		return Long.toHexString(crc32.getValue());
	}
	
	/**
	 * Index i is the power of 1024. Index 0 stands for plain bytes, and formatFileSize never
	 * prints its text.
	 */
	public static final String[] SIZE_UNITS = {"&nbsp;", "K", "M", "G", "T"};

	/**
	 * Picks the largest unit whose weight fits. 1536 stops at i = 1 (weight 1024), giving "1.5
	 * KB"; 500 falls to i = 0, giving "500 B". Zero and negative sizes print "0 B". Separators
	 * follow the default locale.
	 */
	public static String formatFileSize(long size){
		String currentSizeUnit = SIZE_UNITS[0];
		float fileSizeValue = 0;
        if(size != 0) {
        	for(int i = SIZE_UNITS.length - 1; i >= 0; i--) {
        		long weight = (long) Math.pow(1024, i);
        		if(size >= weight) {
        			fileSizeValue = (float) ((size * 1.0) / weight);
        			currentSizeUnit = SIZE_UNITS[i];
        			break;
        		}
        	}
        }
        final StringBuilder sb = new StringBuilder(3);
        sb.append(sizeFormat.format(fileSizeValue)).append(" ");
        if(!currentSizeUnit.equals(SIZE_UNITS[0]))
        	sb.append(currentSizeUnit);
        sb.append("B");
        return sb.toString();
	}
	
	/**
	 * Uses the default locale's number format; the pattern set below groups thousands and keeps at
	 * most two decimals, so 1234.567 prints as 1,234.57 in an English locale.
	 */
	public static DecimalFormat sizeFormat = (DecimalFormat) DecimalFormat.getNumberInstance();
	static {
		sizeFormat.applyPattern("#,###.##");
	}
	
	/**
	 * Copies entryIS into a new entry named nameInZip, 10 KiB at a time. The entry is opened only
	 * on the first non-empty read, so an empty stream adds nothing. Neither stream is closed here,
	 * and any failure becomes a RuntimeException.
	 */
	public static void addStreamToZip(ZipOutputStream zipOS, String nameInZip, InputStream entryIS){
    	byte[] buf = new byte[10240];
    	ZipEntry zipEntry = null;
    	int entryLen;    	
    	try{
	    	while ((entryLen = entryIS.read(buf)) > 0) {
	    		if (zipEntry == null){	    					    			
					zipEntry = new ZipEntry(nameInZip);
					zipOS.putNextEntry(zipEntry);
	    		}	    			    			
	    		zipOS.write(buf, 0, entryLen);
	    	}	    		    	
    	}
    	catch(Throwable ex){
    		throw new RuntimeException("Unable to add " + nameInZip + " to zip", ex);
    	}
    	finally{
    		// Closing the entry here leaves zipOS ready for the next entry even after a failed
    		// copy. Errors from closeEntry are only printed.
    		try{
	    		if (zipEntry != null){
	    			zipOS.closeEntry();
	    		}
    		}
    		catch(Throwable ex){ 
    			ex.printStackTrace();
    		}
    	}
	}
}
