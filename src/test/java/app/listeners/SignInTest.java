/*
 * Drives MainActivity's sign-in form under Robolectric against local HTTP servers, reached because
 * UploadManager's client rewrites each request's scheme, host and port to the snipper.api.base
 * property. Each test points that property either at an ApiStandIn that knows one account or at a
 * fixed server built by answer, then fills the fields and clicks the login button. Because the
 * request finishes later, the tests wait with Waits.until for the toast or button state set by the
 * result. tearDown clears the property and stops whichever servers were started, so no redirect or
 * open port carries into the next test.
 */
package app.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velrevo.snipper.MainActivity;
import com.velrevo.snipper.Waits;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Null unless the test started one; tearDown checks before stopping.
     */
    private ApiStandIn standIn;
    /**
     * Only the latest server from answer; a second call overwrites the field, so a test that calls
     * answer again stops the previous server first.
     */
    private HttpServer fixed;

    @After
    public void tearDown() {
        // Cleared first so later tests build clients that talk to the real base again.
        System.clearProperty("snipper.api.base");
        if (standIn != null) standIn.stop();
        if (fixed != null) fixed.stop(0);
    }

    /**
     * Builds a fresh, fully set-up activity on each call, after the caller has set the property.
     * It returns right after the click, without waiting for the answer.
     */
    private static MainActivity signIn(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.etEmail.setText(email);
        activity.etPassword.setText(password);
        activity.btnLogin.performClick();
        return activity;
    }

    @Test
    public void signsInAndStaysSignedIn() throws Exception {
        // Port 0 lets the system pick a free port, which port() reports.
        standIn = new ApiStandIn(0, Files.createTempDirectory("snips"), Map.of("ana@school.example", "s3cret"));
        System.setProperty("snipper.api.base", "http://localhost:" + standIn.port());

        // Leading and trailing spaces in the e-mail; the test expects the trimmed address in the
        // status line and in the field.
        MainActivity activity = signIn("  ana@school.example ", "s3cret");
        // The button already reads Connecting... before any answer arrives.
        assertEquals("Connecting...", activity.btnLogin.getText().toString());
        Waits.until(() -> "Connected to MockPrep!".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("🟢 Connected as ana@school.example", activity.tvUserStatus.getText().toString());
        assertEquals("Connected", activity.btnLogin.getText().toString());
        assertFalse(activity.btnLogin.isEnabled());
        assertFalse(activity.etEmail.isEnabled());
        assertEquals("ana@school.example", activity.etEmail.getText().toString());

        // A second, new activity shows the signed-in state without a new login, so that state
        // outlives the first activity.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("🟢 Connected as ana@school.example", reopened.tvUserStatus.getText().toString());
        assertFalse(reopened.btnLogin.isEnabled());
    }

    /** A server that answers every login with the given status and body, counting the requests. */
    private AtomicInteger answer(int status, String body) throws Exception {
        // Incremented on the server's thread and read on the test thread, hence atomic.
        AtomicInteger requests = new AtomicInteger();
        fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body length is sent as the content length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        // The real port is read back because port 0 was requested.
        System.setProperty("snipper.api.base", "http://localhost:" + fixed.getAddress().getPort());
        return requests;
    }

    private static void assertFailsWith(String toast) throws Exception {
        MainActivity activity = signIn("ana@school.example", "wrong");
        // A re-enabled button is the sign that the failed request has finished.
        Waits.until(() -> activity.btnLogin.isEnabled());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals("Connect Account", activity.btnLogin.getText().toString());
        assertTrue(activity.etEmail.isEnabled());
    }

    @Test
    public void failedAnswersRestoreTheButton() throws Exception {
        standIn = new ApiStandIn(0, Files.createTempDirectory("snips"), Map.of("ana@school.example", "s3cret"));
        System.setProperty("snipper.api.base", "http://localhost:" + standIn.port());
        // A wrong password sent to the ApiStandIn shows the server's own message.
        assertFailsWith("Login error: Invalid email or password");

        // A 403 with an empty JSON body gives the generic message, a 502 with an HTML body names
        // its status, and a 200 whose two token fields are both empty counts as no token.
        answer(403, "{}");
        assertFailsWith("Login error: Login failed");
        fixed.stop(0);
        answer(502, "<html>Bad gateway</html>");
        assertFailsWith("Login error: Login failed with status 502");
        fixed.stop(0);
        answer(200, "{\"accessToken\":\"\",\"token\":\"\"}");
        assertFailsWith("Login error: No access token returned from server");
    }

    @Test
    public void tokenFieldIsTheFallback() throws Exception {
        // An empty accessToken but a non-empty token still signs in.
        answer(200, "{\"accessToken\":\"\",\"token\":\"t-1\"}");
        MainActivity activity = signIn("ana@school.example", "pw");
        // A disabled e-mail field marks a finished, successful sign-in.
        Waits.until(() -> !activity.etEmail.isEnabled());
        assertEquals("🟢 Connected as ana@school.example", activity.tvUserStatus.getText().toString());
    }

    @Test
    public void networkFailureShowsItsMessage() throws Exception {
        // Started and then stopped, so the port is closed and the connection fails.
        answer(200, "{}");
        fixed.stop(0);
        MainActivity activity = signIn("ana@school.example", "pw");
        Waits.until(() -> activity.btnLogin.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login error: "));
        // The prefix is followed by the network error's own message.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Failed to connect"));
    }

    @Test
    public void emptyFieldsSendNothing() throws Exception {
        AtomicInteger requests = answer(200, "{\"accessToken\":\"t\"}");
        // An e-mail of only spaces counts as empty.
        signIn("   ", "pw");
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
        signIn("ana@school.example", "");
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
        // Gives any request that did get sent time to reach the server before the count is
        // checked.
        Thread.sleep(200);
        assertEquals(0, requests.get());
    }
}
