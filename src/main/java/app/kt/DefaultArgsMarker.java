package app.kt;

/** The marker type of the generated default-argument constructors (always passed null). */
public final class DefaultArgsMarker {
}
