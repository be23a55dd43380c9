/*
 * Maps Windows code page names such as "cp65001" to Java charsets. A table of charset names is
 * resolved once in the static initializer into a second map. Only entries whose name the running
 * JVM resolves end up there; the rest are logged and dropped. The lookup, membership and listing
 * methods all read that resolved map, so a code page whose charset cannot be loaded counts as
 * unknown. Both lookup methods reject null and names without the lowercase "cp" prefix before
 * touching the map.
 */
package com.e1c.chassis.gears.io;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains utility methods for encodings info processing.
 */
@SuppressWarnings({"MagicNumber", "DirectInvocationOnMock"})
public final class WinCodePages {

    private static final Logger LOGGER = LoggerFactory.getLogger(WinCodePages.class);

    /**
     * Known windows code pages and names of their corresponding charsets.
     */
    private static final Map<String, String> CP_TO_CHARSET_LITERAL =
            Collections.unmodifiableMap(new HashMap<>() {{
                put("cp437",   "IBM437"      );
                put("cp500",   "IBM500"      );
                put("cp1200",  "UTF-16"      );
                put("cp1361",  "x-Johab"     );
                put("cp10000", "x-MacRoman"  );
                put("cp10004", "x-MacArabic" );
                put("cp10005", "x-MacHebrew" );
                put("cp10006", "x-MacGreek"  );
                put("cp10007", "x-MacCyrillic");
                // A null value makes Charset.forName throw in the static initializer, so this key
                // is logged and left out of the resolved map, and isKnownCodePage("cp10008")
                // returns false.
                put("cp10008", null          );
                put("cp10010", "x-MacRomania");
                put("cp10017", "x-MacUkraine");
                put("cp10021", "x-MacThai"          );
                put("cp10029", "x-MacCentralEurope" );
                put("cp10079", "x-MacIceland"       );
                put("cp10081", "x-MacTurkish"       );
                put("cp10082", "x-MacCroatian"      );
                put("cp12000", "UTF-32"             );
                put("cp12001", "UTF-32BE"           );
                put("cp20127", "US-ASCII"           );
                put("cp20273", "IBM273"             );
                put("cp20277", "IBM277"             );
                put("cp20278", "IBM278"             );
                put("cp20280", "IBM280"             );
                put("cp20284", "IBM284"             );
                put("cp20285", "IBM285"             );
                put("cp20290", "IBM290"             );
                put("cp20297", "IBM297"             );
                put("cp20420", "IBM420"             );
                put("cp20424", "IBM424"             );
                put("cp20838", "IBM-Thai"           );
                put("cp20866", "KOI8-R"             );
                put("cp20871", "IBM871"             );
                put("cp20932", "EUC-JP"            );
                put("cp20936", "x-mswin-936"        );
                put("cp20949", "x-windows-949"      );
                put("cp21025", "x-IBM1025"          );
                put("cp21866", "KOI8-U"             );
                put("cp28591", "ISO-8859-1"         );
                put("cp28592", "ISO-8859-2"         );
                put("cp28593", "ISO-8859-3"         );
                put("cp28594", "ISO-8859-4"         );
                put("cp28595", "ISO-8859-5"         );
                put("cp28596", "ISO-8859-6"         );
                put("cp28597", "ISO-8859-7"         );
                put("cp28598", "ISO-8859-8"         );
                put("cp28599", "ISO-8859-9"         );
                put("cp28603", "ISO-8859-13"        );
                put("cp28605", "ISO-8859-15"        );
                // Several keys share one charset name, as cp28593 and cp29001 both give
                // ISO-8859-3, so the values are not unique and cannot be used to look a code page
                // back up.
                put("cp29001", "ISO-8859-3"         );
                put("cp38598", "ISO-8859-8"         );
                put("cp50225", "ISO-2022-KR"        );
                put("cp50227", "ISO-2022-CN"        );
                put("cp50229", "ISO-2022-CN"        );
                put("cp50930", "x-IBM930"           );
                put("cp51932", "EUC-JP"             );
                put("cp51949", "EUC-KR"             );
                put("cp52936", "GB2312"             );
                put("cp54936", "GB18030"            );
                put("cp65001", "UTF-8"              );
            }});

    // Holds only the codes whose charset name resolved, so a null from getCharsetForCodePage
    // always means the key is absent here.
    private static final Map<String, Charset> CP_TO_CHARSET;

    // The check against this prefix is case-sensitive, so "CP866" fails it and the lookup methods
    // throw.
    private static final String CODE_PAGE_LITERAL_PREFIX = "cp";

    static {
        // The map is filled locally and wrapped only after the loop, so the final field is
        // assigned once and readers never see a partly filled map.
        final Map<String, Charset> cpToCharset = new HashMap<>();

        for (final Map.Entry<String, String> entry : CP_TO_CHARSET_LITERAL.entrySet()) {
            try {
                final Charset charset = Charset.forName(entry.getValue());
                cpToCharset.put(entry.getKey(), charset);
            } catch (Exception e) {
                LOGGER.warn(IMessagesList.Messages.noCorrespondingCharset(entry.getKey()));
            }
        }

        CP_TO_CHARSET = Collections.unmodifiableMap(cpToCharset);
    }

    private WinCodePages() {
        /**
         * Utils class, constructor is prohibited
         */
    }

    /**
     * Returns associated charset for specified code page argument.
     * @param codePage - code page e.g. cp866.
     * @return - charset for code page. null if no corresponding charset.
     */
    @Nullable
    public static Charset getCharsetForCodePage(final String codePage) {

        if (codePage == null) {
            throw new IllegalArgumentException("codePage must not be null.");
        }

        // The prefix check runs before the lookup, so "cp866" passes it and yields null because it
        // is not in the table, while "866" throws instead of returning null.
        if (!codePage.startsWith(CODE_PAGE_LITERAL_PREFIX)) {
            throw new IllegalArgumentException("codePage must start with \""
                    + CODE_PAGE_LITERAL_PREFIX + "\".");
        }

        return CP_TO_CHARSET.get(codePage);
    }

    /**
     * Check if windows code page is known.
     * @param codePage - code page e.g. cp866.
     * @return - true, if this is a known windows code page.
     */
    public static boolean isKnownCodePage(final String codePage) {

        if (codePage == null) {
            throw new IllegalArgumentException("codePage must not be null.");
        }

        if (!codePage.startsWith(CODE_PAGE_LITERAL_PREFIX)) {
            throw new IllegalArgumentException("codePage must start with \""
                    + CODE_PAGE_LITERAL_PREFIX + "\".");
        }

        // This tests the resolved map, not the literal table, so a listed code page whose charset
        // failed to load reports false.
        return CP_TO_CHARSET.containsKey(codePage);
    }

    /**
     * Returns all supported windows code pages.
     * @return - supported code pages.
     */
    @Nonnull
    public static Set<String> getSupportedCodePages() {
        // The key view of an unmodifiable map is returned, so callers cannot add or remove code
        // pages through it.
        return CP_TO_CHARSET.keySet();
    }

    @Localizable
    public interface IMessagesList {

        /**
         * The factory creates this one shared instance, and the static initializer calls it to
         * build each warning text from the failing code page key.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("No corresponding encoding for \"{0}\"")
        String noCorrespondingCharset(String codePage);

    }
}
