/*
 * Persists ad-related state in one private SharedPreferences file: unit IDs for three ad formats,
 * lifetime and per-day impression counters, and two timestamps that drive one-off first-day and
 * next-day checks. Every accessor reopens the file through getSharedPreferences and writes with
 * apply(), which queues the write asynchronously instead of committing it before returning. Call
 * refreshDate before reading the per-day counters so they cover only the current calendar day; it
 * zeroes them whenever the stored day string differs from today's. Date strings are produced and
 * parsed by several SimpleDateFormat instances, some of them held per thread.
 */
package com.priletec.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AdsPrefers {
    /**
     * Key holding the full timestamp of the first onFirstDayEvent call; it is written only when
     * absent.
     */
    private static final String FIRST_AD_IMPRESSION_TIME = "FIRST_AD_IMPRESSION_TIME";
    /**
     * Key holding the timestamp of the first onRetentionEvent call; it is never overwritten
     * afterwards, so the next-day check always compares against that first call.
     */
    private static final String RT_AD_IMPRESSION_TIME = "RT_AD_IMPRESSION_TIME";
    /**
     * Key that onRetentionEvent sets to 1 once it has reported a next-day event; nothing in this
     * class sets it back to 0.
     */
    private static final String RT_AD_IMPRESSION_COUNT = "RT_AD_IMPRESSION_COUNT";
    private static String USER_PROPERTY_FILE = "KKADS_User_property";
    /**
     * Per-thread day parser, created lazily by getDateFormat, because a SimpleDateFormat keeps
     * mutable state and must not be shared between threads.
     */
    private static ThreadLocal<SimpleDateFormat> DateLocal = new ThreadLocal<SimpleDateFormat>();
    public static final String AD_COUNTRY = "ad_country";
    public static final String AD_REVENUE = "ad_revenue";
    public static final String AD_NETWORK = "ad_network";
    public static final String AD_CURRENCY = "ad_currency";
    public static final String AD_FORMAT = "ad_format";
    public static final String AD_NETWORK_ID = "ad_network_id";
    public static final String AD_PRECISION = "ad_precision";
    public static final String AD_TYPE = "ad_type";
    public static final String AD_USER_SOURCE = "ad_user_source";
    public static final String AD_IDFA = "ad_idfa";
    public static final String AD_IM = "AD_IM";

    public static final String AD_PLACEMENT_NAME = "ad_placement";
    public static final String AD_ITEM_NAME = "ad_item_name";

    public static final String AD_BANNER_ID = "AD_BANNER_ID";
    public static final String AD_INTERSTITIAL_ID = "AD_INTERSTITIAL_ID";
    public static final String AD_REWARD_ID = "AD_REWARD_ID";

    public static final String AD_LAST_DATE = "AD_LAST_DATE";
    public static final String AD_ALL_IN = "AD_ALL_IN";
    public static final String AD_ALL_RE = "AD_ALL_RE";
    public static final String AD_ALL_BA = "AD_ALL_BA";

    public static final String AD_DAY_IN = "AD_DAY_IN";
    public static final String AD_DAY_RE = "AD_DAY_RE";
    public static final String AD_DAY_BANNER = "AD_DAY_BANNER";

    /**
     * Goes through the application context, so the same file is opened whichever Activity or
     * Service context is passed in.
     */
    private static SharedPreferences getSharedPreferences(Context paramContext) {
        return paramContext.getApplicationContext().getSharedPreferences(USER_PROPERTY_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Compares today's "yyyy-MM-dd" string with the stored one. On the very first call the stored
     * value is "", so it resets the already-zero interstitial and reward daily counters and
     * records today. Further calls on the same day do nothing.
     */
    public static void refreshDate(final Context paramContext) {
         if (!getCurrentDate().equals(getLastDate(paramContext))) { //如果日期不一样，就清零日次数
             resetInterstitialImpressionInDay(paramContext);
             resetRewardVideoImpressionInDay(paramContext);
            // Recording the day after the resets keeps later calls on the same day from zeroing
            // counts added since.
            getSharedPreferences(paramContext).edit().putString(AD_LAST_DATE, getCurrentDate()).apply();
         }
    }

    public static void setAdBannerId(final Context paramContext, final String adBannerId) {
        getSharedPreferences(paramContext).edit().putString(AD_BANNER_ID, adBannerId).apply();
    }

    public static String getAdBannerId(final Context paramContext) {
        // Returns "" rather than null when no ID has been saved.
        return getSharedPreferences(paramContext).getString(AD_BANNER_ID, "");
    }

    public static void setAdInterstitialId(final Context paramContext, final String adInterstitialId) {
        getSharedPreferences(paramContext).edit().putString(AD_INTERSTITIAL_ID, adInterstitialId).apply();
    }

    public static String getAdInterstitialId(final Context paramContext) {
        return getSharedPreferences(paramContext).getString(AD_INTERSTITIAL_ID, "");
    }

    public static void setAdRewardId(final Context paramContext, final String adRewardId) {
        getSharedPreferences(paramContext).edit().putString(AD_REWARD_ID, adRewardId).apply();
    }

    public static String getAdRewardId(final Context paramContext) {
        return getSharedPreferences(paramContext).getString(AD_REWARD_ID, "");
    }

    /**
     * Reads any string key from the same file. A key stored as an int, such as AD_DAY_IN, makes
     * SharedPreferences.getString throw ClassCastException.
     */
    public static String getStringByKey(final Context paramContext, final String key) {
        return getSharedPreferences(paramContext).getString(key, "");
    }

    public static String getLastDate(final Context paramContext) {
        return getSharedPreferences(paramContext).getString(AD_LAST_DATE, "");
    }

    /**
     * Uses the device's default locale and time zone, so the day changes at local midnight.
     */
    private static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Read-increment-write of the lifetime interstitial count: with 4 stored, it writes 5. An
     * absent key counts as 0, so the first call writes 1.
     */
    public static void addInterstitialImpressionTimes(final Context paramContext) {
        final int n = getInterstitialImpressionTimes(paramContext) + 1;
        getSharedPreferences(paramContext).edit().putInt(AD_ALL_IN, n).apply();
    }

    public static int getInterstitialImpressionTimes(final Context paramContext) {
        return getSharedPreferences(paramContext).getInt(AD_ALL_IN, 0);
    }

    public static void addRewardVideoImpressionTimes(final Context paramContext) {
        final int n = getRewardVideoImpressionTimes(paramContext) + 1;
        getSharedPreferences(paramContext).edit().putInt(AD_ALL_RE, n).apply();
    }

    public static int getRewardVideoImpressionTimes(final Context paramContext) {
        return getSharedPreferences(paramContext).getInt(AD_ALL_RE, 0);
    }

    public static void addBannerImpressionTimes(final Context paramContext) {
        final int n = getBannerImpressionTimes(paramContext) + 1;
        getSharedPreferences(paramContext).edit().putInt(AD_ALL_BA, n).apply();
    }

    public static int getBannerImpressionTimes(final Context paramContext) {
        return getSharedPreferences(paramContext).getInt(AD_ALL_BA, 0);
    }

    /**
     * Daily count that refreshDate zeroes on its first call of a new day; it means "today" only
     * once refreshDate has run today.
     */
    public static void addInterstitialImpressionInDay(final Context paramContext) {
        final int n = getInterstitialImpressionInDay(paramContext) + 1;
        getSharedPreferences(paramContext).edit().putInt(AD_DAY_IN, n).apply();
    }

    private static void resetInterstitialImpressionInDay(final Context paramContext) {
        getSharedPreferences(paramContext).edit().putInt(AD_DAY_IN, 0).apply();
    }

    public static int getInterstitialImpressionInDay(final Context paramContext) {
        return getSharedPreferences(paramContext).getInt(AD_DAY_IN, 0);
    }

    public static void addRewardVideoImpressionInDay(final Context paramContext) {
        final int n = getRewardVideoImpressionInDay(paramContext) + 1;
        getSharedPreferences(paramContext).edit().putInt(AD_DAY_RE, n).apply();
    }

    private static void resetRewardVideoImpressionInDay(final Context paramContext) {
        getSharedPreferences(paramContext).edit().putInt(AD_DAY_RE, 0).apply();
    }

    public static int getRewardVideoImpressionInDay(final Context paramContext) {
        return getSharedPreferences(paramContext).getInt(AD_DAY_RE, 0);
    }


    /**
     * The first call stores the current timestamp and returns false. A later call returns true
     * only if the stored day is the calendar day before today and the flag is still 0, and then it
     * sets the flag. While the flag stays set, no further call returns true. Any other day, or
     * text that fails to parse, gives false.
     */
    public static boolean onRetentionEvent(Context context) {
        String date = getSharedPreferences(context).getString(RT_AD_IMPRESSION_TIME, "");
        if (TextUtils.isEmpty(date)) {
            setRetentionDate(context);
            return false;
        } else {
            try {
                boolean isYesterday = isYesterday(date);
                // Because the stored time is never refreshed, every call from the second day after
                // the first call onward fails this test and returns false.
                if (isYesterday && getSharedPreferences(context).getInt(RT_AD_IMPRESSION_COUNT, 0) == 0) {
                    getSharedPreferences(context).edit().putInt(RT_AD_IMPRESSION_COUNT, 1).apply();
                    return true;
                }
            } catch (ParseException e) {

            }
        }

        return false;
    }

    /**
     * Returns true on the first call, which records the timestamp, and on every later call made on
     * that same calendar day. From the next day on, or if the stored text no longer parses with
     * the full timestamp pattern, it returns false. The method is package-private.
     */
    static boolean onFirstDayEvent(Context context) {
        String date = getSharedPreferences(context).getString(FIRST_AD_IMPRESSION_TIME, "");
        if (TextUtils.isEmpty(date)) {
            setFirstCurrentDate(context);
            return true;
        } else {
            Date storedDate = toDate(date);
            Date curDate = new Date();
            if (storedDate != null) {
                // Comparing formatted day strings ignores the time of day, so 09:00 and 23:59 on
                // the same day match.
                String today = dayFormat.get().format(curDate);
                String storedDay = dayFormat.get().format(storedDate);
                return today.equals(storedDay);
            }
        }
        return false;
    }

    private static void setRetentionDate(Context context) {
        getSharedPreferences(context).edit().putString(RT_AD_IMPRESSION_TIME, getStringDate()).apply();
    }

    private static void setFirstCurrentDate(Context context) {
        getSharedPreferences(context).edit().putString(FIRST_AD_IMPRESSION_TIME, getStringDate()).apply();
    }

    /**
     * The stored text is "yyyy-MM-dd HH:mm:ss", but DateFormat.parse(String) reads only the
     * leading "yyyy-MM-dd" and ignores the rest, so only the day counts. Example: a stored day 40
     * of a year is shifted to day 41 below, and the result is true only when today is day 41 of
     * that same year.
     */
    private static boolean isYesterday(String date) throws ParseException {
        //取时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        //取时间
        Calendar newCalendar = Calendar.getInstance();
        //用昨天的时间跟就今天的时间比
        Date dateOld = getDateFormat().parse(date);
        if (dateOld == null) {
            return false;
        }
        newCalendar.setTime(dateOld);
        // The day after the stored one, so that 31 December is yesterday on 1 January.
        newCalendar.add(Calendar.DAY_OF_YEAR, 1);
        //对比年份
        int yearDiff = newCalendar.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
        // If the shifted day falls in a different year from today, the stored day is not
        // yesterday, and the result is false.
        if (yearDiff == 0) {
            //对比天数
            int dayDiff = newCalendar.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR);
            //  0 说明是昨天
            return (dayDiff == 0);
        }
        return false;
    }

    /**
     * A string that does not parse with the full timestamp pattern is treated as today.
     */
    private static boolean isToday(String date) {
        Date storedDate = toDate(date);
        if (storedDate == null) {
            return true;
        }
        Calendar curCal = Calendar.getInstance();
        String today = dayFormat.get().format(curCal.getTime());
        String storedDay = dayFormat.get().format(storedDate);
        return today.equals(storedDay);
    }

    /**
     * Creates this thread's formatter on first use. Locale.CHINA fixes the locale instead of
     * following the device setting.
     */
    private static SimpleDateFormat getDateFormat() {
        if (null == DateLocal.get()) {
            DateLocal.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return DateLocal.get();
    }

    @SuppressLint("SimpleDateFormat")
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    @SuppressLint("SimpleDateFormat")
    private static final ThreadLocal<SimpleDateFormat> dayFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    /**
     * Returns null instead of throwing when the text does not start with a full "yyyy-MM-dd
     * HH:mm:ss" timestamp, for example a bare "yyyy-MM-dd" day string.
     */
    private static Date toDate(String str) {
        try {
            return dateFormat.get().parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(currentTime);
    }
}
