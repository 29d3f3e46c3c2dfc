package telsatec;

/**
 * Line separators that IoUtils knows about.
 */
public enum LineEnding {
    CRLF,
    LF
}
