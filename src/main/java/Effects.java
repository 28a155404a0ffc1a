import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save store: each save slot is a record store ("Wood0".."Wood4") holding one record.
 * open, then writeInt/writeString or readInt/readString in the same order, then close.
 */
public final class Effects {

    private AdventureCanvas game;

    private RecordStore store;

    private ByteArrayOutputStream bytes;

    private DataOutputStream out;

    private DataInputStream in;

    public Effects(AdventureCanvas game) {
        this.game = game;
    }

    // Opens a slot for writing (created when missing) or for reading; false when it can't.
    public boolean open(String name, boolean write) {
        try {
            if (write) {
                store = RecordStore.openRecordStore(name, true);
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                in = null;
            } else {
                store = RecordStore.openRecordStore(name, false);
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                out = null;
            }
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (Exception e) {
        }
    }

    // Writes exactly n characters: s cut or padded with spaces.
    public void writeString(String s, int n) {
        try {
            for (int i = 0; i < n; i++)
                out.writeChar(i < s.length() ? s.charAt(i) : ' ');
        } catch (Exception e) {
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public String readString(int n) {
        StringBuffer s = new StringBuffer();
        try {
            for (int i = 0; i < n; i++)
                s.append(in.readChar());
        } catch (Exception e) {
        }
        return s.toString();
    }

    // After writing, stores the record; then closes the slot.
    public void close() {
        try {
            if (out != null) {
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
        out = null;
        in = null;
    }

    public boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null)
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name))
                    return true;
        return false;
    }
}
