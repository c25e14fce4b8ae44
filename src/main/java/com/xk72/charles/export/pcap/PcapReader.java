/*
 * Reads a classic pcap capture file and turns Ethernet, IPv4 and TCP records into TcpPacket
 * objects. The constructor checks the magic number, sets the byte order and rejects every link
 * type but Ethernet. After that, each readRecord call consumes one record header and its captured
 * bytes, then decodes the Ethernet, IPv4 and TCP headers from an in-memory copy of those bytes.
 * Unusable records yield null, and a clean end of file yields PcapRecord.END_OF_STREAM. Only the
 * pcap file and record headers pass through the byte-swapping helpers; packet headers are read
 * straight from a BitInputStream.
 */
package com.xk72.charles.export.pcap;

import com.xk72.io.BitInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 简化的PCAP文件读取器, 用于PCAP导入功能
 */
final class PcapReader {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.export.pcap.PcapFileReader");
    private final DataInputStream input;

    /**
     * Set once from the magic number; when true, readShort16 and readInt32 reverse the bytes of
     * every header value they return.
     */
    private boolean littleEndian;

    private final long magic;
    private int versionMajor;
    private int versionMinor;
    private int  thisZone;
    private long sigFigs;
    private long snapLength;
    /**
     * Holds the network field of the file header; a reader that was constructed always has
     * LINKTYPE_ETHERNET here.
     */
    private final long linkType;

    private static final int LINKTYPE_ETHERNET = 1;
    private static final int LINKTYPE_IEEE802_11 = 105;

    /**
     * Consumes the whole 24-byte global header, so the stream sits at the first record header when
     * the constructor returns.
     */
    public PcapReader(File file) throws IOException {
        input = new DataInputStream(new FileInputStream(file));
        try {
            magic = input.readInt();
            // The magic is always read big-endian, so its value reveals the byte order: the
            // expected bytes mean big-endian fields, the reversed bytes mean every later header
            // field is byte-reversed, and any other value is rejected.
            if (magic == 0xA1B2C3D4)
                littleEndian = false;
            else if (magic == 0xD4C3B2A1)
                littleEndian = true;
            else
                throw new IOException("不是有效的PCAP文件");

            // version major, version minor, time zone, timestamp accuracy and snapshot length are skipped
            readShort16();
            readShort16();
            readInt32();
            readInt32();
            readInt32();
            // The int result is sign-extended into the long field; files of any other link type,
            // including the IEEE 802.11 constant above, fail here.
            linkType = readInt32();
            if (linkType != LINKTYPE_ETHERNET) {
                throw new IOException("仅支持以太网PCAP文件");
            }
        } catch (IOException e) {
            // A caller never receives the reader when the constructor throws, so the stream is
            // closed here before rethrowing, to avoid leaving the file open.
            input.close();
            throw e;
        }
    }

