package telsatec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Una lista de codificaciones comunes utilizadas en la interpretación de blobs binarios como texto.
 */
public final class Charsets {

    /**
     * It is assigned in the static block, so it is not a compile-time constant, and reading it
     * runs this initializer.
     */
    public static final int NONE ;

    static{
        NONE = 0;
        // Mapeos de charsets sin distinguir entre mayúsculas y minúsculas para los conjuntos de caracteres estándar de Java.
        final TreeMap<String, Charset> standardCharsets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Keys are the canonical names such as "UTF-8"; lookups match regardless of case.
        standardCharsets.put(StandardCharsets.ISO_8859_1.name(),  StandardCharsets.ISO_8859_1);
        standardCharsets.put(StandardCharsets.US_ASCII.name(),    StandardCharsets.US_ASCII);
        standardCharsets.put(StandardCharsets.UTF_16.name(),      StandardCharsets.UTF_16);
        standardCharsets.put(StandardCharsets.UTF_16BE.name(),    StandardCharsets.UTF_16BE);
        standardCharsets.put(StandardCharsets.UTF_16LE.name(),    StandardCharsets.UTF_16LE);
        standardCharsets.put(StandardCharsets.UTF_8.name(),       StandardCharsets.UTF_8);
        Collections.unmodifiableSortedMap(standardCharsets);
        Charset iso88591 = StandardCharsets.ISO_8859_1;
        Charset usAscii = StandardCharsets.US_ASCII;
        Charset utf16 = StandardCharsets.UTF_16;
        Charset utf16be = StandardCharsets.UTF_16BE;
        Charset utf16le = StandardCharsets.UTF_16LE;
        Charset utf8 = StandardCharsets.UTF_8;
    }
}
