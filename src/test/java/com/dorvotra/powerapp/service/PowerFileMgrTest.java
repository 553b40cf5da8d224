/*
 * Exercises the page-facing file bridge that the root WebView exposes as "pexFileMgr", calling its
 * methods directly as page script would. Each test launches the app first. Each test then works
 * under a nested folder inside the app's files directory that does not exist yet, so writes must
 * create missing parent folders.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PowerApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerFileMgrTest {
    private PowerFileMgr f;
    private String dir;

    /**
     * Must run before any use of f or dir, since both are assigned only here, once the app and its
     * root WebView exist.
     */
    private void launch() throws Exception {
        AppStart.launch();
        f = (PowerFileMgr) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexFileMgr");
        dir = PowerApplication.getInstance().getFilesDir() + "/x/y/";
    }

    @Test
    public void filesAreWrittenReadRemovedAndOpened() throws Exception {
        launch();
        String p = dir + "a.txt";
        // Writing "old" first and then overwriting it shows that writeFile replaces content rather
        // than appending, and the multibyte text checks that characters survive the round trip.
        f.writeFile(1, p, "old");
        f.writeFile(1, p, "你好");
        f.appendFile(1, p, "!");
        assertEquals("你好!", f.readFile(1, p));
        // The "z" subfolder is new, so base64 writes must also create parent folders; the length
        // check shows the text is decoded into four raw bytes rather than stored as text.
        f.writeBase64File(1, dir + "z/b.bin", "AAEC/w==");
        assertEquals(4, new File(dir + "z/b.bin").length());
        // trim tolerates trailing whitespace, such as a line break, in the re-encoded output.
        assertEquals("AAEC/w==", f.readBase64File(1, dir + "z/b.bin").trim());
        assertTrue(f.isFileExistByPath(1, p));
        f.removeFile(1, p);
        assertFalse(f.isFileExistByPath(1, p));

        // The target file need not exist; the test only checks the view intent, whose MIME type
        // follows from the ".pdf" extension.
        f.shellOpen(1, dir + "doc.pdf");
        Intent i = shadowOf(PowerApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.fromFile(new File(dir + "doc.pdf")), i.getData());
        assertEquals("application/pdf", i.getType());
    }

    @Test
    public void missingFileReadsEmpty() throws Exception {
        launch();
        assertFalse(f.isFileExistByPath(1, dir + "none"));
        // Reading a missing path gives an empty string, not null or an exception, for both text
        // and base64 reads.
        assertEquals("", f.readFile(1, dir + "none"));
        assertEquals("", f.readBase64File(1, dir + "none"));
    }
}
