/*
 * Tests the crest picker by calling it as Unity would, answering the recorded document request as
 * the system would, and reading the message the stub UnityPlayer prints. The pick helper captures
 * standard output for one pick, serves the given bytes through the content resolver, and waits for
 * the copy thread. Together the tests pin the message format: ok with the copy's path, cancel,
 * error|format above one mebibyte, and error|nopicker when no app handles the request. They also
 * check that a recreated activity keeps the picker's fragment without starting a second picker.
 */
package com.melnoria.crest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melnoria.pip.SroGameActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SroCrestPickerTest {

    /**
     * This is the uri the picker result points at; pick registers the document bytes for it.
     */
    private static final Uri DOC = Uri.parse("content://picker/doc");

    private ActivityController<SroGameActivity> game;
    private Activity activity;
    private File copy;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(SroGameActivity.class).setup();
        activity = game.get();
        // This is the cache file the picker copies into, and the path reported in an ok message.
        copy = new File(activity.getCacheDir(), "sro_crest_pick");
    }

    /** Picks, answers the picker as the system would (a null doc: no data) and returns what reaches the game. */
    private String pick(int resultCode, byte[] doc) throws Exception {
        // System.out is swapped because the stub UnityPlayer prints each message, and the finally
        // block restores it even when a pick throws.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            SroCrestPicker.pick(activity, "Crest", "OnPicked");
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            // The request can be missing, for example when no activity resolves it, and then only
            // the printed message is returned.
            if (picker != null) {
                Intent data = null;
                if (doc != null) {
                    shadowOf(activity.getContentResolver()).registerInputStream(DOC, new ByteArrayInputStream(doc));
                    data = new Intent().setData(DOC);
                }
                shadowOf(activity).receiveResult(picker.intent, resultCode, data);
                // Joining the copy thread makes both the message and the file exist before the
                // helper returns.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("SroCrestPicker")) t.join();
                }
            }
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing newline, so an exact match also shows that only one message was
        // sent.
        return seen.toString().trim();
    }

    @Test
    public void pickedDocumentIsCopiedAndReported() throws Exception {
        byte[] doc = "crest bytes".getBytes("UTF-8");
        assertEquals("UnitySendMessage Crest.OnPicked ok|" + copy.getAbsolutePath(), pick(Activity.RESULT_OK, doc));
        assertArrayEquals(doc, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelledPickSendsCancel() throws Exception {
        assertEquals("UnitySendMessage Crest.OnPicked cancel", pick(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void documentOverOneMebibyteIsRefusedAndOneOfExactlyThatIsCopied() throws Exception {
        // 1048577 is one byte over 1048576, so the document is refused and no partial copy is left
        // behind.
        assertEquals("UnitySendMessage Crest.OnPicked error|format", pick(Activity.RESULT_OK, new byte[1048577]));
        assertFalse(copy.exists());

        byte[] doc = new byte[1048576];
        // The last byte is set to a nonzero value so a copy whose tail stayed zero-filled would
        // not match.
        doc[doc.length - 1] = 7;
        assertEquals("UnitySendMessage Crest.OnPicked ok|" + copy.getAbsolutePath(), pick(Activity.RESULT_OK, doc));
        assertArrayEquals(doc, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void noPickerAppSendsNoPicker() throws Exception {
        // With activity checks on, starting an activity that nothing resolves throws, and the
        // picker reports nopicker; the result code and null document are never used.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("UnitySendMessage Crest.OnPicked error|nopicker", pick(Activity.RESULT_OK, null));
    }

    @Test
    public void recreatedFragmentStartsNoSecondPicker() {
        SroCrestPicker.pick(activity, "Crest", "OnPicked");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // Recreation rebuilds the activity, and the fragment found under the tag on the new
        // activity must not launch the document request again.
        game.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(game.get().getFragmentManager().findFragmentByTag("SroCrestPicker"));
        assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
    }
}
