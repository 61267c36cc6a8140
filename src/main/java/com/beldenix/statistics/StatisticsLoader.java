/*
 * Builds the reading-statistics chart page and shows it in the statistics WebView.
 * LoadStatisticsInView runs LoadTask on the thread pool. buildStatisticsPage writes www/data.js
 * with month labels and one dataset per year from Global.yearlyReadingStatistics, then fills the
 * screen-size placeholders in the template. LoadPage hands the result to a thread that posts the
 * load to the UI thread. The page is loaded only if, at that moment, the WebView exists and the
 * statistics fragment is current.
 */
package com.beldenix.statistics;

import android.os.AsyncTask;
import android.os.Build;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;

import java.util.ArrayList;
import java.util.Calendar;

public class StatisticsLoader {
	
	/**
	 * Shared by every load, so its color index carries over between loads; each dataset takes the
	 * next color in turn.
	 */
	ColorsArray colors;
	
	class LoadTask extends AsyncTask<String, Integer, Void> {
		
		class PageLoaderThread extends Thread {
			
			LoadTask loadTask;
			String page;
			
			class UiLoadRunnable implements Runnable {
				PageLoaderThread thread;
				
				UiLoadRunnable(PageLoaderThread thread) {
					this.thread = thread;
				}
				
				/**
				 * Checked on the UI thread at load time, so a user who has left the statistics
				 * screen meanwhile gets no reload.
				 */
				public void run() {
					if(thread.loadTask.isStatisticsVisible(thread.page))
						Global.statisticsWebView.loadDataWithBaseURL(Global.baseUrl, thread.page, "text/html", "utf-8", null);
				}
			}
			
			PageLoaderThread(LoadTask loadTask, String page) {

				this.loadTask = loadTask;
				this.page = page;
			}
			
