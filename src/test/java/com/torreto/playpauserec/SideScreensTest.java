/*
 * Opens the screens reached from MainActivity's options menu and checks what each shows or sends:
 * the help text, the storage folder, the feedback mail and the store link. Each test starts on the
 * recordings tab. menu() clicks an item, checks that the started intent names the expected class,
 * and builds that activity from the intent, so the new screen starts the way the app would start
 * it.
 */
package com.torreto.playpauserec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    MainActivity main;

    @Before
    public void openRecordings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Chooses the menu item and opens the screen it starts
    <T extends Activity> T menu(int item, Class<T> screen) {
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void helpAndStorageInfo() {
        HelpClass help = menu(R.id.help, HelpClass.class);
        // The content view is a ScrollView whose first child holds the help text.
        TextView helpText = (TextView) ((ScrollView) shadowOf(help).getContentView()).getChildAt(0);
        assertTrue(helpText.getText().toString().startsWith("Record: tap Record to start recording now"));

        File folder = new File(RecordingService.getRecordingDirPath());
        // With the folder removed first, isDirectory below holds only if opening Storageinfo
        // creates it again; File.delete leaves in place a folder that still has files.
        folder.delete();
        Storageinfo info = menu(R.id.info, Storageinfo.class);
        assertTrue(folder.isDirectory());
        assertEquals(folder.getAbsolutePath(), ((TextView) info.findViewById(R.id.storagepath)).getText().toString());
    }

    int background(Activity a, int id) {
        // Backgrounds are expected to be plain ColorDrawables; the cast fails otherwise.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void feedbackMailFollowsTheRating() {
        FeedbackPls feedback = menu(R.id.about, FeedbackPls.class);
        int blue = feedback.getColor(R.color.actionbarblue);
        int violet = feedback.getColor(R.color.themeviolet);
        int[] icons = {R.id.imagegood, R.id.imagenormal, R.id.imagebad};
        String[] ratings = {"Positive", "Average", "Negative"};
        for (int i = 0; i < 3; i++) {
            feedback.findViewById(icons[i]).performClick();
            // Only the clicked rating's icon is blue; the other two stay violet.
            for (int icon : icons) assertEquals(icon == icons[i] ? blue : violet, background(feedback, icon));
            ((EditText) feedback.findViewById(R.id.editname)).setText("Ann");
            ((EditText) feedback.findViewById(R.id.editfeeds)).setText("Works well");
            feedback.findViewById(R.id.sendbutton).performClick();
            // The mail goes through a chooser that carries the mail intent in EXTRA_INTENT; the
            // subject names the rating and the sender, and both fields are emptied after sending.
            Intent chooser = shadowOf(feedback).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("TimerRec - " + ratings[i] + " feedback from Ann", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("", ((EditText) feedback.findViewById(R.id.editname)).getText().toString());
            assertEquals("", ((EditText) feedback.findViewById(R.id.editfeeds)).getText().toString());
        }

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no registered activity resolves, and the screen answers it with this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app
        feedback.findViewById(R.id.sendbutton).performClick();
        assertEquals("No email client installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStorePage() {
        shadowOf(main).clickMenuItem(R.id.rate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The store intent is started only once the positive button is pressed and the looper
        // idles; its market URI is built from the package name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.torreto.playpauserec"), store.getData());
    }
}
