package com.e1c.chassis.gears.bytesize;

/**
 * A size in bytes.
 */
public final class ByteSize {

    private final long bytes;

    private ByteSize(final long bytes) {
        this.bytes = bytes;
    }

    /**
     * @param bytes - number of bytes.
     * @return - size of that number of bytes.
     */
    public static ByteSize ofBytes(final long bytes) {
        return new ByteSize(bytes);
    }

    /**
     * @return - number of bytes.
     */
    public long getBytes() {
        return bytes;
    }
}
