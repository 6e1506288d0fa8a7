package com.chen.javax.lcdui.log.example;

import com.chen.javax.lcdui.log.MIDhack;

import javax.microedition.lcdui.Display;

/**
 * The smallest game that takes the key recorder: its MIDlet extends MIDhack and shows a canvas
 * that extends KeyLog.
 */
public class ExampleMIDlet extends MIDhack {

   /**
    * Field initializers run after MIDhack's constructor, so m and d are set when the canvas is
    * made.
    */
   private final ExampleCanvas canvas = new ExampleCanvas();

   protected void startApp() {
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
