/*
 * Drives the key recorder end to end in a headless MicroEmulator, pressing keys on a Game canvas
 * through tap, hold and choose, and running screen commands through the emulator's display access.
 * Each test then checks the recorder's screen state, event vector, record store records and files.
 * State is shared through statics: game, the KeyLog key fields, LogMenu.options and the MIDhack m
 * and d pair. Every test therefore depends on start() resetting keys, options, screen state and
 * events before it runs, while the "keyLogRms" store and files persist in the emulator's home.
 */
package com.chen.javax.lcdui.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.chen.javax.lcdui.log.example.ExampleMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the key recorder, driven in MicroEmulator with the example MIDlet from its keys and
 * its screens' commands. The game's canvas is a KeyLog that notes what reaches its hooks.
 */
public class KeyLogTest {

   /**
    * Game key codes the tests send for menu moves and brightness steps; they are negative, unlike
    * the number-key codes such as 49 to 52.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   static final File HOME = new File("target/home").getAbsoluteFile();
   static final File FILES = new File(HOME, ".microemulator/filesystem/e");
   /**
    * One Game shared by all tests and kept across MIDlet restarts, so the helpers can reach it
    * statically.
    */
   static Game game;

   /**
    * Notes each hook call as "d:", "u:" or "r:" plus the key code, the same text form as the
    * recorder's events, so game.seen compares directly with lists like "d:50".
    */
   static class Game extends KeyLog {
      final Vector seen = new Vector();
      boolean painted;

      protected void logKeyDown(int keyCode) {
         seen.addElement("d:" + keyCode);
      }

      protected void keyLogKeyUp(int keyCode) {
         seen.addElement("u:" + keyCode);
      }

      protected void logKeRepeat(int keyCode) {
         seen.addElement("r:" + keyCode);
      }

      /**
       * Lets a test prove that paint reaches the logPt hook.
       */
      protected void logPt(Graphics g) {
         painted = true;
      }
   }

   /** The emulator keeps its record stores and files in an empty home under target/. */
   @BeforeClass
   public static void emptyHome() throws Exception {
      // Reverse order of the walk puts children before their directories, so each directory is
      // empty when deleted.
      if (HOME.exists()) {
         Files.walk(HOME.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
      System.setProperty("user.home", HOME.getPath());
   }

   /** Starts the example MIDlet, again after a job has ended it; then a fresh store. */
   @Before
   public void start() throws Exception {
      // Restarts when the MIDlet never started or a test ended it, as the exit tests do.
      if (MIDhack.m == null || MIDletBridge.getCurrentMIDlet() != MIDhack.m) {
         Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--impl",
            "org.microemu.cldc.file.FileSystem", "--propertiesjad", "example/keylog.jad",
            ExampleMIDlet.class.getName()});
         // Ready once the MIDhack constructor has set m and the canvas is current.
         waitFor(() -> MIDletBridge.getCurrentMIDlet() == MIDhack.m
            && MIDhack.d.getCurrent() instanceof KeyLog);
         game = game == null ? new Game() : game;
      }
      KeyLog.zeroKey = 48;
      KeyLog.cancelKey = 35;
      KeyLog.pauseKey = 42;
      // Runs the priority-4 stop command on a fresh LogMenu, the priority the settings test uses
      // to restore defaults, so options and delays from an earlier test do not leak.
      new LogMenu().commandAction(new Command("", Command.STOP, 4), null);
      MIDhack.d.setCurrent(game);
      shown(Game.class);
      // State 0 is where keys pass to the game; events() then empties the event vector, and seen
      // is cleared last, after setup may have sent keys.
      KeyLog.setScreenState(0);
      events();
      game.seen.removeAllElements();
   }

