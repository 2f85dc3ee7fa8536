package decoder;

/**
 * Stand-in for the SDK's hidden-string decoder, which is not in this repository. It decodes
 * nothing: each method hands back the text it is given, unchanged, whatever the keys.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String text, char key, char mode) {
        return text;
    }

    public static String decodeExtended(String text, char key, char salt, char mode) {
        return text;
    }

    public static String decodeWithThreeKeys(String text, char key, char salt, char mode) {
        return text;
    }
}
