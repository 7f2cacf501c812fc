/*
 * Calls the static helpers of KWApp and Utilities, plus ProgressBarWithAnimation and
 * SingletonFactory, as the app calls them, and checks what comes back: dialogs and their
 * callbacks, toasts sent through the UI handler, background work, version strings, test-device
 * lookup, assets and resources, and MD5 hex digests. Dialog callbacks and posted messages run only
 * when the paused main looper is idled, which idle and answer do after each action. The singletons
 * are dropped after every test so that flow models never carry over.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import com.next.util.ProgressBarWithAnimation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** KWApp's and Utilities' helpers, called as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @After
    public void forgetSingletons() {
        SingletonFactory.deleteAllSingletons();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button of the dialog shown last, then idles so that anything the click posted has
     * run before the next check.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void dialogsShowTheirTextsAndRunTheirParts() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<String> ran = new ArrayList<String>();

        // The callback receives the chosen item's text.
        KWApp.showSelectionDialog(home, "Wählen", new CharSequence[] {"eins", "zwei"}, new Func1<CharSequence, Void>() {
            @Override
            public Void fun(CharSequence item) {
                ran.add("selected " + item);
                return null;
            }
        });
        AlertDialog selection = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(selection).getView();
        assertEquals("zwei", list.getAdapter().getItem(1));
        // A tap on the second row passes "zwei" to the callback and dismisses the dialog.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("selected zwei", ran.get(0));
        assertFalse(selection.isShowing());
        // With a null callback the dialog still opens, and the close icon in its custom title
        // dismisses it.
        KWApp.showSelectionDialog(home, "Wählen", new CharSequence[] {"eins"}, null);
        selection = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(selection).getCustomTitleView().findViewById(R.id.dialog_close).performClick();
        assertFalse(selection.isShowing());

        // The form with one runnable runs it on the positive button.
        KWApp.showConfirmationDialog(home, R.string.confirm_delete_batch_title, R.string.confirm_delete_batch, () -> ran.add("yes"));
        assertEquals(home.getString(R.string.confirm_delete_batch), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The form with two runnables runs the second one on the negative button.
        KWApp.showConfirmationDialog(home, R.string.confirm_delete_batch_title, R.string.confirm_delete_batch, () -> ran.add("yes 2"), () -> ran.add("no 2"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        KWApp.showCustomConfirmationDialog(home, "Titel", "Frage?", () -> ran.add("yes 3"), () -> ran.add("no 3"));
        assertEquals("Titel", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Frage?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // An info alert is titled with the app name, and its runnable runs on the positive button.
        KWApp.showInfoAlert(home, "Hinweis", () -> ran.add("info"));
        assertEquals(home.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Hinweis", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Each callback ran once, in the order answered, and no runnable of an unpressed button
        // ran.
        assertEquals("[selected zwei, yes, no 2, yes 3, info]", ran.toString());

        KWApp.showProgressDialog(home, R.string.wait);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // hideProgressDialog takes no activity, so it closes the dialog opened by the last show.
        KWApp.hideProgressDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void aToastMessageShowsItsText() {
        // The UI handler makes a toast from a message with what set to PLEASE_MAKE_TOAST and the
        // text under TOAST_MESSAGE in its data; idling runs the handler.
        Message message = KWApp.uiThreadHandler.obtainMessage(KWApp.PLEASE_MAKE_TOAST);
        Bundle data = new Bundle();
        data.putString(KWApp.TOAST_MESSAGE, "Gespeichert");
        message.setData(data);
        message.sendToTarget();
        idle();
        assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundWorkRunsInBothForms() throws Exception {
        List<String> ran = new ArrayList<String>();
        Thread main = Thread.currentThread();
        // The form with one runnable runs it off the main thread; the form with two runs its
        // second part on the main thread after the first.
        KWApp.runInBackground(() -> ran.add(Thread.currentThread() == main ? "main" : "worker"));
        KWApp.runInBackground(() -> ran.add("start"), () -> ran.add(Thread.currentThread() == main ? "end on main" : "end elsewhere"));
        // Returns only after the background work queued before it, since AsyncTasks run one after
        // another; idle then runs the end part posted to the main looper.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
        idle();
        assertEquals("[worker, start, end on main]", ran.toString());
    }

    @Test
    public void versionStringsComeFromTheManifest() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The version name and code come from the manifest; getVersion adds a date formatted in
        // the default locale.
        assertEquals("version1.0 (1)", KWApp.getVersionString(home));
        assertEquals("1", KWApp.getVersionNumberAsString());
        assertEquals("1.0 (" + new java.text.SimpleDateFormat("dd. MMM yyyy").format(new java.util.GregorianCalendar(2026, 11, 16).getTime()) + ")",
                Utilities.getVersion(home));
        // After quitApplication, both static accessors return null.
        KWApp.quitApplication();
        assertNull(KWApp.getInstance());
        assertNull(KWApp.getCurrentActivity());
    }

    @Test
    public void testDevicesAreKnownByTheirId() {
        Context app = RuntimeEnvironment.getApplication();
        // Without a device id the result is the text not available; once one is set, the result is
        // a string of 16 hex digits.
        assertEquals("not available", KWApp.computeIMEI());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
        assertEquals("1971b8df0a9dccfd", KWApp.computeIMEI());
        // descriptionOfTestDevice accepts the computed value and also the stored xqup4 string
        // directly, and returns null for an id it does not know.
        assertEquals(app.getString(R.string.xquu1), KWApp.descriptionOfTestDevice(KWApp.computeIMEI()));
        assertEquals(app.getString(R.string.xquu4), KWApp.descriptionOfTestDevice(app.getString(R.string.xqup4)));
        assertNull(KWApp.descriptionOfTestDevice("490154203237518"));
    }

    @Test
    public void assetsResourcesAndTheExternalFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File copy = new File(app.getCacheDir(), "impressum_copy.html");
        // The copy must equal the asset read as text; a missing asset reads as an empty string and
        // throws nothing.
        KWApp.copyFileAsset(app, "impressum.html", copy);
        String text = KWApp.readAssetIntoString(app, "impressum.html");
        assertTrue(text.contains("<h2>Impressum</h2>"));
        assertEquals(text, new String(Files.readAllBytes(copy.toPath())));
        assertEquals("", KWApp.readAssetIntoString(app, "no_such.html"));
        // Raw resources are read as text too: characters 1 to 3 of a PNG file are the letters PNG
        // of its signature.
        assertEquals("PNG", KWApp.readRawResourceIntoString(app, R.drawable.ic_x).substring(1, 4));

        // The folder is created if missing and sits at the package name plus tmp under external
        // storage.
        File dir = KWApp.makeExternalDir(app);
        assertTrue(dir.isDirectory());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "de.dalmerix.kwnoisemeasuringandroid/tmp"), dir);
    }

    @Test
    public void md5sumGivesTheDigestInHex() {
        // Lower-case hex of 32 digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utilities.md5sum("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utilities.md5sum(""));
    }

    @Test
    public void progressBarStartsAndStopsItsAnimation() {
        // A horizontal bar starts determinate and turns indeterminate on startAnimating.
        ProgressBarWithAnimation horizontal = new ProgressBarWithAnimation(RuntimeEnvironment.getApplication(), null,
                android.R.attr.progressBarStyleHorizontal);
        assertFalse(horizontal.isIndeterminate());
        horizontal.startAnimating();
        assertTrue(horizontal.isIndeterminate());

        ProgressBarWithAnimation bar = new ProgressBarWithAnimation(RuntimeEnvironment.getApplication());
        bar.startAnimating();
        bar.startAnimation(new AlphaAnimation(0f, 1f));
        // stopAnimating also clears a view animation set through startAnimation.
        bar.stopAnimating();
        assertNull(bar.getAnimation());
    }

    /** Has no constructor without arguments, so the factory cannot make it. */
    public static class NeedsAnArgument {
        /**
         * The argument is ignored; only the missing no-argument constructor matters.
         */
        public NeedsAnArgument(int value) {
        }
    }

    @Test
    public void singletonFactoryKeepsOneInstancePerClass() {
        // KWApp.getFlowModels returns the factory's instance for ActivityFlowAndModels. A class
        // the factory cannot build gives null and is not recorded. After deleteAllSingletons, a
        // new instance is made.
        ActivityFlowAndModels flow = SingletonFactory.getSingletonOrMakeNew(ActivityFlowAndModels.class);
        assertSame(flow, KWApp.getFlowModels());
        assertNull(SingletonFactory.getSingletonOrMakeNew(NeedsAnArgument.class));
        assertFalse(SingletonFactory.haveSingleton(NeedsAnArgument.class));
        SingletonFactory.deleteAllSingletons();
        assertNotSame(flow, KWApp.getFlowModels());
    }
}
