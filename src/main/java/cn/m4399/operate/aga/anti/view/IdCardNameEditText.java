/*
 * Name input that limits length in weighted units: each character in the range U+0391 to U+FFE5
 * counts as two and any other counts as one. The limit is twice the constraint length.
 * onCreateInputConnection installs the constraint before the superclass decides whether to wrap
 * the connection.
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

public class IdCardNameEditText extends ConstraintEditText {
    private static final String REG_CHINESE = "[\u0391-\uFFE5]";

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private Constraint[] createConstraints() {
        return new Constraint[]{new Constraint() {

            @Override
            public String apply(Editable current, int caretIndex, String newCursor) {
                int currentLength = getNameLength(current.toString());
                int newCursorLength = getNameLength(newCursor);
                int length = currentLength + newCursorLength;

                // Example with constraint length 4: current "ab" (2 units) plus three in-range
                // characters (6 units) gives 8, which is allowed, while any further character
                // exceeds 8 and is rejected. A length of 0 or less disables the check. The whole
                // current text is counted, even a selected part that is about to be replaced.
                if (getConstraintLength() > 0 && length > getConstraintLength() * 2) {
                    return Res.getString(R.string.m4399_ope_bind_id_real_name_max,
                            getConstraintLength() + "", getConstraintLength() * 2 + "");
                }
                return "";
            }
        }};
    }

    private static int getNameLength(String name) {
        int length = 0;
        for (int i = 0; i < name.length(); i++) {
            String temp = name.substring(i, i + 1);
            if (temp.matches(REG_CHINESE)) {
                // 中文字符计为 2 个长度
                length += 2;
            } else {
                length++;
            }
        }

        return length;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }
}
