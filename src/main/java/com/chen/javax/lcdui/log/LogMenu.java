package com.chen.javax.lcdui.log;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Shared record store "keyLogRms" uses fixed record IDs: 1 holds the key codes, 2 the UTF-8 log
 * directory, 3 the saved-log history, 4 the options. loadSettings creates these four records on a
 * new store.
 */
public final class LogMenu implements Runnable, CommandListener {
	/**
	 * icon for log saved in the record store
	 */
	private static final Image recordIcon = Image.createImage(10, 13);

	/**
	 * icon for file
	 */
	private static final Image fileIcon = Image.createImage(10, 13);
	static {
		// The two icons are plain colour blocks. The load list tells record store entries from
		// files by comparing the image reference with recordIcon.
		Graphics g = recordIcon.getGraphics();
		g.setColor(0x999900);
		g.fillRect(0, 0, 10, 13);
		g = fileIcon.getGraphics();
		g.setColor(0x990099);
		g.fillRect(0, 0, 10, 13);
	}
	/**
	 * back to the main screen
	 */
	private Command backCommand = new Command("Quay la\u0323i", Command.BACK, 0);
	/**
	 * form text field
	 */
	private TextField primaryField;
	/**
	 * form text field
	 */
	private TextField secondaryField;
	/**
	 * Kept without a trailing '/'. File names are joined to it with "/".
	 */
	private static String logPath;
	/**
	 * form check box
	 */
	private ChoiceGroup optionGroup;
	private KeyLog keyLog;
	/**
	 * Bit i matches checkbox i of the settings form, so the order of these flags and of the
	 * checkbox labels must stay the same.
	 */
	static final int OPTION_BLOCK_KEYS = 1 << 0;
	static final int OPTION_EXIT = 1 << 1;
	private static final int OPTION_SCREEN_DIM = 1 << 2;
	static final int OPTION_NO_WAIT = 1 << 3;

	static int options;
	/**
	 * Milliseconds. The form shows it in seconds, so the default of 600000 shows as 600.
	 */
	private long screenOffDelay = 600000;
	/**
	 * Connections are cached by name and never closed, so a repeated name reuses the first
	 * connection opened for it.
	 */
	private static Hashtable writeConnections = new Hashtable(50);
	private static Hashtable readConnections = new Hashtable(50);

