package app.chat;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

/**
 * Runs the wrapped function once and returns Unit. Every kind takes the same path through both
 * nested switches, so kind does not change the behaviour.
 */
public final class UnitAction extends Lambda implements Function0 {
    public final int kind;

    public final Function0 action;

    public UnitAction(Function0 action, int i) {
        super(0);
        this.kind = i;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Function0 action = this.action;
        int i = this.kind;
        switch (i) {
            case 0:
                switch (i) {
                    case 0:
                        action.invoke();
                        return unit;
                    default:
                        action.invoke();
                        return unit;
                }
            default:
                switch (i) {
                    case 0:
                        action.invoke();
                        return unit;
                    default:
                        action.invoke();
                        return unit;
                }
        }
    }
}
