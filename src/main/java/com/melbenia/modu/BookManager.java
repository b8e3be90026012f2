/*
 * Keeps the shelf in memory as a map from random id to Book and mirrors each Book into its
 * book.json, which only the constructor reads back. Imports decode the bytes, split them into
 * chapters at heading lines, and write the chapter files before the book enters the map. Changes
 * go through save. Times come from stamp(), so later actions sort ahead even within one
 * millisecond.
 */
package com.melbenia.modu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架：每本书一个目录 files/books/{id}/，内有 book.json（书名、章节标题、进度、置顶、封面、书签）
 * 和每章一个 {i}.txt。页面桥接线程与导入线程同时调用，所以访问书表的方法都加锁。
 */
public class BookManager {

    /** 章节标题行：第 + 数字或中文数字 + 章/节/回/卷 */
    private static final Pattern HEADING =
            Pattern.compile("第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷].{0,30}");

    public static class Book {
        String id;
        String name;
        List<String> titles = new ArrayList<>();
        int chapter;
        double scroll;
        boolean pinned;
        long time;            // 最近阅读或导入
        /**
         * Path of an image file, or null when unset. JSONObject.put drops a null value, so save
         * leaves the key out and optString("cover", null) restores null on load.
         */
        String cover;
        /**
         * Bookmarks are found by ci and offset; save writes this array into book.json as it is.
         */
        JSONArray marks = new JSONArray();
    }

    private final Context mCtx;
    private final File mRoot;
    private final Map<String, Book> mBooks = new HashMap<>();
    private long mLastStamp;

    public BookManager(Context ctx) {
        mCtx = ctx.getApplicationContext();
        mRoot = new File(mCtx.getFilesDir(), "books");
        mRoot.mkdirs();
        File[] dirs = mRoot.listFiles();
        if (dirs == null) return;
        for (File d : dirs) {
            try {
                // name and titles are required, because getString and getJSONArray throw when they
                // are absent. A missing or unparsable book.json throws too, and the catch below
                // skips that directory; the other keys fall back to 0, false or null.
                JSONObject o = new JSONObject(readText(new File(d, "book.json")));
                Book b = new Book();
                b.id = d.getName();
                b.name = o.getString("name");
                JSONArray t = o.getJSONArray("titles");
                for (int i = 0; i < t.length(); i++) b.titles.add(t.getString(i));
                b.chapter = o.optInt("chapter");
                b.scroll = o.optDouble("scroll", 0);
                b.pinned = o.optBoolean("pinned");
                b.time = o.optLong("time");
                b.cover = o.optString("cover", null);
                if (o.optJSONArray("marks") != null) b.marks = o.getJSONArray("marks");
                mBooks.put(b.id, b);
                mLastStamp = Math.max(mLastStamp, b.time);
            } catch (Exception ignored) {
                // 不完整的目录（导入中断）跳过
            }
        }
    }

    public File getBookDir(String bookId) {
        return new File(mRoot, bookId);
    }

    // ---------- 导入 ----------
    public void importAssetsIfNeeded() {
        SharedPreferences prefs = mCtx.getSharedPreferences("books", Context.MODE_PRIVATE);
        // The flag is set after the loop in every case, including when an IOException ended it, so
        // the bundled books are imported at most once.
        if (prefs.getBoolean("assets_imported", false)) return;
        try {
            String[] files = mCtx.getAssets().list("books");
            for (int i = 0; files != null && i < files.length; i++) {
                if (!files[i].toLowerCase(Locale.ROOT).endsWith(".txt")) continue;
                importFromStream(mCtx.getAssets().open("books/" + files[i]), files[i]);
            }
        } catch (IOException ignored) {
        }
        prefs.edit().putBoolean("assets_imported", true).commit();
    }

