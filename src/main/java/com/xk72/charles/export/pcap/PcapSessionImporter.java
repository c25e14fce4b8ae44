/*
 * Imports a pcap capture into a Session as HTTP traffic. readSessions reads the whole file first,
 * grouping TCP packets into one TcpStream per connection, and closes the reader. Only after that
 * is each stream asked to replay its exchanges into the session, which is then sorted.
 */
package com.xk72.charles.export.pcap;

import com.renleto.export.SessionImporter;
import com.xk72.charles.model.Session;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PcapSessionImporter implements SessionImporter {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.export.pcap.PcapSessionImporter");

    private static String formatName = "pcap";

    @Override
    public final Session importSession(File inputPCAP, Session parentSession) throws IOException {
        Map<ConnectionKey, TcpStream> tcpSessions = readSessions(inputPCAP);
        Session newSession = (parentSession != null) ? parentSession : new Session();

        for (TcpStream stream : tcpSessions.values()) {
            logger.fine("分析流: " + stream.getKey());
            stream.populateSession(newSession);
        }

        newSession.sortChildren(true);
        return newSession;
    }

    /**
     * Imports a fixed local file, discards the result and exits the JVM.
     */
    public static void main(String[] args) throws IOException {
        File input = new File("/Users/example/Documents/workspace/sample/test/pcap/evidence03.pcap");
        PcapSessionImporter importer = new PcapSessionImporter();
        importer.importSession(input, null);
        System.exit(0);
    }

    private static Map<ConnectionKey, TcpStream> readSessions(File pcap) throws IOException {
        final PcapReader pcapReader = new PcapReader(pcap);
        final Map<ConnectionKey, TcpStream> tcpStreams = new HashMap<ConnectionKey, TcpStream>();

        try {
            PcapRecord pcapRecord = pcapReader.readRecord();
            TcpStream crossing;
            while (pcapRecord != PcapRecord.END_OF_STREAM) {
                // Null marks a record the reader consumed but skipped, so the loop simply reads
                // on.
                if (pcapRecord != null) {
                    if (pcapRecord instanceof TcpPacket) {
                        TcpPacket tcpEntry = (TcpPacket) pcapRecord;
                        // client packet
                        ConnectionKey key = new ConnectionKey(tcpEntry.getSourceAddress(), tcpEntry.getDestinationAddress(), tcpEntry.srcPort, tcpEntry.dstPort);
                        boolean isClient = true;
                        TcpStream tcpStream = tcpStreams.get(key);
                        if (tcpStream == null) {
                            // looks as though it might be a server packet
                            ConnectionKey inverse = new ConnectionKey(key.serverAddress, key.clientAddress, key.serverPort, key.clientPort);
                            crossing = tcpStreams.get(inverse);
                            tcpStream = crossing;
                            isClient = false;
                        }

                        // Neither direction has a stream yet, so this packet starts one with its
                        // sender as client.
                        if (tcpStream == null) {
                            tcpStream = new TcpStream(key);
                            tcpStreams.put(key, tcpStream);
                            isClient = true;
                        }

                        if (isClient) {
                            tcpStream.addClientPacket(tcpEntry);
                        } else {
                            tcpStream.addServerPacket(tcpEntry);
                        }

                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("GOT PACKET 从 " +  tcpEntry.getSourceAddress() + " 到 " + tcpEntry.getDestinationAddress());
                        }
                    }
                }

                // An end of file in the middle of a record ends the loop the same way a clean end
                // does.
                try {
                    pcapRecord = pcapReader.readRecord();
                }
                catch (EOFException eof) {
                    pcapRecord = PcapRecord.END_OF_STREAM;
                }
            }
        } finally {
            // Runs even when parsing throws, so the file is closed in every case.
            pcapReader.close();
        }
        return tcpStreams;
    }
}
