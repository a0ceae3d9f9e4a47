package app.chat;

public final class CallbackAdapter implements a2.d_2 {
    public final int kind;
    public final m3.l_2 function;

    /**
     * Both kind values forward the argument unchanged, so kind changes nothing in a().
     */
    public CallbackAdapter(ResultHandler function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final void a(Object obj) {
        switch (kind) {
            case 0: {
                m3.l_2 callback = function;
                z2.i_2.m(callback, "$tmp0");
                callback.f(obj);
                break;
            }
            default: {
                m3.l_2 callback = function;
                z2.i_2.m(callback, "$tmp0");
                callback.f(obj);
                break;
            }
        }
    }

}
