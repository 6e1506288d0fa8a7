package com.chen.javax.lcdui.log;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base class of a game that takes the key recorder: the game's MIDlet extends MIDhack in
 * place of MIDlet, as its canvas extends KeyLog in place of Canvas. The constructor keeps the
 * MIDlet in m and its Display in d for the recorder's screens.
 */
public abstract class MIDhack extends MIDlet {

   static MIDlet m;
   static Display d;

   public MIDhack() {
      // Static, so each MIDhack constructed replaces both and they belong to the latest MIDlet.
      m = this;
      d = Display.getDisplay(this);
   }
}
