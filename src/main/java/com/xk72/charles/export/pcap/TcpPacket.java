/*
 * Holds one TCP segment decoded by PcapReader: addresses, ports, flags, the raw 32-bit sequence
 * number, the payload and the capture time in milliseconds. Its fields are public and mutable, and
 * TcpStream writes absoluteSeq once every packet of its connection has been collected.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class TcpPacket extends PcapRecord {
    public byte[] srcAddress;
    public byte[] dstAddress;
    public int srcPort;
    public int dstPort;

    // flags
    public boolean syn;
    public boolean ack;
    public boolean psh;
    public boolean fin;

    // sequence number and window size
    public int seqNumber;
    public int window;

    // unwrapped sequence number, calculated after all packets are read
    public long absoluteSeq;

    public byte[] payload;

    public long timestampMillis;

    /**
     * InetAddress.getByAddress fails only for an array that is not 4 or 16 bytes long, and that
     * failure is rethrown as IllegalStateException.
     */
    public final InetAddress getSourceAddress() {
        try {
            return InetAddress.getByAddress(srcAddress);
        }
        catch (UnknownHostException e) {
            throw new IllegalStateException("TCPPacket源地址无效长度");
        }
    }

    public final InetAddress getDestinationAddress() {
        try {
            return InetAddress.getByAddress(dstAddress);
        }
        catch (UnknownHostException e) {
            throw new IllegalStateException("TCPP包目标地址无效长度");
        }
    }
}