			@Override
			public void run() {
				try {
					Global.activity.runOnUiThread(new UiLoadRunnable(this));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
		
		public void LoadPage(String page) {
			try {
				PageLoaderThread thread = new PageLoaderThread(this, page);
				thread.start();
			} catch (Exception e) {e.printStackTrace();}
		}
		
		boolean isStatisticsVisible(String page) {
			if (Global.statisticsWebView != null && Global.CurrentFragmentNb == Global.FRAGMENTS.STATISTICS.getNumericType()) {
				return true;
			} else {
				return false;
			}
		}
		
		String buildStatisticsPage(String templateText) {
			String filteredText = "";
			try {
				final StatisticsDatasetList list = new StatisticsDatasetList();
				
				// With no stored years, a single all-zero dataset for the current year keeps the
				// chart non-empty.
				if (Global.yearlyReadingStatistics!=null && Global.yearlyReadingStatistics.size()!=0) {
					for (int i=0; i<Global.yearlyReadingStatistics.size(); i++) {
						final String label = Integer.toString(Global.yearlyReadingStatistics.get(i).getYear());

						final MinutesPerMonthList minutes   = Global.yearlyReadingStatistics.get(i).getMonthlyReadingStatisticsList();
						final String myColor = colors.getColor();
						list.add(new DatasetEntry(label, myColor, minutes));
					}
				} else {
					final Calendar cal = Calendar.getInstance();
					final MinutesPerMonthList minutes = new MinutesPerMonthList();
					for (int m=0; m<12; m++) {
						minutes.add(new MonthMinutes(m+1, 0));
					}
					list.add(new DatasetEntry(Integer.toString(cal.get(Calendar.YEAR)), colors.getColor(), minutes));
				}
			
				String data = "";
				final String LabelsString = new MonthsList(Global.activity.getResources().getStringArray(R.array.months)).toString();
				data += "var labels = "+LabelsString+";\n\n";
				data += "var datasets = \n"+list.toString()+";\n\n";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					data += "var animationSteps=10";
				else
					data += "var animationSteps=1";
				// Labels and datasets go into this separate file; the template text itself only
				// receives the size values.
				Global.writeFile("www/data.js", data);

				
				// The placeholders get the screen size minus 16, e.g. a width of 1080 becomes
				// 1064.
				final String width = Integer.toString(Global.app.screen.width-16);
				final String height= Integer.toString(Global.app.screen.height-16);

				filteredText = templateText.replace("[screen-width]", width);
				filteredText = filteredText.replace("[screen-height]", height);
			} catch (Exception e) { e.printStackTrace(); }
			// On any failure returns the empty string, which doInBackground still passes to
			// LoadPage.
			return filteredText;
		}
	
		protected Void doInBackground(String... params) {
			try {
				final String statisticsPage = buildStatisticsPage(Global.statisticsTemplate);
				LoadPage(statisticsPage);
			} catch (Exception e) {e.printStackTrace();}
				
			return null;
		}
	
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	
	public StatisticsLoader() {
		colors = new ColorsArray();
		colors.add("151,187,205");
		colors.add("220,220,220");
	}
	
	public void LoadStatisticsInView() {		
		new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	class ColorsArray extends ArrayList<String> {
		
		private static final long serialVersionUID = 1L;
		
		private int index = 0;
		
		/**
		 * Round-robin: the index wraps once it reaches size, so the two colors come out first,
		 * second, first and so on; an empty list gives an empty string.
		 */
		public String getColor() {
			String rv = "";
			if (this.size()!=0) {
				if (index==this.size())
					index = 0;
				rv = this.get(index++);
			}
			return rv;
		}
		
	}
	
	class MonthsList extends ArrayList<String> {
		
		private static final long serialVersionUID = 1L;
		
		public MonthsList(String[] ar) {
			super();
			for (int i=0; i<ar.length; i++)
				this.add(ar[i]);
		}
		
		/**
		 * Turns ArrayList's [A, B] into ["A", "B"] by quoting around each ", " separator and
		 * inside the brackets; an empty list gives an empty string rather than [].
		 */
		public String toString() {
			String str = "";
			if (this.size()!=0) {
				str = super.toString().replaceAll(", ", "\", \"");
				str = str.replace("[", "[\"");
				str = str.replace("]", "\"]");
			}
			return str;
		}
	}
	
	class StatisticsDatasetList extends ArrayList<DatasetEntry> {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Joins entries with a comma and newline between them, dropping the leading separator the
		 * same way MinutesPerMonthList does.
		 */
		public String toString() {
			String str = "";
			str += "[\n"; 
			if (this.size()!=0) {
				for (int i=0; i<this.size(); i++)
					str += ",\n" + this.get(i).toString();			
			}
			str += "\n];\n\n";
			return str.replaceFirst(",\n", "");
		}
	}
	
	/**
	 * One chart series; color is an "r,g,b" triple wrapped in rgba with alpha 0.2 for fill and 1
	 * for lines, e.g. "151,187,205" gives rgba(151,187,205,0.2).
	 */
	private class DatasetEntry {
		
		String label;
		String fillColor,
			 strokeColor,
			 pointColor,
			 pointStrokeColor,
			 pointHighlightFill,
			 pointHighlightStroke;
		MinutesPerMonthList monthlyMinutes;
		
		public DatasetEntry(String label, String color, MinutesPerMonthList monthlyMinutes) {
			this.label = label;
			this.fillColor = color;
			this.strokeColor = color;
			this.pointColor = color;
			this.pointStrokeColor = "#fff";
			this.pointHighlightFill = "#fff";
			this.pointHighlightStroke = color;
			this.monthlyMinutes = monthlyMinutes;
		}
		
		public String toString() {
			String str = "";
			str += "\t{\n";
			str += "\t\tlabel : \"" + this.label + "\",\n";
			str += "\t\tfillColor : \"rgba("+this.fillColor+",0.2)\",\n";
			str += "\t\tstrokeColor : \"rgba("+this.strokeColor+",1)\",\n";
			str += "\t\tpointColor : \"rgba("+this.pointColor+",1)\",\n";
			str += "\t\tpointStrokeColor : \""+this.pointStrokeColor+"\",\n";
			str += "\t\tpointHighlightFill : \""+this.pointHighlightFill+"\",\n";
			str += "\t\tpointHighlightStroke : \"rgba("+this.pointHighlightStroke+",1)\",\n";
			str += "\t\tdata : "+monthlyMinutes.toString();
			str += "\n\t}";
			return str;
		}
		
	}
	
}