    /**
     * Throws IOException for a null stream or for text that is blank after trimming, so every
     * import that succeeds has at least one chapter. Decoding and splitting run without the lock;
     * only the file writes and the map update take it.
     */
    public Book importFromStream(InputStream in, String name) throws IOException {
        if (in == null) throw new IOException("无法读取文件");
        String text = decode(readBytes(in));
        if (text.trim().length() == 0) throw new IOException("文件内容为空");

        Book b = new Book();
        b.id = UUID.randomUUID().toString();
        // Drops one trailing .txt in any case, so "b.TXT" becomes "b"; a null name gives "".
        b.name = name == null ? "" : name.replaceFirst("(?i)\\.txt$", "");
        List<String> texts = new ArrayList<>();
        String title = null;
        StringBuilder sb = new StringBuilder();
        // \r\n is tried first, so a CRLF ending counts as one break; split drops trailing empty
        // lines.
        for (String line : text.split("\\r\\n|\\n|\\r")) {
            String trimmed = line.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
            // matches() needs the whole trimmed line: the numeral and the 章/节/回/卷 mark, then at
            // most 30 more characters. A long sentence that starts like a heading therefore stays
            // body text.
            if (HEADING.matcher(trimmed).matches()) {
                // Closes the chapter gathered so far; the heading line then becomes the first line
                // of the new chapter's text.
                addChapter(b, texts, title, sb);
                title = trimmed;
                sb.setLength(0);
            }
            sb.append(line).append('\n');
        }
        addChapter(b, texts, title, sb);

        synchronized (this) {
            File dir = getBookDir(b.id);
            dir.mkdirs();
            for (int i = 0; i < texts.size(); i++) {
                writeText(new File(dir, i + ".txt"), texts.get(i));
            }
            b.time = stamp();
            // book.json is written after the chapters. If a chapter write throws, the method
            // leaves without book.json or a map entry, and the constructor skips that directory
            // later.
            save(b);
            mBooks.put(b.id, b);
        }
        return b;
    }

    private static void addChapter(Book b, List<String> texts, String title, StringBuilder sb) {
        // 第一个标题前的非空文字自成一章（以书名为题）；全书没有标题则整本一章
        if (title == null && sb.toString().trim().length() == 0) return;
        b.titles.add(title != null ? title : b.name);
        texts.add(sb.toString());
    }

    /**
     * newDecoder() reports malformed input instead of replacing it, so bytes that are not valid
     * UTF-8 throw and are decoded as GBK. That String constructor replaces bad bytes rather than
     * throwing. The BOM is removed on the UTF-8 path only.
     */
    private static String decode(byte[] data) {
        try {
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException e) {
            return new String(data, Charset.forName("GBK"));
        }
    }

    // ---------- 书架 ----------
    public synchronized List<Book> listBooks() {
        List<Book> list = new ArrayList<>(mBooks.values());
        // Pinned books come before unpinned ones, then larger time first, so the latest read or
        // import leads its group.
        Collections.sort(list, new Comparator<Book>() {
            @Override
            public int compare(Book a, Book b) {
                if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
                return Long.compare(b.time, a.time);
            }
        });
        return list;
    }

    public synchronized String listBooksJson() {
        JSONArray arr = new JSONArray();
        for (Book b : listBooks()) arr.put(toJson(b));
        return arr.toString();
    }

    public synchronized String bookJson(String bookId) {
        Book b = mBooks.get(bookId);
        return b == null ? null : toJson(b).toString();
    }

    /**
     * save builds book.json on top of this object, so a key added here is written to disk as well.
     */
    private JSONObject toJson(Book b) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", b.id);
            o.put("name", b.name);
            o.put("chapterCount", b.titles.size());
            o.put("chapter", b.chapter);
            o.put("scroll", b.scroll);
            o.put("pinned", b.pinned);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /**
     * Trims the new name. A null or blank name changes nothing and returns the current name; an
     * unknown id returns "".
     */
    public synchronized String rename(String bookId, String name) {
        Book b = mBooks.get(bookId);
        if (b == null) return "";
        if (name != null && name.trim().length() > 0) {
            b.name = name.trim();
            save(b);
        }
        return b.name;
    }

