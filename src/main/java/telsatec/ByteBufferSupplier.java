/*
 * Shared supplier that returns a new 8192-byte array on each call, used as a per-thread
 * initializer in IoUtils.
 */
package telsatec;

import java.util.function.Supplier;

public final class ByteBufferSupplier implements Supplier<byte[]> {
    public static final ByteBufferSupplier INSTANCE = new ByteBufferSupplier();

    private ByteBufferSupplier() {
    }

    @Override
    public byte[] get() {
        return new byte[8192];
    }
}
