package androidx.activity;

/** The app's outlined hashCode steps and string concatenations. */
public final class p_2 {

    /** One step of a data class hashCode: (acc + s.hashCode()) * multiplier. */
    public static int e(String s, int acc, int multiplier) {
        return (acc + s.hashCode()) * multiplier;
    }

    public static String g(String a, int i, String b) {
        return a + i + b;
    }

    public static String h(String a, String b) {
        return a + b;
    }

    public static String i(String a, String b, String c) {
        return a + b + c;
    }

    public static String j(StringBuilder sb, String s, String t) {
        return sb.append(s).append(t).toString();
    }
}
