/*
 * EditText that runs Constraint checks before text enters it, both from the input method and from
 * the paste menu item. Keyboard commits go through ConstraintInputConnection, which
 * onCreateInputConnection installs only when constraints are set. Pastes go through
 * onTextContextMenuItem with the clipboard text. Both paths call shouldCommitText, which toasts
 * the first error and blocks the insertion. The length field is only stored here, for subclasses'
 * constraints to read.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {
    /**
     * Null or empty means no wrapping and no checks. The field is read at check time, so replacing
     * it changes the checks of a connection that is already wrapped.
     */
    private Constraint[] constraints;
    private int length;

    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnEditorActionListener(this);
    }

    /**
     * Reads only the first item of the primary clip from the application-wide clipboard. Returns
     * null when the clipboard service or clip is missing, or when that item has no text.
     */
    private String getCopied() {
        ClipboardManager cmb = (ClipboardManager) AlContext.appContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb == null || cmb.getPrimaryClip() == null) {
            return null;
        }
        CharSequence text = cmb.getPrimaryClip().getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    /**
     * Whether to apply the change to EditText.
     *
     * @param newCursor the text about to be inserted
     * @return false if a constraint rejects the text
     */
    private boolean shouldCommitText(final CharSequence newCursor) {
        if (constraints == null) {
            return true;
        }
        Editable current = getText();
        int caretIndex = getSelectionStart();
        // Constraints run in array order, and the first applicable one that returns non-empty text
        // decides, so later ones are not consulted.
        for (Constraint constraint : constraints) {
            if (constraint.applicable(current, caretIndex, newCursor.toString())) {
                String err = constraint.apply(current, caretIndex, newCursor.toString());

                if (!TextUtils.isEmpty(err)) {
                    ActivityExt.toast(err);
                    return false;
                }
            }
        }
        return true;
    }

    public int getConstraintLength() {
        return length;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the editor action to the default handling.
        return false;
    }

    @Override
    public boolean onTextContextMenuItem(int itemIndex) {
        if (itemIndex == android.R.id.paste) {
            String copied = getCopied();
            // An empty or missing clip skips the checks and lets the normal paste run.
            if (!TextUtils.isEmpty(copied) && !shouldCommitText(copied)) {
                return true;
            }
            // Continue to paste text to EditText.
        }
        return super.onTextContextMenuItem(itemIndex);
    }

    public void setConstraintLength(int length) {
        this.length = length;
    }

    public void setConstraints(Constraint... constraints) {
        this.constraints = constraints;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);

        return constraints != null && constraints.length > 0
                ? new ConstraintInputConnection(connection, true) : connection;
    }

    private class ConstraintInputConnection extends InputConnectionWrapper
            implements InputConnection {

        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // A rejection short-circuits, so the wrapped connection never receives the text.
            return shouldCommitText(text) && super.commitText(text, newCursorPosition);
        }
    }
}