   static void waitFor(BooleanSupplier done) throws InterruptedException {
      // Polls every 20 ms, at most 250 times, about 5 seconds; the final assert turns a timeout
      // into a failure rather than a hang.
      for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
         Thread.sleep(20);
      }
      assertTrue(done.getAsBoolean());
   }

   /** The screen shown, once the display has switched to one of the given type. */
   static Displayable shown(Class type) throws InterruptedException {
      waitFor(() -> type.isInstance(MIDhack.d.getCurrent()));
      return MIDhack.d.getCurrent();
   }

   static void tap(int key) {
      game.keyPressed(key);
      game.keyReleased(key);
   }

   static void hold(int key) throws InterruptedException {
      game.keyPressed(key);
      // Outlasts the hold delay by 200 ms so the press counts as a hold; with the default 500 that
      // is 700 ms.
      Thread.sleep(KeyLog.holdDelay + 200);
      game.keyReleased(key);
   }

   static int menuIndex() throws Exception {
      // menuIndex is private in KeyLog, so it is read by reflection.
      Field f = KeyLog.class.getDeclaredField("menuIndex");
      f.setAccessible(true);
      return f.getInt(null);
   }

   /**
    * Holds the start key to open the menu, moves down to the item and runs it. FIRE's release is
    * left out, as the state it leads to may pass it on to the game.
    */
   static void choose(int item) throws Exception {
      hold(KeyLog.startKey);
      // State 2 is the menu; because the menu wraps from 8 back to 0, the DOWN loop ends for any
      // item from 0 to 8.
      assertEquals(2, KeyLog.getScreenState());
      while (menuIndex() != item) {
         tap(DOWN);
      }
      game.keyPressed(FIRE);
   }

   /** Runs the command of the given priority on the screen shown, as its soft key does. */
   static void command(int priority) throws Exception {
      Displayable screen = shown(Screen.class);
      // getCommands is not public in the emulator's Displayable; the command goes through the
      // display access so the listener gets both command and screen, as a soft key gives them.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object c : (Vector) commands.invoke(screen)) {
         if (((Command) c).getPriority() == priority) {
            MIDletBridge.getMIDletAccess(MIDhack.m).getDisplayAccess().commandAction((Command) c, screen);
            return;
         }
      }
      fail("no command " + priority + " on " + screen);
   }

   static Vector events(String... lines) {
      // Clears and refills the vector stopRecording returns; later tests read these lines back
      // from the same call, so this sets what replay, save and edit use.
      Vector events = KeyRecorder.stopRecording();
      events.removeAllElements();
      for (int i = 0; i < lines.length; i++) {
         events.addElement(lines[i]);
      }
      return events;
   }

   static byte[] record(int id) throws Exception {
      // Opens without creating, and closes in the finally so every open is matched.
      RecordStore rs = RecordStore.openRecordStore("keyLogRms", false);
      try {
         return rs.getRecord(id);
      } finally {
         rs.closeRecordStore();
      }
   }

   /**
    * Each value becomes four big-endian bytes, the layout records 1 and 4 are compared against.
    */
   static byte[] ints(int... values) throws Exception {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < values.length; i++) {
         dos.writeInt(values[i]);
      }
      return baos.toByteArray();
   }

   static TextField field(int index) throws InterruptedException {
      return (TextField) ((Form) shown(Form.class)).get(index);
   }

   @Test
   public void settingsAtStartComeFromPropertiesThenFromTheStore() throws Exception {
      // With the store gone, loading writes four records and takes start key 35 and hold delay
      // 500; after records 1, 2 and 4 are overwritten, a new load takes keys 49 to 52, options 8,
      // delay 300 and the saved path.
      RecordStore.deleteRecordStore("keyLogRms");
      KeyLog.startKey = 0;
      KeyLog.holdDelay = 0;
      new LogMenu().loadSettings();
      RecordStore rs = RecordStore.openRecordStore("keyLogRms", false);
      assertEquals(4, rs.getNumRecords());
      assertEquals(35, KeyLog.startKey);
      assertEquals(500, KeyLog.holdDelay);

      byte[] keys = ints(49, 50, 51, 52), path = "file:///e/later".getBytes("utf-8"),
         options = ints(8, 60, 300);
      rs.setRecord(1, keys, 0, keys.length);
      rs.setRecord(2, path, 0, path.length);
      rs.setRecord(4, options, 0, options.length);
      rs.closeRecordStore();
      LogMenu settings = new LogMenu();
      settings.loadSettings();
      assertEquals(Arrays.asList(49, 50, 51, 52),
         Arrays.asList(KeyLog.startKey, KeyLog.zeroKey, KeyLog.cancelKey, KeyLog.pauseKey));
      assertEquals(8, LogMenu.options);
      assertEquals(300, KeyLog.holdDelay);
      settings.showSaveForm(game);
      assertEquals("file:///e/later", field(1).getString());
   }

   @Test
   public void gameKeysAndTapsOfTheStartAndZeroKeysReachTheGame() throws Exception {
      tap(50);
      game.keyRepeated(50);
      game.painted = false;
      game.paint(Image.createImage(10, 10).getGraphics());
      assertTrue(game.painted);
      // A tap of the start or zero key reaches the game only once it ends as a tap, so the test
      // waits for the counts; the sleep shows no late hold action moves the state off 0.
      tap(KeyLog.startKey);
      waitFor(() -> game.seen.size() == 5);
      tap(KeyLog.zeroKey);
      waitFor(() -> game.seen.size() == 7);
      Thread.sleep(KeyLog.holdDelay + 200);
      assertEquals(Arrays.asList("d:50", "u:50", "r:50", "d:35", "u:35", "d:48", "u:48"),
         game.seen);
      assertEquals(0, KeyLog.getScreenState());
   }

   @Test
   public void holdingTheZeroKeyReplays() throws Exception {
      // "w:1000" is a wait before "d:49"; holding the zero key enters replay state 5, which
      // returns to 0 once the key is delivered.
      events("w:1000", "d:49");
      hold(KeyLog.zeroKey);
      assertEquals(5, KeyLog.getScreenState());
      waitFor(() -> game.seen.contains("d:49") && KeyLog.getScreenState() == 0);
   }

   @Test
   public void menuMovesWithWrapAroundAndGoesBack() throws Exception {
      hold(KeyLog.startKey);
      assertEquals(2, KeyLog.getScreenState());
      while (menuIndex() != 0) {
         tap(DOWN);
      }
      // From item 0, UP wraps to 8 and DOWN wraps back, so the menu has nine items; key -7 leaves
      // to the game.
      tap(UP);
      assertEquals(8, menuIndex());
      tap(DOWN);
      assertEquals(0, menuIndex());
      tap(-7);
      assertEquals(0, KeyLog.getScreenState());
   }

   @Test
   public void recordsKeysPausesWithoutCountingAndEndsOnCancel() throws Exception {
      // Item 0 records in state 4. Keys 51 typed while paused are left out, and the held pause key
      // is not recorded, but a tapped one is, as d:42 u:42. Seven wait and key pairs make 14
      // events, and element 6, the wait before d:52, stays under 1500 ms despite the 1500 ms
      // sleep, so paused time is not counted.
      choose(0);
      assertEquals(4, KeyLog.getScreenState());
      tap(50);
      game.keyRepeated(50);
      hold(KeyLog.pauseKey);
      tap(51);
      Thread.sleep(1500);
      hold(KeyLog.pauseKey);
      tap(52);
      tap(KeyLog.pauseKey);
      hold(KeyLog.cancelKey);
      assertEquals(2, KeyLog.getScreenState());

      Vector events = KeyRecorder.stopRecording();
      assertEquals(14, events.size());
      String[] keys = {"d:50", "u:50", "r:50", "d:52", "u:52", "d:42", "u:42"};
      for (int i = 0; i < 14; i += 2) {
         assertTrue(((String) events.elementAt(i)).startsWith("w:"));
         assertEquals(keys[i / 2], events.elementAt(i + 1));
      }
      assertTrue(Integer.parseInt(((String) events.elementAt(6)).substring(2)) < 1500);
   }

   @Test
   public void replaysInOrderWithWaitsThenExitsUnderTheExitOption() throws Exception {
      events("w:300", "d:50", "u:50");
      choose(1);
      long start = System.currentTimeMillis();
      assertEquals(5, KeyLog.getScreenState());
      waitFor(() -> KeyLog.getScreenState() == 0);
      // The "w:300" wait is honoured, with 50 ms of margin.
      assertTrue(System.currentTimeMillis() - start >= 250);
      assertEquals(Arrays.asList("d:50", "u:50"), game.seen);

      // With no-wait, the 60000 ms wait is skipped and the MIDlet ends right after d:51.
      LogMenu.options = LogMenu.OPTION_NO_WAIT | LogMenu.OPTION_EXIT;
      game.seen.removeAllElements();
      events("w:60000", "d:51");
      choose(1);
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != MIDhack.m);
      assertEquals(Arrays.asList("d:51"), game.seen);
   }

   @Test
   public void replayPausesResumesBlocksKeysAndCancels() throws Exception {
      // Blocked keys keep 53 from the game. The first pause tap holds back d:51 for 1000 ms; after
      // resume, pause and cancel, d:52 never arrives. The zero-key replay that follows adds d:50,
      // d:51 and d:52, making 5.
      events("w:300", "d:50", "w:300", "d:51", "w:1000", "d:52");
      LogMenu.options = LogMenu.OPTION_BLOCK_KEYS;
      choose(1);
      tap(53);
      waitFor(() -> game.seen.contains("d:50"));
      tap(KeyLog.pauseKey);
      Thread.sleep(1000);
      assertEquals(Arrays.asList("d:50"), game.seen);
      tap(KeyLog.pauseKey);
      waitFor(() -> game.seen.contains("d:51"));
      tap(KeyLog.pauseKey);
      tap(KeyLog.cancelKey);
      assertEquals(0, KeyLog.getScreenState());
      Thread.sleep(1200);
      assertEquals(Arrays.asList("d:50", "d:51"), game.seen);

      // cancelled while paused, the replay has let go: the next one runs, not paused
      hold(KeyLog.zeroKey);
      waitFor(() -> game.seen.size() == 5 && KeyLog.getScreenState() == 0);
   }

   @Test
   public void loadListReadsAndDeletesEveryEntryFirstOneIncluded() throws Exception {
      events("d:49");
      // Command 1 saves a.log as a file; command 2 saves "b" as a record, listed as "b#5".
      choose(3);
      field(0).setString("a.log");
      field(1).setString("file:///e/load");
      command(1);
      events("d:50");
      field(0).setString("b");
      command(2);

      for (int i = 0; i < 2; i++) {
         events();
         choose(2);
         List list = (List) shown(List.class);
         assertEquals(Arrays.asList("a.log", "b#5"), Arrays.asList(list.getString(0), list.getString(1)));
         list.setSelectedIndex(i, true);
         // Command 5 loads the selected entry, restoring its events, and goes back to the game.
         command(5);
         assertEquals(Arrays.asList(i == 0 ? "d:49" : "d:50"), KeyRecorder.stopRecording());
         shown(Game.class);
      }

      choose(2);
      List list = (List) shown(List.class);
      list.setSelectedIndex(0, true);
      // Command 6 deletes the selected entry: the file goes from disk, and deleting "b" drops the
      // first byte of record 3 to 0; on an empty list it leaves it empty.
      command(6);
      assertEquals(1, list.size());
      assertFalse(new File(FILES, "load/a.log").exists());
      list.setSelectedIndex(0, true);
      command(6);
      assertEquals(0, record(3)[0]);
      command(6);
      assertEquals(0, list.size());
   }

   @Test
   public void saveWritesTheFileAndKeepsItsDirectoryOrAddsARecord() throws Exception {
      // The directory is kept without its trailing slash, and events are written one per line.
      // Command 2 stores record 3 as byte 1, the UTF name and short 5, with the text itself in
      // record 5.
      events("w:5", "d:50");
      choose(3);
      field(0).setString("s.log");
      field(1).setString("file:///e/saved/");
      command(1);
      assertEquals("w:5\nd:50\n", new String(Files.readAllBytes(new File(FILES, "saved/s.log").toPath())));
      assertEquals("file:///e/saved", new String(record(2), "utf-8"));

      command(2);
      ByteArrayOutputStream history = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(history);
      dos.writeByte(1);
      dos.writeUTF("s.log");
      dos.writeShort(5);
      assertArrayEquals(history.toByteArray(), record(3));
      assertEquals("w:5\nd:50\n", new String(record(5)));
   }

   @Test
   public void editReplacesTheEventsWithTheText() throws Exception {
      events("d:50");
      choose(4);
      TextBox text = (TextBox) shown(TextBox.class);
      assertEquals("d:50\n", text.getString());
      // "x" is not an event line and is dropped when command 7 applies the text.
      text.setString("w:70\nd:51\nx\n");
      command(7);
      assertEquals(Arrays.asList("w:70", "d:51"), KeyRecorder.stopRecording());

      // Edit as the first screen after start: Back still goes to the game
      Field menu = KeyLog.class.getDeclaredField("dataActions"), back = LogMenu.class.getDeclaredField("keyLog");
      menu.setAccessible(true);
      back.setAccessible(true);
      back.set(menu.get(null), null);
      MIDhack.d.setCurrent(game);
      choose(4);
      command(0);
      shown(Game.class);
   }

   @Test
   public void settingsFormSavesKeepsRecordOnBadNumberAndRestores() throws Exception {
      choose(5);
      ((ChoiceGroup) ((Form) shown(Form.class)).get(0)).setSelectedFlags(new boolean[] {false, true, false, true});
      field(1).setString("30");
      field(2).setString("400");
      command(3);
      shown(Game.class);
      assertEquals(10, LogMenu.options);
      assertEquals(400, KeyLog.holdDelay);
      assertArrayEquals(ints(10, 30, 400), record(4));

      choose(5);
      // An empty number keeps record 4 unchanged; command 4 restores a hold delay of 500 and a
      // one-byte record 4.
      field(1).setString("");
      command(3);
      shown(Game.class);
      assertArrayEquals(ints(10, 30, 400), record(4));

      choose(5);
      command(4);
      assertEquals(500, KeyLog.holdDelay);
      assertEquals(1, record(4).length);
   }

   @Test
   public void keySetupTakesTheNextFourKeys() throws Exception {
      // State 3 takes the next four keys as start, zero, cancel and pause, in that order, and
      // stores them in record 1.
      choose(6);
      assertEquals(3, KeyLog.getScreenState());
      tap(49);
      tap(50);
      tap(51);
      tap(52);
      assertEquals(2, KeyLog.getScreenState());
      assertEquals(Arrays.asList(49, 50, 51, 52),
         Arrays.asList(KeyLog.startKey, KeyLog.zeroKey, KeyLog.cancelKey, KeyLog.pauseKey));
      assertArrayEquals(ints(49, 50, 51, 52), record(1));
   }

   @Test
   public void timedExitEndsTheMidletUnlessChosenAgain() throws Exception {
      choose(5);
      // Choosing item 7 twice leaves the MIDlet running after 2.5 s; a third choice ends it.
      field(1).setString("2");
      command(3);
      choose(7);
      choose(7);
      Thread.sleep(2500);
      assertEquals(MIDhack.m, MIDletBridge.getCurrentMIDlet());
      choose(7);
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != MIDhack.m);
   }

   @Test
   public void brightnessStepsWrapsAndGoesBack() throws Exception {
      // State 1 is brightness: from 30, UP then RIGHT gives 22, LEFT and three UPs reach 100, and
      // DOWN wraps to 0; key -7 returns to the menu.
      KeyLog.brightness = 30;
      choose(8);
      assertEquals(1, KeyLog.getScreenState());
      tap(UP);
      tap(RIGHT);
      assertEquals(22, KeyLog.brightness);
      tap(LEFT);
      tap(UP);
      tap(UP);
      tap(UP);
      assertEquals(100, KeyLog.brightness);
      tap(DOWN);
      assertEquals(0, KeyLog.brightness);
      tap(-7);
      assertEquals(2, KeyLog.getScreenState());
   }
}
