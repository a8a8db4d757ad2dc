package com.xk72.charles.export.pcap;

/** One packet read from a capture file; EOF marks the end of the file. */
class PacketRecord {

    static final PacketRecord EOF = new PacketRecord();
}