    public synchronized void deleteBook(String bookId) {
        if (mBooks.remove(bookId) == null) return;
        File dir = getBookDir(bookId);
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        dir.delete();
    }

    public synchronized void togglePin(String bookId) {
        Book b = mBooks.get(bookId);
        if (b == null) return;
        b.pinned = !b.pinned;
        save(b);
    }

    public synchronized void setCover(String bookId, String path) {
        Book b = mBooks.get(bookId);
        if (b == null) return;
        b.cover = path;
        save(b);
    }

    /**
     * Reads the file on every call and labels it image/jpeg whatever it holds. No book, no cover
     * or a read error all give "".
     */
    public synchronized String getCoverDataUri(String bookId) {
        Book b = mBooks.get(bookId);
        if (b == null || b.cover == null) return "";
        try {
            byte[] data = readBytes(new FileInputStream(b.cover));
            return "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (IOException e) {
            return "";
        }
    }

    // ---------- 阅读 ----------
    public synchronized String chaptersJson(String bookId) {
        Book b = mBooks.get(bookId);
        return b == null ? "[]" : new JSONArray(b.titles).toString();
    }

    public synchronized String getChapterTitle(String bookId, int index) {
        Book b = mBooks.get(bookId);
        if (b == null || index < 0 || index >= b.titles.size()) return "";
        return b.titles.get(index);
    }

