package com.ralletor.bg.core.server.utl.dbase;

import com.ralletor.bg.core.server.bgtypes.BG_TStreamer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*==============================================================*/
/**
 * A file of keyed records with an index.
 * <pre>
 * header : int magic, int number of records, int number of index slots, long start of the data
 * index  : fixed size slots: key (UTF, at most sMaxKeyLen bytes), long data pointer, int data length, int capacity
 * data   : the records' bytes
 * </pre>
 * The index holds the records in its first slots; when it is full it grows, and the records in the
 * way are moved to the end of the file. New and grown records go to the end of the file; deleting
 * leaves a hole unless the record was the last one. Reorganize writes a compact copy.
 * The data of the records can be BG objects (GetObject, UpdateObject), streamed with BG_TStreamer.
 */
/*==============================================================*/
public class BGRecordsFile {

	private static final int sMagic = 0x42475246; // "BGRF"
	/**
	 * The header is 4 + 4 + 4 + 8 bytes.
	 */
	private static final int sHeaderLen = 20;
	private static final int sMaxKeyLen = 64; // bytes of a key field, with its 2 length bytes
	/**
	 * A slot is 80 bytes: the 64-byte key field, an 8-byte pointer and two 4-byte ints.
	 */
	private static final int sSlotLen = sMaxKeyLen + 16;

	private String iPath;
	private String iMode;
	private RandomAccessFile iFile;
	private int iNumIndexSlots;
	private long iDataStart;
	private Vector<RecordHeader> iSlots = new Vector<RecordHeader>(); // in slot order
	private Hashtable<String, RecordHeader> iIndex = new Hashtable<String, RecordHeader>();

	private static class RecordHeader {
		String iKey;
		long iPointer;
		int iLength;
		int iCapacity;
		RecordHeader(String key) {
			iKey = key;
		}
	}

	/**
	 * Creates a new records file, with room in the index for initialSize records.
	 * @param path the file to create: it must not exist
	 * @param initialSize number of index slots
	 */
	public BGRecordsFile(String path, int initialSize) throws IOException {
		if (new File(path).exists()) {
			throw new IOException("BGRecordsFile: file exists: " + path);
		}
		iPath = path;
		iMode = "rw";
		iFile = new RandomAccessFile(path, iMode);
		iNumIndexSlots = Math.max(initialSize, 1);
		// The data starts right after the index: IndexPos(10) = 20 + 10 * 80 = 820.
		iDataStart = IndexPos(iNumIndexSlots);
		iFile.setLength(iDataStart);
		WriteHeader();
	}

	/**
	 * Opens an existing records file.
	 * @param path the file
	 * @param mode "r" or "rw", as for RandomAccessFile
	 */
	public BGRecordsFile(String path, String mode) throws IOException {
		iPath = path;
		iMode = mode;
		if (!new File(path).isFile()) {
			throw new IOException("BGRecordsFile: no such file: " + path);
		}
		iFile = new RandomAccessFile(path, mode);
		try {
			if (iFile.length() < sHeaderLen) {
				throw new IOException("BGRecordsFile: not a records file: " + path);
			}
			iFile.seek(0);
			if (iFile.readInt() != sMagic) {
				throw new IOException("BGRecordsFile: not a records file: " + path);
			}
			int num = iFile.readInt();
			iNumIndexSlots = iFile.readInt();
			iDataStart = iFile.readLong();
			// The data must start right after the index slots; anything else counts as damage.
			if (num < 0 || num > iNumIndexSlots || iDataStart != IndexPos(iNumIndexSlots)) {
				throw new IOException("BGRecordsFile: damaged header: " + path);
			}
			for (int i = 0; i < num; i++) {
				iFile.seek(IndexPos(i));
				RecordHeader hdr = new RecordHeader(iFile.readUTF());
				// readUTF reads only the key's own bytes, so the seek skips the rest of the
				// zero-padded key field.
				iFile.seek(IndexPos(i) + sMaxKeyLen);
				hdr.iPointer = iFile.readLong();
				hdr.iLength = iFile.readInt();
				hdr.iCapacity = iFile.readInt();
				iSlots.addElement(hdr);
				iIndex.put(hdr.iKey, hdr);
			}
		} catch (IOException e) {
			// The file is closed before rethrowing, because the caller gets no object to close.
			iFile.close();
			throw e;
		}
	}

	public synchronized int getNumRecords() {
		return iSlots.size();
	}

	public synchronized int getNumIndexSlots() {
		return iNumIndexSlots;
	}

	/**
	 * @return the keys, in index order (a snapshot)
	 */
	public synchronized Enumeration enumerateKeys() {
		Vector<String> keys = new Vector<String>(iSlots.size());
		for (RecordHeader hdr : iSlots) {
			keys.addElement(hdr.iKey);
		}
		return keys.elements();
	}

