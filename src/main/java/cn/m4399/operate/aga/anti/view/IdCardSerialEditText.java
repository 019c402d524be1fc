/*
 * Serial-number input whose single constraint rejects any insertion that would make the text
 * longer than the constraint length, counting plain chars. The constraint is set in
 * onCreateInputConnection, so the superclass sees it and wraps the connection.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

public class IdCardSerialEditText extends ConstraintEditText {

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only this three-argument constructor sets the TYPE_NULL input type.
        setInputType(InputType.TYPE_NULL);
    }

    private Constraint[] createConstraints() {
        return new Constraint[]{new Constraint() {

            @Override
            public String apply(Editable current, int caretIndex, String newCursor) {
                // Reject input that would exceed the length limit.
                if (getConstraintLength() > 0) {
                    int currentLength = current.length();
                    int newCursorLength = newCursor.length();
                    // Example with limit 18: 17 existing characters plus a two-character paste
                    // gives 19, and the paste is refused whole, not truncated. A limit of 0 or
                    // less accepts any length.
                    int length = currentLength + newCursorLength;

                    if (length > getConstraintLength()) {
                        return Res.getString(R.string.m4399_ope_bind_id_card_max,
                                getConstraintLength() + "");
                    }
                    return "";
                }
                return "";
            }
        }};
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }
}
