/*
 * Keeps running totals of reading and listening seconds in the "reader_stats" preferences and
 * builds JSON summaries from them. addSeconds raises three counters in one edit: the book's count
 * for today, the book's overall total and the global total. bookStatsJson reads one book's today
 * and total values. globalStatsJson combines the global totals, per-book stats for a given list
 * and a seven-day series. The seven-day series is built by parsing the day keys back out of the
 * stored entries. Day strings come from the default time zone.
 */
package com.melbenia.modu;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读/听书统计：按天、按书、总计累计秒数。数据存于 SharedPreferences。
 * 键设计：d_{bookId}_{yyyyMMdd}_read/_listen（当日秒数），
 *        t_{bookId}_read/_listen（全部秒数），grand_read/_listen（全局秒数）。
 */
public class StatsManager {

    private final SharedPreferences mPrefs;
    /**
     * Locale.US keeps the digits ASCII, so day strings always have eight characters; weekJson's
     * substrings rely on this.
     */
    private final SimpleDateFormat mDayFmt = new SimpleDateFormat("yyyyMMdd", Locale.US);

    public StatsManager(Context ctx) {
        mPrefs = ctx.getApplicationContext()
                .getSharedPreferences("reader_stats", Context.MODE_PRIVATE);
    }

    /** listen: true 记为听书，false 记为阅读 */
    public void addSeconds(String bookId, boolean listen, int seconds) {
        // Zero or negative amounts are dropped, so counters only grow.
        if (bookId == null || seconds <= 0) return;
        String day = mDayFmt.format(new Date());
        String kind = listen ? "_listen" : "_read";
        String keyDay = "d_" + bookId + "_" + day + kind;
        String keyTotal = "t_" + bookId + kind;
        String keyGrand = "grand" + kind;

        SharedPreferences.Editor e = mPrefs.edit();
        // Each counter is read and then written back with the added amount; a missing key starts
        // at 0.
        e.putInt(keyDay, mPrefs.getInt(keyDay, 0) + seconds);
        e.putInt(keyTotal, mPrefs.getInt(keyTotal, 0) + seconds);
        e.putInt(keyGrand, mPrefs.getInt(keyGrand, 0) + seconds);
        e.apply();
    }

    /** 单本书统计：今日/累计 阅读/听书（秒） */
    public JSONObject bookStatsJson(String bookId) {
        JSONObject o = new JSONObject();
        String day = mDayFmt.format(new Date());
        try {
            o.put("todayRead", mPrefs.getInt("d_" + bookId + "_" + day + "_read", 0));
            o.put("todayListen", mPrefs.getInt("d_" + bookId + "_" + day + "_listen", 0));
            o.put("totalRead", mPrefs.getInt("t_" + bookId + "_read", 0));
            o.put("totalListen", mPrefs.getInt("t_" + bookId + "_listen", 0));
        } catch (Exception ignored) {}
        return o;
    }

    /** 全局统计：累计 阅读/听书 + 各书累计 + 最近 7 天每天 阅读/听书 */
    public JSONObject globalStatsJson(List<BookManager.Book> books) {
        JSONObject root = new JSONObject();
        try {
            root.put("grandRead", mPrefs.getInt("grand_read", 0));
            root.put("grandListen", mPrefs.getInt("grand_listen", 0));

            JSONArray ba = new JSONArray();
            for (int i = 0; i < books.size(); i++) {
                BookManager.Book b = books.get(i);
                // Each book reuses bookStatsJson, so it carries todayRead, todayListen, totalRead
                // and totalListen, with id and name added.
                JSONObject so = bookStatsJson(b.id);
                so.put("id", b.id);
                so.put("name", b.name);
                ba.put(so);
            }
            root.put("books", ba);

            // 最近 7 天：从 d_ 键解析日期聚合阅读/听书
            root.put("week", weekJson());
        } catch (Exception ignored) {}
        return root;
    }

    /**
     * Builds seven day objects in the order given by weekDates, and rescans every stored entry for
     * each day. A key splits at its last underscore into the kind and a middle part; the middle
     * part's last underscore gives the day. So in "d_a_b_DAY_read" the kind is "read" and the day
     * is "DAY", even though the book id contains an underscore.
     */
    private JSONArray weekJson() {
        JSONArray arr = new JSONArray();
        List<String> days = weekDates();
        Map<String, ?> all = mPrefs.getAll();
        for (int i = 0; i < days.size(); i++) {
            String d = days.get(i);
            int read = 0, listen = 0;
            for (Map.Entry<String, ?> en : all.entrySet()) {
                String k = en.getKey();
                if (!k.startsWith("d_")) continue;
                int us = k.lastIndexOf('_');
                if (us < 0) continue;
                String kind = k.substring(us + 1); // read / listen
                String mid = k.substring(2, us);
                int us2 = mid.lastIndexOf('_');
                if (us2 < 0) continue;
                String ds = mid.substring(us2 + 1);
                if (!ds.equals(d)) continue;
                Object v = en.getValue();
                // Only Integer values are counted; an entry with another value type is skipped.
                if (!(v instanceof Integer)) continue;
                int val = (Integer) v;
                if ("read".equals(kind)) read += val;
                else if ("listen".equals(kind)) listen += val;
            }
            JSONObject o = new JSONObject();
            try {
                // The label is taken from positions 4 to 8 of yyyyMMdd, giving "MM-dd".
                o.put("date", d.substring(4, 6) + "-" + d.substring(6, 8));
                o.put("read", read);
                o.put("listen", listen);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        return arr;
    }

    /**
     * Goes from i = 6 down to 0, so the first element is six days ago and the last is today.
     * Cloning leaves the base calendar unchanged, and adding DAY_OF_YEAR rolls across month and
     * year boundaries.
     */
    private List<String> weekDates() {
        List<String> list = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        for (int i = 6; i >= 0; i--) {
            Calendar cc = (Calendar) c.clone();
            cc.add(Calendar.DAY_OF_YEAR, -i);
            list.add(mDayFmt.format(cc.getTime()));
        }
        return list;
    }
}
