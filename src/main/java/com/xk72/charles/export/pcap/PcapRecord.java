package com.xk72.charles.export.pcap;

/**
 * A record read from a capture file; {@link #END_OF_STREAM} marks the end of the file.
 */
abstract class PcapRecord {
    /**
     * A shared marker with no data; test for it by identity.
     */
    static final PcapRecord END_OF_STREAM = new PcapRecord() {
    };
}
