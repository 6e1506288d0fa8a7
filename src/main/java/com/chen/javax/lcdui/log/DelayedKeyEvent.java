package com.chen.javax.lcdui.log;

import java.util.Vector;

/**
 * Key press held for a delay. If the delay completes the screen state is
 * changed, if it is interrupted a plain key press is sent instead.
 *
 */
final class DelayedKeyEvent extends Thread {
        /** key code */
        private int keyCode;
        /** type of key event */
        private int mode;
        /** app to control */
        private final KeyLog keyLog;

        /**
         * Constructor
         *
         * @param ikeyCode
         * @param imode
         *            key press type
         */
        DelayedKeyEvent(final KeyLog keyLog, final int ikeyCode, final int imode) {
                this.keyLog = keyLog;
                this.keyCode = ikeyCode;
                this.mode = imode;
        }

        /**
         * Delay for the specified amount of time.
         *
         */
        public final void run() {
                // If the sleep is interrupted before holdDelay ms, the key is sent as a plain
                // press and release instead of changing the screen state.
                try {
                        Thread.sleep(KeyLog.holdDelay);

                        // currently recording
                        if (KeyLog.getScreenState() == 4) {
                                String msg;
                                // stop recording
                                if (mode != 4) {
                                        // Mode 4 while recording toggles the pause. Any other mode
                                        // ends the recording before the state changes.
                                        KeyRecorder.stopRecording();
                                        msg = "R-end";
                                } else {
                                        // pause/unpause recording
                                        boolean paused = KeyRecorder.toggleRecordPause();
                                        msg = paused ? "R-pause" : "Ghi d\u01b0\u0303 li\u00ea\u0323u";
                                }
                                KeyLog.statusMessage = msg;
                        }

                        // switch to the requested screen state
                        KeyLog.setScreenState(mode);

                        // start playback if replay button pressed
                        if (KeyLog.getScreenState() == 5) {
                                KeyLog.statusMessage = "Cha\u0323y d\u01b0\u0303 li\u00ea\u0323u";
                                // Ends recording and replays the shared recorded events.
                                Vector events = KeyRecorder.stopRecording();
                                KeyRecorder.startReplay(events, keyLog);
                        }

                        // repaint for icon changes
                        keyLog.repaint();
                } catch (Exception e) {
                        // The key down and key up go into the log only while state 4 holds.
                        try {
                                // key press
                                if (KeyLog.getScreenState() == 4)
                                        KeyRecorder.recordKey('d', keyCode);
                                keyLog.logKeyDown(keyCode);

                                // key release
                                if (KeyLog.getScreenState() == 4)
                                        KeyRecorder.recordKey('u', keyCode);
                                keyLog.keyLogKeyUp(keyCode);
                        } catch (Exception e1) {
                        }
                }

                // no delayed events left, unless a newer one has started
                KeyLog.clearKeyThread(keyLog, this);
        }
}
