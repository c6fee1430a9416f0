/*
 * Checks AdsPrefers against Robolectric's application context: ad unit ids read back as stored,
 * lifetime and per-day impression counters add up, a new date zeroes only the per-day counters,
 * and the retention and first-day checks decide by calendar day. Values that earlier runs would
 * have left are written straight into the preference file, so tests can plant old dates without
 * going through AdsPrefers.
 */
package com.priletec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AdsPrefersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes a stored value as the game's earlier runs would have left it. */
    private void store(String key, String value) {
        // commit writes synchronously, so the planted value is in place before the next AdsPrefers
        // call reads it.
        context.getSharedPreferences("KKADS_User_property", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static String daysAgo(int days, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // Subtracting from DAY_OF_YEAR rolls across month and year ends, so one day back from the
        // first of a month gives the last day of the previous month.
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    @Test
    public void adUnitIdsAreStored() {
        AdsPrefers.setAdBannerId(context, "banner-1");
        AdsPrefers.setAdInterstitialId(context, "inter-1");
        AdsPrefers.setAdRewardId(context, "reward-1");
        assertEquals("banner-1", AdsPrefers.getAdBannerId(context));
        assertEquals("inter-1", AdsPrefers.getAdInterstitialId(context));
        assertEquals("reward-1", AdsPrefers.getAdRewardId(context));
        assertEquals("reward-1", AdsPrefers.getStringByKey(context, AdsPrefers.AD_REWARD_ID));
    }

    @Test
    public void lifetimeCountsAdd() {
        AdsPrefers.addInterstitialImpressionTimes(context);
        AdsPrefers.addInterstitialImpressionTimes(context);
        AdsPrefers.addRewardVideoImpressionTimes(context);
        AdsPrefers.addBannerImpressionTimes(context);
        assertEquals(2, AdsPrefers.getInterstitialImpressionTimes(context));
        assertEquals(1, AdsPrefers.getRewardVideoImpressionTimes(context));
        assertEquals(1, AdsPrefers.getBannerImpressionTimes(context));
    }

    @Test
    public void dayCountsAddAndKeepWithinTheDay() {
        AdsPrefers.refreshDate(context);
        assertEquals(daysAgo(0, "yyyy-MM-dd"), AdsPrefers.getLastDate(context));
        AdsPrefers.addInterstitialImpressionInDay(context);
        AdsPrefers.addRewardVideoImpressionInDay(context);
        AdsPrefers.addRewardVideoImpressionInDay(context);
        // A second refresh on the same date must leave the counts at 1 and 2.
        AdsPrefers.refreshDate(context);
        assertEquals(1, AdsPrefers.getInterstitialImpressionInDay(context));
        assertEquals(2, AdsPrefers.getRewardVideoImpressionInDay(context));
    }

    @Test
    public void newDateZeroesDayCountsButNotLifetimeCounts() {
        AdsPrefers.addInterstitialImpressionTimes(context);
        AdsPrefers.addInterstitialImpressionInDay(context);
        AdsPrefers.addRewardVideoImpressionInDay(context);
        // Backdating the stored last date by one day is what makes the next refreshDate see a new
        // day.
        store(AdsPrefers.AD_LAST_DATE, daysAgo(1, "yyyy-MM-dd"));
        AdsPrefers.refreshDate(context);
        assertEquals(0, AdsPrefers.getInterstitialImpressionInDay(context));
        assertEquals(0, AdsPrefers.getRewardVideoImpressionInDay(context));
        assertEquals(1, AdsPrefers.getInterstitialImpressionTimes(context));
        assertEquals(daysAgo(0, "yyyy-MM-dd"), AdsPrefers.getLastDate(context));
    }

    /** The clock, which AdsPrefers reads through System.currentTimeMillis, is set to 1 January. */
    @Test
    @Config(instrumentedPackages = "com.priletec.ads")
    public void retentionFiresOnceOnTheNextDay() throws Exception {
        // With no stored impression time the check is false.
        assertFalse(AdsPrefers.onRetentionEvent(context));
        store("RT_AD_IMPRESSION_TIME", "2026-12-31 23:00:00");
        // The stored time is only nine hours before this clock but falls on the previous calendar
        // day, so the first call is true and the repeat is false. Setting the clock reaches
        // AdsPrefers only because the Config annotation instruments its package.
        SystemClock.setCurrentTimeMillis(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-01-01 08:00").getTime());
        assertTrue(AdsPrefers.onRetentionEvent(context));
        assertFalse(AdsPrefers.onRetentionEvent(context));
    }

    @Test
    public void retentionIsFalseOnTheSameDayAndForOlderDays() {
        assertFalse(AdsPrefers.onRetentionEvent(context));
        assertFalse(AdsPrefers.onRetentionEvent(context));
        // Two days back is not the next day, so the check stays false.
        store("RT_AD_IMPRESSION_TIME", daysAgo(2, "yyyy-MM-dd HH:mm:ss"));
        assertFalse(AdsPrefers.onRetentionEvent(context));
    }

    @Test
    public void firstDayHoldsForTheWholeFirstDay() {
        // With nothing stored, the first day holds on repeated calls.
        assertTrue(AdsPrefers.onFirstDayEvent(context));
        assertTrue(AdsPrefers.onFirstDayEvent(context));
    }

    @Test
    public void firstDayIsFalseForAnEarlierDayOrAnUnreadableValue() {
        store("FIRST_AD_IMPRESSION_TIME", daysAgo(1, "yyyy-MM-dd HH:mm:ss"));
        assertFalse(AdsPrefers.onFirstDayEvent(context));
        // A value with a date but no time does not fit the full pattern, and the check returns
        // false for it.
        store("FIRST_AD_IMPRESSION_TIME", daysAgo(0, "yyyy-MM-dd"));
        assertFalse(AdsPrefers.onFirstDayEvent(context));
    }
}
