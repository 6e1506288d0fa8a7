package com.chen.javax.lcdui.log;

import java.util.Vector;

/**
 * Records key events together with the delays between them and replays them
 * in a separate thread. Each event is stored as "type:value", where type is
 * 'd' (key down), 'u' (key up), 'r' (key repeat) or 'w' (wait in ms).
 */
public final class KeyRecorder extends Thread {

	/**
	 * Keypad events logged while recording
	 */
	private static final Vector recordedEvents = new Vector(1024);

	/** Last time of keypad event logged */
	private static long lastEventTime;

	/**
	 * True while recording, also keeps a replay running
	 */
	private static volatile boolean recording = false;

	/**
	 * Keypad events to be replayed in "run" method.
	 */
	private Vector events;

	/** KeyLog style app to control */
	private KeyLog keyLog;

	/**
	 * The replay thread started last.
	 */
	private static KeyRecorder activeReplayer;

	/**
	 * Time elapsed since the last logged event when recording was paused, or
	 * -1 if not paused
	 */
	private static long pauseStart = -1l;

	/**
	 * True if replay is paused
	 */
	private static volatile boolean paused = false;

	/**
	 * Log a key event, preceded by the delay since the previous one.
	 * 
	 * @param c
	 *            'd' for key down, 'u' for key up, 'r' for key repeat
	 * @param keyCode
	 *            key code
	 */
	public static void recordKey(final char c, final int keyCode) {
		// record event only while recording
		if (recording) {
			// Each event adds two entries: the wait since the previous event, then the event. A
			// key down 300 ms later adds "w:300" and "d:" with the key code.
			long now = System.currentTimeMillis();
			recordedEvents.addElement(new StringBuffer().append('w').append(':')
					.append(now - lastEventTime).toString());
			recordedEvents.addElement(new StringBuffer().append(c).append(':')
					.append(keyCode).toString());
			lastEventTime = now;
		}
	}

	/**
	 * Set to record events for replay.
	 */
	public static void startRecording() {
		// clear out prior events, if any
		recordedEvents.removeAllElements();
		// a pause left over from a recording stopped while paused does not carry over
		pauseStart = -1;
		// clear out last time of event logged to current time
		lastEventTime = System.currentTimeMillis();
		// enable recording of events
		recording = true;
	}

	/**
	 * Pause recording, or unpause if currently paused.
	 * 
	 * @return pause state
	 */
	public static boolean toggleRecordPause() {
		// not already paused
		if (pauseStart == -1) {
			// remember time elapsed since the last event
			pauseStart = System.currentTimeMillis() - lastEventTime;
			// device to ignore logKeyDown events
			recording = false;
			// pauseStart holds elapsed time, not a timestamp. For example, a pause 2000 ms after
			// the last event stores 2000.
			return true;
		} else {
			// shift last event time so the pause is not counted
			lastEventTime = System.currentTimeMillis() - pauseStart;
			// reset pause time
			pauseStart = -1;
			// reenable logKeyDown events
			recording = true;
			// lastEventTime = now - pauseStart skips the paused time. In the example, the next
			// wait counts 2000 ms plus the time after resuming.
			return false;
		}
	}

	/**
	 * Stop recording and return recorded key data.
	 * 
	 * @return Vector recorded key data
	 */
	public static Vector stopRecording() {
		// disable recording of key events; a replay stops too, woken from a wait or a pause
		recording = false;
		paused = false;
		if (activeReplayer != null)
			activeReplayer.interrupt();

		// return recorded events
		return recordedEvents;
	}

	/**
	 * Pause playback, or unpause if currently paused.
	 * 
	 * @return pause state
	 */
	public static boolean toggleReplayPause() {
		if (paused) {
			// Wakes the replay thread from its Long.MAX_VALUE sleep.
			paused = false;
			activeReplayer.interrupt();
		} else {
			paused = true;
		}

		return paused;
	}

	/**
	 * Replay the events until all are done or replay is stopped.
	 */
	public final void run() {
		final int size = events.size();
		// keep replay running until stopped
		recording = true;
		// recording is reused as the run flag, so stopRecording ends the replay before the next
		// event, and wakes it so that the lock is not held on. A pause takes effect only between
		// events.
		synchronized (recordedEvents) {
			for (int i = 0; recording && i < size; i++) {

				// if currently paused then sleep until interrupted by
				// toggleReplayPause
				if (paused) {
					try {
						this.sleep(Long.MAX_VALUE);
					} catch (Exception e) {
					}
					// woken by stopRecording: end without the next event
					if (!recording)
						break;
				}
				// event
				String c = (String) events.elementAt(i);
				// The first two characters are the type letter and ':'. Unknown letters are
				// skipped by the switch.
				int keyCode = Integer.parseInt(c.substring(2));

				switch (c.charAt(0)) {

				// keyPressed
				case 'd':
					keyLog.logKeyDown(keyCode);
					break;
				// keyReleased
				case 'u':
					keyLog.keyLogKeyUp(keyCode);
					break;
				// keyRepeated
				case 'r':
					keyLog.logKeRepeat(keyCode);
					break;

				// timer delay, skipped if the no-wait option is set
				case 'w':
						try {
							if ((LogMenu.options & LogMenu.OPTION_NO_WAIT) == 0)
								this.sleep(keyCode);
						} catch (Exception e) {
						}
					break;
				}
			}
		}

		// replay finished
		recording = false;
		// Reached both when all events are replayed and when replay is stopped.
		KeyLog.exit();
	}

	/**
	 * Start replay activity in new thread.
	 * 
	 * @param data
	 *            data to decode and replay
	 * @param appl
	 *            canvas to control
	 */
	public static void startReplay(final Vector data, final KeyLog appl) {
		activeReplayer = new KeyRecorder(data, appl);
		activeReplayer.start();
	}

	/**
	 * private constructor
	 * 
	 * @param data
	 *            data to decode and replay
	 * @param appl
	 *            canvas to control
	 */
	private KeyRecorder(Vector data, KeyLog appl) {
		this.events = data;
		this.keyLog = appl;
	}

}
