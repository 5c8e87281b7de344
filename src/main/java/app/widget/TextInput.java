package app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The app's one text field type (stands for AppCompatEditText under the names l.v_2, TMArea, DialogListener). */
public class TextInput extends AppCompatEditText {
    public TextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
