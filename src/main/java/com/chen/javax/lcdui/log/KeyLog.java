/*
 * Routes every key event by a static screen state: 0 sends keys to the logging hooks, 1 adjusts
 * the backlight, 2 drives a nine-item menu, 3 captures four configurable keys, 4 records key
 * events through KeyRecorder and 5 replays them. The menu moves between states and hands load,
 * save, edit and settings work to a shared LogMenu, whose settings are loaded when the class
 * initialises. paint draws the hooks' output in states 0, 4 and 5, a centred overlay box in states
 * 1 to 3, and a one-shot status message. Pressing certain keys starts a DelayedKeyEvent thread,
 * and releasing them interrupts it.
 */
package com.chen.javax.lcdui.log;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyLog extends Canvas {

   /**
    * Set by handlers and drawn once by paint, which then clears it to null, so each message shows
    * for a single repaint.
    */
   static String statusMessage;
   static int startKey = Canvas.KEY_STAR;
   static int cancelKey = Canvas.KEY_POUND;
   static int zeroKey = Canvas.KEY_NUM0;
   /**
    * Backlight level from 0 to 100; adjustBrightness wraps it around at either end instead of
    * clamping.
    */
   static int brightness = 30;
   static int pauseKey = Canvas.KEY_STAR;
   static int holdDelay = 500;
   private static int halfWidth, halfHeight;
   private static final Font defaultFont = Font.getDefaultFont();
   /**
    * The overlay box is as wide as the first menu label plus 6 pixels of padding, and tall enough
    * for three font lines plus 8 pixels.
    */
   private static int bufferWidth = defaultFont.stringWidth("Ghi d.li\u00ea\u0323u") + 6;
   private static int bufferHeight = (defaultFont.getHeight() * 3) + 8;
   private static final Image buffer = Image.createImage(bufferWidth, bufferHeight);
   /**
    * 0 normal logging, 1 brightness, 2 menu, 3 key setup, 4 recording, 5 replay; any other value
    * draws and handles nothing.
    */
   private static int screenState = 0;
   private final static LogMenu dataActions = new LogMenu();
        
   static {
      // Runs after dataActions is assigned, because static initialisers run in textual order;
      // moving this block above that field would call loadSettings on null.
      dataActions.loadSettings();
   }

   private final static String[] menuItems = {"Ghi d.li\u00ea\u0323u", //0
      "Cha\u0323y d.li\u00ea\u0323u", //1
      "\u0110\u1ecdc d.li\u1ec7u", //2
      "L\u01b0u d.li\u1ec7u", //3   
      "S\u1eeda d.li\u1ec7u", //4
      "C\u00e0i \u0111\u1eb7t", //5  
      "Thi\u1ebft l\u1eadp", //6
      "Cha\u0323y la\u0323i", //7 
      "\u0110.s\u00e1ng n\u1ec1n" //8  
   };
   /**
    * menuLast is 8, the index of the final label; UP and DOWN wrap between 0 and this value.
    */
   private static int menuIndex = 0,//highlighted index
      menuLast = menuItems.length - 1;

   /**
    * Index of the next key to capture in state 3; keyPressed post-increments it and paint reads it
    * as the prompt label.
    */
   private static int settingIndex = 0;
   private final static String[] settingLabels = {"Chi\u0301nh", //0
      "Cha\u0323y", //1
      "D\u01b0\u0300ng", //2
      "T.d\u01b0\u0300ng" //3
   };

   public KeyLog() {
      // The half sizes are measured in full-screen mode, so they describe the whole display even
      // after normal mode is restored.
      super.setFullScreenMode(true);
      halfWidth = super.getWidth() / 2;
      halfHeight = super.getHeight() / 2;
      super.setFullScreenMode(false);
   }

   /**
    * These four hooks are empty here; every logged key event and the log drawing pass through
    * them.
    */
   protected void logKeyDown(int keyCode) {
   }

   protected void keyLogKeyUp(int keyCode) {
   }

   protected void logKeRepeat(int keyCode) {
   }

   protected void logPt(Graphics g) {
   }

   /**
    * In state 4 a repeat is recorded with tag 'r' before it is logged; states 3 and unknown states
    * ignore repeats.
    */
   protected void keyRepeated(int keyCode) {
      switch (screenState) {
         case 0:
            logKeRepeat(keyCode);
            return;
         case 1:
            adjustBrightness(keyCode);
            return;
         case 2:
            handleMenu(keyCode);
            return;
         case 4:
            //recording
            KeyRecorder.recordKey('r', keyCode);
            logKeRepeat(keyCode);
            return;
         case 5:
            //run: keys are passed on unless the block option is set
            if ((LogMenu.options & LogMenu.OPTION_BLOCK_KEYS) == 0) {
               logKeRepeat(keyCode);
            }
            return;
      }
   }

   private Thread keyThread, cycleThread;

   protected void keyPressed(int keyCode) {
      switch (screenState) {
         case 0:
            // startKey and zeroKey are handed to a DelayedKeyEvent thread instead of being logged;
            // releasing either key interrupts that thread.
            if (keyCode == startKey) {
               keyThread = new DelayedKeyEvent(this, keyCode, 2);
               keyThread.start();
            } else if (keyCode == zeroKey) {
               keyThread = new DelayedKeyEvent(this, keyCode, 5);
               keyThread.start();
            } else {
               logKeyDown(keyCode);
            }
            return;
         case 1:
            adjustBrightness(keyCode);
            return;
         case 2:
            handleMenu(keyCode);
            return;
         case 3:
            //setting key values
            switch (settingIndex++) {
               case 0:
                  startKey = keyCode;
                  break;
               case 1:
                  zeroKey = keyCode;
                  break;
               case 2:
                  cancelKey = keyCode;
                  break;
               case 3:
                  pauseKey = keyCode;
                  screenState = 2;
                  LogMenu.saveKeyParams();
                  break;
            }
            repaint();
            return;
         case 4:
            //record: log key, except of exit

            if (keyCode == cancelKey) {
               // Cancel and pause are not recorded directly; each starts a delayed thread, with a
               // different numeric argument, that keyReleased interrupts.
               keyThread = new DelayedKeyEvent(this, keyCode, 2);
               keyThread.start();
            } else if (keyCode == pauseKey) {
               keyThread = new DelayedKeyEvent(this, keyCode, 4);
               keyThread.start();
            } else {
               KeyRecorder.recordKey('d', keyCode);
               logKeyDown(keyCode);
            }

            return;
         case 5:
            //run playback
            if (keyCode == cancelKey) {
               // Cancel ends replay at once by returning to state 0; stopRecording is called on
               // the way out.
               screenState = 0;
               KeyRecorder.stopRecording();
               statusMessage = "D\u01b0\u0300ng";
               return;
            }
            if (keyCode == pauseKey) {
               // toggleReplayPause reports the new pause state, which picks one of two status
               // labels.
               statusMessage = KeyRecorder.toggleReplayPause() ? "C\u00e2\u0301m h.\u0111\u1ed9ng" : "Ti\u1ebfp t\u1ee5c";
               return;
            }
            if ((LogMenu.options & LogMenu.OPTION_BLOCK_KEYS) == 0) {
               logKeyDown(keyCode);
            }
            return;
      }
   }

   /**
    * Static, so it can be reached without a KeyLog reference; it always resets to state 0 and only
    * ends the MIDlet when the exit option bit is set.
    */
   static void exit() {
      screenState = 0;
      statusMessage = "D\u01b0\u0300ng";
      // The exit option makes the exit also end the MIDlet.
      if ((LogMenu.options & LogMenu.OPTION_EXIT) > 0) {
         MIDhack.m.notifyDestroyed();
      }
   }

   public void keyReleased(int keyCode) {
      switch (screenState) {
         case 0:
            if (keyCode == startKey || keyCode == zeroKey) {
               // The thread may already have cleared itself through clearKeyThread, hence the null
               // check.
               if (keyThread != null) {
                  keyThread.interrupt();
               }
               return;
            }

            keyLogKeyUp(keyCode);
            return;
         case 5:
            //run: don't log blocked keys
            if ((LogMenu.options & LogMenu.OPTION_BLOCK_KEYS) != 0) {
               return;
            }

            keyLogKeyUp(keyCode);
            return;
         case 4:
            //record: don't directly log exit or pause

            if (keyCode == cancelKey || keyCode == pauseKey) {
               if (keyThread != null) {
                  keyThread.interrupt();
               }
               return;
            }
            // Releases are recorded with tag 'u', matching 'd' for presses and 'r' for repeats, so
            // a replay can rebuild the full sequence.
            KeyRecorder.recordKey('u', keyCode);
            keyLogKeyUp(keyCode);
            return;

      }
   }

   protected void paint(Graphics g) {
      if (screenState == 0 || screenState == 4 || screenState == 5) {
         logPt(g);
      }
      // The clip covers the doubled half sizes; for an odd width such as 241 it is 240, dropping
      // the last column.
      g.setClip(0, 0, halfWidth << 1, halfHeight << 1);
      switch (screenState) {
         case 1:
            Graphics bufG = buffer.getGraphics();
            bufG.setColor(0);
            bufG.fillRect(0, 0, bufferWidth, bufferHeight);
            bufG.setColor(2263091);
            bufG.fillRect(0, defaultFont.getHeight() + 2, bufferWidth, defaultFont.getHeight() + 1);
            bufG.setColor(14496529);
            // The bar width is proportional to brightness: with bufferWidth 80 and brightness 30
            // it fills 80*30/100 = 24 pixels.
            bufG.fillRoundRect(0, defaultFont.getHeight() + 2, (bufferWidth * brightness / 100), defaultFont.getHeight() + 1, 10, 10);
            bufG.setColor(16777215);
            bufG.drawString("\u0110\u00f4\u0323 s\u00e1ng" + brightness, 3, 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buffer, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
            break;
         case 2:
            bufG = buffer.getGraphics();
            bufG.setColor(0);
            bufG.fillRect(0, 0, bufferWidth, bufferHeight);
            bufG.setColor(10066193);
            bufG.fillRect(0, defaultFont.getHeight() + 2, bufferWidth, defaultFont.getHeight() + 1);
            bufG.setColor(16777215);
            // Shows the previous, current and next labels with wraparound; at index 0 the top line
            // is label 8 and the bottom line is label 1.
            bufG.drawString(menuItems[(menuIndex > 0) ? menuIndex - 1 : menuLast], 3, 1, Graphics.TOP | Graphics.LEFT);
            bufG.drawString(menuItems[menuIndex], 3, defaultFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            bufG.drawString(menuItems[(menuIndex < menuLast) ? menuIndex + 1 : 0], 3, bufferHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(buffer, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
            break;
         case 3:
            bufG = buffer.getGraphics();
            bufG.setColor(0);
            bufG.fillRect(0, 0, bufferWidth, bufferHeight);
            bufG.setColor(16777215);
            bufG.drawString("Phi\u0301m", 3, 1, Graphics.TOP | Graphics.LEFT);
            bufG.drawString(settingLabels[settingIndex], 3, defaultFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buffer, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
            break;
         default:
            break;

      }
      if (statusMessage != null) {
         g.setColor(0);//put message at top right corner

         // The message box is one font line tall, bufferWidth wide and right-aligned to the clip
         // width.
         g.fillRect((halfWidth << 1) - bufferWidth, 0, bufferWidth, defaultFont.getHeight());
         g.setColor(0xff0000);
         g.drawString(statusMessage, (halfWidth << 1) - bufferWidth, 0, Graphics.TOP | Graphics.LEFT);

         statusMessage = null;//clear message
      }
   }

   private void adjustBrightness(int keyCode) {
      // Keycode -7 is compared directly rather than through getGameAction; it returns to the menu,
      // and the value is still range-checked and applied below.
      if (keyCode == -7) {
         //soft key: back to menu
         screenState = 2;
      } else {

         switch (super.getGameAction(keyCode)) {
            case Canvas.UP:
               brightness -= 10;
               break;
            case LEFT:
               brightness -= 2;
               break;
            case RIGHT:
               brightness += 2;
               break;
            case DOWN:
               brightness += 10;
               break;
         }
      }
      // Wraps rather than clamps: 96 plus 10 gives 106, which becomes 0, and 4 minus 10 gives -6,
      // which becomes 100.
      if (brightness < 0) {
         brightness = 100;
      } else if (brightness > 100) {
         brightness = 0;
      }
      // Any Throwable from the lights call is swallowed so that the repaint still happens.
      try {
         DeviceControl.setLights(0, brightness);
      } catch (Throwable t) {
      } //ignore
      repaint();
   }

   private void handleMenu(int keyCode) {
      if (keyCode == -7) {
         //soft key: back to normal screen
         screenState = 0;
      } else {

         switch (super.getGameAction(keyCode)) {
            case Canvas.UP:
               if (menuIndex > 0) {
                  menuIndex--;
               } else {
                  menuIndex = menuLast;
               }
               break;
            case Canvas.DOWN:
               if (menuIndex < menuLast) {
                  menuIndex++;
               } else {
                  menuIndex = 0;
               }
               break;
            // FIRE acts on the highlighted item; items 2 to 5 open LogMenu screens and leave
            // screenState unchanged.
            case Canvas.FIRE:
               switch (menuIndex) {
                  case 0:

                     screenState = 4;
                     KeyRecorder.startRecording();
                     statusMessage = "Ghi d.li\u00ea\u0323u";
                     break;
                  case 1:
                     screenState = 5;
                     statusMessage = "Cha\u0323y d.li\u00ea\u0323u";
                     // Whatever stopRecording returns is handed straight to startReplay, so
                     // starting a replay also ends any recording still in progress.
                     KeyRecorder.startReplay(KeyRecorder.stopRecording(), this);
                     break;
                  case 2:
                     dataActions.showLoadList(this);
                     break;
                  case 3:
                     dataActions.showSaveForm(this);
                     break;
                  case 4:
                     dataActions.showLogText(this);
                     break;
                  case 5:
                     dataActions.showSettingsForm(this);
                     break;
                  case 6:
                     //key setup

                     screenState = 3;
                     settingIndex = 0;
                     break;
                  case 7:
                     //start or stop repeated run

                     if (cycleThread == null) {
                        menuItems[7] = "Quay la\u0323i ";
                        LogMenu.runMode = LogMenu.RUN_SILENT_EXIT;
                        cycleThread = new Thread(dataActions);
                        cycleThread.start();
                     } else {
                        cycleThread.interrupt();
                        cycleThread = null;
                        menuItems[7] = "Cha\u0323y la\u0323i";
                     }
                     screenState = 0;
                     break;
                  case 8:
                     //brightness

                     screenState = 1;
                     break;
               }
               break;
         }
      }
      repaint();
   }

   static int getScreenState() {
      return screenState;
   }

   /**
    * Returns the value it stored, so callers can assign and test in one expression.
    */
   static int setScreenState(int value) {
      screenState = value;
      return screenState;
   }

   /**
    * Clears the key thread if it is still aThread. Always returns null, so callers can clear their
    * own reference in the same statement.
    */
   static Thread clearKeyThread(KeyLog aKeyLog, Thread aThread) {
      // Identity check, so that a finishing thread cannot clear a newer thread that has replaced
      // it in keyThread.
      if (aKeyLog.keyThread == aThread) {
         aKeyLog.keyThread = null;
      }
      return null;
   }
}
