/*
 * Stand-in for the design support library's FloatingActionButton: that library needs the design and
 * appcompat resources linked and an AppCompat theme, which this build does not do. Here it is a plain
 * ImageButton.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
