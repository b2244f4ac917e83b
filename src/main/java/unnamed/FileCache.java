/*
 * Keeps a disk cache of fetched pages. An index file lists records of file key, url, referer and
 * last access time, and each page lives in its own file holding encoded text, MIME type, charset
 * and raw bytes. A separate in-memory list, pages, holds each page's attributes, image refs and
 * view offsets by file key, capped at Browser2.maxPages. retrieve writes a page, adds an index
 * record when the page is new, then evicts the least recently accessed records while used space is
 * above maxSizeKb; openEntry and loadEntry read pages back through readEntry. The constructor must
 * pick a store, ensure the index file exists and then load it, in that order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class FileCache {
   /**
    * Path prefix placed after the leading slash for the index file and for every page file.
    */
   public static String basePath;
   /**
    * Limit in kilobytes that retrieve compares with getUsedKb; eviction runs while usage is above
    * it.
    */
   public static int maxSizeKb;
   /**
    * When set, findEntry compares urls and referers only after CacheManager.normalizeCase has run
    * on both sides.
    */
   public static boolean caseInsensitive;
   private FileStore store;
   /**
    * Index records, each an Object[4] of file key, url, referer and Long last access time, in
    * insertion order.
    */
   private Vector entries;
   /**
    * Per-page view state, each an Object[4] of file key, attributes array, FormItem[] image refs
    * and int[4] view offsets; index 0 is the oldest. saveIndex does not write this list.
    */
   private Vector pages;
   /**
    * Set when findEntry refreshes an access time and cleared by a successful saveIndex; flush
    * writes the index whether or not it is set.
    */
   public boolean dirty;

   static {
      MultiME.classLoaded("cx");
      basePath = "";
      maxSizeKb = 100;
      caseInsensitive = false;
   }

   public FileCache() {
      this.initStore();
      this.openIndex();
      this.entries = new Vector();
      this.pages = new Vector();
      // Runs only after the vectors exist because it appends into entries; an empty or unreadable
      // index leaves entries empty.
      this.loadIndex();
   }

   /**
    * Chooses the FileStore implementation from Browser2.fsType values 1 to 5; any other value
    * leaves store null, which shuts the app down and throws an Error.
    */
   private void initStore() {
      if(this.store == null) {
         switch(Browser2.fsType) {
         case 1:
            this.store = new PathFileHandle();
            break;
         case 2:
            this.store = new FileWrapper();
            break;
         case 3:
            this.store = new FileAccess();
            break;
         case 4:
            this.store = new RmsFile();
            break;
         case 5:
            this.store = new FileHandle();
         }
      }

      if(this.store == null) {
         AppUtil.closed = true;
         AppUtil.shutdown();
         throw new Error("FileSystem failure");
      } else {
         this.getUsedKb();
      }
   }

   /**
    * On first run this creates the index file empty, so loadIndex then fails on readInt, swallows
    * the exception and starts with no records.
    */
   private synchronized void openIndex() {
      this.store.setPath("/" + basePath + "dcache4.url");
      if(!this.store.exists2()) {
         this.store.createFile();
      }

   }

   /**
    * Reads a record count and then that many records; an exception or OutOfMemoryError part-way
    * keeps the records already added and drops the rest.
    */
   private synchronized void loadIndex() {
      try {
         this.store.setPath("/" + basePath + "dcache4.url");
         byte[] data = this.store.readAll();
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
         DataInputStream dataIn = new DataInputStream(byteIn);
         int count = dataIn.readInt();

         // each index record: file key, url, referer, last access time
         for(int i = 0; i < count; ++i) {
            Object[] entry;
            (entry = new Object[4])[0] = dataIn.readUTF();
            entry[1] = dataIn.readUTF();
            entry[2] = dataIn.readUTF();
            entry[3] = new Long(dataIn.readLong());
            this.entries.addElement(entry);
         }

         dataIn.close();
         byteIn.close();
      } catch (Exception e) {
      } catch (OutOfMemoryError e) {
      }

   }

   /**
    * Rewrites the whole index in the layout loadIndex reads back. On any failure it returns false
    * and leaves dirty unchanged.
    */
   private synchronized boolean saveIndex() {
      try {
         this.store.setPath("/" + basePath + "dcache4.url");
         ExposedByteStream bbuf = new ExposedByteStream();
         DataOutputStream dataOut = new DataOutputStream(bbuf);
         int size = this.entries.size();
         dataOut.writeInt(size);

         for(int i = 0; i < size; ++i) {
            Object[] entry = (Object[])this.entries.elementAt(i);
            dataOut.writeUTF((String)entry[0] == null?"":(String)entry[0]);
            dataOut.writeUTF((String)entry[1] == null?"":(String)entry[1]);
            dataOut.writeUTF((String)entry[2] == null?"":(String)entry[2]);
            dataOut.writeLong(((Long)entry[3]).longValue());
         }

         // Only the written bytes: the buffer behind the stream is longer than what it holds.
         this.store.writeRange(bbuf.getBuffer(), 0, bbuf.size());
         dataOut.close();
         bbuf.close();
         this.dirty = false;
         return true;
      } catch (Exception e) {
         return false;
      } catch (OutOfMemoryError e) {
         return false;
      }
   }

   /**
    * Persists access times refreshed by lookups; the save result is dropped.
    */
   public final void flush() {
      this.saveIndex();
   }

   /**
    * Updates the view state of a page that already has an index record, without touching its file.
    * Returns false when no record matches or an exception occurs; the lookup also refreshes the
    * record's access time.
    */
   public final boolean store(CacheManager entry) {
      try {
         // The key is null when no index record matches, and such pages are not listed.
         String key = this.findKey(entry.getUrl(false), entry.getReferer());
         if(key == null) {
            return false;
         }
         // Same int[4] layout writeEntry builds: codec offset, history index, saved scroll X,
         // saved scroll Y.
         Object[] pageData = new Object[]{key, entry.attributes, entry.imageRefs, new int[]{entry.codec.offset, entry.historyIndex, entry.savedScrollX, entry.savedScrollY}};
         int pos = -1;

         // An existing page is replaced in place, so it keeps its age position in pages.
         for(int i = 0; i < this.pages.size(); ++i) {
            Object[] page;
            if((page = (Object[])this.pages.elementAt(i))[0].equals(key)) {
               pos = i;
               this.pages.setElementAt(pageData, i);
               break;
            }
         }

         // Browser2.maxPages serves as the cap on cached pages; the oldest pages are dropped
         // first to make room for the new one.
         while(pos == -1 && this.pages.size() >= Browser2.maxPages) {
            this.pages.removeElement(this.pages.firstElement());
         }

         if(pos == -1) {
            this.pages.addElement(pageData);
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Writes the page under its existing key, or under a fresh key followed by a new index record,
    * then evicts. ready is true only when the write and, for a new page, the index save both
    * succeeded.
    */
   public final boolean retrieve(CacheManager entry) {
      boolean ready = false;

      try {
         String url = entry.getUrl(false);
         String referer = entry.getReferer();
         String key;
         if((key = this.findKey(url, referer)) != null) {
            ready = this.writeEntry(entry, key);
         } else {
            String newKey = this.generateKey();
            if(this.writeEntry(entry, newKey)) {
               ready = this.addEntry(newKey, url, referer);
            }
         }

         // evict least recently used entries until the cache fits its size limit
         while((int)this.getUsedKb() > maxSizeKb && this.evictOldest()) {
            ;
         }

         return ready;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Looks up the index record, refreshing its access time, and reads its file; null when no
    * record matches or reading throws.
    */
   public final CacheEntry openEntry(String url, String referer, boolean prefetch) {
      Object[] entry = this.findEntry(url, referer);

      try {
         return this.readEntry(entry);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Rebuilds the url for the page at that position through CacheManager.buildKey from attributes
    * slots 0 and 3, and passes slot 4 as the referer; an index outside pages gives null.
    */
   public final CacheEntry loadEntry(int index) {
      if(index >= 0 && this.pages != null && index < this.pages.size()) {
         Object[] page;
         return this.openEntry(CacheManager.buildKey((String)((Object[])(page = (Object[])this.pages.elementAt(index))[1])[0], (String)null, (String)((Object[])page[1])[3]), (String)((Object[])page[1])[4], true);
      } else {
         return null;
      }
   }

   /**
    * With delete set, the record leaves the index only if its file was deleted or the store then
    * reports the file missing, and the index is saved. The matching view state is dropped whether
    * or not delete is set; the result is true if the save succeeded or a page was dropped.
    */
   public final boolean remove(String url, String referer, boolean delete) {
      boolean result = false;
      Object[] entry;
      if((entry = this.findEntry(url, referer)) != null) {
         if(delete && (this.deleteFile((String)entry[0]) || !this.store.exists2()) && this.entries.removeElement(entry)) {
            result = this.saveIndex();
         }

         // store and writeEntry keep at most one page per key, so at most one element matches
         // here.
         for(int i = 0; i < this.pages.size(); ++i) {
            Object[] page;
            String key = (String)(page = (Object[])this.pages.elementAt(i))[0];
            if(key.equals(entry[0])) {
               this.pages.removeElementAt(i);
               result = true;
            }
         }
      }

      return result;
   }

   /**
    * Stamps the new record with the current time so it counts as most recently used; the result is
    * whether the index save succeeded.
    */
   private boolean addEntry(String key, String url, String referer) {
      Object[] entry;
      (entry = new Object[4])[0] = key;
      entry[1] = url;
      entry[2] = referer;
      entry[3] = new Long(System.currentTimeMillis());
      this.entries.addElement(entry);
      return this.saveIndex();
   }

   // finds the first unused file name of the form oprXXXX.omc
   private String generateKey() {
      int counter = 0;

      String key;
      do {
         // Pads the lowercase hex counter with three zeros and keeps the last four chars: counter
         // 26 gives "1a", then "0001a", then key "opr001a.omc". If every key up to counter 65534
         // is taken, the last tried key is returned even though it is in use.
         String idBase = ("000" + Integer.toHexString(counter).toLowerCase()).substring(("000" + Integer.toHexString(counter).toLowerCase()).length() - 4);
         key = "opr" + idBase + ".omc";
      } while(this.findByKey(key) != null && ++counter < 65535);

      return key;
   }

   /**
    * Writes the page file only when force is set or the file is missing, then always records fresh
    * view state at the newest end of pages. Empty rawData content is first replaced by attributes
    * slot 1.
    */
   private synchronized boolean writeEntry(CacheManager entry, String key) throws IOException {
      this.store.setPath("/" + basePath + key);
      if(entry.force || !this.store.exists2()) {
         ExposedByteStream fbuf = new ExposedByteStream();
         DataOutputStream fout = new DataOutputStream(fbuf);
         if(entry.rawData.content == null || entry.rawData.content.equals("")) {
            entry.rawData.content = (String)entry.attributes[1];
         }

         int length;
         char[] cbuf = new char[length = entry.rawData.content.length()];
         entry.rawData.content.getChars(0, length, cbuf, 0);
         // room for up to three bytes per encoded char
         byte[] cbenc = new byte[cbuf.length * 3];
         int encodedLength = AppUtil.encodeUtf8(cbuf, 0, cbuf.length, cbenc, 0, false);
         // Length is written as a short, so encoded content must stay below 65536 bytes for
         // readEntry to read it back.
         fout.writeShort(encodedLength);
         fout.write(cbenc, 0, encodedLength);
         // Null MIME type and charset are stored as the string "null", which readEntry turns back
         // into null.
         fout.writeUTF(entry.mimeType == null?"null":entry.mimeType);
         fout.writeUTF(entry.charset == null?"null":entry.charset);
         fout.writeInt(entry.rawData.getSize());
         fout.write(entry.rawData.getBytes(), 0, entry.rawData.getSize());
         this.store.writeRange(fbuf.getBuffer(), 0, fbuf.size());
         fout.close();
         fbuf.close();
      }

      Object[] pageData;
      (pageData = new Object[4])[0] = key;
      pageData[1] = entry.attributes;
      pageData[2] = entry.imageRefs;
      pageData[3] = new int[]{entry.codec.offset, entry.historyIndex, entry.savedScrollX, entry.savedScrollY};

      // Removing and re-adding moves the page to the newest end, unlike store, which replaces in
      // place.
      for(int i = 0; i < this.pages.size(); ++i) {
         Object[] page;
         if((page = (Object[])this.pages.elementAt(i))[0].equals(key)) {
            this.pages.removeElementAt(i);
            break;
         }
      }

      // Drops pages from the oldest end until there is room for one more.
      while(this.pages.size() >= Browser2.maxPages) {
         this.pages.removeElement(this.pages.firstElement());
      }

      this.pages.addElement(pageData);
      return true;
   }

   /**
    * Reads a page file into a new CacheEntry. View state comes from pages when a page matches the
    * key; otherwise attributes are rebuilt from the index record, with url in slot 0, decoded text
    * in slot 1 and referer in slot 4.
    */
   private synchronized CacheEntry readEntry(Object[] entry) throws Exception {
      if(entry == null) {
         return null;
      } else {
         String key = (String)entry[0];
         this.store.setPath("/" + basePath + key);
         DataInputStream fin = new DataInputStream(this.store.openInput());
         CacheEntry str = new CacheEntry();
         try {
         byte[] cbenc = new byte[fin.readUnsignedShort()];
         fin.read(cbenc);
         char[] cbuf = new char[cbenc.length];
         int decodedLength = AppUtil.decodeChars(cbenc, 0, cbenc.length, cbuf, 0);
         str.content.content = new String(cbuf, 0, decodedLength);
         str.mimeType = fin.readUTF();
         if(str.mimeType.equals("null")) {
            str.mimeType = null;
         }

         str.charset = fin.readUTF();
         if(str.charset.equals("null")) {
            str.charset = null;
         }

         byte[] data = new byte[fin.readInt()];
         fin.read(data);
         str.content.writeBytes(data);
         } finally {
            fin.close();
         }
         int pos = -1;

         for(int i = 0; i < this.pages.size(); ++i) {
            Object[] page;
            if((page = (Object[])this.pages.elementAt(i))[0].equals(key)) {
               pos = i;
               str.attributes = (Object[])page[1];
               str.imageRefs = (FormItem[])page[2];
               // viewX takes the codec offset from slot 0, viewWidth the saved scroll X from slot
               // 2 and viewY the saved scroll Y from slot 3; slot 1, the history index, is not
               // read back.
               str.viewX = ((int[])page[3])[0];
               str.viewWidth = ((int[])page[3])[2];
               str.viewY = ((int[])page[3])[3];
               break;
            }
         }

         if(pos == -1) {
            str.attributes = new Object[5];
            str.attributes[0] = (String)entry[1];
            str.attributes[1] = str.content.content;
            str.attributes[4] = (String)entry[2];
         }

         return str;
      }
   }

   /**
    * Linear search of index records by file key; unlike findEntry it leaves access times alone.
    * generateKey uses it to test whether a name is taken.
    */
   private Object[] findByKey(String key) {
      if(this.entries != null && this.entries.size() > 0) {
         int count = this.entries.size();

         for(int i = 0; i < count; ++i) {
            Object[] e;
            String k;
            if((k = (String)(e = (Object[])this.entries.elementAt(i))[0]) != null && k.equals(key)) {
               return e;
            }
         }
      }

      return null;
   }

   /**
    * An exact url match returns at once; otherwise the first record with an empty url and a
    * matching referer is returned. Null arguments become "". Each match refreshes its access time
    * and sets dirty, including a referer match that a later url match overtakes: looking up url
    * "a" with referer "r" refreshes record ("k1", "", "r") and then returns record ("k2", "a",
    * ...).
    */
   private Object[] findEntry(String url, String referer) {
      if(url == null) {
         url = "";
      }

      if(referer == null) {
         referer = "";
      }

      if(caseInsensitive) {
         url = CacheManager.normalizeCase(url);
         referer = CacheManager.normalizeCase(referer);
      }

      Object[] e2 = null;
      int count = this.entries.size();

      for(int i = 0; i < count; ++i) {
         Object[] e;
         String u = (String)(e = (Object[])this.entries.elementAt(i))[1];
         String r = (String)e[2];
         if(caseInsensitive) {
            u = CacheManager.normalizeCase(u);
            r = CacheManager.normalizeCase(r);
         }

         if(u.equals(url)) {
            e[3] = new Long(System.currentTimeMillis());
            this.entries.setElementAt(e, i);
            this.dirty = true;
            return e;
         }

         // entries without url are matched by referer as a fallback; a record added in this run
         // keeps a null referer (the index file stores it as "")
         if(referer.equals(r) && e2 == null && u.length() == 0) {
            e[3] = new Long(System.currentTimeMillis());
            this.entries.setElementAt(e, i);
            this.dirty = true;
            e2 = e;
         }
      }

      return e2;
   }

   private String findKey(String url, String referer) {
      Object[] entry;
      return (entry = this.findEntry(url, referer)) != null?(String)entry[0]:null;
   }

   /**
    * Total size under the cache directory, counted recursively, in whole kilobytes; 150000 bytes
    * gives 146.
    */
   private long getUsedKb() {
      this.store.setPath("/" + basePath);
      return this.store.getUsedSpace(true) / 1024L;
   }

   /**
    * Picks the record with the smallest access time strictly before now and removes it together
    * with its file. Records stamped at the current millisecond or later are never chosen, so it
    * returns false when none qualifies.
    */
   private synchronized boolean evictOldest() {
      int count = this.entries.size();
      long oldest = System.currentTimeMillis();
      Object[] evictEntry = null;

      for(int i = 0; i < count; ++i) {
         Object[] entry;
         if((entry = (Object[])this.entries.elementAt(i)) != null) {
            long stamp = ((Long)entry[3]).longValue();
            if(oldest > stamp) {
               oldest = stamp;
               evictEntry = entry;
            }
         }
      }

      if(evictEntry != null) {
         return this.remove((String)evictEntry[1], (String)evictEntry[2], true);
      } else {
         return false;
      }
   }

   /**
    * Leaves the store pointed at the page file, so the exists2 check in remove tests that same
    * file.
    */
   private synchronized boolean deleteFile(String key) {
      this.store.setPath("/" + basePath + key);
      return this.store.delete2();
   }

   /**
    * Restores the static defaults that the class initializer sets.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cx");
      basePath = "";
      maxSizeKb = 100;
      caseInsensitive = false;
   }

   /**
    * basePath becomes null, so built paths would contain "null" until staticClinitSuperClone runs
    * again.
    */
   public static void staticSuperCleaningRoutine() {
      basePath = null;
      maxSizeKb = 0;
      caseInsensitive = false;
   }
}
