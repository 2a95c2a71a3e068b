package de.dratefen.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class update the given Zip file, or Jar file, into a new archive.
 * The META-INF/MANIFEST.MF entry cannot be replaced by given files,
 * and the META-INF/INDEX.LIST entry is dropped.
 */
public class ZipUpdater {
	/**
	 * NULL if input stream is not yet opened.
	 */
	private ZipInputStream archive;

	/**
	 * name of the archive that are verified and can accepted to be opened.
	 */
	private File archiveFile;

	/**
	 * the directory use as the base directory of those updated file takin from.
	 */
	private String baseDirPath;

	/**
	 * zip name of the archive itself, never added as an entry.
	 */
	private String zipname;

	/**
	 * Cannot reinsert 'META-INF/INDEX.LIST', and 'META-INF/MANIFEST.MF'
	 */
	static final String METAINF_NAME = "META-INF/";
	static final String INDEX_NAME = METAINF_NAME + "INDEX.LIST";
	static final String MANIFEST_NAME = METAINF_NAME + "MANIFEST.MF";

	/**
	 * Converts an OS pathname under the directory baseName into a Zip filename
	 * (UNIX such "/" separator) name under the same directory.
	 */
	private String toZipName(String osFilename) {
		// create a pathname relative to zip name
		String zipName = osFilename;
		// The length check excludes a path equal to the base. The +1 drops the separator: base
		// "/a/b" and file "/a/b/c/d.txt" give "c/d.txt".
		if (baseDirPath != null && baseDirPath.length() > 0 && baseDirPath.length() < osFilename.length()
				&& osFilename.startsWith(baseDirPath + File.separator))
			zipName = osFilename.substring(baseDirPath.length() + 1);

		// set separator to zip pathname separator
		return zipName.replace(File.separatorChar, '/');
	}

	/**
	 * Make the Archive name relatively to the specified directory.
	 */
	public ZipUpdater(File aArchiveFile, File baseDirFile) throws IOException {
		if (!aArchiveFile.exists())
			throw new FileNotFoundException(aArchiveFile.getAbsolutePath());
		else if (!aArchiveFile.canWrite())
			throw new AccessControlException("No write access", new FilePermission(aArchiveFile.getAbsolutePath(), "write"));
		archiveFile = aArchiveFile;

		// throws NullPointerException if baseDirectory is null.
		if (baseDirFile == null)
			throw new NullPointerException("baseDirFile should not be null.");

		if (!baseDirFile.exists())
			throw new FileNotFoundException(baseDirFile.getCanonicalPath());
		else if (baseDirFile.getName().length() == 0)
			// typical call with just drive letter and / ?
			baseDirPath = (new File(System.getProperty("java.io.tmpdir"))).getPath();
		else
			baseDirPath = baseDirFile.getPath();

		// The archive's own entry name, computed the same way, lets addFile skip the archive if it
		// is passed in.
		zipname = toZipName(aArchiveFile.getPath());
	}

	/**
	 * Linked to the specified directory as baseName.
	 */
	public ZipUpdater(String archiveFilename, String baseDir) throws IOException {
		this(new File(archiveFilename), new File(baseDir));
	}

	/**
	 * returns the current updater file.
	 */
	public final File getFile() {
		return archiveFile;
	}

	/**
	 * should be called by <code>update()</code>
	 * ignore data if isDirectory.
	 */
	public final void addFile(ZipOutputStream zipOutputStream, String aName, File file, byte[] buffer)
			throws IOException {
		String name = aName;
		boolean isDir = file.isDirectory();
		if (isDir) {
			// dirty hack for output Zip with the '/' notification.
			name = name.endsWith("/") ? name : name + "/";
		}

		// remove first relative prefix if succeeded
		if (name.startsWith("/"))
			name = name.substring(1);
		else if (name.startsWith("./"))
			name = name.substring(2);
		// ignore the Archive updated,
		// or directory that are used to initialise if specified.
		if (name.equals("") || name.equals(".") || name.equals(zipname))
			return;

		// let populate the current Zip entry
		long length = isDir ? 0 : file.length();
		// empty entries are stored uncompressed

		ZipEntry zipEntry = new ZipEntry(name);
		zipEntry.setTime(file.lastModified());
		zipEntry.setMethod(ZipEntry.DEFLATED);
		// A STORED entry needs size and CRC before putNextEntry. With no data, both are 0, so they
		// can be set without reading the file. Directories take this path too.
		if (length == 0)
		{
			zipEntry.setMethod(ZipEntry.STORED);
			zipEntry.setSize(0);
			zipEntry.setCrc(0);
		}

		// begin from now writing data
		zipOutputStream.putNextEntry(zipEntry);
		if (!isDir) {
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			int count;
			try {
				while ((count = inputStream.read(buffer, 0, buffer.length)) > 0)
					zipOutputStream.write(buffer, 0, count);
			} finally {
				inputStream.close();
			}
		}
		zipOutputStream.closeEntry();
	}

