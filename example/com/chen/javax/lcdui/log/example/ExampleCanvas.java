package com.chen.javax.lcdui.log.example;

import com.chen.javax.lcdui.log.KeyLog;

import javax.microedition.lcdui.Graphics;

/**
 * The example game's canvas: each key event, typed or replayed, is shown as one line of text.
 */
public class ExampleCanvas extends KeyLog {

   /**
    * Empty until the first key event, so early paints draw no text.
    */
   private String line = "";

   protected void logKeyDown(int keyCode) {
      show(keyCode, "down");
   }

   protected void keyLogKeyUp(int keyCode) {
      show(keyCode, "up");
   }

   protected void logKeRepeat(int keyCode) {
      show(keyCode, "repeat");
   }

   private void show(int keyCode, String event) {
      // getKeyName throws IllegalArgumentException for a code that is not a valid key, replayed
      // codes included.
      line = getKeyName(keyCode) + " " + event;
      repaint();
   }

   protected void logPt(Graphics g) {
      g.setColor(0xffffff);
      // White over the whole canvas first, so no earlier line shows through.
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.drawString(line, 2, 2, Graphics.TOP | Graphics.LEFT);
   }
}
