package com.xk72.charles.export.pcap;

/**
 * Turns 32-bit TCP sequence numbers, which wrap around, into a steadily growing long: each number
 * is placed within 2^31 of the one before.
 */
final class SequenceUnwrapper {
    private boolean started;
    private long last;

    long unwrap(int sequence) {
        if (!started) {
            started = true;
            // The first number is read as unsigned, so the result starts between 0 and 2^32-1.
            last = sequence & 0xFFFFFFFFL;
        } else {
            // The int difference wraps into [-2^31, 2^31). For example, last 0xFFFFFFF0 and
            // sequence 0x10 give -16 and 16, a step of +32, so last becomes 0x1_0000_0010.
            last += sequence - (int) last;
        }
        return last;
    }
}
