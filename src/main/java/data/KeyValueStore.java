package data;

import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * Stores string pairs in a RecordStore, one record per pair, encoded as key, SEPARATOR, value. A
 * key matches a record only when the record starts with that key followed by the separator.
 */
public final class KeyValueStore
{
	private static String SEPARATOR;	///< delimiter character for key-value pairs
	private String storeName;	///< name of record store
	private RecordStore store;	///< record store object
	
	static
	{
		CalraRel.classLoaded("data.a");
		SEPARATOR = "|";
	}
	
	public KeyValueStore(String name)
	{
		storeName = name;
	}
	
	/**
	 * Open record store.
	 * If it already exists, simply open it, else create new store.
	 *
	 * @return TRUE on success, else FALSE
	 */
	public final boolean open()
	{
		if(storeName == null)
			return false;
		
		try
		{
			// An open store is closed before reopening, so the old handle is not dropped while
			// still open.
			if(store != null)
				close();
			
			// The name passed here is the same one the static initializer gives to classLoaded.
			store = CalraRel.openRecordStore(storeName, true, "data.a");
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Close record store. The store name is kept, so it can be opened again.
	 */
	public final void close()
	{
		try
		{
			if(store != null)
				store.closeRecordStore();
			
			store = null;
		}
		catch(Exception e) { }
	}
	
	/**
	 * Get value by key. 
	 * This function iterates all records from lowest to highest ID and isn't
	 * optimized. Note that it may slow down larger record stores.
	 *
	 * @param key label to search for
	 * @return value if success, else null
	 */
	public final String getValue(String key)
	{
		String value = null;
		
		try
		{
			// Record IDs start at 1, hence the bound of getNumRecords() + 1. The scan stops at the
			// first matching record.
			for(int i = 1; i < store.getNumRecords() + 1 && value == null; i++)
			{
				if((new String(store.getRecord(i))).startsWith(key + SEPARATOR))
				{
					String record = new String(store.getRecord(i));
					// The value is everything after the first separator, so it may itself contain
					// "|". For key "hp", record "hp|3|x" gives "3|x".
					value = record.substring(record.indexOf(SEPARATOR) + 1);
				}
			}
		}
		catch(Exception e) { value = null; }
		
		return value;
	}
	
	/**
	 * Set key-value pair.
	 * The function will add a new record if the key wasn't found, else will
	 * replace the existing record.
	 *
	 * @param key label of record
	 * @param value value to store
	 */
	public final void putValue(String key, String value)
	{
		try
		{
			int index = findRecordIndex(key);
			String record = key + SEPARATOR + value;
		
			// -1 means no record has this key, so a new record is added. Otherwise that record ID
			// is overwritten in place.
			if(index == -1)
				store.addRecord(record.getBytes(), 0, record.getBytes().length);
			else
				store.setRecord(index, record.getBytes(), 0, record.getBytes().length);
		}
		catch(Exception e) { }
	}
	
	/**
	 * Find index of record by its key label.
	 *
	 * @return index, or -1 if nothing found
	 */
	private int findRecordIndex(String key)
	{
		int index = -1;
		
		try
		{
			for(int i = 1; i < store.getNumRecords() + 1 && index == -1; i++)
			{
				if((new String(store.getRecord(i))).startsWith(key + SEPARATOR))
					index = i;
			}
		}
		catch(Exception e) { index = -1; }
		// Also -1 when the store throws, including when it has not been opened.
		return index;
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("data.a");
		SEPARATOR = "|";
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
		// SEPARATOR stays null until staticClinitSuperClone sets it again.
		SEPARATOR = null;
	}
}
