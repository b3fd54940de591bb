/*
 * Reassembles messages that arrive split across several packets. The chunks are joined into one
 * byte array once a chunk ends with the closing marker, and the chunk list is static, so every
 * caller shares one message in progress.
 */
package com.ixnolin;

import java.util.ArrayList;

class DataItem {


    /**
     * Holds the chunks of the message being built. It is reset whenever a chunk starts with the
     * opening marker.
     */
    private static ArrayList<byte[]> bytesArray = new ArrayList<>();

    // Collects packets from '{' to '}' and returns the joined message, or an empty array while incomplete
    static byte[] addNewData(byte[] data) {
        // Reading data[0] means an empty array throws an index exception.
        if (data[0] == 123) {
            bytesArray.clear();
        }
        bytesArray.add(data);
        if (data[data.length - 1] == 125) {
            // For example, chunks of 20 and 7 bytes give a 27-byte result, copied at offsets 0 and
            // 20.
            int size = 0;
            for (int j = 0; j < bytesArray.size(); j++) {
                size += bytesArray.get(j).length;
            }
            byte[] result = new byte[size];
            int length = 0;
            for (int i = 0; i < bytesArray.size(); i++) {
                byte[] b = bytesArray.get(i);
                System.arraycopy(b, 0, result, length, b.length);
                length += b.length;
            }
            return result;
        } else {
            return new byte[0];
        }
    }


}
