/*
 * Wraps a byte array, sets the buffer's byte order from its leading flag byte and hands the rest
 * of the buffer to the given object to fill itself in. A null array or a read past the end yields
 * null instead of the object.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log.DebugLog;

public class Deserializer {

    public interface Deserializable {
        ByteBuffer deserialize(ByteBuffer buffer);
    }

    public static <T extends Deserializable> T deserialize2(byte[] data, T object) {
        if (data == null) {
            return null;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // The first byte selects the byte order: 0 is big endian, anything else little endian
            boolean isLittleEndian = buffer.get() != 0;
            buffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            object.deserialize(buffer);
            return object;
        } catch (BufferUnderflowException e) {
            DebugLog.logErrorWithCause("Deserializer", "Deserialize error", e);
            // An empty array already fails at the flag byte, so it also ends here with null.
            return null;
        }
    }
}
