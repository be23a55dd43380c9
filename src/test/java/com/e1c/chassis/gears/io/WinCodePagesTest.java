/*
 * Checks the lookup from Windows code page names such as cp20866 to Java charsets. It also checks
 * that the charset lookup, the known test and the supported list agree on each name. The last test
 * pins the argument checks: null and upper-case CP names are refused with IllegalArgumentException
 * instead of giving null.
 */
package com.e1c.chassis.gears.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class WinCodePagesTest {

    @Test
    void listedCodePagesMapToTheirCharsets() {
        assertEquals(Charset.forName("KOI8-R"), WinCodePages.getCharsetForCodePage("cp20866"));
        assertTrue(WinCodePages.isKnownCodePage("cp20866"));
        assertTrue(WinCodePages.getSupportedCodePages().contains("cp65001"));
    }

    @Test
    void unresolvedAndUnlistedCodePagesAreUnknown() {
        // Both names are expected to give a null charset, a false known test and absence from the
        // supported list.
        for (final String codePage : new String[] {"cp10008", "cp99999"}) {
            assertNull(WinCodePages.getCharsetForCodePage(codePage));
            assertFalse(WinCodePages.isKnownCodePage(codePage));
            assertFalse(WinCodePages.getSupportedCodePages().contains(codePage));
        }
    }

    @Test
    void nullAndNamesWithoutLowerCasePrefixAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> WinCodePages.getCharsetForCodePage(null));
        assertThrows(IllegalArgumentException.class, () -> WinCodePages.isKnownCodePage(null));
        assertThrows(IllegalArgumentException.class, () -> WinCodePages.getCharsetForCodePage("CP20866"));
        assertThrows(IllegalArgumentException.class, () -> WinCodePages.isKnownCodePage("CP20866"));
    }
}