	/**
	 * Adds a record.
	 * @throws IOException when the key exists already or is too long
	 */
	public synchronized void insertRecord(Record rec) throws IOException {
		String key = rec.getKey();
		if (iIndex.containsKey(key)) {
			throw new IOException("BGRecordsFile: key exists: " + key);
		}
		// The key length is checked before anything is written, so a key that is too long leaves
		// the file unchanged.
		KeyBytes(key);
		if (iSlots.size() >= iNumIndexSlots) {
			GrowIndex(Math.max(iNumIndexSlots * 2, iSlots.size() + 1));
		}
		byte[] data = rec.getData();
		RecordHeader hdr = new RecordHeader(key);
		hdr.iPointer = EndOfData();
		hdr.iLength = data.length;
		hdr.iCapacity = data.length;
		iFile.seek(hdr.iPointer);
		iFile.write(data);
		iSlots.addElement(hdr);
		iIndex.put(key, hdr);
		// The order is data, then slot, then header. The header's count only covers the new slot
		// once both of these are written.
		WriteSlot(iSlots.size() - 1);
		WriteHeader();
	}

	/**
	 * Reads the data of the record with the key of rec into rec.
	 * @throws IOException when there is no such key
	 */
	public synchronized void readRecord(Record rec) throws IOException {
		rec.setData(ReadData(Find(rec.getKey())));
	}

	/**
	 * Removes the record with this key.
	 * @throws IOException when there is no such key
	 */
	public synchronized void deleteRecord(String key) throws IOException {
		RecordHeader hdr = Find(key);
		int slot = iSlots.indexOf(hdr);
		// The last slot moves into the hole so the slots stay dense; this changes the key order.
		RecordHeader last = iSlots.lastElement();
		iSlots.removeElementAt(iSlots.size() - 1);
		iIndex.remove(key);
		if (hdr != last) {
			// the last slot fills the hole
			iSlots.setElementAt(last, slot);
			WriteSlot(slot);
		}
		WriteHeader();
		// Only a record that reaches the end of the file gives its space back. Any other record
		// leaves a hole until Reorganize.
		if (hdr.iPointer + hdr.iCapacity >= iFile.length()) {
			iFile.setLength(Math.max(hdr.iPointer, iDataStart));
		}
	}

	/**
	 * @return the BG object kept in the record with this key
	 * @throws IOException when there is no such key, or its data is not a BG stream
	 */
	public synchronized Object GetObject(String key) throws IOException {
		return BG_TStreamer.Inflate(ReadData(Find(key)));
	}

	/**
	 * Keeps a BG object in the record with this key: replaces its data, or adds the record.
	 */
	public synchronized void UpdateObject(String key, Object obj) throws IOException {
		byte[] data = BG_TStreamer.Stream(obj);
		RecordHeader hdr = iIndex.get(key);
		if (hdr == null) {
			Record rec = new Record();
			rec.setKey(key);
			rec.setData(data);
			insertRecord(rec);
			return;
		}
		if (data.length > hdr.iCapacity) {
			// A record at the end of the file grows in place; any other record moves to the end.
			if (hdr.iPointer + hdr.iCapacity < iFile.length()) {
				hdr.iPointer = EndOfData(); // the old place becomes a hole
			}
			hdr.iCapacity = data.length;
		}
		hdr.iLength = data.length;
		iFile.seek(hdr.iPointer);
		iFile.write(data);
		// The header is not rewritten, because the number of records is unchanged.
		WriteSlot(iSlots.indexOf(hdr));
	}

	/**
	 * Writes a compact copy of this file, with numIndexSlots index slots (at least the number of records).
	 * @param numIndexSlots the size of the new index
	 * @param replace true: the copy replaces this file, which is closed; false: the copy is left
	 *                beside it (its name ends in ".reorg") and this file stays open
	 * @return the reorganised file, open in the mode of this one
	 */
	public synchronized BGRecordsFile Reorganize(int numIndexSlots, boolean replace) throws IOException {
		String tmpPath = iPath + ".reorg";
		// The constructor refuses an existing file, so a leftover copy is removed first.
		new File(tmpPath).delete();
		BGRecordsFile tgt = new BGRecordsFile(tmpPath, Math.max(numIndexSlots, iSlots.size()));
		try {
			Record rec = new Record();
			for (RecordHeader hdr : iSlots) {
				rec.setKey(hdr.iKey);
				rec.setData(ReadData(hdr));
				// Records are copied in slot order, each with capacity equal to its length, so the
				// copy has no holes.
				tgt.insertRecord(rec);
			}
		} finally {
			// The copy is closed before it is renamed or reopened.
			tgt.close();
		}
		if (replace) {
			// This file is closed so it can be deleted; after a throw here it stays closed.
			close();
			File orig = new File(iPath);
			if (!orig.delete() || !new File(tmpPath).renameTo(orig)) {
				throw new IOException("BGRecordsFile: could not replace " + iPath + " by " + tmpPath);
			}
			return new BGRecordsFile(iPath, iMode);
		}
		return new BGRecordsFile(tmpPath, iMode);
	}

