/*
 * Runs MainActivity under Robolectric and acts as its page would. Calls go to the object the
 * activity registers on the WebView as AndroidApi, and answers are read from that object's JSON
 * and from the last script the activity evaluated. launch() starts the activity, waits out the
 * bundled import, simulates the page finishing, and keeps the first shelf id for the tests. The
 * pickers are answered by registering a content URI and delivering it as the result of the pending
 * request.
 */
package com.melbenia.modu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job as the page runs it: through the AndroidApi bridge that MainActivity gives its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private Bridge api;
    /**
     * Holds the script evaluated before onPageFinished is simulated; the first test expects none,
     * so nothing reaches the page before it has loaded.
     */
    private String jsBeforePageFinished;
    /**
     * Holds the first shelf entry after launch, which is the bundled sample in these tests, or
     * null when the shelf is empty.
     */
    private String sampleId;

    /**
     * Called again by the first test to relaunch on the same app files and preferences.
     */
    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView is taken as the first child of the content view's first child.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        api = (Bridge) shadowOf(web).getJavascriptInterface("AndroidApi");
        Thread.sleep(300); // the bundled import runs on its own thread
        idle();
        jsBeforePageFinished = shadowOf(web).getLastEvaluatedJavascript();
        // The activity answers the finished page with App.onBooksReady(), which is awaited next.
        web.getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        awaitJs("App.onBooksReady()");
        JSONArray books = new JSONArray(api.listBooks());
        sampleId = books.length() > 0 ? books.getJSONObject(0).getString("id") : null;
    }

    @Test
    public void startLoadsThePageAndImportsTheBundledBookOnce() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNull(jsBeforePageFinished);
        assertEquals("Shanju Xiaoji", new JSONObject(api.getBook(sampleId)).getString("name"));
        api.deleteBook(sampleId);
        // After the sample is deleted, a fresh launch finds an empty shelf, so the bundled import
        // does not run again.
        launch();
        assertEquals("[]", api.listBooks());
    }

    @Test
    public void importTxtThroughThePicker() throws Exception {
        String id = importTxt("第1章 开端\n从前。\n第2章 后来\n后来。\n".getBytes(UTF_8));
        JSONObject book = new JSONObject(api.getBook(id));
        // The picked URI carries no .txt name, and the book gets this default name; its two
        // headings give two chapters.
        assertEquals("未命名小说", book.getString("name"));
        assertEquals(2, book.getInt("chapterCount"));
        assertEquals("[\"第1章 开端\",\"第2章 后来\"]", api.getChapters(id));

        api.pickFile();
        // An empty file fails the import: the page gets onFilePicked(null), and the toast ends
        // with the message importFromStream throws.
        answerPicker(new byte[0]);
        awaitJs("onFilePicked(null)");
        waitFor(() -> "导入失败：文件内容为空".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shelfOrdersPinsRenamesAndDeletes() throws Exception {
        String newer = importTxt("第一章 甲\n内容\n".getBytes(UTF_8));
        assertEquals(newer, shelf().getJSONObject(0).getString("id"));
        api.togglePin(sampleId);
        // Pinning outranks time, so the older sample moves ahead of the newer import.
        assertEquals(sampleId, shelf().getJSONObject(0).getString("id"));
        assertTrue(shelf().getJSONObject(0).getBoolean("pinned"));

        assertEquals("山居", api.renameBook(sampleId, "  山居 "));
        // A blank name is ignored, and the trimmed name from the previous call is returned.
        assertEquals("山居", api.renameBook(sampleId, "   "));
        assertEquals("山居", new JSONObject(api.getBook(sampleId)).getString("name"));

        api.deleteBook(sampleId);
        assertNull(api.getBook(sampleId));
        assertEquals(1, shelf().length());
        assertFalse(new File(activity.getFilesDir(), "books/" + sampleId).exists());
    }

    @Test
    public void readChaptersAndKeepThePlace() throws Exception {
        String newer = importTxt("第一章 甲\n内容\n".getBytes(UTF_8));
        api.openReader(sampleId);
        assertEquals(3, new JSONArray(api.getChapters(sampleId)).length());
        assertTrue(api.readChapter(sampleId, 1).startsWith("第二章 溪边的老人\n"));
        // The sample has chapters 0 to 2, so index 3 gives "".
        assertEquals("", api.readChapter(sampleId, 3));
        assertEquals("[]", api.getChapters("no-such-book"));
        // saveProgress also restamps the book's time, which puts it first on the shelf below.
        api.saveProgress(sampleId, 2, 0.25);
        api.closeReader();

        JSONObject book = new JSONObject(api.getBook(sampleId));
        assertEquals(2, book.getInt("chapter"));
        assertEquals(0.25, book.getDouble("scroll"), 1e-6);
        assertEquals(sampleId, shelf().getJSONObject(0).getString("id")); // read last, so before the newer import
        assertEquals(newer, shelf().getJSONObject(1).getString("id"));
    }

    @Test
    public void bookmarks() throws Exception {
        api.addBookmark(sampleId, 0, 2, "竹林");
        api.addBookmark(sampleId, 1, 0, "Old man");
        // Same (ci, offset) as the first mark: only the label changes, so two marks remain and
        // this one keeps its older time and second place.
        api.addBookmark(sampleId, 0, 2, "竹林沙沙");
        JSONArray marks = new JSONArray(api.getBookmarks(sampleId));
        assertEquals(2, marks.length());
        assertEquals(1, marks.getJSONObject(0).getInt("ci")); // newest first
        assertEquals("竹林沙沙", marks.getJSONObject(1).getString("label"));

        api.toggleBookmarkPin(sampleId, 0, 2);
        api.toggleBookmarkRed(sampleId, 1, 0);
        marks = new JSONArray(api.getBookmarks(sampleId));
        // Pinning moves (0,2) ahead of the newer (1,0), which is now second and red.
        assertTrue(marks.getJSONObject(0).getBoolean("pinned"));
        assertTrue(marks.getJSONObject(1).getBoolean("red"));

        // Matching ignores case, and a blank keyword is trimmed to "" and matches both labels.
        assertEquals(1, new JSONArray(api.searchBookmarks(sampleId, "OLD")).length());
        assertEquals(2, new JSONArray(api.searchBookmarks(sampleId, " ")).length());
        api.deleteBookmark(sampleId, 0, 2);
        assertEquals("Old man", new JSONArray(api.getBookmarks(sampleId)).getJSONObject(0).getString("label"));
        assertEquals(1, new JSONArray(api.getBookmarks(sampleId)).length());
    }

    @Test
    public void searchABook() throws Exception {
        JSONArray hits = new JSONArray(api.searchBook(sampleId, "老人"));
        // Five hits of the keyword in the sample, the first in chapter 1 and the fifth in chapter
        // 2; pos is a char index into the chapter text.
        assertEquals(5, hits.length());
        JSONObject first = hits.getJSONObject(0);
        assertEquals(1, first.getInt("ci"));
        assertEquals("第二章 溪边的老人", first.getString("title"));
        assertEquals(api.readChapter(sampleId, 1).indexOf("老人"), first.getInt("pos"));
        assertTrue(first.getString("text").contains("溪边的老人"));
        assertEquals(2, hits.getJSONObject(4).getInt("ci"));
        // A blank keyword returns "[]" without reading any chapter.
        assertEquals("[]", api.searchBook(sampleId, " "));
    }

    @Test
    public void coverFromThePicker() throws Exception {
        api.pickCover(sampleId);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1600, 800, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        answerPicker(png.toByteArray());
        String js = awaitJs("onCoverPicked(\"data:image");
        String cover = api.getCover(sampleId);
        assertTrue(cover.startsWith("data:image/jpeg;base64,"));
        assertTrue(js.contains(JSONObject.quote(cover)));
        Bitmap saved = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "books/" + sampleId + "/cover.jpg").getPath());
        // The 1600×800 image is stored at 720×360, scaled by 720/1600 = 0.45 on both sides, which
        // keeps 2:1.
        assertEquals(720, saved.getWidth());
        assertEquals(360, saved.getHeight());

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: text is no image
        api.pickCover(sampleId);
        answerPicker("no image".getBytes(UTF_8));
        awaitJs("onCoverPicked('')");
        waitFor(() -> "封面设置失败".equals(ShadowToast.getTextOfLatestToast()));

        api.pickCover(sampleId);
        // Cancelling the picker leaves the stored cover as it was.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(cover, api.getCover(sampleId));
    }

    @Test
    public void listenFromAParagraph() throws Exception {
        api.openReader(sampleId);
        // Chapter 1 from paragraph 1 at rate 1.5, which the engine receives as KEY_PARAM_RATE 150.
        api.speak(sampleId, 1, 1, 1.5);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.getSpokenTextList().isEmpty()); // the engine has not started yet
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Once onInit reports success, both paragraphs are queued together.
        assertEquals(Arrays.asList("老人话不多，只说这山里四季分明，住久了，连钟表都用不上。", "林远笑着点头，心里却想，自己到底能住多久呢。"),
                tts.getSpokenTextList());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Progress calls reach the page only when their main-looper tasks run.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("App.ttsProgress(1,1)"));
        shadowOf(Looper.getMainLooper()).runOneTask(); // the engine starts paragraph 2, then reports 1 done
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("App.ttsProgress(1,0)"));
        idle();
        // App.ttsEnd() follows once the queue has been spoken.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("App.ttsEnd()"));

        api.speak(sampleId, 0, 0, 1.0);
        api.stopSpeak();
        // Stopping halts the engine and also tells the page App.ttsEnd().
        assertTrue(tts.isStopped());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("App.ttsEnd()"));
    }

    @Test
    public void readingAndListeningTimeIsCounted() throws Exception {
        api.openReader(sampleId);
        advance(5000);
        api.speak(sampleId, 0, 0, 1.0);
        advance(3000);
        api.stopSpeak();
        advance(2000);
        controller.pause();
        advance(100000);
        controller.resume();
        advance(1000);
        api.closeReader();
        api.openReader(sampleId); // shorter than a second: nothing
        advance(900);
        api.closeReader();

        JSONObject book = new JSONObject(api.getBookStats(sampleId));
        // 5 s + 2 s + 1 s = 8 s of reading: the 3 s of speech count only as listening, the 100 s
        // while paused count nowhere, and the 0.9 s session adds nothing.
        assertEquals(8, book.getInt("todayRead"));
        assertEquals(8, book.getInt("totalRead"));
        assertEquals(3, book.getInt("totalListen"));
        JSONObject global = new JSONObject(api.getGlobalStats());
        assertEquals(8, global.getInt("grandRead"));
        assertEquals(3, global.getInt("grandListen"));
        assertEquals("Shanju Xiaoji", global.getJSONArray("books").getJSONObject(0).getString("name"));
        JSONArray week = global.getJSONArray("week");
        assertEquals(7, week.length());
        // Index 6 of the week is today, and index 5 is the day before.
        assertEquals(8, week.getJSONObject(6).getInt("read"));
        assertEquals(0, week.getJSONObject(5).getInt("read"));
    }

    @Test
    public void pageSettingsAndStatusBar() {
        // An unset preference reads as "".
        assertEquals("", api.getPref("fontSize"));
        api.setPref("fontSize", "20");
        assertEquals("20", api.getPref("fontSize"));

        api.setStatusBar("#faf9f6", true);
        // "#faf9f6" becomes the opaque colour 0xFFFAF9F6, and true asks for dark status icons.
        assertEquals(0xFFFAF9F6, activity.getWindow().getStatusBarColor());
        View decor = activity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        api.setStatusBar("#1c1c1e", false);
        assertEquals(0xFF1C1C1E, activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // An unparsable colour leaves the previous one in place.
        api.setStatusBar("not a colour", true);
        assertEquals(0xFF1C1C1E, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void backKeyAsksThePage() {
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("App.onBackPressed()"));
        // When the page says it handled the key within 120 ms, the activity stays open; with no
        // answer it finishes once that time has passed.
        api.setBackHandled(true);
        advance(120);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        advance(120);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toastAndLog() {
        api.toast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        api.log("page error");
        // Page log lines go to Logcat under the tag ReaderJS.
        assertEquals("page error", ShadowLog.getLogsForTag("ReaderJS").get(0).msg);
    }

    /**
     * Starts the picker through the bridge, answers it, and returns the new id parsed from the
     * object in the page's onFilePicked({...}) call.
     */
    private String importTxt(byte[] text) throws Exception {
        api.pickFile();
        // peek leaves the request in place for answerPicker to take.
        ShadowActivity.IntentForResult pick = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        answerPicker(text);
        String js = awaitJs("onFilePicked({");
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)).getString("id");
    }

    private void answerPicker(byte[] data) {
        // nanoTime makes each URI distinct, so repeated answers in one test don't share a
        // registered stream.
        Uri uri = Uri.parse("content://picked/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private JSONArray shelf() throws Exception {
        return new JSONArray(api.listBooks());
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String awaitJs(String part) throws InterruptedException {
        // String.valueOf turns a null script into "null", so contains can run before any script
        // has been evaluated.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(part));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Work that MainActivity runs on its own threads reaches the UI thread through the main looper. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before the final assert.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
