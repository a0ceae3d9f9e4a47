package z2;

/** Kotlin's Intrinsics under the name the files use, with the short names some of them call. */
public class Intrinsics {

    public static boolean areEqual(Object a, Object b) {
        return kotlin.jvm.internal.Intrinsics.areEqual(a, b);
    }

    public static void checkNotNullParameter(Object value, String name) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void throwUninitializedPropertyAccessException(String property) {
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(property);
    }

    public static int compare(long a, long b) {
        return kotlin.jvm.internal.Intrinsics.compare(a, b);
    }

    public static boolean d(Object a, Object b) {
        return areEqual(a, b);
    }

    public static void i(Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(value);
    }

    public static void l(Object value, String expression) {
        checkNotNullExpressionValue(value, expression);
    }

    public static void m(Object value, String name) {
        checkNotNullParameter(value, name);
    }
}
