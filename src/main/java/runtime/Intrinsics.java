package runtime;

/** Kotlin's Intrinsics (z2.Intrinsics) under the name the files use. */
public final class Intrinsics extends z2.Intrinsics {
}
