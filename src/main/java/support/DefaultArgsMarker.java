package support;

/** The marker type of the generated default-argument constructors (always passed null). */
public final class DefaultArgsMarker {
}
