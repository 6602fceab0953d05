package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's Toolbar (not served by any registry here): the framework
 * Toolbar under the support name, so that layouts and casts keep it.
 */
public class Toolbar extends android.widget.Toolbar {

    /**
     * Lacks the Context-only constructor.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
