/*
 * Imports small texts built in memory through importFromStream and reads them back through
 * chaptersJson and readChapterSafe. The cases are text before the first heading, an indented
 * heading, a text with no heading, a name ending in upper-case .TXT, GBK bytes, and UTF-8 with a
 * byte order mark.
 */
package com.melbenia.modu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules an imported text is split and decoded by. */
@RunWith(RobolectricTestRunner.class)
public class BookManagerTest {
    /**
     * A new manager per test, on the Robolectric application's files directory; the assertions
     * look up only the ids their own imports return.
     */
    private final BookManager books = new BookManager(RuntimeEnvironment.getApplication());

    @Test
    public void textBeforeTheFirstHeadingIsAChapterAndNoHeadingGivesOne() throws Exception {
        BookManager.Book b = books.importFromStream(stream("楔子一段。\n\n　　第十二回 开篇\n正文。\n".getBytes(UTF_8)), "a.txt");
        assertEquals("[\"a\",\"第十二回 开篇\"]", books.chaptersJson(b.id));
        assertEquals("　　第十二回 开篇\n正文。\n", books.readChapterSafe(b.id, 1));

        BookManager.Book one = books.importFromStream(stream("只有一段，没有标题。".getBytes(UTF_8)), "b.TXT");
        assertEquals("b", one.name);
        assertEquals("[\"b\"]", books.chaptersJson(one.id));
    }

    @Test
    public void gbkAndUtf8WithBomAreDecoded() throws Exception {
        BookManager.Book gbk = books.importFromStream(stream("第一章 你好\n世界".getBytes(Charset.forName("GBK"))), "g.txt");
        assertEquals("[\"第一章 你好\"]", books.chaptersJson(gbk.id));
        BookManager.Book bom = books.importFromStream(stream("\uFEFF第一章 你好".getBytes(UTF_8)), "u.txt");
        // The BOM is gone and the single line gains a trailing newline.
        assertEquals("第一章 你好\n", books.readChapterSafe(bom.id, 0));
    }

    private static ByteArrayInputStream stream(byte[] data) {
        return new ByteArrayInputStream(data);
    }
}
