/*
 * Wraps each input connection the keyboard receives in EditorInputConnection, and reports
 * AUTOFILL_TYPE_NONE so the autofill framework does not fill this field.
 */
package com.velvatra.ezfiles.texteditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

//
// Turns single-character deletions at the start or end of the text into
// delete / forward-delete key events.
//
public class TextEditorEditText extends AppCompatEditText
{
    public TextEditorEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Passing true as mutable lets the wrapper's target be replaced later through setTarget.
        return new EditorInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public int getAutofillType() {
        return AUTOFILL_TYPE_NONE;
    }

    class EditorInputConnection extends InputConnectionWrapper
    {
        public EditorInputConnection(InputConnection target, boolean mutable)
        {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength)
        {
            // Only two exact cases are rewritten: 1 before with the cursor at 0, and 1 after with
            // the cursor at length(). Each returns true only if both key events are accepted, and
            // && skips the up event when the down event fails.
            if (beforeLength == 1 && afterLength == 0 && getSelectionStart() == 0)
            {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            else if (beforeLength == 0 && afterLength == 1 && getSelectionStart() == length())
            {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL));
            }
            else
            {
                // Any other request, such as 2 before, or 1 before at index 5, goes to the wrapped
                // connection unchanged.
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        }
    }

}
