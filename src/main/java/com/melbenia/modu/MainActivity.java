/*
 * Runs a reading app as a single WebView that loads a bundled HTML page and exposes a Bridge to
 * its scripts as AndroidApi. The page calls back through the Bridge.Host methods below, and each
 * one reposts its work to the UI thread as a small Runnable. Bundled books are imported on a
 * worker thread, and the page is told once both that import and the page load have finished, in
 * whichever order they complete. Reading and listening time is measured with elapsedRealtime and
 * credited to StatsManager whenever the reader closes, the book changes, speech starts or stops,
 * or the activity pauses. Chapters are read aloud one queued utterance per paragraph, with
 * progress reported to the page, while the TXT and cover pickers do their file work on worker
 * threads and answer the page by JavaScript calls.
 */
package com.melbenia.modu;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity implements Bridge.Host {

    /**
     * Request codes let onActivityResult tell the TXT import result apart from the cover image
     * result.
     */
    private static final int REQ_PICK_TXT = 1001;
    private static final int REQ_PICK_COVER = 1002;

    private WebView mWeb;
    private BookManager mBooks;
    private StatsManager mStats;
    private Bridge mBridge;
    /**
     * Created while the activity is constructed on the main thread, so delayed posts such as the
     * back fallback run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private TextToSpeech mTts;
    /**
     * Set by TtsInitListener; until it is true, a speak request is parked in mPendingSpeak and
     * mPendingSpeed and replayed from onInit.
     */
    private boolean mTtsReady = false;
    private boolean mTtsPlaying = false;
    private boolean mPendingSpeak = false;
    private float mPendingSpeed = 1f;
    /**
     * Paragraphs of the chapter being spoken; each utterance id is an index into this list, after
     * any title line has been removed.
     */
    private List<String> mTtsParas = new ArrayList<>();
    private int mTtsStartPara = 0;
    private String mActiveBookId;          // 当前打开阅读器的书
    private boolean mReaderOpen = false;

    /**
     * Holds the book id between opening the cover picker and its result; it is consumed and
     * cleared in onActivityResult.
     */
    private String mPendingCoverBookId;

    // ===== 时长统计会话 =====
    private String mSessionBookId;        // 当前计时的书(阅读或听书)
    private boolean mSessionListening;    // 当前计时是否属于听书
    private long mSessionStart;           // SystemClock.elapsedRealtime() 起点(含休眠,不受改系统时间影响)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBooks = new BookManager(this);
        mStats = new StatsManager(this);
        // The activity is passed both as Context and as the Bridge.Host that receives the page's
        // requests.
        mBridge = new Bridge(this, mBooks, mStats, this);

        mWeb = new WebView(this);
        WebSettings s = mWeb.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setDefaultTextEncodingName("utf-8");
        mWeb.setBackgroundColor(0xFFF5F1E8);
        mWeb.setWebViewClient(new PageFinishedClient());
        // The page's scripts reach the Bridge under this global name.
        mWeb.addJavascriptInterface(mBridge, "AndroidApi");

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(mWeb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        mWeb.loadUrl("file:///android_asset/index.html");

        // The page load and the asset import start together and race; mPageLoaded and
        // mBooksImported settle which one fires onBooksReady.
        initTts();
        startAssetsImport();
    }

    // ================= 书籍导入 =================
    private volatile boolean mPageLoaded = false;
    private volatile boolean mBooksImported = false;

    private void startAssetsImport() {
        new Thread(new AssetsImportTask()).start();
    }

    private void notifyBooksReady() {
        // Posted because WebView calls must run on the UI thread, while the import side reaches
        // this from its worker thread.
        runOnUiThread(new BooksReadyTask());
    }

    // ================= JS 调用辅助 =================
    private void callJs(String js) {
        // Callable from any thread; every script sent guards with window.App&&... so a missing
        // page handler makes the call a no-op.
        runOnUiThread(new EvaluateJsTask(js));
    }

    // ================= 返回键 =================
    private volatile boolean mBackHandled = false;

    @Override
    public void onBackPressed() {
        if (mWeb == null) {
            super.onBackPressed();
            return;
        }
        // Reset before asking the page, so a claim from an earlier press cannot suppress this one.
        mBackHandled = false;
        callJs("(window.App&&window.App.onBackPressed&&window.App.onBackPressed());");
        // The page answers asynchronously through setBackHandled; if it has not claimed the press
        // within 120 ms, BackFallbackTask performs the default back action.
        mHandler.postDelayed(new BackFallbackTask(), 120);
    }

    @Override
    public void setBackHandled(boolean handled) {
        // Reached from the Bridge off the UI thread, hence the volatile field.
        mBackHandled = handled;
    }

    private void defaultBack() {
        // Lets the inner BackFallbackTask reach the superclass back behaviour.
        super.onBackPressed();
    }

    // ================= Host 接口实现（JS 触发）=================
    @Override
    public void pickFile() {
        runOnUiThread(new OpenFilePickerTask());
    }

    @Override
    public void pickCover(String bookId) {
        // The book id is stored only when the task runs on the UI thread, just before the picker
        // opens; a second request before the result replaces it.
        runOnUiThread(new OpenCoverPickerTask(bookId));
    }

    @Override
    public void showToast(String msg) {
        runOnUiThread(new ShowToastTask(msg));
    }

    @Override
    public void setStatusBar(String bgColor, boolean darkIcon) {
        runOnUiThread(new StatusBarTask(bgColor, darkIcon));
    }

    @Override
    public void openReader(String bookId) {
        runOnUiThread(new OpenReaderTask(bookId));
    }

    @Override
    public void closeReader() {
        runOnUiThread(new CloseReaderTask());
    }

    @Override
    public void speak(String bookId, int chapterIndex, int paraIndex, float rate) {
        // The paragraph index counts paragraphs after the title line has been removed in startTts.
        runOnUiThread(new SpeakTask(bookId, chapterIndex, paraIndex, rate));
    }

    @Override
    public void stopSpeak() {
        runOnUiThread(new StopSpeakTask());
    }

    // ================= 阅读器状态 =================
    private synchronized void openReaderUi(String bookId) {
        flushSession();   // 切换书先结算上一段
        mActiveBookId = bookId;
        mReaderOpen = true;
        // Opening a book clears the playing flag; the session below always starts as reading time,
        // counted from now.
        mTtsPlaying = false;
        // 进入阅读器: 阅读计时开始
        mSessionBookId = bookId;
        mSessionListening = false;
        mSessionStart = SystemClock.elapsedRealtime();
    }

    private synchronized void closeReaderUi() {
        // Stopping speech first lets switchToReading credit listening time while mReaderOpen is
        // still true; the brief reading session it opens is then settled by flushSession, where
        // under one second adds nothing.
        stopTtsInternal();
        // 离开阅读器: 结算本次时长
        flushSession();
        mReaderOpen = false;
        mActiveBookId = null;
    }

    // ================= 时长会话管理 =================
    /** 结算当前会话:把已流逝的秒数记到对应书的阅读或听书时长上,并清空会话 */
    private synchronized void flushSession() {
        // Milliseconds are truncated to whole seconds, e.g. 2999 ms credits 2 s; the remainder is
        // dropped and the session is cleared even when nothing is added.
        if (mSessionBookId != null) {
            long delta = SystemClock.elapsedRealtime() - mSessionStart;
            int secs = (int) (delta / 1000);
            if (secs > 0) {
                mStats.addSeconds(mSessionBookId, mSessionListening, secs);
            }
            mSessionBookId = null;
        }
    }

    /** 切换到听书计时(开始朗读时,把读→听转换) */
    private synchronized void switchToListening() {
        // Acts only on a running reading session; with no session, for example after onPause
        // cleared it, timing is left untouched.
        if (mSessionBookId != null && !mSessionListening) {
            flushSession();
            // The listening session continues only for the book open in the reader; a null id
            // means no new session starts.
            mSessionBookId = mReaderOpen ? mActiveBookId : null;
            mSessionListening = true;
            if (mSessionBookId != null) {
                mSessionStart = SystemClock.elapsedRealtime();
            }
        }
    }

    /** 切回阅读计时(停止朗读/听书自动结束 等场景) */
    private synchronized void switchToReading() {
        // Mirror of switchToListening: only a running listening session is settled and replaced by
        // reading time for the open book.
        if (mSessionBookId != null && mSessionListening) {
            flushSession();
            mSessionBookId = mReaderOpen ? mActiveBookId : null;
            mSessionListening = false;
            if (mSessionBookId != null) {
                mSessionStart = SystemClock.elapsedRealtime();
            }
        }
    }

    // ================= TTS =================
    private void initTts() {
        try {
            // The engine initialises asynchronously and reports through TtsInitListener; the
            // progress listener is attached right away so it is in place before any speak call.
            mTts = new TextToSpeech(this, new TtsInitListener());
            mTts.setOnUtteranceProgressListener(new UtteranceListener());
        } catch (Exception e) {
            // If construction throws, mTts can stay null, and runSpeech then ends playback at
            // once.
            mTtsReady = false;
        }
    }

    private void startTts(String bookId, int chapterIndex, int startPara, float rate) {
        if (bookId == null) return;
        mActiveBookId = bookId;
        // Reader state is set here too, so the session switch below targets this book even if
        // openReader was not called first.
        mReaderOpen = true;
        // 切到听书计时(朗读中),同时结算阅读会话
        switchToListening();
        mTtsPlaying = true;
        String txt = mBooks.readChapterSafe(bookId, chapterIndex);
        String title = mBooks.getChapterTitle(bookId, chapterIndex);
        List<String> list = splitParas(txt);
        // Drops a first paragraph equal to the chapter title after trimming, e.g. text "第一章\n正文"
        // with title "第一章" leaves ["正文"], so index 0 is the first body paragraph.
        if (!list.isEmpty() && trimBlank(list.get(0)).equals(trimBlank(title))) {
            list.remove(0);
        }
        mTtsParas = list;
        mTtsStartPara = startPara;
        mPendingSpeed = rate;
        // When the engine is not ready yet, the request is remembered and onInit calls runSpeech
        // with mPendingSpeed.
        if (mTtsReady) {
            runSpeech(rate);
        } else {
            mPendingSpeak = true;
        }
    }

    private void runSpeech(float rate) {
        if (mTts == null || mTtsParas == null || mTtsParas.isEmpty()) {
            mTtsPlaying = false;
            return;
        }
        // Stopping first and flushing on the first queued paragraph discards whatever the engine
        // was still saying before the new queue starts.
        mTts.setSpeechRate(rate);
        mTts.stop();
        for (int i = mTtsStartPara; i < mTtsParas.size(); i++) {
            String p = mTtsParas.get(i);
            if (p.length() == 0) continue;
            // Paragraphs longer than 3000 characters are cut to their first 3000; the rest of such
            // a paragraph is not spoken.
            if (p.length() > 3000) p = p.substring(0, 3000);
            HashMap<String, String> params = new HashMap<>();
            // The id is the paragraph's decimal index, which onUtterance parses back to report
            // progress.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString(i));
            int mode = (i == mTtsStartPara) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            mTts.speak(p, mode, params);
        }
    }

    /**
     * Called from UtteranceProgressListener on an engine thread; callJs reposts the page updates
     * to the UI thread.
     */
    private void onUtterance(String uid, boolean start) {
        int idx;
        try {
            idx = Integer.parseInt(uid);
        } catch (NumberFormatException e) {
            // Ids that are not numbers are ignored.
            return;
        }
        // The end is detected only when the last paragraph finishes or fails, e.g. with 5
        // paragraphs onDone("4") sends ttsProgress(4,0) and then ttsEnd.
        boolean isLast = (!start) && (mTtsParas != null) && (idx >= mTtsParas.size() - 1);
        callJs("(window.App&&window.App.ttsProgress&&window.App.ttsProgress(" + idx + "," + (start ? "1" : "0") + "));");
        if (isLast) {
            mTtsPlaying = false;
            switchToReading();  // 听书自然播完,听书计时结束,切回阅读计时
            callJs("(window.App&&window.App.ttsEnd&&window.App.ttsEnd());");
        }
    }

    private synchronized void stopTtsInternal() {
        if (mTts != null) {
            mTts.stop();
        }
        mTtsPlaying = false;
        // Clearing the pending flag keeps a later onInit from starting speech that was already
        // cancelled.
        mPendingSpeak = false;
        switchToReading();  // 停止听书,切回阅读计时
    }

    private void stopTts() {
        stopTtsInternal();
        // Unlike stopTtsInternal, this also tells the page that speech ended.
        callJs("(window.App&&window.App.ttsEnd&&window.App.ttsEnd());");
    }

    private List<String> splitParas(String txt) {
        List<String> list = new ArrayList<>();
        if (txt == null || txt.length() == 0) return list;
        String[] arr = txt.split("\\r\\n|\\n|\\r");
        for (int i = 0; i < arr.length; i++) {
            String l = trimBlank(arr[i]);
            if (l.length() > 0) list.add(l);
        }
        return list;
    }

    // ================= 文件选择 =================
    private void openFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any type is offered; nothing here filters by extension, and the chooser title only
            // asks for TXT.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "选择TXT文件"), REQ_PICK_TXT);
        } catch (Exception e) {
            // Reached when no activity can handle the intent.
            Toast.makeText(this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    private void openCoverPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "选择封面图片"), REQ_PICK_COVER);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开图片选择器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Cancelled picks and results without a Uri are ignored, and for a cover pick the stored
        // book id is then kept.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (reqCode == REQ_PICK_TXT) {
            importTxt(uri);
        } else if (reqCode == REQ_PICK_COVER) {
            // The id is read and cleared before use, so a stale id cannot be applied to a later
            // result.
            String bookId = mPendingCoverBookId;
            mPendingCoverBookId = null;
            if (bookId == null) return;
            saveCover(bookId, uri);
        }
    }

    private void importTxt(Uri uri) {
        Toast.makeText(this, "正在导入并解析章节…", Toast.LENGTH_SHORT).show();
        // The toast shows on the UI thread; reading and parsing run on a worker, and the page gets
        // the result through onFilePicked.
        new Thread(new ImportTxtTask(uri)).start();
    }

    private String queryDisplayName(Uri uri) {
        // This placeholder is returned when the query fails, returns no row, lacks the column, or
        // yields a blank name; a real name comes back trimmed.
        String name = "未命名小说.txt";
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    if (n != null && n.trim().length() > 0) {
                        name = n.trim();
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }
        return name;
    }

    private void saveCover(final String bookId, final Uri uri) {
        new Thread(new SaveCoverTask(bookId, uri)).start();
    }

    private Bitmap scaleDown(Bitmap src, int maxSide) {
        int w = src.getWidth();
        int h = src.getHeight();
        // The factor is capped at 1 so images are never enlarged, e.g. 2000x1000 with maxSide 720
        // gives 0.36 and 720x360.
        float scale = Math.min(1f, (float) maxSide / Math.max(w, h));
        if (scale >= 1f) return src;
        // Each side stays at least 1 pixel, e.g. 5000x1 at scale 0.144 gives 720x1 instead of
        // 720x0.
        int nw = Math.max(1, (int) (w * scale));
        int nh = Math.max(1, (int) (h * scale));
        Bitmap out = Bitmap.createScaledBitmap(src, nw, nh, true);
        // When a new bitmap is made, src is recycled, so callers must not use src afterwards
        // unless it was returned unchanged.
        if (out != src) src.recycle();
        return out;
    }

    // ================= 生命周期 =================
    @Override
    protected void onResume() {
        super.onResume();
        // 从后台回来: 如果还在阅读器且当前无会话, 重新开启阅读计时
        synchronized (this) {
            // Restarts reading time only when the reader is open and no session runs, as after
            // onPause; it always starts as reading, since onPause stopped speech.
            if (mReaderOpen && mActiveBookId != null && mSessionBookId == null) {
                mSessionBookId = mActiveBookId;
                mSessionListening = false;
                mSessionStart = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 退到后台: 先结算当前会话(含 TTS 朗读时长)
        synchronized (this) {
            // The current session, reading or listening, is credited under the lock before stopTts
            // runs; switchToReading then finds no session, so timing stays off until onResume.
            flushSession();
            mTtsPlaying = false;
        }
        // Also sends ttsEnd so the page stops showing playback.
        stopTts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            // The last open session is credited before the TTS engine and WebView are released;
            // failures during release are ignored.
            flushSession();
            mTtsPlaying = false;
        }
        if (mTts != null) {
            try {
                mTts.shutdown();
            } catch (Exception ignored) {
            }
        }
        if (mWeb != null) {
            try {
                mWeb.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    private String trimBlank(String s) {
        int st = 0;
        int len = s.length();
        while (st < len) {
            char c = s.charAt(st);
            if (c > ' ' && c != '　') break;
            st++;
        }
        while (len > st) {
            char c = s.charAt(len - 1);
            if (c > ' ' && c != '　') break;
            len--;
        }
        return s.substring(st, len);
    }

    /**
     * onPageFinished runs on the UI thread; it marks the page loaded and notifies only if the
     * import finished first.
     */
    class PageFinishedClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            mPageLoaded = true;
            if (mBooksImported) {
                notifyBooksReady();
            }
        }
    }

    class AssetsImportTask implements Runnable {
        @Override
        public void run() {
            // The flag is set only after the import returns, so the page is never told books are
            // ready while the import is still running.
            mBooks.importAssetsIfNeeded();
            mBooksImported = true;
            if (mPageLoaded) {
                notifyBooksReady();
            }
        }
    }

    class BooksReadyTask implements Runnable {
        @Override
        public void run() {
            if (mWeb != null) {
                // Run on the UI thread through notifyBooksReady; no result is read back from the
                // script.
                mWeb.evaluateJavascript("javascript:(window.App&&window.App.onBooksReady&&window.App.onBooksReady());", null);
            }
        }
    }

    class EvaluateJsTask implements Runnable {
        private final String js;

        EvaluateJsTask(String js) {
            this.js = js;
        }

        @Override
        public void run() {
            if (mWeb != null) {
                mWeb.evaluateJavascript("javascript:" + js, null);
            }
        }
    }

    class BackFallbackTask implements Runnable {
        @Override
        public void run() {
            // Default back runs only if the page did not claim the press through setBackHandled
            // within the delay.
            if (!mBackHandled) {
                defaultBack();
            }
        }
    }

    class OpenFilePickerTask implements Runnable {
        @Override
        public void run() {
            openFilePicker();
        }
    }

    class OpenCoverPickerTask implements Runnable {
        private final String bookId;

        OpenCoverPickerTask(String bookId) {
            this.bookId = bookId;
        }

        @Override
        public void run() {
            mPendingCoverBookId = bookId;
            openCoverPicker();
        }
    }

    class ShowToastTask implements Runnable {
        private final String msg;

        ShowToastTask(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            // String.valueOf shows a null message as the text "null" rather than throwing.
            Toast.makeText(MainActivity.this, String.valueOf(msg), Toast.LENGTH_SHORT).show();
        }
    }

    class StatusBarTask implements Runnable {
        private final String bgColor;
        private final boolean darkIcon;

        StatusBarTask(String bgColor, boolean darkIcon) {
            this.bgColor = bgColor;
            this.darkIcon = darkIcon;
        }

        @Override
        public void run() {
            try {
                // A null colour falls back to a fixed default; an unparsable string makes
                // parseColor throw, and the catch leaves the status bar unchanged.
                int color = Color.parseColor(bgColor == null ? "#faf9f6" : bgColor);
                getWindow().setStatusBarColor(color);
                // The light status bar flag exists from API 23; darkIcon true sets it so icons
                // draw dark on a light background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    if (darkIcon) {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            } catch (Exception ignored) {
            }
        }
    }

    class OpenReaderTask implements Runnable {
        private final String bookId;

        OpenReaderTask(String bookId) {
            this.bookId = bookId;
        }

        @Override
        public void run() {
            openReaderUi(bookId);
        }
    }

    class CloseReaderTask implements Runnable {
        @Override
        public void run() {
            closeReaderUi();
        }
    }

    class SpeakTask implements Runnable {
        private final String bookId;
        private final int chapterIndex;
        private final int startPara;
        private final float rate;

        SpeakTask(String bookId, int chapterIndex, int startPara, float rate) {
            this.bookId = bookId;
            this.chapterIndex = chapterIndex;
            this.startPara = startPara;
            this.rate = rate;
        }

        @Override
        public void run() {
            startTts(bookId, chapterIndex, startPara, rate);
        }
    }

    class StopSpeakTask implements Runnable {
        @Override
        public void run() {
            stopTts();
        }
    }

    class TtsInitListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                // Simplified Chinese is tried first and the device default is the fallback;
                // readiness is set either way, even if the default language is unsupported too.
                int res = mTts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                    mTts.setLanguage(Locale.getDefault());
                }
                mTtsReady = true;
                if (mPendingSpeak) {
                    mPendingSpeak = false;
                    // Replays the parked request with the paragraph list and start index that
                    // startTts already stored.
                    runOnUiThread(new RunSpeechTask());
                }
            } else {
                mTtsReady = false;
            }
        }

        class RunSpeechTask implements Runnable {
            @Override
            public void run() {
                runSpeech(mPendingSpeed);
            }
        }
    }

    class UtteranceListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            onUtterance(utteranceId, true);
        }

        @Override
        public void onDone(String utteranceId) {
            onUtterance(utteranceId, false);
        }

        @Override
        public void onError(String utteranceId) {
            // Errors are reported as finished utterances, so a failure on the last paragraph still
            // ends playback and notifies the page.
            onUtterance(utteranceId, false);
        }
    }

    class ImportTxtTask implements Runnable {
        private final Uri uri;

        ImportTxtTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(uri);
                String name = queryDisplayName(uri);
                BookManager.Book b = mBooks.importFromStream(in, name);
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                // The book JSON is spliced unquoted into the script, so the page receives it as an
                // object literal.
                String json = mBooks.bookJson(b.id);
                callJs("(window.App&&window.App.onFilePicked&&window.App.onFilePicked(" + json + "));");
            } catch (Exception e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                // On any failure the page gets null and a toast shows the exception message.
                callJs("(window.App&&window.App.onFilePicked&&window.App.onFilePicked(null));");
                showToast("导入失败：" + e.getMessage());
            }
        }
    }

    class SaveCoverTask implements Runnable {
        private final String bookId;
        private final Uri uri;

        SaveCoverTask(String bookId, Uri uri) {
            this.bookId = bookId;
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                File dir = mBooks.getBookDir(bookId);
                File out = new File(dir, "cover.jpg");

                // 先只解码图片边界，算出合适的采样率，避免大图直接 OOM
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // The first pass decodes only the bounds, so no pixels are loaded; the stream is
                // reopened for the real decode.
                InputStream is1 = getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(is1, null, opts);
                if (is1 != null) { try { is1.close(); } catch (Exception ignored) {} }

                int w = opts.outWidth;
                int h = opts.outHeight;
                int sampleSize = 1;
                int maxSide = 1440;
                // Doubles the sample size until both sides fit within 1440, e.g. 5000x3000 gives 4
                // (1250x750); if the bounds could not be read the sizes are -1 and it stays 1.
                while (w / sampleSize > maxSide || h / sampleSize > maxSide) {
                    sampleSize *= 2;
                }
                BitmapFactory.Options loadOpts = new BitmapFactory.Options();
                loadOpts.inSampleSize = sampleSize;
                InputStream is2 = getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is2, null, loadOpts);
                if (is2 != null) { try { is2.close(); } catch (Exception ignored) {} }
                if (bmp == null) {
                    throw new RuntimeException("图片解析失败");
                }
                // 再次缩放到稳妥尺寸(长边<=720),质量88
                Bitmap scaled = scaleDown(bmp, 720);
                FileOutputStream fos = new FileOutputStream(out);
                scaled.compress(Bitmap.CompressFormat.JPEG, 88, fos);
                fos.close();
                if (scaled != bmp) {
                    scaled.recycle();
                }
                // The cover path is stored first, then read back as a data URI; JSONObject.quote
                // turns it into a JavaScript string literal.
                mBooks.setCover(bookId, out.getAbsolutePath());
                String dataUri = mBooks.getCoverDataUri(bookId);
                callJs("(window.App&&window.App.onCoverPicked&&window.App.onCoverPicked(" + JSONObject.quote(dataUri) + "));");
            } catch (Exception e) {
                // On any failure the page receives an empty string and a toast is shown.
                callJs("(window.App&&window.App.onCoverPicked&&window.App.onCoverPicked(''));");
                showToast("封面设置失败");
            }
        }
    }
}
