package cn.m4399.operate.aga.anti.view;

import android.text.Editable;

public abstract class Constraint {
    // Whether apply should be checked for this input; override if needed.
    boolean applicable(Editable current, int caretIndex, String newCursor) {
        return true;
    }

    /**
     * Returns an error message to reject the input. Null or empty lets it through.
     */
    protected abstract String apply(Editable current, int caretIndex, String newCursor);
}
