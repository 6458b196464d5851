// Stand-in for the maker's qlib library, which no registry serves: only the members that jedge calls.
package com.syvovio.qlib.util;

public class ByteUtil {
    /**
     * Copies all of src into dest from offset on.
     */
    public static void setBytes(byte[] dest, int offset, byte[] src) {
        System.arraycopy(src, 0, dest, offset, src.length);
    }
}
