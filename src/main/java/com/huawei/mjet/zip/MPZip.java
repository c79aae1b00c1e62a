/*
 * Packs files and directory trees into zip archives, extracts zip archives into a directory, and
 * gzip-compresses strings to bytes and back. Zipping walks each source recursively through
 * addFileToZip and writes every regular file as an entry whose name is its '/'-joined path below
 * the source's parent, with names encoded as GBK. Extraction resolves each entry against the
 * canonical target directory and stops with an IOException when an entry resolves outside it. The
 * gzip pair uses UTF-8 and returns null instead of throwing when input is null or an IOException
 * occurs.
 */
package com.huawei.mjet.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class MPZip {
	private static void extractZipTo(File zipFile, String toPath) throws Exception {
		byte[] buffer = new byte[1024];
		try {
			// A target such as "out" becomes "out" plus the platform separator, so the folder is
			// made as a directory path.
			String _toPath = toPath.charAt(toPath.length() - 1) == '/' ? toPath : toPath + File.separator;
			File zipPathFile = new File(_toPath);
			if (!zipPathFile.exists() || !zipPathFile.isDirectory()) {
				zipPathFile.mkdirs();
			}
			// The canonical base gets a trailing separator so a sibling such as "/tmp/out2" cannot
			// pass a prefix test against "/tmp/out".
			String basePath = zipPathFile.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			ZipFile zip = new ZipFile(zipFile);
			Enumeration entryEnum = zip.getEntries();
			while (entryEnum.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) entryEnum.nextElement();
				// An entry name like "../x" gives a path whose canonical form leaves the base,
				// which the check below rejects after closing the archive.
				File unzipFile = new File(zipPathFile + File.separator + zipEntry.getName());
				if (!isInsideDir(unzipFile, basePath)) {
					zip.close();
					throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
				}
				if (zipEntry.isDirectory()) {
					unzipFile.mkdirs();
				} else {
					// Archives need not list directory entries, so parent folders are created
					// before each file is written.
					if (!unzipFile.getParentFile().exists()) {
						unzipFile.getParentFile().mkdirs();
					}
					OutputStream os = new FileOutputStream(unzipFile);
					InputStream is = zip.getInputStream(zipEntry);
					int readLen = 0;
					while ((readLen = is.read(buffer)) > 0) {
						os.write(buffer, 0, readLen);
					}
					os.close();
					is.close();
				}
			}
			zip.close();
		} catch (Exception e) {
			throw e;
		}
	}

	private static boolean isInsideDir(File file, String basePath) throws IOException {
		String filePath = file.getCanonicalPath();
		// The second test accepts the target directory itself, whose canonical path has no
		// trailing separator.
		return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
	}

	public static void unZipFile(String zipfilePath, String tofilePath) throws Exception {

		File zipFile = new File(zipfilePath);
		if (!zipFile.exists()) {
			throw new FileNotFoundException(zipfilePath + " is not exits!!!");
		}
		extractZipTo(zipFile, tofilePath);
	}

	/**
	 * The source itself becomes the root entry, so directory "a" holding "b.txt" yields the entry
	 * "a/b.txt".
	 */
	public static void zipFile(String sourcePath, String zipFilePath) throws Exception {
		File sourceFile = new File(sourcePath);
		if (!sourceFile.exists()) {
			throw new FileNotFoundException(sourcePath + " is not exits!!!");
		}
		ZipOutputStream zos = null;
		try {
			if (sourceFile.exists()) {

				zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
				zos.setEncoding("GBK");
				addFileToZip(zos, sourceFile, "");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (zos != null) {
				zos.flush();
				zos.close();
			}
		}
	}

	/**
	 * Each source is added at the archive root, and existence is checked per item in order, so
	 * items before a missing one are already written when the FileNotFoundException is thrown; the
	 * archive is still closed in finally.
	 */
	public static void zipFileList(File[] sourcesFile, String zipFilePath) throws Exception {

		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
			zos.setEncoding("GBK");
			for (File sf : sourcesFile) {
				if (!sf.exists()) {
					throw new FileNotFoundException(sf.getAbsoluteFile() + " not found!!");
				}
				addFileToZip(zos, sf, "");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (zos != null) {
				zos.flush();
				zos.close();
			}
		}
	}

	/**
	 * Only regular files become entries; a directory just extends the path for its children, so
	 * empty directories leave no trace in the archive.
	 */
	private static void addFileToZip(ZipOutputStream zos, File file, String parentPath) throws IOException {

		FileInputStream fis = null;
		try {
			if (file.isDirectory()) {
				File[] subFiles = file.listFiles();
				String childParentPath = parentPath + (parentPath.length() == 0 ? "" : "/") + file.getName();
				for (File subFile : subFiles) {
					addFileToZip(zos, subFile, childParentPath);
				}
			} else {
				// A top-level file has an empty parent path and keeps its bare name.
				String filePath = parentPath.length() == 0 ? "" : parentPath + "/";
				ZipEntry zp = new ZipEntry(filePath + file.getName());
				zos.putNextEntry(zp);
				fis = new FileInputStream(file);
				int length = 0;
				byte[] data = new byte[8192];
				while ((length = fis.read(data, 0, 8192)) != -1) {
					zos.write(data, 0, length);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Returns null for null input, and also when reading fails, since the IOException is only
	 * printed.
	 */
	public static String gzipDecompress(byte[] bytes) {
		String result = null;
		if (bytes != null) {
			GZIPInputStream in = null;
			ByteArrayInputStream bis = null;
			ByteArrayOutputStream bos = null;
			try {
				bos = new ByteArrayOutputStream();
				bis = new ByteArrayInputStream(bytes);
				in = new GZIPInputStream(bis);
				byte[] buf = new byte[1024];
				while (true) {
					int len = in.read(buf);
					if (len == -1) {
						break;
					}
					bos.write(buf, 0, len);
				}
				// The inflated bytes are read as UTF-8, matching gzipCompress.
				result = new String(bos.toByteArray(), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for null input or on a write failure, which is printed rather than thrown.
	 */
	public static byte[] gzipCompress(String metaData) throws UnsupportedEncodingException {
		byte[] result = null;
		if (metaData != null) {
			GZIPOutputStream out = null;
			ByteArrayOutputStream bos = null;
			try {
				bos = new ByteArrayOutputStream();
				out = new GZIPOutputStream(bos);
				out.write(metaData.getBytes("UTF-8"));
				out.flush();
				// Closing the gzip stream writes its trailer, so it must happen before the bytes
				// are copied out, or the result would be truncated.
				out.close();
				result = bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return result;
	}
}