	/**
	 * Handle user input.
	 * 
	 * @param command
	 *            Command
	 * @param displayable
	 *            Displayable
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// Each command is told apart only by its priority, 0 to 7, so no two commands given to
		// this listener may share a priority.
		switch (command.getPriority()) {

		// show the main menu
		case 0:
			MIDhack.d.setCurrent(keyLog);

			// release the form fields
			primaryField = secondaryField = null;
			optionGroup = null;
			break;

		// save to a file
		case 1:
			String logFileName = primaryField.getString();
			String logPathname = secondaryField.getString();
			byte[] logData = encodeLogLines();
			saveToFilesystem(logData, logFileName, logPathname);
			break;

		// save to the record store
		case 2:
			logFileName = primaryField.getString();
			saveToRms(encodeLogLines(), logFileName);
			break;

		// save settings
		case 3:
			saveSettings();
			break;

		// restore default settings
		case 4:
			try {
				// Deleting the whole store also removes every log saved in it and the saved key
				// codes, not just the options.
				RecordStore.deleteRecordStore("keyLogRms");
			} catch (Exception e) {
			}
			// On the now empty store this writes the four placeholder records and reads the
			// defaults from the application properties.
			loadSettings();
			break;

		// read the selected log
		case 5:
			String selectedItem = null;
			List menu = (List) displayable;
			int selectedIndex = menu.getSelectedIndex();
			if (selectedIndex >= 0) {
				selectedItem = menu.getString(selectedIndex);
				if (menu.getImage(selectedIndex) == recordIcon) {
					// Entries show as "label#recordID". lastIndexOf takes the ID after the last
					// '#', so a label that contains '#' still parses.
					int idxPound = selectedItem.lastIndexOf('#');
					int recordID = Integer.parseInt(selectedItem
							.substring(idxPound + 1));

					loadFromRms(recordID);
				} else {
					decodeLogLines(loadFromFilesystem(selectedItem));
				}
			}
			MIDhack.d.setCurrent(keyLog);
			// release the form fields
			primaryField = secondaryField = null;
			optionGroup = null;
			break;

		// delete the selected log
		case 6:
			menu = (List) displayable;
			selectedIndex = menu.getSelectedIndex();
			if (selectedIndex >= 0) {
				selectedItem = menu.getString(selectedIndex);
				if (menu.getImage(selectedIndex) == recordIcon) {
					deleteLogEntry(selectedItem);
				} else {
					try {
						FileConnection fc = openWriteConnection(logPath + "/"
								+ selectedItem);
						fc.delete();
					} catch (Exception e) {
					}

				}
				// The list entry is removed even when deleting the file or record failed.
				menu.delete(selectedIndex);
			}
			break;

		//
		// text view
		case 7:
			TextBox logTextView = (TextBox) displayable;
			// The edited text replaces the recorded events, so lines shorter than four bytes are
			// dropped here too.
			logData = logTextView.getString().getBytes();
			decodeLogLines(logData);
			break;

		default:
			break;
		}
	}

	/**
	 * Create a menu to save logged data
	 * 
	 * @param keyLog
	 *            app to control
	 */
	final void showSaveForm(KeyLog keyLog) {
		this.keyLog = keyLog;
		Form form = new Form("L\u01b0u d\u01b0\u0303 li\u00ea\u0323u");
		form.setCommandListener(this);
		form.append(primaryField = new TextField("T\u00ean d\u1eef li\u1ec7u:", "1.log",
				100, TextField.ANY));
		form.append(secondaryField = new TextField("L\u01b0u th\u01b0 mu\u0323c:", logPath, 100,
				TextField.ANY));
		form.addCommand(backCommand);
		form.addCommand(new Command("L\u01b0u t\u00e2\u0323p tin",
				Command.OK, 1));
		form.addCommand(new Command("L\u01b0u rms", Command.OK,
				2));
		MIDhack.d.setCurrent(form);
	}

