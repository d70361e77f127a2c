/**
 * Texts of string.bin section 0, copied by init() while MainCanvas.strings still holds that
 * section: [0] about, [1] help, [2..17] level names, [18..47] prompts, [48..] tips as triples
 * {unused, style "0".."5", text}.
 */
public final class GameText {

    public static String aboutText;
    public static String helpText;
    public static String[] levelNames;
    public static String[] tips;

    public static void init() {
        String[] s = MainCanvas.strings;
        if (s == null) {
            s = new String[0];
        }
        String[] head = copy(s, 0, 2);
        aboutText = head[0];
        helpText = head[1];
        levelNames = copy(s, 2, 16);
        MainCanvas.prompts = copy(s, 18, 30);
        tips = copy(s, 48, Math.max(s.length - 48, 0));
    }

    /** n strings from s starting at from; missing ones stay null. */
    private static String[] copy(String[] s, int from, int n) {
        String[] r = new String[n];
        for (int i = 0; i < n && from + i < s.length; i++) {
            r[i] = s[from + i];
        }
        return r;
    }

    /** Called before the slot screen of a new game; the texts hold no per-game state. */
    public static void prepareNewGame() {
    }
}
