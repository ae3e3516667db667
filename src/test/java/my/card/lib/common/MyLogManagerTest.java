/*
 * Runs a local HTTP server on a free port. For every request it records "path query" and answers
 * with the current reply text. The config lines point the registration and all-pass URLs at that
 * server. The tests then wait on the main looper until the log requests have arrived. One test
 * checks that registration follows the config loading and stores the reply as the phone GUID. The
 * other checks that the all-pass ping is held back until a GUID is stored.
 */
package my.card.lib.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.card.lib.Cfg;
import my.card.lib.app.GlobalVariable;

/** Log pings to a local HTTP peer, its URLs given through the config. */
@RunWith(RobolectricTestRunner.class)
public class MyLogManagerTest {
    GlobalVariable gv;
    HttpServer server;
    /**
     * The server threads add to this list under its lock.
     */
    final List<String> cmds = new ArrayList<>();
    /**
     * The reply is mutable, so a test can change what later requests get back.
     */
    String reply = "GUID-0123456789ABCDEF";

    @Before
    public void setUp() throws Exception {
        gv = (GlobalVariable) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which Config reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            synchronized (cmds) { cmds.add(ex.getRequestURI().getPath() + " " + ex.getRequestURI().getQuery()); }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String[] Config() {
        String base = "http://localhost:" + server.getAddress().getPort();
        // Log is turned on with Y, and the two URLs reach the server at the paths /reg and /vm.
        return new String[] { "log_enabled=Y", "log_regphone_url=" + base + "/reg", "log_vmallpass_url=" + base + "/vm" };
    }

    @Test
    public void appRegistersThePhoneOnceTheConfigHasLoaded() throws Exception {
        File f = File.createTempFile("config", ".txt");
        Files.writeString(f.toPath(), String.join("\n", Config()));
        gv.mConfigManager = new ConfigManager(gv, f.toURI().toString());
        // The config is loaded through the app's own LoadConfig, and the test waits only for the
        // GUID. So registration has to start by itself once the config arrives.
        gv.LoadConfig();
        MyLogManager log = new MyLogManager(gv);
        Cfg.WaitFor(() -> !log.GetPhoneGuid().isEmpty());
        assertEquals(reply, log.GetPhoneGuid());
        String head = log.EncodingStr("A_AID=shapes&A_VER=2.5&");
        // The request has to begin with the encoded app id and version minus the last four
        // characters of that encoding.
        assertTrue(cmds.get(0), cmds.get(0).startsWith("/reg cmd=" + head.substring(0, head.length() - 4)));

        // A second registration gets a shorter reply.
        reply = "too-short";
        log.Log_RegPhone();
        Cfg.WaitFor(() -> cmds.size() == 2);
        // After the request arrives, a short sleep and an idle let the response handling finish
        // before the GUID is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a short reply is not a GUID", "GUID-0123456789ABCDEF", log.GetPhoneGuid());
    }

    @Test
    public void allPassSendsItsEncodedCommandOnceRegistered() throws Exception {
        Cfg.Load(gv, Config());
        MyLogManager log = new MyLogManager(gv);
        log.Log_VMAllPass();
        Thread.sleep(200);
        // With no GUID stored, Log_VMAllPass sends nothing.
        assertTrue("nothing is sent before the phone is registered", cmds.isEmpty());

        // The GUID goes into the CateID preferences under PHONE_GUID. commit writes it right away,
        // so the next call sees it.
        gv.getSharedPreferences(gv.CateID, 0).edit().putString("PHONE_GUID", "GUID-0123456789ABCDEF").commit();
        log.Log_VMAllPass();
        Cfg.WaitFor(() -> cmds.size() == 1);
        // The expected day count is worked out the same way the command's DTS is built, from now
        // back to the first install time.
        String days = MyTools.GetDaysBetweenTwoDate2(new Date(), MyTools.GetAppFirstInstallTime(gv, ""));
        assertEquals("/vm cmd=" + log.EncodingStr("?AID=shapes&UID=GUID-0123456789ABCDEF&DTS=" + days + "&A_VER=2.5&"), cmds.get(0));
    }
}