	private void saveSettings() {
		RecordStore rs = null;
		try {
			// The test reads the old options before they are rebuilt below, so the thread
			// starts only when the bit goes from off to on. A loop that is already running is
			// left alone.
			boolean dimEnabled = (options & OPTION_SCREEN_DIM) == 0 && optionGroup.isSelected(2);

			// get options from form
			options = 0;
			for (int i = 0; i < 4; i++) {
				if (optionGroup.isSelected(i)) {
					options += 1 << i;
				}
			}

			// start the backlight thread if screen brightness was just enabled, once the new
			// options are in place for it to read
			if (dimEnabled) {
				runMode = RUN_DIM;
				new Thread(this).start();
			}

			// open the settings recordstore
			rs = RecordStore.openRecordStore("keyLogRms", true);

			// write options and data to recordstore
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(options);

			// If either field is not a number, the exception skips the write to record 4. The
			// options above are already changed in memory by then.
			int secondSet = Integer.parseInt(primaryField.getString());
			// Seconds to milliseconds, for example 600 gives 600000.
			screenOffDelay = secondSet * 1000;
			dos.writeInt(secondSet);

			int holdDelay = KeyLog.holdDelay = Integer.parseInt(secondaryField
					.getString());
			dos.writeInt(holdDelay);
			dos.close();
			byte[] rec = baos.toByteArray();
			// setRecord needs record 4 to exist, which loadSettings ensures.
			rs.setRecord(4, rec, 0, rec.length);
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		// release the form fields
		MIDhack.d.setCurrent(keyLog);
		primaryField = secondaryField = null;
		optionGroup = null;
	}

	/**
	 * Create a screen for user do set options
	 * 
	 */
	final void showSettingsForm(KeyLog keyLog) {
		this.keyLog = keyLog;

		// create form
		Form form = new Form("Ca\u0300i \u0111\u0103\u0323t");
		form.setCommandListener(this);

		// create choicegroup with checkboxes
		optionGroup = new ChoiceGroup("L\u01b0\u0323a ch\u1ecdn", Choice.MULTIPLE, new String[] {
				"Th\u1eddi gian phi\u0301m m\u00e0n h\u00ecnh cha\u0323y",
				"\u0110\u00f3ng ch\u01b0\u01a1ng tr\u00ecnh ch\u1ea1y",
				"\u0110\u00f4\u0323 s\u00e1ng ma\u0300n hi\u0300nh",
				"Th\u01a1\u0300i gian ch\u01a1\u0300 cha\u0323y" }, null);
		optionGroup.setSelectedFlags(new boolean[] {
				(options & OPTION_BLOCK_KEYS) > 0,
				(options & OPTION_EXIT) > 0, (options & OPTION_SCREEN_DIM) > 0, (options & OPTION_NO_WAIT) > 0 });
		optionGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
		form.append(optionGroup);

		// create text input fields
		form.append(primaryField = new TextField("Th\u1eddi gian t\u01b0\u0323 \u0111\u00f4\u0323ng t\u0103\u0301t (gi\u00e2y):",
				String.valueOf(screenOffDelay / 1000), 10, TextField.NUMERIC));
		form.append(secondaryField = new TextField("Th\u1eddi gian \u0111a\u0301p \u01b0\u0301ng (ms):",
				String.valueOf(KeyLog.holdDelay), 10, TextField.NUMERIC));

		// add commands
		form.addCommand(backCommand);
		form.addCommand(new Command("L\u01b0u", Command.OK, 3));
		form.addCommand(new Command("Kh\u00f4i phu\u0323c", Command.STOP, 4));

		MIDhack.d.setCurrent(form);
	}

	/**
	 * Create a menu to load event log data
	 * 
	 * @param keyLog
	 *            app to control
	 */
	final void showLoadList(KeyLog keyLog) {
		this.keyLog = keyLog;

		// create list of stored logs
		List loadMenu = new List("Ch\u1ecdn d\u1eef li\u1ec7u", List.IMPLICIT);

		// populate list of stored keylogs
		populateLogList(loadMenu);

		// show menu
		loadMenu.setCommandListener(this);
		Command readCommand = new Command("\u0110\u1ecdc", Command.OK,
				5);
		loadMenu.addCommand(readCommand);
		// Making "read" the select command means choosing an item in the IMPLICIT list loads it
		// directly.
		loadMenu.setSelectCommand(readCommand);
		loadMenu.addCommand(backCommand);
		loadMenu.addCommand(new Command("Xo\u0301a", Command.CANCEL,
				6));
		MIDhack.d.setCurrent(loadMenu);
	}

	/**
	 * Encode the recorded events as text, one event per line.
	 * 
	 * @return encoded events
	 */
	private static byte[] encodeLogLines() {
		// stopRecording ends any recording in progress and returns the live shared vector, so
		// encoding a log stops recording as a side effect.
		Vector events = KeyRecorder.stopRecording();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int size = events.size();
		for (int i = 0; i < size; i++) {
			try {
				baos.write(((String) events.elementAt(i)).getBytes());
				baos.write('\n');
			} catch (Exception e) {
			}
		}
		try {
			baos.close();
		} catch (Exception e) {
		}
		return baos.toByteArray();
	}

	/**
	 * Replace the recorded events with the lines of the given text. Lines of
	 * three characters or less are skipped.
	 * 
	 * @param data
	 *            encoded events, may be null
	 */
	private static void decodeLogLines(byte[] data) {
		// The shared event vector is cleared and refilled in place. Null data leaves it empty.
		Vector events = KeyRecorder.stopRecording();
		events.removeAllElements();
		if (data != null) {
			int length = data.length;
			int lineStart = 0;
			for (int i = 0; i < length; i++) {
				if (data[i] == '\n') {
					// Only lines longer than three bytes are kept. Bytes after the last '\n' are
					// never added, so a final line needs a trailing newline.
					if (i - lineStart > 3) {
						events.addElement(new String(data, lineStart, i - lineStart));
					}
					lineStart = i + 1;
				}
			}
		}
	}

	/**
	 * History record 3 layout: one unsigned count byte, then for each log a writeUTF label
	 * followed by a short record ID.
	 */
	private void saveToRms(byte[] data, String label) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("keyLogRms", true);

			// A one-byte placeholder means there is no history yet. The bytes.length < 2 test
			// below relies on that.
			byte[] bytes = rs.getRecord(3);
			// Read before addRecord below, so the ID written into the history is the one the new
			// log record gets.
			int recID = rs.getNextRecordID();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// read data from history record
			if (bytes.length < 2) {
				// no saved log data
				dos.writeByte(1);
			} else {
				// add one to number of saved logs
				dos.writeByte((bytes[0] & 0xFF) + 1);

				// Existing entries are copied unchanged after the new count. The new entry is
				// added at the end.
				dos.write(bytes, 1, bytes.length-1);
			}

			// write new log label
			dos.writeUTF(label);

			// write new log recorded id
			dos.writeShort(recID);
			dos.close();

			// save new history record
			byte[] rec = baos.toByteArray();
			// The history is written before the log itself. If addRecord then fails, the history
			// names a record that does not exist.
			rs.setRecord(3, rec, 0, rec.length);

			// add new record with logfile
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Load a log saved in the record store into the recorded events.
	 * 
	 * @param recordID
	 *            record holding the log
	 */
	private void loadFromRms(int recordID) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("keyLogRms", true);
			decodeLogLines(rs.getRecord(recordID));
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Save logged data to filesystem
	 * 
	 * @param data
	 *            logged events
	 * @param fileName
	 *            filename
	 * @param pathName
	 *            directory
	 */
	private void saveToFilesystem(byte[] data, String fileName, String pathName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("keyLogRms",
					true);
			// save changed logpath
			if (pathName.endsWith("/"))
				pathName = pathName.substring(0, pathName.length() - 1);
			// The path is kept and stored in record 2 before the file is written, so it stays
			// saved even if the write fails.
			logPath = pathName;
			byte[] bytes = pathName.getBytes("utf-8");
			rs.setRecord(2, bytes, 0, bytes.length);

			// save new log
			createDirectory(pathName);
			FileConnection fc = openWriteConnection(pathName + "/" + fileName);
			try {
				// truncate throws when the file does not exist, and in that case it is created
				// instead.
				fc.truncate(0);
			} catch (Exception e) {
				fc.create();
			}
			OutputStream os = fc.openOutputStream();
			try {
				os.write(data);
				os.flush();
			} finally {
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * load logged data from filesystem
	 * 
	 * @param fileName
	 *            filename of log
	 * 
	 */
	private byte[] loadFromFilesystem(String fileName) {
		return readFileBytes(logPath + "/" + fileName);
	}


	/**
	 * Save key mapping data to RMS.
	 */
	static void saveKeyParams() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("keyLogRms", true);
			// write key codes
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(KeyLog.startKey);
			dos.writeInt(KeyLog.zeroKey);
			dos.writeInt(KeyLog.cancelKey);
			dos.writeInt(KeyLog.pauseKey);
			dos.close();
			byte[] rec = baos.toByteArray();
			// Record 1 is four ints, 16 bytes. loadSettings only reads it when it is longer than
			// the one-byte placeholder.
			rs.setRecord(1, rec, 0, rec.length);
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Load settings from rms.
	 */
	final void loadSettings() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("keyLogRms", true);
			// A new or freshly deleted store gets four one-byte placeholder records. In a fresh
			// store their IDs are 1 to 4.
			if (rs.getNumRecords() < 4) {
				byte[] b = { 0 };
				for (int i = 0; i < 4; i++) {
					rs.addRecord(b, 0, 1);
				}
				// First run only: defaults come from the application properties. A missing or
				// non-numeric value keeps the current key and delay.
				logPath = MIDhack.m.getAppProperty("logpath");
				options = 0;
				try {
					KeyLog.startKey = Integer.parseInt(MIDhack.m
							.getAppProperty("logmenukey"));
				} catch (Exception e) {
				}
				try {
					KeyLog.holdDelay = Integer
							.parseInt(MIDhack.m
									.getAppProperty("logwaittime"));
				} catch (Exception e) {
				}
			} else {
				//// load pathname
				try {
					byte[] bytes = rs.getRecord(2);
					logPath = new String(bytes, "utf-8");
				} catch (Exception e) {
				}

		//// load key codes
				byte[] rec = rs.getRecord(1);
				// Longer than 4 bytes tells real data apart from the placeholder.
				if (rec.length > 4) {
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(rec));
					KeyLog.startKey = dis.readInt();
					KeyLog.zeroKey = dis.readInt();
					KeyLog.cancelKey = dis.readInt();
					KeyLog.pauseKey = dis.readInt();
					dis.close();
				}

		//// load options
				rec = rs.getRecord(4);
				if (rec.length > 4) {
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(rec));
					options = dis.readInt();
					int secondSet = dis.readInt();
					screenOffDelay = secondSet * 1000;
					KeyLog.holdDelay = dis.readInt();
					dis.close();
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		// A missing or very short path falls back to the built-in default directory.
		if (logPath == null || logPath.length() < 5)
			logPath = "file:///E:/log";

		// Starts the backlight loop. Each call with the bit set starts one more thread.
		if ((options & OPTION_SCREEN_DIM) > 0) {
			runMode = RUN_DIM;
			new Thread(this).start();
		}
	}

	/**
	 * Read bytes from file
	 * 
	 * @param fileName
	 *            filename to read
	 * @return byte[] read from file
	 */
	private static byte[] readFileBytes(String fileName) {
		byte[] bytes = null;
		try {
			FileConnection fc = openReadConnection(fileName);
			if (fc != null && fc.exists()) {
				int fileLength = (int) fc.fileSize();
				// An empty file gives null rather than an empty array. decodeLogLines treats both
				// the same.
				if (fileLength == 0)
					return null;

				bytes = new byte[fileLength];

				DataInputStream dis = fc.openDataInputStream();
				dis.readFully(bytes);
				dis.close();
			}
			return bytes;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Read connections are cached by the unchanged name, unlike write connections, which are
	 * cached by the name after character replacement.
	 */
	private static FileConnection openReadConnection(String filename) {
		try {
			FileConnection fc;
			if (readConnections.containsKey(filename)) {
				fc = (FileConnection) readConnections.get(filename);
			} else {
				fc = (FileConnection) Connector.open(filename,
						Connector.READ);
				readConnections.put(filename, fc);
			}
			return fc;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Create a directory
	 * 
	 * @param pathName
	 *            pathname of directory
	 */
	private static void createDirectory(String pathName) {
		try {
			// mkdir failing, for example because the directory already exists, is ignored.
			FileConnection fc = openWriteConnection(pathName);
			fc.mkdir();
		} catch (Throwable t) {
		}
	}

	/**
	 * Open a connection for writing. Connections are cached by file name.
	 * 
	 * @param filename
	 *            filename of file
	 * @return FileConnection
	 */
	private static FileConnection openWriteConnection(final String filename) {
		try {
			FileConnection fc;
		
		
			// replace characters not allowed in file names, after the
			// "file:///X:" prefix
			char[] chars = filename.toCharArray();
			for (int i = 10; i < chars.length; i++) {
				char c = chars[i];
				if (c == ':' || c == '?' || c == '<' || c == '>' || c == '*'
						|| c == '"' || c == '|')
					chars[i] = '_';
			}
			String strip = new String(chars);
		
			// Cached by the name after replacement, so names that differ only in replaced
			// characters share one connection.
			if (writeConnections.containsKey(strip)) {
				fc = (FileConnection) writeConnections.get(strip);
			} else {
				fc = (FileConnection) Connector.open(strip,
						Connector.READ_WRITE);
				writeConnections.put(strip, fc);
			}
		
			return fc;
		} catch (Throwable t) {
			return null;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Run MIDlet functionality
	////////////////////////////////////////////////////////////////////////////

	static final int RUN_SILENT_EXIT = 1;
	private static final int RUN_DIM = 2;
	/**
	 * Must be set before new Thread(this).start(). run reads it only once, on entry.
	 */
	static int runMode;

	public final void run() {
		if (runMode == RUN_SILENT_EXIT) {
			// Exits the MIDlet after screenOffDelay milliseconds unless the sleep is interrupted.
			try {
				// pause before exiting
				Thread.sleep(screenOffDelay);
				MIDhack.m.notifyDestroyed();
			} catch (Exception e) {
			}
		} else if (runMode == RUN_DIM) {
			// Reapplies the brightness every 5 s until the dim option bit is cleared. An interrupt
			// or device error ends the loop.
			while ((options & OPTION_SCREEN_DIM) > 0) {
				try {
					// screen backlight
					DeviceControl.setLights(0, KeyLog.brightness);
		
					// pause
					Thread.sleep(5000);
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	/**
	 * Populate file list.
	 * 
	 * @param menu
	 *            List
	 */
	private static void populateLogList(List menu) {
		// Files come first and record store logs after them. Directory entries, which end in '/',
		// are skipped.
		FileConnection fc = openReadConnection(logPath);
		try {
			Enumeration fileEnum = fc.list("*", true);
			while (fileEnum.hasMoreElements()) {
				String file = (String) fileEnum.nextElement();
				if (!file.endsWith("/"))
					menu.append(file, fileIcon);
			}
		} catch (Exception e) {
		}

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("keyLogRms", true);
			byte[] bytes = rs.getRecord(3);
			// Fewer than 3 bytes is the placeholder or a history with no entries.
			if (bytes.length < 3)
				return;

			// The count byte is read unsigned, 0 to 255.
			int logCount = bytes[0] & 0xFF;

			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(bytes, 1, bytes.length - 1));
			for (int i = 0; i < logCount; i++) {
				menu.append(dis.readUTF() + "#" + dis.readShort(), recordIcon);
			}
			dis.close();
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Delete a log saved in the record store.
	 * 
	 * @param selectedItem
	 *            list entry, label#recordID
	 */
	private static void deleteLogEntry(final String selectedItem) {
		int idxPound = selectedItem.lastIndexOf('#');
		int recordID = Integer.parseInt(selectedItem.substring(idxPound + 1));

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("keyLogRms", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] bytes = rs.getRecord(3);
			int numLogs = bytes[0] & 0xFF;
			// The new count is written before the entries are filtered. Only the low byte is
			// stored.
			dos.write(numLogs - 1);
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(bytes, 1, bytes.length - 1));
			for (int i = 0; i < numLogs; i++) {
				String logEntryName = dis.readUTF();
				short logEntryRecID = dis.readShort();
				// Every history entry with this ID is dropped. The log record itself is deleted
				// after the shortened history is saved.
				if (logEntryRecID != recordID) {
					// write event record data to filestream
					dos.writeUTF(logEntryName);
					dos.writeShort(logEntryRecID);
				}
			}
			dis.close();
			dos.close();

			// save history record without the deleted entry
			byte[] rec = baos.toByteArray();
			rs.setRecord(3, rec, 0, rec.length);

			rs.deleteRecord(recordID);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Show a text view of the logged data
	 */
	final void showLogText(KeyLog keyLog) {
		this.keyLog = keyLog;
		String logData = new String(encodeLogLines());
		int viewLength = logData.length();
		// The text box holds 10240 characters more than the current log, which leaves room for
		// edits.
		TextBox logTextView = new TextBox("S\u01b0\u0303a", logData, viewLength + 10240,
				TextField.ANY);
		logTextView.setCommandListener(this);
		logTextView.addCommand(backCommand);
		logTextView.addCommand(new Command("Xa\u0301c nh\u00e2\u0323n", Command.OK,
				7));
		MIDhack.d.setCurrent(logTextView);
	}
}
