/*
 * Runs the application's main entry in its "sertest" and "serstats" modes and checks what it logs.
 * Run puts a handler into the shared static Utils.HANDLE_DEBUG_OUT that appends error and normal
 * lines to one buffer, calls main, and returns the text. Each test then matches patterns against
 * that text.
 */
package com.jalbelor.Eds3App;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbelor.Eds3.HandleDebugOut;
import com.jalbelor.Eds3.Utils;
import com.jalbelor.Eds3.mock.MockGenDungeon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class Eds3RunAppTest {

    /**
     * Runs after every test to restore the static hook and flags, so one test's handler never
     * captures the next test's output.
     */
    @AfterEach
    public void ResetStatics() {
        Utils.HANDLE_DEBUG_OUT = null;
        Utils.LOGGING_ON = true;
        Utils.VERBOSE = false;
        MockGenDungeon.SLEEP = false;
    }

    /** Runs Eds3RunApp with the given mode and returns the lines that it logged. */
    private static String Run(String mode) {
        // StringBuffer appends are synchronized, and both streams land in one buffer in the order
        // they arrive.
        StringBuffer log = new StringBuffer();
        Utils.HANDLE_DEBUG_OUT = new HandleDebugOut() {
            @Override
            public void wrErr(String s) {
                log.append(s).append('\n');
            }

            @Override
            public void wr(String s) {
                log.append(s).append('\n');
            }
        };
        Eds3RunApp.main(new String[] { mode });
        return log.toString();
    }

    @Test
    public void SertestFindsTheExpectedBytesAndSucceeds() {
        String log = Run("sertest");
        Matcher found = Pattern.compile("Found (\\d+) bytes of serialized data.").matcher(log);
        Matcher expected = Pattern.compile("Expected (\\d+) bytes of serialized data.").matcher(log);
        // Both finds must succeed before group is called, or group throws; the whole log serves as
        // the failure message.
        assertTrue(found.find() && expected.find(), log);
        assertEquals(expected.group(1), found.group(1));
        assertTrue(log.contains("Serialization Test Success: true"), log);
    }

    @Test
    public void SerstatsPrintsTheAveragesWithNoComparisonFailure() {
        String log = Run("serstats");
        assertTrue(log.contains("Running 10000 tests..."), log);
        assertTrue(log.contains("AvgGenTimeMs: ") && log.contains("AvgSerTimeMs: ") && log.contains("AvgDserTimeMs: "), log);
        assertFalse(log.contains("Comparison failure"), log);
    }
}