	/**
	 * Update files in the specified Archive with files.
	 * While zipAs are null each files that are passed as archived are embedded
	 * relatively to the ZipUpdater's base directory.
	 * 
	 * @param toArchive is the specified archive that must not equals to this Archive.
	 * @param files       array of File objects.
	 * @param zipAs       should be null or of the same dimension.
	 */
	public final void update(File toArchive, File[] files, String[] zipAs) throws IOException {
		// The input is opened once and read to its end. A second update call without close() finds
		// no entries to copy.
		if (archive == null) {
			archive = new ZipInputStream(new FileInputStream(archiveFile));
		}

		// stop now if no files are given.
		if (files == null) {
			// Returning here leaves the input stream open until close().
			return;
		}

		// prepare a table which be under inspecting entries names, and file.
		Hashtable<String, File> toArchiveTable = new Hashtable<String, File>();

		for (int c = 0; c < files.length; c++) {
			// defaults with relative name.
			String zipname = toZipName(files[c].getPath());
			// switch to name if specified.
			if (zipAs != null && zipAs[c] != null) {
				zipname = zipAs[c];
			}
			// If two files map to the same zip name, the later one wins.
			toArchiveTable.put(zipname, files[c]);
		}

		// remove fixed info file from insertion list
		toArchiveTable.remove(INDEX_NAME);
		// An original manifest can only be copied through unchanged. The index is also dropped
		// while copying below.
		toArchiveTable.remove(MANIFEST_NAME);

		// open output Jar file.
		JarOutputStream os = new JarOutputStream(new FileOutputStream(toArchive));
		os.setLevel(Deflater.BEST_COMPRESSION);
		byte[] data = new byte[8192];

		/**
		 * Proceed archive insertion.
		 */
		ZipEntry theEntry;
		while ((theEntry = archive.getNextEntry()) != null) {
			String key = theEntry.getName();
			// The index is matched ignoring case, but lookups in the replacement table are
			// case-sensitive.
			if (key.equalsIgnoreCase(INDEX_NAME)) {
				// the index entry is dropped
				continue;
			}

			if (!toArchiveTable.containsKey(key)) {
				ZipEntry entry = new ZipEntry(key);
				// Exactly copy method,date,comments.
				// ZipEntry fields compress Method, date, comment, then STORED size
				// crc.
				entry.setMethod(theEntry.getMethod());
				entry.setTime(theEntry.getTime());
				entry.setComment(theEntry.getComment());
				entry.setExtra(theEntry.getExtra());
				// Deflated entries get their sizes and CRC computed on write. Stored ones must
				// have them set before putNextEntry.
				if (theEntry.getMethod() == ZipEntry.STORED) {
					entry.setSize(theEntry.getSize());
					entry.setCrc(theEntry.getCrc());
				}
				os.putNextEntry(entry);
				int len;
				// Reading returns -1 at the end of the current entry, not the end of the archive.
				while ((len = archive.read(data, 0, data.length)) != -1)
					os.write(data, 0, len);
			} else {
				addFile(os, key, toArchiveTable.get(key), data);
				// Removing the name marks it as written, so it is not appended again below.
				toArchiveTable.remove(key);
			}
		}

		// reinsert files which are not contained inside this archive.
		if (!toArchiveTable.isEmpty()) {
			Set<Map.Entry<String, File>> entries = toArchiveTable.entrySet();
			for (Iterator<Map.Entry<String,File>> iter = entries.iterator(); iter.hasNext();) {
				Map.Entry<String, File> entryMap = iter.next();
				addFile(os, entryMap.getKey(), entryMap.getValue(), data);
			}
		}

		// Closing writes the central directory. The input stays open until close().
		os.close();
	}

	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Close reference stream to origin.
	 * 
	 * @exception IOException
	 *               if an I/Oerror has occurred.
	 */
	public final void close() throws IOException {
		if (archive != null)
		{
			archive.close();
			// Reset so the next update reopens the source archive from its start.
			archive = null;
		}
	}

	@Override
	public final String toString() {
		return archiveFile.toString();
	}

}
