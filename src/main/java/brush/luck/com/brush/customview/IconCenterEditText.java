/*
 * A single-line EditText that is its own editor-action listener. A search action or a press of
 * Enter hides the soft keyboard, then calls the listener set with setOnSearchClickListener. Any
 * other action is left to the default handling.
 */
package brush.luck.com.brush.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A one-line search box: the keyboard's search (or enter) key closes the keyboard and calls the
 * OnSearchClickListener.
 */
public class IconCenterEditText extends EditText implements TextView.OnEditorActionListener {

    public interface OnSearchClickListener {
        void onSearchClick(View view);
    }

    /**
     * May stay null; a search then only hides the keyboard.
     */
    private OnSearchClickListener listener;

    public IconCenterEditText(Context context) {
        this(context, null);
    }

    public IconCenterEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle keeps the standard EditText look even though the three-argument
        // constructor is used.
        super(context, attrs, android.R.attr.editTextStyle);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setOnEditorActionListener(this);
    }

    public void setOnSearchClickListener(OnSearchClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter can also arrive as a key event. Only ACTION_DOWN counts, so a single press does
        // not search twice, once on down and once on up.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        if (listener != null) {
            listener.onSearchClick(this);
        }
        // Returning true consumes the action, so the default editor handling does not also run.
        return true;
    }
}
