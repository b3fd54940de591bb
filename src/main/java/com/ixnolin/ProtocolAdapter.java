/*
 * Reassembles text frames from incoming chunks and dispatches each frame to the handler registered
 * for its id. NACK frames and unregistered ids go to a fallback handler. processInput appends each
 * chunk to a buffer and hands the buffer to processLine once it ends with "}".
 */
package com.ixnolin;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProtocolAdapter {
    final Map<String, LineReceived> callbacks = new HashMap<String, LineReceived>();
    String buf = "";
    /**
     * The groups are the verb, the id and the payload: "{[GET(RawStatus)][Values:1,2]}" gives GET,
     * RawStatus and "Values:1,2".
     */
    Pattern commandFormat = Pattern.compile("^\\{\\[(NACK|ACK|GET|SET)\\((\\w+)\\)\\]\\[(.*)\\]\\}");
    final LineReceived unknownHandler;

    public interface LineReceived {
        void processLine(String SetGet, String id, String data);
    }

    public ProtocolAdapter(LineReceived unknownHandler) {
        this.unknownHandler = unknownHandler;
    }

    /**
     * A later registration with the same id replaces the earlier handler.
     */
    public void RegisterCallback(String id, LineReceived callback) {
        callbacks.put(id, callback);
    }

    void processInput(String data) {
        buf += data;
        if (buf.endsWith("}")) {
            processLine(buf);
            buf = "";
        }
    }

    public void processLine(String msg) {

        // This check runs before parsing, so a frame containing NACK anywhere never reaches a
        // registered callback and is reported by its text alone.
        if (msg.contains("NACK")) {
            // If we get an NACK then we handle it
            if (msg.contains("BLE BUSY")) {
                unknownHandler.processLine("NACK", "BLE BUSY", "");
            } else if (msg.contains("Auth Error")) {
                unknownHandler.processLine("NACK", "Auth Error", "");
            } else {
                unknownHandler.processLine("NACK", "Unknown Wrong", "");
            }
        } else {

            Matcher m = commandFormat.matcher(msg);

            if (m.find()) {
                String id = m.group(2);
                LineReceived handler = callbacks.get(id);
                if (handler != null) {
                    handler.processLine(m.group(1), m.group(2), m.group(3));
                } else {
                    unknownHandler.processLine(m.group(1), m.group(2), m.group(3));
                }
            } else {
                Log.w("ProtocolAdapter", "Garbled response: " + msg);
            }
        }
    }
}
