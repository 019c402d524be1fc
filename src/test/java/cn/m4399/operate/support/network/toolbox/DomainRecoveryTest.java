/*
 * Checks DomainRecovery, which moves a URL to the next domain of its registered group after
 * repeated failures and rewrites later lookups to match. Each test registers a fresh instance with
 * one group of two domains, a TemporaryFolder as its directory, and a listener that logs
 * "prev>now" into changes. The tests cover the third-failure rotation, which reports do not count,
 * and a rotation read back by a later registration on the same folder.
 */
package cn.m4399.operate.support.network.toolbox;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.support.AlContext;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DomainRecoveryTest {
    @Before
    public void context() {
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
    }
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * An instance field, so each test starts with an empty log.
     */
    private final List<String> changes = new ArrayList<>();

    private DomainRecovery recovery() {
        DomainRecovery recovery = new DomainRecovery();
        recovery.register(new String[][]{{"a.example", "b.example"}}, new String[0],
                dir.getRoot().getAbsolutePath(), (prev, now) -> changes.add(prev + ">" + now));
        return recovery;
    }

    @Test
    public void thirdFailureRotatesToTheNextDomainAndLookupFollows() {
        DomainRecovery recovery = recovery();
        recovery.reportHttp("https://a.example/x", 500);
        recovery.reportHttp("https://a.example/x", 404);
        // Two failures are not enough: lookup returns the URL unchanged, including a query that
        // names the domain.
        assertEquals("https://a.example/x?h=a.example", recovery.lookup("https://a.example/x?h=a.example"));

        recovery.reportHttp("https://a.example/x", 502);
        // The third failure rotates once and tells the listener.
        assertEquals("[a.example>b.example]", changes.toString());
        // lookup now swaps in the second domain and keeps the path.
        assertEquals("https://b.example/x", recovery.lookup("https://a.example/x"));
        // A late report for the domain no longer in use changes nothing.
        for (int i = 0; i < 3; i++) {
            // Reports for the domain no longer in use do not count, so the listener is still
            // called once.
            recovery.reportHttp("https://a.example/x", 500);
        }
        assertEquals(1, changes.size());
    }

    @Test
    public void successesAndGoodWebViewErrorsDoNotCount() {
        DomainRecovery recovery = recovery();
        for (int i = 0; i < 3; i++) {
            // A 302 status and WebView code -12 are not counted, even three times each.
            recovery.reportHttp("https://a.example/x", 302);
            recovery.reportWebView("https://a.example/x", -12);
        }
        assertEquals(0, changes.size());
        for (int i = 0; i < 3; i++) {
            // Three WebView reports of -14 count as failures and rotate.
            recovery.reportWebView("https://a.example/x", -14);
        }
        assertEquals(1, changes.size());
    }

    @Test
    public void theRotationIsRememberedAcrossRegistrations() {
        DomainRecovery first = recovery();
        for (int i = 0; i < 3; i++) {
            first.reportHttp("https://a.example/x", 500);
        }
        // A new registration on the same folder reads the rotation back, so lookup already points
        // to the second domain.
        assertEquals("https://b.example/x", recovery().lookup("https://a.example/x"));
    }
}
