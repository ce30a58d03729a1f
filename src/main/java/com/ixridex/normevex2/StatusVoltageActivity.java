/*
 * Plots the controller's voltage history as a line graph that refreshes every three seconds while
 * the screen is started. A timer thread fetches getVoltageHistory for the current channel and
 * hands the map to WaveView on the UI thread. showWave switches channel from a button tag and
 * redraws at once. WaveView draws the axes first, then joins consecutive samples keyed by integer
 * time over a window of channel × 60 keys near the manager's lastSampleTime. channel also sets the
 * window length in 60-key segments, and only 1 and 3 get sub-tick labels.
 */
package com.ixridex.normevex2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.normevex.NormeVexManager;

public class StatusVoltageActivity extends BaseActivity {

	private WaveView waveView;

	Timer timer;
	/**
	 * Read by the timer thread and set from the UI thread by showWave; it also sets how many
	 * 60-key segments the x axis spans.
	 */
	int channel = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addContentLayout(R.layout.activity_status_voltage);

		titleView.setText("VOLTAGE");

		final RelativeLayout layout = findViewById(R.id.waveView);
		waveView = new WaveView(this);
		layout.addView(waveView);
	}

	protected void onStart() {
		super.onStart();
		// The data is fetched off the UI thread, and only setData, which touches the view, is
		// posted back.
		TimerTask task = new TimerTask() {
			public void run() {
				final Map<Long, Short> data = controller
						.getVoltageHistory(channel);

				runOnUiThread(new Runnable() {
					public void run() {
						waveView.setData(data, channel);
					}
				});
			}
		};

		// A daemon timer whose first run is after 100 ms, then every 3000 ms; a new Timer is made
		// on each start because onStop cancels the old one, and a cancelled Timer cannot be
		// rescheduled.
		timer = new Timer(true);
		timer.schedule(task, 100, 3000);
	}

	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	protected void onStop() {
		super.onStop();
		timer.cancel();
	}

	public void showWave(View v) {
		String s = (String) v.getTag();
		// The button tag must be a numeric string such as "3"; a non-numeric tag makes parseInt
		// throw NumberFormatException.
		channel = Integer.parseInt(s);

		final Map<Long, Short> data = controller.getVoltageHistory(channel);
		waveView.setData(data, channel);
	}

	private static class WaveView extends View {

		private Map<Long, Short> samples = null;
		/**
		 * Number of 60-key segments on the x axis; drawAxes and onDraw both scale by it.
		 */
		private int channelCount = 1;
		private Paint paint;

		public WaveView(Context context) {
			super(context);

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setARGB(255, 57, 169, 198);
			paint.setStrokeWidth(1.0f);
			paint.setTextSize(20);
		}

		private void drawAxes(Canvas canvas) {
			// w - (w - 45) below is simply x = 45, the left axis, and cy = h - 40 is the baseline
			// of the time axis.
			float w = getWidth(), h = getHeight();
			float rh = 40;
			float cy = h - rh;
			// span is one of five equal vertical steps over the height less 100 px; the y labels
			// sit one step apart above the baseline.
			float span = (h - 100) / 5;
			float width = w - 100;

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);

			canvas.drawRect(new RectF(0, 0, w, h), paint);

			paint.setARGB(255, 57, 169, 198);
			canvas.drawLine(w - (w - 45), cy, w - (w - 45), cy - (h - 70),
					paint);
			canvas.drawLine(w - (w - 42), cy - (h - 76), w - (w - 45), cy
					- (h - 70), paint);
			canvas.drawLine(w - (w - 48), cy - (h - 76), w - (w - 45), cy
					- (h - 70), paint);
			canvas.drawText("Voltage", 15, 20, paint);

			for (int i = 0; i < 5; i++) {
				// 左Y轴刻度
				int ix1 = i + 1;
				float y1 = (cy - (ix1 * span));
				// For i = 0..4 the labels run 8V, 10V, 12V, 14V, 16V, and a minor tick is drawn
				// half a step below each labelled one.
				canvas.drawText(String.format("%dV", 2 * i + 8), 8, y1 + 8,
						paint);// 左刻度值，即电压值
				canvas.drawLine(w - (w - 45), y1, w - (w - 55), y1, paint);
				y1 = (y1 + span / 2);
				canvas.drawLine(w - (w - 45), y1, w - (w - 50), y1, paint);// 标尺

			}

			canvas.drawText("time", w - 40, cy + 20, paint);
			canvas.drawLine(w - (w - 45), cy, w - 20, cy, paint);
			canvas.drawLine(w - 26, cy - 3, w - 20, cy, paint);
			canvas.drawLine(w - 26, cy + 3, w - 20, cy, paint);

			// Each segment ends at a tick labelled with its number and a prime mark: 1', 2', 3'.
			for (int wi = 0; wi < channelCount; wi++) {
				int tx = wi + 1;
				float x = (width / channelCount);
				float x1 = w - (w - 45) + tx * x;
				canvas.drawText(String.format("%d'", tx), x1 - 6, cy + 26,
						paint);
				canvas.drawLine(x1, cy, x1, cy + 8, paint);
				// With 3 segments, each one gets quarter ticks and only the middle one is
				// labelled: 30" in the first segment, then 1'30" and 2'30".
				if (channelCount == 3) {
					int[] wi2 = new int[] { 0, 1, 2 };
					for (int i = 0; i < wi2.length; i++) {
						float ti = wi * x;
						float x2 = w - (w - 45) + ti + (x / 4) * (i + 1);
						if (i == 1) {
							String st = wi == 0 ? String.format("%d\"",
									15 * (i + 1)) : String.format("%d'%d\"",
									wi, 15 * (i + 1));
							canvas.drawText(st, x2 - 10, cy + 26, paint);
						}

						canvas.drawLine(x2, cy, x2, cy + 5, paint);
					}
				} else if (channelCount == 1) {
					// With 1 segment, 11 ticks at twelfths of the width are labelled 5" through
					// 55".
					for (int i = 0; i < 11; i++) {
						float ti = wi * x;
						float x2 = w - (w - 45) + ti + (x / 12) * (i + 1);
						canvas.drawText(
								wi == 0 ? String.format("%d\"", 5 * (i + 1))
										: String.format("%d'%d\"", wi,
												5 * (i + 1)), x2 - 10, cy + 26,
								paint);
						canvas.drawLine(x2, cy, x2, cy + 5, paint);
					}
				}
			}
		}

		/**
		 * Replaces the sample map and segment count together and asks for a redraw; it must be
		 * called on the UI thread.
		 */
		public void setData(Map<Long, Short> data, int channels) {
			samples = data;
			channelCount = channels;
			invalidate();
		}

		protected void onDraw(Canvas canvas) {
			float w = getWidth(), h = getHeight();
			float rh = 40;
			float cy = h - rh;
			float span = (h - 100) / 5;

			drawAxes(canvas);

			if (samples == null)
				return;

			float x;
			long l;
			int s = 0;
			// A sample value of 60 sits on the baseline and every 20 units climb one span, so 80
			// lands on the 8V tick and 100 on the 10V tick.
			float excursion = 20;
			float span2 = span / excursion;
			// Horizontal pixels per key, so channelCount × 60 keys fill the width less 100 px.
			float width = (w - 100) / (channelCount * 60);

			// Starts one window before lastSampleTime. The first loop finds the earliest key present
			// and rebases l on it, so the trace begins at the left edge.
			l = NormeVexManager.getInstance().lastSampleTime - (channelCount * 60);

			// 获取历史数据,跳过空数据
			for (int i = 0; i <= (channelCount * 60); i++) {
				long i2 = i + l;

				if (samples.containsKey(i2)) {
					// This sample is the first point of the trace; if no key is found, s stays 0
					// and l keeps its starting value.
					s = samples.get(i2);
					l = i2;
					break;
				}
			}

			paint.setStyle(Paint.Style.STROKE);
			float y = cy - (s - 60) * span2;
			float lx = w - (w - 45);
			// Keys missing from the map are skipped, so the line runs straight to the next present
			// sample, while x still follows i and each gap keeps its width.
			for (int i = 1; i <= (channelCount * 60); i++) {
				long i2 = i + l;

				if (samples.containsKey(i2)) {
					short s2 = samples.get(i2);
					x = w - (w - 45) + i * width;
					float y2 = cy - (s2 - 60) * span2;
					canvas.drawLine(lx, y, x, y2, paint);
					y = y2;
					lx = x;
				}
			}
		}
	}
}
