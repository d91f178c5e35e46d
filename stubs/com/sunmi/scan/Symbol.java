// Stand-in for the Sunmi scan SDK's Symbol (not served by any registry): one decoded code.
package com.sunmi.scan;

import java.nio.charset.StandardCharsets;

public class Symbol {
    private final String data;
    private final String name;
    private final int type;

    Symbol(String data, String name, int type) {
        this.data = data;
        this.name = name;
        this.type = type;
    }

    /** The decoded text. */
    public String getData() {
        return data;
    }

    /** The decoded result as text (same as getData()). */
    public String getResult() {
        return data;
    }

    /** The symbology name, e.g. "QR_CODE", "EAN_13". */
    public String getSymbolName() {
        return name;
    }

    /** Length of the decoded data in bytes (UTF-8). */
    public int getDataLength() {
        return data.getBytes(StandardCharsets.UTF_8).length;
    }

    /** The ZBar-style symbology number, e.g. 64 for QR code, 13 for EAN-13. */
    public int getType() {
        return type;
    }
}
