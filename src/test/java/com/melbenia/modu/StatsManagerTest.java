/*
 * Checks two StatsManager rules on the Robolectric application. Listening seconds for a book id
 * containing underscores appear in today's week entry, and zero or negative seconds leave the
 * book's and the grand reading totals at zero.
 */
package com.melbenia.modu;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsManagerTest {
    private final StatsManager stats = new StatsManager(RuntimeEnvironment.getApplication());

    @Test
    public void aBookIdWithUnderscoresCountsInTheWeek() throws Exception {
        stats.addSeconds("my_book_1", true, 30);
        // Even with no books to list, the week still has seven entries, with today at index 6.
        JSONObject today = stats.globalStatsJson(Collections.<BookManager.Book>emptyList())
                .getJSONArray("week").getJSONObject(6);
        assertEquals(30, today.getInt("listen"));
    }

    @Test
    public void zeroOrNegativeSecondsWriteNothing() throws Exception {
        stats.addSeconds("b", false, 0);
        stats.addSeconds("b", false, -5);
        assertEquals(0, stats.bookStatsJson("b").getInt("totalRead"));
        assertEquals(0, stats.globalStatsJson(Collections.<BookManager.Book>emptyList()).getInt("grandRead"));
    }
}