    /**
     * Returns END_OF_STREAM only when end of file hits the first field of a record header; an end
     * of file later in the record escapes as EOFException. A null result means the record was
     * consumed but skipped, so callers keep reading after null. The full captured bytes are read
     * even for skipped records, which keeps the stream aligned on the next record header.
     */
    public final PcapRecord readRecord() throws IOException {
        final long timestampSeconds;
        try {
            timestampSeconds = readInt32();
        }
        catch (EOFException eof) {
            return PcapRecord.END_OF_STREAM;
        }
        final long timestampMicroseconds = readInt32();
        // The record header holds seconds, microseconds, captured length and original length;
        // entrySize is the byte count stored in the file and inputSize the length on the wire.
        final int entrySize = readInt32();
        final int inputSize = readInt32();
        // A negative length, or one larger than the bytes the stream reports as available, fails
        // here before the array is allocated.
        if (entrySize < 0 || entrySize > input.available()) {
            throw new IOException("无效的PCAP记录长度: " + entrySize);
        }
        byte[] packetData = new byte[entrySize];
        input.readFully(packetData);

        // A record shorter than its original length was cut off at capture; it is dropped whole,
        // because the IP total length used below would describe bytes that packetData does not
        // hold.
        if (entrySize < inputSize) {
            // packet was not fully captured
            return null;
        }

        try (BitInputStream dataIn = new BitInputStream(new ByteArrayInputStream(packetData))) {
            // The Ethernet header is 6 destination bytes, 6 source bytes and a 2-byte EtherType.
            if (linkType == LINKTYPE_ETHERNET) {
                byte[] dstMAC = new byte[6];
                byte[] srcMAC = new byte[6];
                dataIn.read(dstMAC);
                dataIn.read(srcMAC);
                int protocol = dataIn.readUnsignedShort();
                // EtherType 0x800 is IPv4; every other type, including VLAN-tagged frames, is
                // skipped.
                if (protocol != 0x800) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("PCAP 导入: 仅支持IP数据包: " + protocol);
                    }
                    return null;
                }

                // IP
                int ipVersion = dataIn.readBits(4);
                if (ipVersion == 4) {
                    int ipHeaderLen = dataIn.readBits(4);
                    // Converts words to bytes, so the usual value 5 becomes the 20-byte minimum
                    // header.
                    ipHeaderLen = ipHeaderLen << 2;
                    int tos = dataIn.readUnsignedByte();
                    int totalLength = dataIn.readUnsignedShort();
                    int identification = dataIn.readUnsignedShort();
                    boolean flagReserved = dataIn.readBoolean();
                    boolean flagDontFragment = dataIn.readBoolean();
                    boolean flagMoreFragments = dataIn.readBoolean();
                    int fragOffset = dataIn.readBits(13);
                    int ttl = dataIn.readUnsignedByte();
                    int ipProtocol = dataIn.readUnsignedByte();
                    int hdrChecksum = dataIn.readUnsignedShort();
                    byte[] ipSource = new byte[4];
                    byte[] ipDest = new byte[4];
                    dataIn.read(ipSource);
                    dataIn.read(ipDest);
                    // Moves past the options so the TCP header starts at the right byte; a length
                    // field of 6 gives 24 bytes and skips 4.
                    if (ipHeaderLen > 20) {
                        // skip IP options
                        dataIn.skipFully(ipHeaderLen - 20);
                    }
                    TcpPacket entry = null;
                    // Only a nonzero fragment offset is refused here; it prints a message and
                    // entry stays null.
                    if (fragOffset != 0) {
                        System.err.println("PCAP 导入: 不支持碎片数据包");
                    } else if (ipProtocol == 0x06) {
                        // TCP
                        int tcpSourcePort = dataIn.readUnsignedShort();
                        int tcpDestinationPort = dataIn.readUnsignedShort();
                        int tcpSeqNum = dataIn.readInt();
                        int tcpAckNum = dataIn.readInt();
                        int tcpDataOffset = dataIn.readBits(4);
                        // The data offset is also in 32-bit words, so 5 gives 20 bytes and 8 gives
                        // 32.
                        tcpDataOffset = tcpDataOffset << 2;
                        int tcpReserved = dataIn.readBits(4);
                        boolean tcpFlagCwr = dataIn.readBoolean();
                        boolean tcpFlagEce = dataIn.readBoolean();
                        boolean tcpFlagUrg = dataIn.readBoolean();
                        boolean tcpFlagAck = dataIn.readBoolean();
                        boolean tcpFlagPsh = dataIn.readBoolean();
                        boolean tcpFlagRst = dataIn.readBoolean();
                        boolean tcpFlagSyn = dataIn.readBoolean();
                        boolean tcpFlagFin = dataIn.readBoolean();
                        int tcpWindow = dataIn.readUnsignedShort();
                        int tcpChecksum = dataIn.readUnsignedShort();
                        int tcpUrgentPointer = dataIn.readUnsignedShort();

                        // The size comes from the IP total length rather than the frame size, so
                        // Ethernet padding is left out; 1500 total with a 20-byte IP header and a
                        // 32-byte TCP header gives 1448 bytes.
                        int tcpDataLength = totalLength - ipHeaderLen - tcpDataOffset;
                        // An offset under the 20-byte minimum or a negative length marks an
                        // inconsistent header, and returning here also keeps a negative size away
                        // from the array below.
                        if (tcpDataOffset < 20 || tcpDataLength < 0) {
                            return null;
                        }

                        // skip TCP options and go to data
                        dataIn.skipFully(tcpDataOffset - 20);
                        byte[] tcpData = new byte[tcpDataLength];
                        dataIn.read(tcpData);

                        // Only addresses, ports, SYN, the raw sequence number and the payload are
                        // copied; ack, psh, fin, window and absoluteSeq keep their defaults.
                        TcpPacket tcpEntry = new TcpPacket();
                        // Combines seconds with truncated microseconds, so 10 seconds and 500999
                        // microseconds give 10500 milliseconds.
                        tcpEntry.timestampMillis = (timestampSeconds*1000) + (timestampMicroseconds/1000);
                        tcpEntry.srcAddress = ipSource;
                        tcpEntry.dstAddress = ipDest;
                        tcpEntry.srcPort = tcpSourcePort;
                        tcpEntry.dstPort = tcpDestinationPort;
                        tcpEntry.syn = tcpFlagSyn;
                        tcpEntry.seqNumber = tcpSeqNum;
                        tcpEntry.payload = tcpData;
                        entry = tcpEntry;
                    } else if (ipProtocol == 0x11) {
                        // UDP is not supported
                    }
                    return entry;
                } else {
                    System.err.println("PCAP 导入: 仅支持IPv4: " + ipVersion);
                } // if version 4
            } // if linkType
        } // try
        return null;
    }

    /**
     * Decodes from the start of an IPv4 header, given a stream already past the link-layer header
     * plus the record's timestamp parts, and fills a TcpPacket the way readRecord does; fragments,
     * non-TCP protocols and inconsistent TCP lengths give null.
     */
    private static PcapRecord parseRecord(BitInputStream dataIn, long timestampSeconds, long timestampMicroseconds) throws IOException {
        // IP
        int ipVersion = dataIn.readBits(4);
        if (ipVersion == 4) {
            int ipHeaderLen = dataIn.readBits(4);
            ipHeaderLen = ipHeaderLen << 2;
            int tos = dataIn.readUnsignedByte();
            int totalLength = dataIn.readUnsignedShort();
            int identification = dataIn.readUnsignedShort();
            boolean flagReserved = dataIn.readBoolean();
            boolean flagDontFragment = dataIn.readBoolean();
            boolean flagMoreFragments = dataIn.readBoolean();
            int fragOffset = dataIn.readBits(13);
            int ttl = dataIn.readUnsignedByte();
            int ipProtocol = dataIn.readUnsignedByte();
            int hdrChecksum = dataIn.readUnsignedShort();
            byte[] ipSource = new byte[4];
            byte[] ipDest = new byte[4];
            dataIn.read(ipSource);
            dataIn.read(ipDest);
            if (fragOffset != 0) {
                System.err.println("PCAP 导入: 不支持碎片数据包");
                return null;
            } else if (ipProtocol == 0x06) {
                // TCP
                int tcpSourcePort = dataIn.readUnsignedShort();
                int tcpDestinationPort = dataIn.readUnsignedShort();
                int tcpSeqNum = dataIn.readInt();
                int tcpAckNum = dataIn.readInt();
                int tcpDataOffset = dataIn.readBits(4);
                tcpDataOffset = tcpDataOffset << 2;
                int tcpReserved = dataIn.readBits(4);
                boolean tcpFlagCwr = dataIn.readBoolean();
                boolean tcpFlagEce = dataIn.readBoolean();
                boolean tcpFlagUrg = dataIn.readBoolean();
                boolean tcpFlagAck = dataIn.readBoolean();
                boolean tcpFlagPsh = dataIn.readBoolean();
                boolean tcpFlagRst = dataIn.readBoolean();
                boolean tcpFlagSyn = dataIn.readBoolean();
                boolean tcpFlagFin = dataIn.readBoolean();
                int tcpWindow = dataIn.readUnsignedShort();
                int tcpChecksum = dataIn.readUnsignedShort();
                int tcpUrgentPointer = dataIn.readUnsignedShort();

                int tcpDataLength = totalLength - ipHeaderLen - tcpDataOffset;
                if (tcpDataOffset < 20 || tcpDataLength < 0) {
                    return null;
                }

                // skip TCP options and go to data
                dataIn.skipFully(tcpDataOffset - 20);
                byte[] tcpData = new byte[tcpDataLength];
                dataIn.read(tcpData);

                TcpPacket tcpEntry = new TcpPacket();
                tcpEntry.timestampMillis = (timestampSeconds*1000) + (timestampMicroseconds/1000);
                tcpEntry.srcAddress = ipSource;
                tcpEntry.dstAddress = ipDest;
                tcpEntry.srcPort = tcpSourcePort;
                tcpEntry.dstPort = tcpDestinationPort;
                tcpEntry.syn = tcpFlagSyn;
                tcpEntry.seqNumber = tcpSeqNum;
                tcpEntry.payload = tcpData;
                return tcpEntry;
            } else if (ipProtocol == 0x11) {
                // UDP is not supported
                return null;
            }
            return null;
        } else {
            System.err.println("PCAP 导入: 仅支持IPv4: " + ipVersion);
        }
        return null;
    }

    public final void close() throws IOException {
        input.close();
    }

    /**
     * Applies the file's byte order through swapShort16, so a little-endian value with bit 15 set
     * comes back negative.
     */
    private int readShort16() throws IOException {
        if (littleEndian)
            return swapShort16(input.readUnsignedShort());
        else
            return input.readUnsignedShort();
    }
    /**
     * On a little-endian file the bytes 01 00 00 00 first read as 0x01000000 and swap to 1.
     */
    private int readInt32() throws IOException {
        if (littleEndian)
            return swapInt32(input.readInt());
        else
            return input.readInt();
    }

    /**
     * Reverses all four bytes, so 0x11223344 becomes 0x44332211; the unsigned shift keeps sign
     * bits out of the low byte.
     */
    private static int swapInt32(int i) {
        return  ((i >>> 24) & 0xFF) |
                ((i >>  8) & 0xFF00) |
                ((i <<  8) & 0xFF0000) |
                ((i << 24) & 0xFF000000);
    }

    /**
     * Swaps the low two bytes and then sign-extends bit 15: 0x1234 becomes 0x3412, while 0x0080
     * becomes 0x8000 and then -32768. The compound OR narrows the long mask back to int.
     */
    private static int swapShort16(int i) {
        int result = ((i >>> 8) & 0xFF) |
                ((i << 8) & 0xFF00);
        if ((result & 0x8000) != 0)
            result |= 0xFFFFFFFFFFFF0000L;

        return result;
    }

    /**
     * Performs the same swap without sign extension, so 0x0080 becomes 32768.
     */
    private static int swapUnsignedShort16(int i) {
        return  ((i >>> 8) & 0xFF) |
                ((i << 8) & 0xFF00);
    }
}
