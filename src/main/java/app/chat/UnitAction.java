package app.chat;

import functions.Action;
import runtime.Unit;
import support.FunctionBase;

/**
 * Runs the wrapped Action once and returns Unit. Every kind takes the same path through both
 * nested switches, so kind does not change the behaviour.
 */
public final class UnitAction extends FunctionBase implements Action {
    public final int kind;

    public final Action action;

    public UnitAction(Action action, int i) {
        super(0);
        this.kind = i;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Action action = this.action;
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
