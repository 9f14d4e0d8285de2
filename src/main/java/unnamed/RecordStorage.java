package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/** persistent record storage using J2ME RecordStore */
public final class RecordStorage {

    /** active record store handle */
    private RecordStore store;

    /** open a named record store (creates if absent) */
    public final void open(String name) {
        // Passing true creates the store when it is absent. If opening fails, store keeps its
        // previous value, which is null if it was never opened. Later calls then print the error
        // and return their fallback values.
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            System.out.println("Exception at opening RecordStore: " + e.toString());
        }
    }

    /** close the record store and release resources */
    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception at closing RecordStore: " + e.toString());
        }
    }

    /** append a new record */
    public final void addRecord(String data) {
        // This uses the default platform encoding, as does readAll, so writing and reading stay
        // consistent.
        byte[] bytes = data.getBytes();
        try {
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println("Exception at adding data into RecordStore: " + e.toString());
        }
    }

    /** return the number of records currently stored */
    public final int getRecordCount() {
        try {
            // Returns 0 when the store is unopened or the call fails, the same result as an empty
            // store.
            return store.getNumRecords();
        } catch (Exception e) {
            System.out.println("Exception at reading no of records into RecordStore: " + e.toString());
            return 0;
        }
    }

    /** overwrite an existing record slot */
    public final void setRecord(int id, String data) {
        byte[] bytes = data.getBytes();
        try {
            store.setRecord(id, bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println("Exception at adding data into RecordStore: " + e.toString());
        }
    }

    /** read all records as an array of strings */
    public final String[] readAll() {
        String[] settings;
        try {
            // The buffer only grows and is reused for every record. len bounds each string, so
            // bytes left over from a longer earlier record are never read.
            byte[] data = new byte[5];
            int count = store.getNumRecords();
            settings = new String[count];
            // RMS record ids start at 1, so record i lands in slot i - 1.
            for (int i = 1; i <= count; i++) {
                if (store.getRecordSize(i) > data.length)
                    data = new byte[store.getRecordSize(i)];

                int len = store.getRecord(i, data, 0);
                settings[i - 1] = new String(data, 0, len);
            }
        } catch (Exception e) {
            System.out.println("Exception at reading all the data from RecordStore = " + e.toString());
            // Any failure discards partial results and yields an empty array, never null.
            settings = new String[0];
        }
        return settings;
    }

    /** check whether the record store exists and has entries */
    public final boolean hasRecords() {
        boolean first = false;
        // A store that was never opened counts as having no records.
        if (store != null) {
            try {
                if (store.getNumRecords() > 0)
                    first = true;
                else
                    first = false;
            } catch (RecordStoreNotOpenException e) {
                first = false;
                System.out.println("recordStoreExits:111 " + e.toString());
            }
        }
        return first;
    }
}
