/*
 * Connects a page running in a WebView to the native side through methods marked
 * @JavascriptInterface. Book, bookmark and search calls pass straight to BookManager and return
 * its strings unchanged. Statistics calls go to StatsManager, and its JSONObject results are
 * serialized with toString. Reader, speech, file and cover picking, status bar, back handling and
 * toast calls are forwarded to the Host. UI settings are stored as strings in the "reader_ui"
 * preferences.
 */
package com.melbenia.modu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JS 与原生之间的接口层。暴露给 WebView 内的页面调用。
 */
public class Bridge {

    /**
     * Callbacks the embedding side implements; Bridge passes its arguments on without checking
     * them, apart from narrowing numbers to float in speak.
     */
    public interface Host {
        void openReader(String bookId);
        void closeReader();
        void speak(String bookId, int chapterIndex, int paraIndex, float rate);
        void stopSpeak();
        void pickFile();
        void pickCover(String bookId);
        void setStatusBar(String color, boolean dark);
        void setBackHandled(boolean handled);
        void showToast(String msg);
    }

    private final BookManager mBooks;
    private final StatsManager mStats;
    private final Host mHost;
    /**
     * Only this preferences handle is kept; the Context given to the constructor is not stored in
     * a field.
     */
    private final SharedPreferences mUiPrefs;

    public Bridge(Context ctx, BookManager books, StatsManager stats, Host host) {
        mBooks = books;
        mStats = stats;
        mHost = host;
        mUiPrefs = ctx.getApplicationContext()
                .getSharedPreferences("reader_ui", Context.MODE_PRIVATE);
    }

    // ---------- 书籍 ----------
    @JavascriptInterface public String listBooks() { return mBooks.listBooksJson(); }

    @JavascriptInterface public String getBook(String bookId) { return mBooks.bookJson(bookId); }

    @JavascriptInterface public String getChapters(String bookId) { return mBooks.chaptersJson(bookId); }

    /**
     * The result comes from BookManager.readChapterSafe as is; Bridge adds no range check on
     * index.
     */
    @JavascriptInterface public String readChapter(String bookId, int index) {
        return mBooks.readChapterSafe(bookId, index);
    }

    /**
     * JavaScript numbers arrive as double and are cast to float, so scroll loses precision, e.g.
     * 0.123456789 becomes about 0.12345679.
     */
    @JavascriptInterface public void saveProgress(String bookId, int chapterIndex, double scroll) {
        mBooks.saveProgress(bookId, chapterIndex, (float) scroll);
    }

    @JavascriptInterface public String getCover(String bookId) { return mBooks.getCoverDataUri(bookId); }

    /**
     * Whatever string rename returns is handed back to the page unchanged.
     */
    @JavascriptInterface public String renameBook(String bookId, String name) { return mBooks.rename(bookId, name); }

    @JavascriptInterface public void deleteBook(String bookId) { mBooks.deleteBook(bookId); }

    @JavascriptInterface public void togglePin(String bookId) { mBooks.togglePin(bookId); }

    // ---------- 书签 ----------
    @JavascriptInterface public void addBookmark(String bookId, int ci, int offset, String label) {
        mBooks.addBookmark(bookId, ci, offset, label);
    }
    @JavascriptInterface public String getBookmarks(String bookId) { return mBooks.bookmarksJson(bookId); }
    @JavascriptInterface public String searchBookmarks(String bookId, String kw) {
        return mBooks.searchBookmarksJson(bookId, kw);
    }
    @JavascriptInterface public void deleteBookmark(String bookId, int ci, int offset) {
        mBooks.deleteBookmark(bookId, ci, offset);
    }
    @JavascriptInterface public void toggleBookmarkPin(String bookId, int ci, int offset) {
        mBooks.toggleBookmarkPin(bookId, ci, offset);
    }
    @JavascriptInterface public void toggleBookmarkRed(String bookId, int ci, int offset) {
        mBooks.toggleBookmarkRed(bookId, ci, offset);
    }

    // ---------- 阅读器 / 听书 ----------
    @JavascriptInterface public void openReader(String bookId) { mHost.openReader(bookId); }
    @JavascriptInterface public void closeReader() { mHost.closeReader(); }

    @JavascriptInterface
    public void speak(String bookId, int chapterIndex, int paraIndex, double rate) {
        // Arguments are forwarded in the order received; rate is narrowed from double to float.
        mHost.speak(bookId, chapterIndex, paraIndex, (float) rate);
    }

    @JavascriptInterface public void stopSpeak() { mHost.stopSpeak(); }

    // ---------- UI 设置 ----------
    @JavascriptInterface public String getPref(String key) {
        // A null key returns "" instead of reaching getString; an unset key also gives "", so the
        // page cannot tell missing from empty.
        if (key == null) return "";
        return mUiPrefs.getString(key, "");
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getPref right after sees the new value.
     */
    @JavascriptInterface public void setPref(String key, String value) {
        mUiPrefs.edit().putString(key, value).apply();
    }

    @JavascriptInterface public void setStatusBar(String hex, boolean dark) { mHost.setStatusBar(hex, dark); }

    // ---------- 搜索 / 统计 ----------
    @JavascriptInterface public String searchBook(String bookId, String keyword) {
        return mBooks.searchBook(bookId, keyword);
    }

    @JavascriptInterface public String getBookStats(String bookId) {
        // bookStatsJson fills in zeros for a book with no recorded time, so the page always gets
        // all four fields.
        return mStats.bookStatsJson(bookId).toString();
    }

    @JavascriptInterface public String getGlobalStats() {
        // Per-book entries cover only the books BookManager lists now; time recorded for other
        // book ids still counts in the grand totals and the week series.
        return mStats.globalStatsJson(mBooks.listBooks()).toString();
    }

    // ---------- 导入 ----------
    @JavascriptInterface public void pickFile() { mHost.pickFile(); }

    @JavascriptInterface public void pickCover(String bookId) { mHost.pickCover(bookId); }

    // ---------- 其它 ----------
    @JavascriptInterface public void setBackHandled(boolean handled) { mHost.setBackHandled(handled); }

    /**
     * The JavaScript name is toast while the Host method is showToast.
     */
    @JavascriptInterface public void toast(String msg) { mHost.showToast(msg); }

    /**
     * String.valueOf turns a null message into "null", so Log.d always receives a non-null string.
     */
    @JavascriptInterface public void log(String msg) { Log.d("ReaderJS", String.valueOf(msg)); }
}
