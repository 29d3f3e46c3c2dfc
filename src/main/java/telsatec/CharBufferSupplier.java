/*
 * Shared supplier that returns a new 8192-char array on each call, giving IoUtils its per-thread
 * read buffer.
 */
package telsatec;

import java.util.function.Supplier;

public final class CharBufferSupplier implements Supplier<char[]> {

    public static final CharBufferSupplier INSTANCE = new CharBufferSupplier();

    private CharBufferSupplier() {}

    @Override
    public char[] get() {
        return new char[8192];
    }
}
