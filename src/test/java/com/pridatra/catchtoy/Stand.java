/*
 * Test harness shared by the activity tests. start launches the server once per JVM on a private
 * copy of the fixture files. waitFor polls a condition while draining the Robolectric main looper.
 * push proves that the app's WebSocket delivers text to the main thread. Tests may edit files
 * under folder after start, and this changes only the copy.
 */
package com.pridatra.catchtoy;

import android.os.Looper;

import com.pridatra.catchtoy.network.websocket.WSListener;
import com.pridatra.catchtoy.network.websocket.WSManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the stand-in server on the ports of the settings, serving a copy of stubs/files. */
public class Stand {
    /**
     * Null until start has run, then set for good, so later start calls do nothing.
     */
    public static File folder;

    public static synchronized void start() throws Exception {
        if (folder == null) {
            folder = Files.createTempDirectory("stub").toFile();
            // A relative path, resolved against the working directory of the test run.
            for (File file : new File("stubs/files").listFiles()) {
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
            }
            // HTTP on 8080 and, one port up, the WebSocket on 8081.
            StubServer.main(new String[]{"8080", folder.getPath()});
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 polls 50 ms apart, about 10 s in all. Each pass idles the main looper, so
        // posted work such as WSManager deliveries can run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true.
        assertTrue(condition.call());
    }

    /** Pushes text through the server once the app's WebSocket is open; it must reach the main thread. */
    public static void push(String text) throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        WSListener recorder = (code, message) -> {
            // Counts only text frames handled on the main looper, so a delivery on any other
            // thread never satisfies the waits.
            if (code == 0 && Looper.myLooper() == Looper.getMainLooper()) {
                received.add(message);
            }
        };
        WSManager.getInstance().addListener(recorder);
        // Frames sent before the socket is open are lost, so a ping is posted repeatedly until one
        // comes back; post returns false for a non-200 reply.
        waitFor(() -> post("{\"action\":\"ping\"}") && received.size() > 0);
        post(text);
        waitFor(() -> received.contains(text));
        WSManager.getInstance().removeListener(recorder);
    }

    static boolean post(String text) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/push").openConnection();
        // setDoOutput makes HttpURLConnection send a POST, which the server requires for /push.
        connection.setDoOutput(true);
        connection.getOutputStream().write(text.getBytes("UTF-8"));
        return connection.getResponseCode() == 200;
    }
}
