package util;

/**
 * Atalho para montar textos: of(a, b) is a StringBuilder holding a then b, ready for more appends.
 */
public final class StringBuilders {

    private StringBuilders() {
    }

    public static StringBuilder of(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }
}