    /**
     * The index is checked against titles, so an out-of-range chapter reads no file and gives "".
     */
    public synchronized String readChapterSafe(String bookId, int index) {
        Book b = mBooks.get(bookId);
        if (b == null || index < 0 || index >= b.titles.size()) return "";
        try {
            return readText(new File(getBookDir(bookId), index + ".txt"));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * chapter is not range-checked. Restamping time moves the book ahead of the others in its pin
     * group.
     */
    public synchronized void saveProgress(String bookId, int chapter, float scroll) {
        Book b = mBooks.get(bookId);
        if (b == null) return;
        b.chapter = chapter;
        b.scroll = scroll;
        b.time = stamp();
        save(b);
    }

    /**
     * The lock is held only while reading the chapter count. Each readChapterSafe and
     * getChapterTitle call locks on its own, so other calls can run between chapters, and a book
     * deleted meanwhile yields no more hits.
     */
    public String searchBook(String bookId, String keyword) {
        JSONArray arr = new JSONArray();
        if (keyword == null || keyword.trim().length() == 0) return arr.toString();
        int count;
        synchronized (this) {
            Book b = mBooks.get(bookId);
            count = b == null ? 0 : b.titles.size();
        }
        try {
            for (int ci = 0; ci < count; ci++) {
                String text = readChapterSafe(bookId, ci);
                // Hits don't overlap: the scan resumes past the keyword, so "aa" in "aaa" is one
                // hit. Only the blank check trims; the keyword is searched as given.
                for (int pos = text.indexOf(keyword); pos >= 0; pos = text.indexOf(keyword, pos + keyword.length())) {
                    JSONObject o = new JSONObject();
                    o.put("ci", ci);
                    o.put("title", getChapterTitle(bookId, ci));
                    o.put("pos", pos);
                    // Takes up to 12 characters on each side, clipped to the text. A hit at 5 with
                    // a 2-char keyword gives characters 0 to 18 if the chapter is long enough.
                    o.put("text", text.substring(Math.max(0, pos - 12),
                            Math.min(text.length(), pos + keyword.length() + 12)).replace('\n', ' '));
                    arr.put(o);
                }
            }
        } catch (JSONException ignored) {
        }
        return arr.toString();
    }

    // ---------- 书签：每个 (章, 段) 一条 ----------
    public synchronized void addBookmark(String bookId, int ci, int offset, String label) {
        Book b = mBooks.get(bookId);
        if (b == null) return;
        try {
            // An existing (ci, offset) keeps its time, pinned and red and only gets the new label,
            // so re-adding a mark doesn't move it in the newest-first list.
            int i = indexOfMark(b, ci, offset);
            if (i < 0) {
                b.marks.put(new JSONObject().put("ci", ci).put("offset", offset)
                        .put("time", stamp()).put("pinned", false).put("red", false));
                i = b.marks.length() - 1;
            }
            b.marks.getJSONObject(i).put("label", label == null ? "" : label);
        } catch (JSONException ignored) {
        }
        save(b);
    }

    public synchronized String bookmarksJson(String bookId) {
        return searchBookmarksJson(bookId, null);
    }

    /**
     * kw is trimmed and lowercased, and contains("") is true, so a null or blank kw lists every
     * mark.
     */
    public synchronized String searchBookmarksJson(String bookId, String kw) {
        Book b = mBooks.get(bookId);
        List<JSONObject> list = new ArrayList<>();
        String key = kw == null ? "" : kw.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; b != null && i < b.marks.length(); i++) {
            JSONObject m = b.marks.optJSONObject(i);
            if (m.optString("label").toLowerCase(Locale.ROOT).contains(key)) list.add(m);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if (a.optBoolean("pinned") != b.optBoolean("pinned")) return a.optBoolean("pinned") ? -1 : 1;
                return Long.compare(b.optLong("time"), a.optLong("time"));
            }
        });
        return new JSONArray(list).toString();
    }

    public synchronized void deleteBookmark(String bookId, int ci, int offset) {
        Book b = mBooks.get(bookId);
        int i = b == null ? -1 : indexOfMark(b, ci, offset);
        if (i < 0) return;
        b.marks.remove(i);
        save(b);
    }

    public synchronized void toggleBookmarkPin(String bookId, int ci, int offset) {
        toggleMark(bookId, ci, offset, "pinned");
    }

    public synchronized void toggleBookmarkRed(String bookId, int ci, int offset) {
        toggleMark(bookId, ci, offset, "red");
    }

    private void toggleMark(String bookId, int ci, int offset, String field) {
        Book b = mBooks.get(bookId);
        int i = b == null ? -1 : indexOfMark(b, ci, offset);
        if (i < 0) return;
        JSONObject m = b.marks.optJSONObject(i);
        try {
            m.put(field, !m.optBoolean(field));
        } catch (JSONException ignored) {
        }
        save(b);
    }

    private static int indexOfMark(Book b, int ci, int offset) {
        for (int i = 0; i < b.marks.length(); i++) {
            JSONObject m = b.marks.optJSONObject(i);
            if (m.optInt("ci") == ci && m.optInt("offset") == offset) return i;
        }
        return -1;
    }

    // ---------- 存储 ----------
    /** 毫秒时间，且每次严格递增，同一毫秒内的先后也分得清 */
    private long stamp() {
        // Two calls in the same millisecond T give T and T+1. When the clock is behind mLastStamp,
        // the count carries on from mLastStamp. All callers hold the lock.
        mLastStamp = Math.max(System.currentTimeMillis(), mLastStamp + 1);
        return mLastStamp;
    }

    /**
     * Any exception is swallowed, so a failed write leaves book.json older than the Book in memory
     * until a later save succeeds.
     */
    private void save(Book b) {
        try {
            JSONObject o = toJson(b);
            o.put("titles", new JSONArray(b.titles));
            o.put("time", b.time);
            o.put("cover", b.cover);
            o.put("marks", b.marks);
            writeText(new File(getBookDir(b.id), "book.json"), o.toString());
        } catch (Exception ignored) {
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String readText(File f) throws IOException {
        return new String(readBytes(new FileInputStream(f)), StandardCharsets.UTF_8);
    }

    private static void writeText(File f, String s) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
