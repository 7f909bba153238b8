/*
 * Shows CompressNameDialog with an empty name and taps its OK button, using the toast count as the
 * sign that a tap was handled. Two taps with no time between them give one toast. After the main
 * looper's clock is advanced by 600 ms, a third tap gives a second toast, so the guard's interval
 * is no longer than that.
 */
package com.velvatra.ezfiles.listener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.CompressNameDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A dialog's OK button behind ViewClickListener acts once on a quick double tap. */
@RunWith(RobolectricTestRunner.class)
public class ViewClickListenerTest {

    @Test
    public void quickDoubleTapOnOkActsOnce() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CompressNameDialog dialog = CompressNameDialog.newInstance("");
        dialog.show(activity.getSupportFragmentManager(), "compress");
        // Idling runs the pending fragment transaction, so getDialog and the dialog's views exist
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog shown = (AlertDialog) dialog.getDialog();
        EditText name = shown.findViewById(R.id.compress_file_name_et_compress_file_name);
        assertEquals("", name.getText().toString());
        Button ok = shown.getButton(DialogInterface.BUTTON_POSITIVE);

        // An empty name is refused with a toast; two quick taps give one refusal.
        ok.performClick();
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // shownToastCount counts every toast since the test began, which is why the later check
        // expects 2 rather than 1.
        assertEquals(1, ShadowToast.shownToastCount());

        // A tap after the interval is handled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
