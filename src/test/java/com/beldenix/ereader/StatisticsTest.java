/*
 * Drives the app under Robolectric to follow reading time from the reader to the chart.
 * ReadBookTest.openNewBook brings up a book, and the reader's tracker is then picked up through
 * the static ReadFragment.statistics. Its minutes grow only as the paused main looper's clock is
 * advanced, not with real time. The first test checks that leaving the reader writes
 * db/Statistics.xml, that a new start loads the count, and that the Statistics screen writes
 * www/data.js. The second test checks that stopped time is skipped.
 */
package com.beldenix.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beldenix.ereader.fragments.ReadFragment;
import com.beldenix.ereader.read.ReadBookTest;
import com.beldenix.statistics.ActionBarHider;
import com.beldenix.statistics.ReadingStatisticsTracker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The reader's minutes are counted into the month, saved, loaded at start and drawn on the Statistics screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // My Library draws the book's cover file
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.beldenix.statistics")
public class StatisticsTest
{
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Gives an empty string for a missing file, so the polling lambdas can call it before the file
	 * is written and simply see no match.
	 */
	static String read(File file) throws Exception
	{
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void readingMinutesAreSavedLoadedAndDrawn() throws Exception
	{
		// a book open in the reader: its tracker counts 5 minutes on the faked clock
		ReadBookTest.openNewBook();
		// The tracker only exists once the reader has opened the book, so it is awaited before
		// being read.
		AppRunner.waitFor(() -> ReadFragment.statistics != null, 60000);
		ReadingStatisticsTracker tracker = ReadFragment.statistics;
		// Each poll moves the main looper's clock 10 seconds on, so about 30 polls reach 5 minutes
		// without waiting in real time.
		AppRunner.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); return tracker.getMinutes() >= 5; }, 20000);

		// leaving the reader through the app menu saves them
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.MY_LIBRARY.getNumericType(), 0);
		File saved = new File(app.getFilesDir(), "db/Statistics.xml");
		// A read failure becomes false, so the wait retries instead of failing the test.
		AppRunner.waitFor(() -> { try { return read(saved).contains("minutes=\"5\""); } catch(Exception e){ return false; } }, 10000);

		// the next start loads them into this month
		AppRunner.start(null);
		// Calendar.MONTH is zero-based, which matches the index into the list of twelve monthly
		// entries.
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR), Global.yearlyReadingStatistics.get(0).getYear());
		assertEquals(5, Global.yearlyReadingStatistics.get(0).getMonthlyReadingStatisticsList().get(now.get(Calendar.MONTH)).getMinutes());

		// the Statistics screen writes the months' labels and minutes into www/data.js and loads the page
		Global.appMenuList.performItemClick(null, Global.FRAGMENTS.STATISTICS.getNumericType(), 0);
		AppRunner.waitFor(() -> Global.statisticsWebView != null && shadowOf(Global.statisticsWebView).getLastLoadDataWithBaseURL() != null, 10000);
		String data = read(new File(app.getFilesDir(), "www/data.js"));
		// Builds the expected minutes array. With MONTH 2 it reads [0,0,5,0,0,0,0,0,0,0,0,0, and
		// the closing bracket is added in the assertion below.
		StringBuilder minutes = new StringBuilder();
		for(int m = 0; m < 12; m++){
			minutes.append(m == 0 ? "[" : ",").append(m == now.get(Calendar.MONTH) ? 5 : 0);
		}
		assertTrue(data, data.contains("var labels = [\"" + app.getResources().getStringArray(R.array.months)[0] + "\", "));
		assertTrue(data, data.contains("label : \"" + now.get(Calendar.YEAR) + "\"") && data.contains("data : " + minutes + "]"));
		String page = shadowOf(Global.statisticsWebView).getLastLoadDataWithBaseURL().data;
		// The page must draw on a canvas, pull in data.js and have its [screen-width] placeholder
		// filled in.
		assertTrue(page.contains("<canvas") && page.contains("data.js") && !page.contains("[screen-width]"));
		assertTrue(shadowOf(Global.statisticsWebView).getJavascriptInterface("Android") instanceof ActionBarHider);
	}

	@Test
	public void stoppedAndRestartedTrackerCountsEachSessionOnce() throws Exception
	{
		ReadBookTest.openNewBook();
		AppRunner.waitFor(() -> ReadFragment.statistics != null, 60000);
		ReadingStatisticsTracker tracker = ReadFragment.statistics;
		// Worked count: 5 minutes running, then 5 stopped minutes that add nothing, then 3 more
		// after the restart give 8, so neither session is counted twice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		tracker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(5, tracker.getMinutes());
		tracker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(8, tracker.getMinutes());
	}
}
