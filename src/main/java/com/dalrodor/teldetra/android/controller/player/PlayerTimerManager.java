/*
 * Runs a one-shot sleep timer that pauses the shared player after a chosen number of minutes, plus
 * a dialog for picking or removing it. The dialog's option views send clicks to this object's
 * onClick. Each click closes the dialog and then either clears the time and cancels the task, or
 * stores a new time and schedules it. The sleepingTime field is shared state: it is positive while
 * a timer is set, read when scheduling, and zeroed when the timer fires or is removed. getInstance
 * hands out one lazily created object so this state outlives each dialog, though the public
 * constructor still allows other instances.
 */
package com.dalrodor.teldetra.android.controller.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talravia.teldetra.android.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.cysalix.android.common.helper.Logger;

public class PlayerTimerManager implements View.OnClickListener{
	/**
	 * Created on the first getInstance call; later calls return this same object.
	 */
	private static PlayerTimerManager _instance;

	ScheduledExecutorService schedulerExecutorTimer;
	ScheduledFuture scheduledFutureTimer;

	/**
	 * Delay counted in sleepTimeUnit; zero means no timer is set, which is what isSleepingTimeSet
	 * checks.
	 */
	int sleepingTime = 0;
	TimeUnit sleepTimeUnit = TimeUnit.MINUTES;

	AlertDialog alertTimer;

	public static PlayerTimerManager getInstance() {
		if (_instance == null)
			_instance = new PlayerTimerManager();
		return _instance;
	}

	public PlayerTimerManager() {

	}
    /**
     * Schedules playback to pause once the sleeping time has elapsed,
     * replacing any timer already running.
     */
    public void startSleepingTimer() {
		// Without this, the old future would be dropped from the field while its pause still fired
		// later.
		stopSleepingTimer();

		// A new executor is needed on every start because the old one is shut down, and a
		// shut-down executor rejects new tasks.
		schedulerExecutorTimer = Executors.newSingleThreadScheduledExecutor();
        // Clears the sleeping time and pauses the player when the timer fires.
        Runnable sleepTimerRunnable = new Runnable() {
            public void run() {
                Logger.instance().v("scheduleSleepingTimer", "startSleepingTimer called () - sleepingTime" + sleepingTime, false);
				resetSleepingTimer();
				PlayerManager.getInstance().pause();
            }
        };
		// The delay is read once here, so 30 with MINUTES pauses after thirty minutes, and later
		// setSleepingTime calls do not move it.
		scheduledFutureTimer = schedulerExecutorTimer.schedule(sleepTimerRunnable,sleepingTime, sleepTimeUnit);
		// Shut down at once, it still runs the timer, then ends its thread.
		schedulerExecutorTimer.shutdown();
    }

    /**
     * Cancels the pending sleep timer, if any, and shuts down its executor.
     */
    public void stopSleepingTimer() {
		Logger.instance().v("scheduleSleepingTimer", "stopSleepingTimer called ()," +
				" sleepingTime: " + sleepingTime +
				" scheduledFutureTimer: " + scheduledFutureTimer +
				" , schedulerExecutorTimer " + schedulerExecutorTimer, false);
		if(scheduledFutureTimer != null)
			scheduledFutureTimer.cancel(true);
		if(schedulerExecutorTimer != null)
			schedulerExecutorTimer.shutdown();

		// Nulling lets showTimerAlert report zero remaining and lets a repeat call skip the cancel
		// and shutdown.
		scheduledFutureTimer = null;
		schedulerExecutorTimer = null;
    }

	public void setSleepingTime(int sleepingTime) {
		this.sleepingTime = sleepingTime;

	}
	/**
	 * Dialog options pass minutes, matching the default unit.
	 */
	public void setAndStartSleepingTimer(int sleepingTime) {
		setSleepingTime(sleepingTime);
		startSleepingTimer();
	}

	/**
	 * Only clears the stored value; the scheduled pause stays pending unless stopSleepingTimer is
	 * also called.
	 */
	public void resetSleepingTimer() {
		sleepingTime = 0;

	}

	public boolean isSleepingTimeSet() {
		return sleepingTime > 0;

	}

	public void showTimerAlert(Activity act) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(act);

		LayoutInflater factory = LayoutInflater.from(act);
		View timerView = factory.inflate(R.layout.sleep_timer, null);

		final TextView tvRemoveSleepTimer  = (TextView) timerView.findViewById(R.id.tvRemoveSleepTimer);
		final TextView tv15MinuteSleepTimer  = (TextView) timerView.findViewById(R.id.tv15MinuteSleepTimer);
		final TextView tv30MinuteSleepTimer  = (TextView) timerView.findViewById(R.id.tv30MinuteSleepTimer);
		final TextView tv60MinuteSleepTimer  = (TextView) timerView.findViewById(R.id.tv60MinuteSleepTimer);
		final TextView tv120MinuteSleepTimer  = (TextView) timerView.findViewById(R.id.tv120MinuteSleepTimer);

		if(isSleepingTimeSet()) {
			tvRemoveSleepTimer.setVisibility(View.VISIBLE);
			// Remaining time of the pending timer, in minutes
			long time = 0;
			if(scheduledFutureTimer != null)
				time = scheduledFutureTimer.getDelay(sleepTimeUnit);
			tvRemoveSleepTimer.setText(act.getString(R.string.sleep_timer_remove) + " " + (String.format(act.getString(R.string.sleep_timer_minutes), time)).toLowerCase());
		}
		else {
			tvRemoveSleepTimer.setVisibility(View.GONE);
		}
		tv15MinuteSleepTimer.setText(String.format(act.getString(R.string.sleep_timer_minutes), 15));
		tv30MinuteSleepTimer.setText(String.format(act.getString(R.string.sleep_timer_minutes), 30));
		tv60MinuteSleepTimer.setText(String.format(act.getString(R.string.sleep_timer_minutes), 60));
		tv120MinuteSleepTimer.setText(String.format(act.getString(R.string.sleep_timer_minutes), 120));

		tvRemoveSleepTimer.setOnClickListener(this);
		tv15MinuteSleepTimer.setOnClickListener(this);
		tv30MinuteSleepTimer.setOnClickListener(this);
		tv60MinuteSleepTimer.setOnClickListener(this);
		tv120MinuteSleepTimer.setOnClickListener(this);

		dialog.setNegativeButton(act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

		dialog.setView(timerView);
        dialog.setCancelable(true);

		// Closes any dialog this object still shows before the reference is replaced, so the old
		// one cannot stay open untracked.
		dismissTimerDialog();
		alertTimer = dialog.create();
		alertTimer.show();

	}

	public void dismissTimerDialog() {
		if(alertTimer != null && alertTimer.isShowing()) {
			alertTimer.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Removing resets the time before stopping, so both isSleepingTimeSet and the pending
		// pause are cleared; other options replace any running timer through startSleepingTimer.
		switch (v.getId()) {
			case R.id.tvRemoveSleepTimer:
				dismissTimerDialog();
				resetSleepingTimer();
				stopSleepingTimer();
				break;
			case R.id.tv15MinuteSleepTimer:
				dismissTimerDialog();
				setAndStartSleepingTimer(15);
				break;
			case R.id.tv30MinuteSleepTimer:
				dismissTimerDialog();
				setAndStartSleepingTimer(30);
				break;
			case R.id.tv60MinuteSleepTimer:
				dismissTimerDialog();
				setAndStartSleepingTimer(60);
				break;

			case R.id.tv120MinuteSleepTimer:
				dismissTimerDialog();
				setAndStartSleepingTimer(120);
				break;


			default:
				break;
		}
	}
}
