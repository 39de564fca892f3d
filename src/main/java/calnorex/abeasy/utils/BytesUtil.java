/*
 * Turns an object into bytes with Java serialization and back again; the object and everything it
 * references must be Serializable, or writeObject throws NotSerializableException.
 */
package calnorex.abeasy.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Objects to bytes and back, for the frames between phones
 */
public class BytesUtil {

    public static byte[] toByteArray(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.flush();
        // Closing flushes what ObjectOutputStream still buffers, so the byte array is read only
        // after this.
        oos.close();
        return bos.toByteArray();
    }

    /**
     * Throws ClassNotFoundException when the stream names a class this app lacks; the finally
     * closes the stream even when readObject fails.
     */
    public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }
}
