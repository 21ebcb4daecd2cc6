/*
 * Builds a CustomDialog on a Robolectric activity with a title, a TextView as content and a
 * right-button label, then shows it. It checks that the returned AlertDialog holds each piece in
 * the library layout's title, content and btn_right views.
 */
package com.quasavo.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasavo.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
    @Test
    public void showsTitleAndContentFromTheLibLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Title, content and button text are all set before show(), and the checks then look each
        // one up in the dialog that show() returned.
        CustomDialog builder = new CustomDialog(activity);
        builder.setCustomTitle("Reboot");
        TextView text = new TextView(activity);
        text.setText("Reboot the Quasavo now?");
        builder.addContentView(text);
        builder.setRightBtnText("Reboot");

        AlertDialog dialog = builder.show();
        // looked up through the committed numbers of com.quasavo.lib.R
        assertEquals("Reboot", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // assertSame checks that the very TextView passed to addContentView is the content frame's
        // first child, not an equal copy.
        assertSame(text, ((FrameLayout) dialog.findViewById(R.id.content)).getChildAt(0));
        // The builder's getRightBtn() must be the same view instance that the dialog holds as
        // btn_right.
        assertSame(builder.getRightBtn(), dialog.findViewById(R.id.btn_right));
        assertEquals("Reboot", builder.getRightBtn().getText().toString());
    }
}
