/*
 * Unit tests of NativePolicy's static checks on plain strings: which URLs count as the app's own
 * origin, how download names are made safe, and which download ids are valid.
 */
package ve.psuv.zamora;

import static org.junit.Assert.*;

import org.junit.Test;

public class NativePolicyTest {
    /**
     * Case does not matter and :443 counts as the default port; plain http, a longer host, another
     * port, user info, a space in the host, a non-web URL and null are rejected.
     */
    @Test public void ownOriginIsHttpsOnTheAppHostAndDefaultPortWithoutUserInfo() {
        assertTrue(NativePolicy.ownOrigin("https://app.portal.example/a?b"));
        assertTrue(NativePolicy.ownOrigin("HTTPS://App.Portal.Example:443"));
        for (String url : new String[] {"http://app.portal.example/", "https://app.portal.example.other.example/",
                "https://other.example/", "https://app.portal.example:8443/", "https://u:p@app.portal.example/",
                "https://app portal.example/", "about:blank", null})
            assertFalse(url, NativePolicy.ownOrigin(url));
    }

    @Test public void safeNamesReplaceSeparatorsAndControlsFallBackAndAreCapped() {
        // Slashes, backslashes and a newline become underscores and outer spaces are trimmed;
        // names left empty, "." or ".." become documento.
        assertEquals("a_b_.pdf", NativePolicy.safeName("a/b\n.pdf"));
        assertEquals("c_d.txt", NativePolicy.safeName(" c\\d.txt "));
        for (String name : new String[] {"", " ", ".", ".."}) assertEquals("documento", NativePolicy.safeName(name));
        // A 300-character name is cut to 180.
        assertEquals(180, NativePolicy.safeName("x".repeat(300)).length());
    }

    @Test public void idsAreTwentyFourLowercaseHexDigits() {
        assertTrue(NativePolicy.validId("0123456789abcdef01234567"));
        for (String id : new String[] {"0123456789abcdef0123456", "0123456789abcdef012345678", "0123456789ABCDEF01234567", "0123456789abcdeg01234567"})
            assertFalse(id, NativePolicy.validId(id));
    }
}
