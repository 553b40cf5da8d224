/*
 * Tests the three HTTP bridges a page uses, for plain requests, downloads and multipart uploads,
 * against an in-process JDK HttpServer on a loopback port. Every request is recorded into got as
 * method, URI, X-Tok header and body, then passed to the handler field, so each test sets handler
 * before triggering a call. Results reach the page as script calls, which the tests wait for and
 * match by their ending: request results use 1 or -1, download and upload results use '1' or '2'.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.dorvotra.powerapp.AppStart;
import com.dorvotra.powerapp.PageWait;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PowerNetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private WebView web;
    /**
     * Filled on the server thread, one entry per request in arrival order, e.g. "GET /g?a=1 t1 "
     * for a GET with an empty body.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Read at request time by the context lambda, so reassigning it mid-test changes the replies
     * to later requests only.
     */
    private HttpHandler handler;

    @Before
    public void setUp() throws Exception {
        AppStart.launch();
        web = AppStart.rootWebView();
        // Port 0 lets the OS choose a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            got.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Tok")
                    + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            handler.handle(ex);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The length header uses the UTF-8 byte count, not the character count, so multibyte bodies
     * are not cut short.
     */
    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private String await(String marker) throws Exception {
        return PageWait.awaitContaining(web, marker);
    }

    /**
     * The socket is closed on leaving the try, leaving a URL where nothing listens, so connections
     * are refused.
     */
    private static String closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/x";
        }
    }

    private PowerXmlHttpMgr xml() {
        return (PowerXmlHttpMgr) shadowOf(web).getJavascriptInterface("pexXmlHttpMgr");
    }

    private PowerDownloaderMgr dl() {
        return (PowerDownloaderMgr) shadowOf(web).getJavascriptInterface("pexDownloaderMgr");
    }

    private PowerUploaderMgr up() {
        return (PowerUploaderMgr) shadowOf(web).getJavascriptInterface("pexUploaderMgr");
    }

    @Test
    public void xmlHttpGetAndFormPost() throws Exception {
        // The reply echoes the method, which shows that "post" is sent upper-cased as POST.
        handler = ex -> reply(ex, 200, "答" + ex.getRequestMethod());
        PowerXmlHttpMgr x = xml();
        x.open(1, 7, "GET", base + "/g?a=1", 0);
        x.setHeaders(1, 7, "{\"X-Tok\":\"t1\"}");
        x.send(1, 7);
        // A result of 1 means success; the body is then fetched separately with getData.
        assertTrue(await("onData(7,").endsWith(":PowerNet.onData(7,1);"));
        assertEquals("答GET", x.getData(1, 7));
        x.open(1, 8, "post", base + "/p", 5000);
        // The form value is URL-encoded, so "v w" arrives as "k=v+w"; request 8 set no headers,
        // hence "null" in its record.
        x.setPostData(1, 8, "utf-8", "k", "v w");
        x.send(1, 8);
        assertTrue(await("onData(8,").endsWith(":PowerNet.onData(8,1);"));
        assertEquals("答POST", x.getData(1, 8));
        assertEquals("[GET /g?a=1 t1 , POST /p null k=v+w]", got.toString());
        // After close, the stored response for request 8 is gone and getData yields an empty
        // string.
        x.close(1, 8);
        assertEquals("", x.getData(1, 8));
    }

    @Test
    public void xmlHttpFailsOnNon200AndUnreachable() throws Exception {
        handler = ex -> reply(ex, 404, "no");
        PowerXmlHttpMgr x = xml();
        x.open(1, 3, "GET", base + "/missing", 0);
        x.send(1, 3);
        // A 404 counts as failure (-1) even though the server answered.
        assertTrue(await("onData(3,").endsWith(":PowerNet.onData(3,-1);"));
        x.open(1, 4, "POST", closedPort(), 0);
        x.send(1, 4);
        assertTrue(await("onData(4,").endsWith(":PowerNet.onData(4,-1);"));
        // Request 5 was never opened, yet send still reports -1 for it instead of throwing.
        x.send(1, 5);
        assertTrue(await("onData(5,").endsWith(":PowerNet.onData(5,-1);"));
    }

    @Test
    public void downloadSavesFileInNewFoldersWithProgressDialog() throws Exception {
        handler = ex -> {
            // A length of 0 makes the server use chunked transfer, so the size is unknown up
            // front; the dialog progress must still end at 100.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("x".repeat(5000).getBytes());
            ex.close();
        };
        File dest = new File(tmp.getRoot(), "a/b/f.bin");
        // The final true asks for a progress dialog, which is already showing when download
        // returns; the missing folders a/b are created for the file.
        dl().download(1, 5, base + "/f.bin", dest.getPath(), "下载", true);
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Download results are quoted: '1' for success, and '2' for failure or cancel, as the
        // later tests show.
        assertTrue(await("onDownloadRet(5,").endsWith(":PowerNet.onDownloadRet(5,'1');"));
        assertEquals("x".repeat(5000), new String(Files.readAllBytes(dest.toPath())));
        assertEquals(100, d.getProgress());
        assertEquals("下载", shadowOf(d).getTitle());
        assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(d).getProgressStyle());
        assertFalse(d.isShowing());
    }

    @Test
    public void downloadCancelStopsIt() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        handler = ex -> {
            // Declares 8192 bytes but sends only the first half, then blocks on gate so the
            // transfer is held open while the test cancels it.
            ex.sendResponseHeaders(200, 8192);
            OutputStream o = ex.getResponseBody();
            o.write(new byte[4096]);
            o.flush();
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            o.write(new byte[4096]);
            ex.close();
        };
        File dest = new File(tmp.getRoot(), "c.bin");
        dl().download(1, 6, base + "/c", dest.getPath(), "t", true);
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Polls for up to about four seconds until the first half shows as progress, so the cancel
        // lands mid-transfer.
        for (int i = 0; i < 200 && d.getProgress() == 0; i++) Thread.sleep(20);
        assertTrue(d.getProgress() > 0);
        // The positive button cancels, and idling the main looper runs its click handler before
        // the server is released.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        assertTrue(await("onDownloadRet(6,").endsWith(":PowerNet.onDownloadRet(6,'2');"));
        assertFalse(d.isShowing());

        handler = ex -> reply(ex, 403, "no");
        // A 403 reply with the dialog cancelled also ends in '2'.
        dl().download(1, 7, base + "/c", dest.getPath(), "t", true);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await("onDownloadRet(7,").endsWith(":PowerNet.onDownloadRet(7,'2');"));
    }

    @Test
    public void downloadFailsOnErrorShortFileAndUnreachableAndRetries403() throws Exception {
        File dir = tmp.getRoot();
        handler = ex -> reply(ex, 500, "e");
        dl().download(1, 1, base + "/e", dir + "/1", "t", false);
        // A 500 reply fails the download.
        assertTrue(await("onDownloadRet(1,").endsWith("(1,'2');"));
        handler = ex -> {
            // Declares 100 bytes but writes 10, so the short body counts as a failed download.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write(new byte[10]);
            ex.close();
        };
        dl().download(1, 2, base + "/s", dir + "/2", "t", false);
        assertTrue(await("onDownloadRet(2,").endsWith("(2,'2');"));
        dl().download(1, 3, closedPort(), dir + "/3", "t", false);
        assertTrue(await("onDownloadRet(3,").endsWith("(3,'2');"));
        got.clear();
        // After got.clear(), the recorder adds before calling handler, so the first request sees
        // size 1 and gets 403, and the retry sees size 2 and gets 200.
        handler = ex -> reply(ex, got.size() == 1 ? 403 : 200, "ok");
        long t0 = System.nanoTime();
        dl().download(1, 4, base + "/r", dir + "/4", "t", false);
        assertTrue(await("onDownloadRet(4,").endsWith("(4,'1');"));
        // The retry comes at least three seconds after the 403, exactly two requests reach the
        // server, and the file holds the second reply.
        assertTrue(System.nanoTime() - t0 >= 3_000_000_000L);
        assertEquals(2, got.size());
        assertEquals("ok", new String(Files.readAllBytes(new File(dir, "4").toPath())));
    }

    @Test
    public void uploadPostsMultipartWithParamsAndHeaders() throws Exception {
        // The reply contains quotes, which checks that the page receives it escaped inside a
        // quoted script argument.
        handler = ex -> reply(ex, 200, "say \"hi\"");
        File f = tmp.newFile("up.txt");
        Files.write(f.toPath(), "FILEDATA".getBytes());
        // Headers and params are JSON objects; each param becomes its own multipart field, and the
        // file goes in field "uploadFile" under its own name.
        up().upload(1, 9, base + "/u", f.getPath(), "{\"X-Tok\":\"t9\"}", "{\"k\":\"v\",\"applicant\":\"孙七\"}", "上传", true);
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(await("onUploadRet(9,").endsWith(":PowerNet.onUploadRet(9,'1',\"say \\\"hi\\\"\");"));
        String req = got.get(0);
        assertTrue(req, req.startsWith("POST /u t9 "));
        assertTrue(req, req.contains("name=\"uploadFile\"; filename=\"" + f.getName() + "\""));
        assertTrue(req, req.contains("FILEDATA"));
        // Each field part is laid out as headers, a blank line, the value, and CRLF.
        assertTrue(req, req.contains("name=\"k\"\r\n\r\nv\r\n"));
        assertTrue(req, req.contains("name=\"applicant\"\r\n\r\n孙七\r\n"));
        assertEquals(100, d.getProgress());
        assertFalse(d.isShowing());
    }

    @Test
    public void uploadFailsOnNon200AndUnreachable() throws Exception {
        handler = ex -> reply(ex, 500, "bad");
        File f = tmp.newFile("up.txt");
        up().upload(1, 1, base + "/u", f.getPath(), "", "", "t", false);
        // On failure the response argument passed to the page is an empty string.
        assertTrue(await("onUploadRet(1,").endsWith(":PowerNet.onUploadRet(1,'2','');"));
        // null headers and params are accepted the same way as empty strings.
        up().upload(1, 2, closedPort(), f.getPath(), null, null, "t", false);
        assertTrue(await("onUploadRet(2,").endsWith(":PowerNet.onUploadRet(2,'2','');"));
    }
}
