/*
 * Lets Unity code choose an image or binary file with the system picker and copies it into a fixed
 * file in the app cache, reporting the outcome as a string to a named GameObject method. pick
 * posts work to the UI thread, replaces any earlier PickFragment under the same tag and passes the
 * target names as fragment arguments. The fragment launches the picker once; on a result it either
 * reports directly through finish or starts a background thread that runs copy and sends its
 * result. Every successful pick writes to the same cache file name, overwriting the previous copy.
 */
package com.melnoria.crest;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the system file picker from Unity and copies the chosen file into the
 * app's cache directory through the ContentResolver.
 *
 * Flow: pick() adds a headless Fragment that starts ACTION_GET_CONTENT, copies
 * the result off the UI thread and reports back with UnitySendMessage:
 * "ok|<path>" / "cancel" / "error|<reason>".
 */
public final class SroCrestPicker
{
    private static final String TAG = "SroCrestPicker";
    /**
     * Request code that onActivityResult checks to tell this picker's result apart from other
     * results delivered to the fragment.
     */
    private static final int REQUEST = 23566;
    /**
     * One MiB cap enforced in copy; larger documents produce "error|format".
     */
    private static final int MAX_BYTES = 1048576;
    private static final String OUT_NAME = "sro_crest_pick";

    private SroCrestPicker() { }

    /** Launch the picker. Returns false immediately if nothing will ever report back. */
    public static boolean pick(final Activity activity, final String gameObject, final String method)
    {
        // Nothing is scheduled here, because with a null target there would be no one to report
        // to.
        if (activity == null || gameObject == null || method == null)
            return false;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    FragmentManager fm = activity.getFragmentManager();
                    // A leftover fragment under the same tag is removed so the new pick replaces
                    // it.
                    Fragment old = fm.findFragmentByTag(TAG);
                    if (old != null)
                        fm.beginTransaction().remove(old).commitAllowingStateLoss();

                    PickFragment frag = new PickFragment();
                    Bundle args = new Bundle();
                    // Keeping the target in arguments lets a recreated fragment still know where
                    // to report.
                    args.putString("go", gameObject);
                    args.putString("method", method);
                    frag.setArguments(args);
                    fm.beginTransaction().add(frag, TAG).commitAllowingStateLoss();
                }
                catch (Throwable t)
                {
                    // The picker fragment could not be added.
                    send(gameObject, method, "error|nopicker");
                }
            }
        });
        // True only means the work was posted; the outcome arrives later as a message.
        return true;
    }

    static void send(String go, String method, String msg)
    {
        // Bridge failures are swallowed so reporting never throws into the caller, whichever
        // thread it runs on.
        try { UnityPlayer.UnitySendMessage(go, method, msg); } catch (Throwable t) { /* no player */ }
    }

    /** Copy the chosen document to outFile (<= MAX_BYTES). Returns "ok|path" or an error string. */
    static String copy(ContentResolver cr, Uri uri, File outFile) throws IOException
    {
        InputStream in = cr.openInputStream(uri);
        if (in == null)
            return "error|read";
        OutputStream out = null;
        long total = 0;
        try
        {
            out = new FileOutputStream(outFile);
            byte[] buf = new byte[16384];
            int n;
            // Example: for a 1048577-byte document read in full 16384-byte chunks, 64 reads bring
            // total to exactly 1048576 and are written; the next 1-byte read pushes total over the
            // cap and breaks before writing.
            while ((n = in.read(buf)) > 0)
            {
                total += n;
                if (total > MAX_BYTES)
                    break;
                out.write(buf, 0, n);
            }
        }
        finally
        {
            // Both streams close here even if write throws; that IOException still propagates, and
            // the copy thread turns it into "error|read".
            in.close();
            if (out != null)
                out.close();
        }
        if (total > MAX_BYTES)
        {
            // The partial file is deleted so an oversized document leaves no truncated copy
            // behind.
            outFile.delete();
            return "error|format";
        }
        return "ok|" + outFile.getAbsolutePath();
    }

    /** Headless fragment: starts the picker once, always reports and self-removes. */
    public static final class PickFragment extends Fragment
    {
        /**
         * Saved and restored across recreation so a rebuilt fragment does not launch a second
         * picker.
         */
        private boolean started;

        @Override
        public void onCreate(Bundle saved)
        {
            super.onCreate(saved);
            if (saved != null)
                started = saved.getBoolean("started", false);
            if (started)
                return;
            started = true;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Also accept generic binary files.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "application/octet-stream" });
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try
            {
                startActivityForResult(intent, REQUEST);
            }
            catch (ActivityNotFoundException e)
            {
                finish("error|nopicker");
            }
            catch (Throwable t)
            {
                finish("error|nopicker");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle out)
        {
            super.onSaveInstanceState(out);
            out.putBoolean("started", started);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            if (requestCode != REQUEST)
            {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            final Uri uri = data == null ? null : data.getData();
            // A dismissed picker or a result without a uri is reported as "cancel".
            if (resultCode != Activity.RESULT_OK || uri == null)
            {
                finish("cancel");
                return;
            }

            Activity activity = getActivity();
            if (activity == null)
            {
                finish("error|read");
                return;
            }

            final ContentResolver cr = activity.getContentResolver();
            // Resolver, target file and arguments are captured on the UI thread so the copy thread
            // needs neither the fragment nor the activity after remove().
            final File outFile = new File(activity.getCacheDir(), OUT_NAME);
            final Bundle args = getArguments();

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    String result;
                    try
                    {
                        result = copy(cr, uri, outFile);
                    }
                    catch (Throwable t)
                    {
                        result = "error|read";
                    }
                    send(args.getString("go"), args.getString("method"), result);
                }
            }, TAG).start();

            // The fragment leaves right away; the result is sent later from the copy thread.
            remove();
        }

        private void finish(String msg)
        {
            Bundle a = getArguments();
            send(a.getString("go"), a.getString("method"), msg);
            remove();
        }

        private void remove()
        {
            try
            {
                // A detached fragment has no manager, so nothing is removed; any error during
                // removal is ignored.
                FragmentManager fm = getFragmentManager();
                if (fm != null)
                    fm.beginTransaction().remove(this).commitAllowingStateLoss();
            }
            catch (Throwable t) { }
        }
    }
}