	/**
	 * Prints the header, the index and the free space.
	 */
	public synchronized void Dump(PrintWriter pw) throws IOException {
		long used = 0;
		for (RecordHeader hdr : iSlots) {
			used += hdr.iCapacity;
		}
		pw.println("BGRecordsFile " + iPath);
		pw.println("records: " + iSlots.size() + ", index slots: " + iNumIndexSlots
			+ ", data start: " + iDataStart + ", file length: " + iFile.length()
			+ ", free: " + (iFile.length() - iDataStart - used));
		for (int i = 0; i < iSlots.size(); i++) {
			RecordHeader hdr = iSlots.elementAt(i);
			pw.println("slot " + i + ": key=" + hdr.iKey + " pointer=" + hdr.iPointer
				+ " length=" + hdr.iLength + " capacity=" + hdr.iCapacity);
		}
		pw.flush();
	}

	public synchronized void close() throws IOException {
		if (iFile != null) {
			iFile.close();
			iFile = null;
		}
	}

	//-------------------------------------------------------------------------------
	private RecordHeader Find(String key) throws IOException {
		// A null key is reported as not found.
		RecordHeader hdr = (key == null) ? null : iIndex.get(key);
		if (hdr == null) {
			throw new IOException("BGRecordsFile: key not found: " + key);
		}
		return hdr;
	}

	private byte[] ReadData(RecordHeader hdr) throws IOException {
		byte[] data = new byte[hdr.iLength];
		iFile.seek(hdr.iPointer);
		iFile.readFully(data);
		return data;
	}

	private static long IndexPos(int slot) {
		return sHeaderLen + (long) slot * sSlotLen;
	}

	private long EndOfData() throws IOException {
		return Math.max(iFile.length(), iDataStart);
	}

	private static byte[] KeyBytes(String key) throws IOException {
		if (key == null) {
			throw new IOException("BGRecordsFile: no key");
		}
		ByteArrayOutputStream bOut = new ByteArrayOutputStream(sMaxKeyLen);
		// writeUTF writes 2 length bytes plus modified UTF-8, so a key gets at most 62 bytes. 62
		// ASCII characters pass and 63 fail.
		new DataOutputStream(bOut).writeUTF(key);
		if (bOut.size() > sMaxKeyLen) {
			throw new IOException("BGRecordsFile: key too long: " + key);
		}
		return bOut.toByteArray();
	}

	private void WriteHeader() throws IOException {
		iFile.seek(0);
		iFile.writeInt(sMagic);
		iFile.writeInt(iSlots.size());
		iFile.writeInt(iNumIndexSlots);
		iFile.writeLong(iDataStart);
	}

	private void WriteSlot(int slot) throws IOException {
		RecordHeader hdr = iSlots.elementAt(slot);
		byte[] keyField = new byte[sMaxKeyLen];
		byte[] key = KeyBytes(hdr.iKey);
		System.arraycopy(key, 0, keyField, 0, key.length);
		iFile.seek(IndexPos(slot));
		iFile.write(keyField);
		iFile.writeLong(hdr.iPointer);
		iFile.writeInt(hdr.iLength);
		iFile.writeInt(hdr.iCapacity);
	}

	// makes room for numSlots index slots: the records in the way move to the end of the file
	private void GrowIndex(int numSlots) throws IOException {
		long newStart = IndexPos(numSlots);
		if (iFile.length() < newStart) {
			// The file is first extended over the new index area, so EndOfData puts the moved
			// records past it.
			iFile.setLength(newStart);
		}
		Vector<RecordHeader> inWay = new Vector<RecordHeader>();
		for (RecordHeader hdr : iSlots) {
			if (hdr.iPointer < newStart) inWay.addElement(hdr);
		}
		// Records are moved in file order, so they keep that order at the end.
		Collections.sort(inWay, new Comparator<RecordHeader>() {
			public int compare(RecordHeader h1, RecordHeader h2) {
				return Long.compare(h1.iPointer, h2.iPointer);
			}
		});
		for (RecordHeader hdr : inWay) {
			byte[] data = ReadData(hdr);
			hdr.iPointer = EndOfData();
			// A moved record's capacity shrinks to its length.
			hdr.iCapacity = data.length;
			iFile.seek(hdr.iPointer);
			iFile.write(data);
			WriteSlot(iSlots.indexOf(hdr));
		}
		// The header changes last, after every record in the way has moved and its slot has been
		// written.
		iNumIndexSlots = numSlots;
		iDataStart = newStart;
		WriteHeader();
	}
}
