package z2;

/** A pair of values (first in g, second in h). */
public final class c_2 {
    public final Object g;
    public final Object h;

    public c_2(Object first, Object second) {
        this.g = first;
        this.h = second;
    }
}
