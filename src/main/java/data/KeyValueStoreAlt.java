package data;

import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * Keeps string pairs in a RecordStore, one record per pair, stored as key, SEPARATOR, value. A
 * record belongs to a key only if it starts with the key directly followed by the separator.
 */
public final class KeyValueStoreAlt
{
    private static String SEPARATOR; ///< delimiter character for key-value pairs
    private String storeName; ///< name of record store
    private RecordStore store; ///< record store object

    static
    {
        // Registers under "data.b". staticClinitSuperClone and open() pass the same name and must
        // stay in step with it.
        CalraRel.classLoaded("data.b");
        SEPARATOR = "|";
    }

    public KeyValueStoreAlt(String name)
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
        if (storeName == null)
        {
            return false;
        }

        try
        {
            // Any open handle is closed first, so reopening never drops a store that is still
            // open.
            if (store != null)
            {
                close();
            }

            store = CalraRel.openRecordStore(storeName, true, "data.b");
            return true;
        }
        catch (Exception e)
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
            if (store != null)
            {
                store.closeRecordStore();
            }

            store = null;
        }
        catch (Exception e)
        {
        }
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
            // Record IDs are 1-based, so the loop runs up to getNumRecords() inclusive. It ends as
            // soon as a value is found.
            for (int i = 1; i < store.getNumRecords() + 1 && value == null; i++)
            {
                if ((new String(store.getRecord(i))).startsWith(key + SEPARATOR))
                {
                    String record = new String(store.getRecord(i));
                    // Everything after the first separator is the value, which may itself hold
                    // "|". Record "hp|3|x" read with key "hp" returns "3|x".
                    value = record.substring(record.indexOf(SEPARATOR) + 1);
                }
            }
        }
        catch (Exception e)
        {
            value = null;
        }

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

            // -1 means the key is absent and a record is appended. Any other index is the record
            // ID to overwrite.
            if (index == -1)
            {
                store.addRecord(record.getBytes(), 0, record.getBytes().length);
            }
            else
            {
                store.setRecord(index, record.getBytes(), 0, record.getBytes().length);
            }
        }
        catch (Exception e)
        {
        }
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
            for (int i = 1; i < store.getNumRecords() + 1 && index == -1; i++)
            {
                if ((new String(store.getRecord(i))).startsWith(key + SEPARATOR))
                {
                    index = i;
                }
            }
        }
        catch (Exception e)
        {
            // Any store exception, including use before open(), also reports "not found".
            index = -1;
        }

        return index;
    }

    /**
     * Re-runs the static initialization (CalraRel hook).
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("data.b");
        SEPARATOR = "|";
    }

    /**
     * Releases static state (CalraRel hook).
     */
    public static void staticSuperCleaningRoutine()
    {
        // Leaves SEPARATOR null until staticClinitSuperClone runs again.
        SEPARATOR = null;
    }
}
