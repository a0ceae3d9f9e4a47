package app.nearby;

import checks.ArrayChecks;
import app.nearby.i2_2;

public final class RangeList extends i2_2 {
    public final i2_2 list;
    public final transient int offset;
    public final transient int size;

    public RangeList(i2_2 list, int offset, int size) {
        this.list = list;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public final int b() {
        return this.list.c() + this.offset + this.size;
    }

    @Override
    public final int c() {
        return this.list.c() + this.offset;
    }

    @Override
    public final boolean d() {
        return true;
    }

    @Override
    public final Object[] e() {
        return this.list.e();
    }

    @Override
    public final i2_2 subList(int fromIndex, int toIndex) {
        ArrayChecks.checkFromToIndex(fromIndex, toIndex, this.size);
        int start = this.offset;
        return this.list.subList(fromIndex + start, start + toIndex);
    }

    @Override
    public final Object get(int index) {
        ArrayChecks.checkIndex(index, this.size);
        return this.list.get(index + this.offset);
    }

    @Override
    public final int size() {
        return this.size;
    }
}
