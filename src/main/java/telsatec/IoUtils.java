package telsatec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Objects;

/**
 * Clase utilitaria para operaciones de E/S.
 */
public final class IoUtils {

    /**
     * Array de bytes vacío.
     */
    public static final byte[] EMPTY_BYTES;

    /**
     * ThreadLocal búfer de caracteres que se utiliza al leer flujos.
     */
    private static final ThreadLocal<char[]> CHAR_BUFFER;

    static {
        char separator = File.separatorChar;
        EMPTY_BYTES = new byte[0];
        System.lineSeparator();
        Objects.requireNonNull(LineEnding.LF);
        Objects.requireNonNull(LineEnding.CRLF);
        ThreadLocal.withInitial(ByteBufferSupplier.INSTANCE);
        // Each thread gets its own buffer on first get(), reused by every later call on that
        // thread.
        CHAR_BUFFER = ThreadLocal.withInitial(CharBufferSupplier.INSTANCE);
    }

    /**
     * Devuelve el contenido de un {@code InputStream} como un {@code String}, usando el
     * conjunto de caracteres especificado. El flujo no se cierra.
     *
     * @param input el flujo que se lee.
     * @param encoding el nombre del conjunto de caracteres que se utilizará.
     * @return El contenido del flujo.
     * @throws IOException si se produce un error de E/S.
     */
    public static String toString(final InputStream input, final String encoding) throws IOException {
        // An unknown or unsupported name makes forName throw before anything is read.
        Charset charset = Charset.forName(encoding);
        StringWriter output = new StringWriter();
        Reader reader = new InputStreamReader(input, charset == null ? Charset.defaultCharset() : charset);
        char[] buffer = CHAR_BUFFER.get();
        while (true) {
            // read blocks until at least one char is available, so the loop ends only at end of
            // stream (-1).
            int read = reader.read(buffer);
            if (-1 == read) {
                return output.toString();
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * A close failure is dropped, and a null stream throws NullPointerException.
     */
    public static void closeQuietly(OutputStream output){try{output.close();}catch(IOException e){

    }}
}
