package de.dratefen.utils.caches;

import de.dratefen.utils.Files;
import de.dratefen.utils.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class simply fills a folder with blobs. They can be identified by a MD5
 * without any file extension. <br>
 * You can use the methods {@link #getNewBlobName(String, String)} or
 * {@link #getBlobFileName(String)} to create or access blobs. In this case the
 * cache will estimate the accesstime of this blob. <br>
 * If you just want to add a file which already exists you can use the
 * {@link #registerBlob(String)} method.
 */
public class BlobCache {

	/**
	 * this exception will be thrown if an external key will be used twice.
	 */
	class KeyAlreadyExistsException extends Exception {
		/**
		 * Within BlobCache the simple name KeyAlreadyExistsException refers to this nested class,
		 * not to the top-level class of the same name, so registerBlob throws this one.
		 */
		private static final long serialVersionUID = 715224362894259926L;

		public KeyAlreadyExistsException(String message) {
			super(message);
		}
	}

	/**
	 * here we store all known blob objects.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, BlobCacheItem> hmBlobs = null;
	/**
	 * this map stores all external keys with a link to the blob object.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, String> hmExternal = null;
	/**
	 * here we keep the maximum of files in one folder.
	 */
	private final int MAXFILECOUNT = 2000;
	private ArrayList<CacheFolder> folders;

	/**
	 * this class represents a single blob object.
	 */
	class BlobCacheItem implements Serializable {
		private static final long serialVersionUID = -871711242126446479L;
		/**
		 * stores the file name of this blob.
		 */
		private String sFilename = null;
		/**
		 * contains the blob id of this blob file. This ID is the MD5 of the
		 * file checksum combined with the creation time.
		 */
		private String sID = null;
		/**
		 * stores the creating time or the last access time of this blob.
		 */
		private Date dAccess = null;
		/**
		 * contains the MD5 checksum of the file.
		 */
		@SuppressWarnings("unused")
		private String fileMD5 = null;
		/**
		 * this optional String contains a key which can be used within external
		 * applications to access this blob. the String is dependant from the
		 * usage zone.
		 */
		private String externalKey = null;

		/**
		 * constructor. Here we just receive the filename and the
		 * externalKEy... The blob ID will be derived from the MD5 checksum
		 * and the current time.
		 * 
		 * @param filename
		 *            file to manage
		 * @param externalKey
		 *            object is only unique in the context where it is used.
		 */
		public BlobCacheItem(String filename, String externalKey) {
			sFilename = filename;
			// The file must already exist and be readable here, because its MD5 is computed at
			// construction.
			fileMD5 = Files.computeMD5FromFile(new File(sFilename));
			// The ID mixes the content MD5 with the current millisecond. Files with the same content
			// registered in the same millisecond get the same ID, and registerBlob then draws anew.
			sID = StringUtils.md5String(fileMD5 + new Date().getTime());
			dAccess = new Date();
			this.externalKey = externalKey;
		}

		/**
		 * this method will delete the file from the file system.
		 */
		public void freeResources() {
			// This removes the blob's file on disk, not only the cache entry.
			new File(sFilename).delete();
		}

		/**
		 * like in freeResources the file will be deleted.
		 */
		@Override
		protected void finalize() {
			// Garbage collection of an item may also delete its file, so the file lasts only while
			// some item for it is reachable.
			freeResources();
		}

		/**
		 * returns the filename, so you can fill up the file.
		 * 
		 * @return the file to edit
		 */
		public String getFilename() {
			return sFilename;
		}

		/**
		 * will recalculate the blob ID
		 */
		public void recalcBlobID() {
			sID = StringUtils.md5String(fileMD5 + new Date().getTime());
		}

		/**
		 * this is the external unique key for this blob.
		 * @return the external key, may be null
		 */
		public String getExternalKey() {
			return externalKey;
		}
		
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("filename:");
			buffer.append(sFilename);
			buffer.append(",ID:");
			buffer.append(sID);
			return buffer.toString();
		}
	}

	/**
	 * this class represents one folder, so the files can be spread over
	 * several folders.
	 */
	class CacheFolder {
		/**
		 * stors the count of files stored in this folder.
		 */
		private int count;
		/**
		 * here we store the path to this folder.
		 */
		private File path;
		/**
		 * contains the folder number
		 */
		private int folderNumber;
		private int maxCount;

		/**
		 * constructor...
		 * 
		 * @param blobPath
		 * @param folderCount
		 * @param aMaxCount
		 * @throws IOException
		 */
		public CacheFolder(File blobPath, int folderCount, int aMaxCount) throws IOException {
			folderNumber = folderCount;
			maxCount = aMaxCount;
			// The subfolder is named after the folder number in hex. For example, folder 10 is "a"
			// and folder 255 is "ff".
			path = new File(blobPath, Integer.toHexString(folderNumber));
			path.mkdirs();
			// and clean up the area.
			File[] files = path.listFiles();
			// Any existing content of the subfolder is deleted on construction, so blobs from an
			// earlier run in this folder are lost.
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				file.delete();
			}
			new FolderBlocker(path, true);
			initFolder();
		}

		/**
		 * collects all informations.
		 */
		private void initFolder() {
			recount();
		}

		/**
		 * count all files in this folder. We need to kno wif we can create more
		 * filed in this area of the harddisk.
		 */
		private void recount() {
			if (path != null) {
				synchronized (path) {
					// Only ".bin" files are counted. Files created through getNewBlobName count
					// only if their suffix is ".bin", so the count can fall after a recount.
					File[] files = path.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".bin");
						}
					});
					this.count = files.length;
				}
			}
		}

		/**
		 * create a unique filename. This file will not archively be created.
		 * 
		 * @param prefix
		 * @param suffix
		 * @return added, unique new filename.
		 * @throws IOException
		 *             if no new filename can be created.
		 */
		public final String getNewBlobName(String prefix, String suffix) throws IOException {
			String fileName = "";
			synchronized (path) {
				// This check allows count == maxCount, so one more name than canCreate permits can
				// still be handed out.
				if (count > maxCount) {
					throw new IOException("to many files in this folder");
				}
				fileName = Files.getTempFileName(prefix, suffix, path.getAbsolutePath());
				// The count grows when a name is reserved, before any file exists. recount later
				// corrects it from the disk.
				this.count++;
			}
			return fileName;
		}

		/**
		 * how many files coul be in this area.
		 * 
		 * @return count of files in this folder.
		 */
		public final int getCount() {
			return count;
		}

		/**
		 * the number of this folder.
		 * 
		 * @return folder number.
		 */
		public final int getFolderNumber() {
			return folderNumber;
		}

		/**
		 * return the folders path.
		 * 
		 * @return The setted path.
		 */
		public final File getPath() {
			return path;
		}

		public boolean canCreate() {
			if (count < maxCount) {
				return true;
			}
			return false;
		}
	}

	private File blobPath;

	/**
	 * the constructor...
	 * 
	 * @param blobCachePath
	 *            this folder contains the blobFiles.
	 * @param useSubFolders
	 *            if true, we will create subfolders... default false...
	 * @throws IOException
	 *             can be thrown, if there occures an problem with the access of
	 *             the given path.
	 */
	public BlobCache(String blobCachePath, boolean useSubFolders) throws IOException {
		this.blobPath = new File(blobCachePath);
		// The capacity of 1000 rounds up to 1024 and the load factor is 100, so the table does not
		// resize until it holds about 102400 entries.
		hmBlobs = new HashMap<String, BlobCacheItem>(1000, 100);
		hmExternal = new HashMap<String, String>(100, 100);
		this.subfolders = useSubFolders;
		initBlobCache();
	}

	/**
	 * the constructor...
	 * 
	 * @param cachePath
	 *            this folder contains the blobFiles.
	 * @param useSubFolders
	 *            if true, we will create subfolders... default false...
	 * @throws IOException
	 *             can be thrown, if there occures an problem with the access of
	 *             the given path.
	 */
	public BlobCache(File cachePath, boolean useSubFolders) throws IOException {
		this.blobPath = cachePath;
		hmBlobs = new HashMap<String, BlobCacheItem>(1000, 100);
		hmExternal = new HashMap<String, String>(100, 100);
		this.subfolders = useSubFolders;
		initBlobCache();
	}

	/**
	 * during init, we create the cache folder, block it and, if subfolders
	 * are used, create the first subfolder.
	 * 
	 * @throws IOException
	 */
	private void initBlobCache() throws IOException {
		// create the path...
		if (!blobPath.exists())
			blobPath.mkdirs();
		// create the initial blocker.
		new FolderBlocker(blobPath, true);
		// check all folders.
		if (subfolders) {
			folders = new ArrayList<CacheFolder>(10);
			addCacheFolder();
		}
	}

	/**
	 * add a new folder to the cache. There will be no position check. These
	 * folders will be stored in a List. So we can add single folders which are
	 * not one of a folder cascade.
	 * 
	 * @return created and added folderobject
	 * @throws IOException
	 *             if an error accoures during the creation of the folder.
	 */
	private CacheFolder addCacheFolder() throws IOException {
		// The next folder number is the current list size. Folders are only ever added, so the
		// numbers stay dense from 0.
		CacheFolder folder = new CacheFolder(blobPath, folders.size(), MAXFILECOUNT);
		folders.add(folder);
		return folder;
	}

	private CacheFolder actualFolder;
	private CacheFolder folder;
	private boolean subfolders;

	/**
	 * this method create a new TempFileName within this blobcache.
	 * 
	 * @param prefix
	 * @param suffix
	 * @return the new file name
	 * @throws IOException
	 */
	public final String getNewBlobName(String prefix, String suffix) throws IOException {
		String fileName = "";
		if (!subfolders) {
			fileName = Files.getTempFileName(prefix, suffix, this.blobPath.getCanonicalPath());
		} else {
			// create a new file and add this to the cache...
			synchronized (folders) {
				if (actualFolder == null || false == actualFolder.canCreate()) {
					actualFolder = null;
					Iterator<CacheFolder> iter = folders.iterator();
					while (iter.hasNext()) {
						folder = iter.next();
						if (folder.canCreate()) {
							actualFolder = folder;
						}
					}
					// A new folder is added only when every existing folder is full. Each new
					// folder holds up to MAXFILECOUNT names.
					if (actualFolder == null) {
						actualFolder = addCacheFolder();
					}
				}
				fileName = actualFolder.getNewBlobName(prefix, suffix);
			}
		}
		if (fileName == null || fileName.equals("")) {
			throw new IOException("can't create a new filename.");
		}
		return fileName;
	}

	/**
	 * this method registers a new blob object. We will return here only the
	 * blobID, so we can them to call e.g. getBlobFileName(blobID).
	 * 
	 * @param blobName
	 *            this is a file which is available
	 * @return our generated blobID.
	 */
	public final String registerBlob(String blobName) {
		BlobCacheItem myBlob = new BlobCacheItem(blobName, null);
		// While the ID is already known, a new one is drawn, so each file keeps its own entry. The
		// check and the put share the lock, so two registrations can't take the same ID.
		synchronized (hmBlobs) {
			while (hasBlob(myBlob.sID)) {
				myBlob.recalcBlobID();
			}
			hmBlobs.put(myBlob.sID, myBlob);
		}
		return myBlob.sID;
	}

	/**
	 * this method registers a new blob object. We will return here only the
	 * blobID, so we can them to call e.g. getBlobFileName(blobID).
	 * 
	 * @param blobName
	 *            this is a file which is available
	 * @param externalKey
	 *            this parameter is optional. But if it is setted, it can be
	 *            used to get the blob's.
	 * @return our generated blobID.
	 * @throws KeyAlreadyExistsException
	 */
	public final String registerBlob(String blobName, String externalKey) throws KeyAlreadyExistsException {
		// A null external key is looked up too. Once a null key is stored it makes this check
		// fail, but the code below never stores null.
		if (hasExternalKey(externalKey)) {
			throw new KeyAlreadyExistsException("the extrnal key is already in use.");
		}
		BlobCacheItem myBlob = new BlobCacheItem(blobName, externalKey);
		synchronized (hmBlobs) {
			while (hasBlob(myBlob.sID)) {
				myBlob.recalcBlobID();
			}
			hmBlobs.put(myBlob.sID, myBlob);
		}
		// The external key is stored under its own map's lock, the one freeBlobs iterates it by,
		// and only after the hmBlobs lock is let go, as freeBlobs takes the two the other way.
		if (externalKey != null) {
			synchronized (hmExternal) {
				this.hmExternal.put(externalKey, myBlob.sID);
			}
		}
		return myBlob.sID;
	}

	/**
	 * return true, if the blob exists.
	 * 
	 * @param sBlobID
	 * @return true if the blob is cached.
	 */
	public final boolean hasBlob(String sBlobID) {
		boolean hasId = false;
		synchronized (hmBlobs) {
			hasId = hmBlobs.containsKey(sBlobID);
		}
		return hasId;
	}
	
	public final boolean hasExternalKey(String externalKey) {
		boolean hasId = false;
		synchronized (hmExternal) {
			hasId = hmExternal.containsKey(externalKey);
		}
		return hasId;
	}
	
	public final String getIDfromExternalKey(String externalKey) {
		String blobId = null;
		synchronized (hmExternal) {
			if (hmExternal.containsKey(externalKey)) {
				blobId = hmExternal.get(externalKey);
			}
		}
		return blobId;
	}

	/**
	 * returns the files name. If we do not know the file, null will be
	 * returned.
	 * 
	 * @param sBlobID
	 * @return file name of the blob.
	 * @throws IOException 
	 */
	public final String getBlobFileName(String sBlobID) throws IOException {
		String sBlobFileName = null;
		synchronized (hmBlobs) {
			// hasBlob takes the hmBlobs lock again. Java monitors are reentrant, so this does not
			// block.
			if (hasBlob(sBlobID)) {
				BlobCacheItem myBlob = hmBlobs.get(sBlobID);
				// Reading the name refreshes the access time, which keeps the blob alive through
				// the next freeBlobs.
				myBlob.dAccess = new Date();
				sBlobFileName = myBlob.sFilename;
			}
		}
		return sBlobFileName;
	}
	
	/**
	 * returns the complete object properties of a single blob.
	 * 
	 * @param sBlobID blob id
	 * @return the blob's properties as string, empty if the blob is unknown.
	 * @throws IOException 
	 */
	public final String getBlobProperties(String sBlobID) throws IOException {
		Properties props = new Properties();
		String sBlobFileName = "";
		synchronized (hmBlobs) {
			if (hasBlob(sBlobID)) {
				BlobCacheItem myBlob = hmBlobs.get(sBlobID);
				myBlob.dAccess = new Date();
				sBlobFileName = myBlob.sFilename;
				props.setProperty("filename", sBlobFileName);
				// The length is read from disk at call time, so it shows the current file size
				// rather than the size at registration.
				props.setProperty("length", Long.toString((new File(myBlob.sFilename)).length()));
				props.setProperty("md5", myBlob.fileMD5);
				props.setProperty("id", myBlob.sID);
				sBlobFileName = props.toString();
			}
		}
		return sBlobFileName;
	}	

	/**
	 * free all (older) blobs
	 * 
	 * @param keepInCache
	 *            says, hiw long we will keep the blobs.
	 */
	@SuppressWarnings("unchecked")
	public final void freeBlobs(long keepInCache) {
		// keepInCache is in seconds. For example, with 60 every blob not accessed in the last 60 s
		// is deleted, and with 0 every blob accessed before now is deleted.
		Date myEqualDate = new Date(new Date().getTime() - (keepInCache * 1000));
		ArrayList<String> vDelKeys = new ArrayList<String>(hmBlobs.size());
		String sKey = "";
		List<String> filenames = new ArrayList<String>();
		synchronized (hmBlobs) {
			Iterator<String> it = hmBlobs.keySet().iterator();
			while (it.hasNext()) {
				sKey = it.next();
				BlobCacheItem myBlobItem = hmBlobs.get(sKey);
				if (myBlobItem.getFilename() != null) {
					File file = new File(myBlobItem.getFilename());
					filenames.add(file.getName());
					// An entry whose file has vanished is dropped even if it is recent. A key can
					// be queued twice here, and removing it twice is harmless.
					if (!file.exists()) {
						// File has been deleted in the filesystem but is still in cache.
						vDelKeys.add(sKey);
					}
				}
				if (myEqualDate.after(myBlobItem.dAccess)) {
					myBlobItem.freeResources();
					vDelKeys.add(sKey);
				}
			}
			it = null;
			// Removal happens after the iteration, because removing from hmBlobs while iterating
			// its key set would throw ConcurrentModificationException.
			for (int n = 0; n < vDelKeys.size(); n++) {
				hmBlobs.remove(vDelKeys.get(n));
			}
			vDelKeys = null;
		}
		// External keys are pruned after hmBlobs, since each one points to a blob ID that may have
		// just been removed.
		synchronized (hmExternal) {
			Iterator<Map.Entry<String, String>> it = hmExternal.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if (!hasBlob(entry.getValue())) {
					it.remove();
				}
			}
		}
		// Recounting after deletion lets folders that had filled up accept new names again.
		if (this.folders != null) {
			Iterator<CacheFolder> iter = folders.iterator();
			while (iter.hasNext()) {
				CacheFolder folder = iter.next();
				folder.recount();
			}
		}
	}

	/**
	 * returns the count of stored or estimated blobs.
	 * 
	 * @return count of blobs
	 */
	public final int getBlobCacheCount() {
		synchronized (hmBlobs) {
			return hmBlobs.size();
		}
	}

	/**
	 * free resources
	 */
	public final void freeResources() {
		// An age of 0 removes every blob and deletes its file.
		freeBlobs(0);
	}

	/**
	 * get a list of all blobIDs in this cache.
	 * 
	 * @return string array with all blob IDs
	 */
	public final String[] getBlobIDs() {
		synchronized (hmBlobs) {
			String keys[] = new String[hmBlobs.size()];
			Iterator<String> it = hmBlobs.keySet().iterator();
			int n = 0;
			while (it.hasNext()) {
				keys[n] = it.next();
				n++;
			}
			it = null;
			return keys;
		}
	}
}
