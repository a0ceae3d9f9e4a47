package z2;

/** Kotlin's Unit value under the name the files return. */
public final class k_2 {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;
}
