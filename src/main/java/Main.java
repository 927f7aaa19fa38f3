/*
 * Runs the game as a MIDlet. It drives a frame loop on its own thread, loads localized strings
 * from a packed resource, persists game and system data in record stores, and reads "Get More
 * Games" settings from JAD properties and a bundled text file. The constructor and startApp set
 * things up, and the first startApp queues mode 1 before the loop thread starts. Each loop pass
 * applies pause requests, initializes queued modes under modeLock, ticks GameFlow or PlayMode,
 * repaints, and paces itself to MILLISPERTICK. setMode fills the shared strings array by section.
 * saveData and loadData walk the GameFlow slot arrays in the same order, so the two must change
 * together.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * There is a single instance, kept in ms_Main. Its static fields are shared between the loop
 * thread and the MIDlet lifecycle callbacks.
 */
public class Main extends MIDlet implements Runnable {

	//CONSTANTES DE FRAMERATE
	public static int ms_iFrame;
	/**
	 * Whole ticks measured since frameBaseTime on the last loop pass; run never leaves it below 1.
	 */
	public static int ms_iFrameTicks;
	public static int ms_iFrameRemainder;
	public static long ms_lStartTime;
	public static long currentTime;
	/**
	 * Advances by whole ticks only, so time short of a full tick carries into the next pass.
	 */
	public static long frameBaseTime;
	public static final byte FPS_BASE = 8;
	public static final byte FPS_MENU = 20;
	public static final byte FPS_RACE = 20;
	public static byte FPS = 20;
	/**
	 * Kept in step with FPS by setFps; at 20 FPS this is 50 ms.
	 */
	public static int MILLISPERTICK = 1000 / FPS;
	public static final int MAX_FRAMETIME = 1500;
	/**
	 * Elapsed time measured during the busy-wait in run when less than one tick has passed.
	 */
	public static long ms_lTickTime;
	public static Display display;
	//---------------------
	public static boolean ms_iAutopauseAvailable = false;
	public static boolean ms_bInterrupted;
	public static boolean ms_bPause;
	/**
	 * Set by pauseGame and consumed by the loop, which turns it into ms_bPause on its next pass.
	 */
	public static boolean ms_bRequestPause;
	/**
	 * The loop only clears this flag; ms_bPause itself is cleared by resumeGame.
	 */
	public static boolean ms_bRequestUnpause;
	public static boolean ms_bMidletStarted;
	public static boolean stopRequested = false;
	public static boolean openUrlOnExit = false;
	public static boolean showLog = false;
	public static int languageIndex = 0;

	/* Log */
	public static int logCapacity = 400;
	/**
	 * Holds lines in arrival order; once full, log shifts everything down one slot and drops the
	 * oldest.
	 */
	public static String[] logBuffer = new String[logCapacity];
	public static int logFirstLine = 0;
	public static int logScrollX = 0;
	public static int logCount = 0;

	/* Language packs resource paths */
	public static String[] resourcePaths = { "/lng" };

	/* Language pack definition: string count of each section */
	public static final int[] sectionSizes = {

		37,
		25,
		81,
		60
	};
	/**
	 * 37 + 25 + 81 + 60 = 203 strings in all.
	 */
	public static final int totalStringCount = sectionSizes[0] + sectionSizes[1] + sectionSizes[2] + sectionSizes[3];
	/**
	 * Start index of each section in strings: {0, 37, 62, 143}. String i of section s lands at
	 * strings[sectionOffsets[s] + i].
	 */
	public static final int[] sectionOffsets = { 0, sectionSizes[0], sectionSizes[0] + sectionSizes[1],
			sectionSizes[0] + sectionSizes[1] + sectionSizes[2] };
	/**
	 * Starts at -1 so the first setMode call never takes the early return.
	 */
	public static byte currentMode = -1;
	public static String[] strings = new String[totalStringCount];

	// -------------------------------------------------------------------
	public static int[] modeQueue = new int[4];
	/**
	 * 1 selects GameFlow and 2 selects PlayMode, both in initQueuedModes and in the loop.
	 */
	public static int currentModeId;
	public static int modeParam = 0;
	public static byte queuedModeCount = 0;
	/**
	 * False from startMode until initQueuedModes has run every queued init, so the loop never
	 * ticks a mode that is half set up.
	 */
	public static boolean modeReady;
	public static Main ms_Main;
	// -------------------------------------------------------------------
	// Get More Games
	public static String[] gmgUrls; // URLs from JAD
	public static String gmgPrompt; // GMG Prompt Language Dependant
	public static String gmgMessage; // GMG Message Text
	public static String gmgClose; // GMG Close Button Text
	public static String gmgMenu; // GMG Menu Text
	/**
	 * Set by queryGmgParams: 0 for Off or missing or invalid settings, 1 for On, 2 for Slideshow.
	 */
	public static int gmgMode = 0; // GMG Mode
	/**
	 * 0 for WAP or a missing property, 1 for Static.
	 */
	public static int gmgTypeCode = 0;
	/**
	 * When 1, openUrl moves GameFlow to screen 10 instead of shutting down.
	 */
	public static int gmgAppStateOpen;
	public static int gmgLocationCode; // 0 - Boot Location, 1 - Menu Location, 2 - Exit Location
	public static boolean hasGmgImage; // Whether the image /GMG/imgt.png is present
	/**
	 * Indexed by languageIndex to build the tag names looked up in the GMG settings file.
	 */
	public static final String[] languageCodes = { "en", "fr", "it", "de", "es", "pt", "br" };

	public static boolean check_ = false;

	/**
	 * Failures in the audio setup are printed and otherwise ignored. Post-mortem log lines are
	 * read before the canvas is created; startApp later shows GameCanvas.instance.
	 */
	public Main() {
		/* Audio */
		try {
			// In this order
			final String[] snds = { "/tangomenu.mid", "/tangogameover.mid", "/destroy.mid", "/throw.mid",
					"/tangodj.mid", "/tangowin.mid", "/tangoupgrade.mid" };
			// One entry per file in snds, in the same order.
			final int[] sndSize = { 20755, 618, 148, 136, 1098, 2480, 773 };
			mediaplayer = new MidiPlayer(snds, sndSize);
		} catch (Exception ex) {
			// After a failure here, mediaplayer stays null.
			ex.printStackTrace();
		}

		ms_Main = this;
		ms_bPause = false;
		ms_bRequestPause = false;
		ms_iFrame = 0;
		SpriteLoader.showLoadProgress = false;
		ms_bMidletStarted = false;
		readPostMortem();
		new GameCanvas();
	}

	/*
	 * Midlet start app. The first call sets up the display, queues the first
	 * mode and starts the main loop; later calls resume the game.
	 */

	public void startApp() {
		// Distinguishes the first start from a resume after pauseApp.
		if (ms_bMidletStarted == false) {
			ms_bMidletStarted = true;
			display = Display.getDisplay(this);
			display.setCurrent(GameCanvas.instance);
			// Mode 1 is queued before the thread starts, so the first loop pass initializes
			// GameFlow before anything ticks.
			startMode(1, 0);
			new Thread(this).start();
		} else {
			resumeGame();
		}
	}

	/*
	 * Midlet pause interface.
	 */

	public void pauseApp() {
		pauseGame();
	}

	/*
	 * Midlet destructor
	 */

	public void destroyApp(boolean unconditional) {
	}

	/*
	 * Shutdown: releases the engine, saves the system data and destroys the
	 * midlet.
	 */

	public final void shutdown() {
		// Exceptions are swallowed so the MIDlet is destroyed whatever fails. The SYS size and
		// type come from the last saveData(0); both are 0 before any such call.
		try {
			
			SoundManager.stopSong();
			
			writeRecord("SYS", systemRecordSize, systemRecordType);
			destroyApp(true);
			notifyDestroyed();
			// Cleared after notifyDestroyed; any later static call that goes through ms_Main would
			// hit a null.
			ms_Main = null;
		} catch (Exception E) {
		}
	}

	/*
	 * Runs the initialization of every queued mode. Called from the main loop.
	 */
	public static void initQueuedModes() {
		// Takes the same lock as startMode, so no queued entry can be added while the queue is
		// drained and reset.
		synchronized (modeLock) {
			if (queuedModeCount > 0) {
				for (int mcount = 0; mcount < queuedModeCount; mcount++) {

					// Each queued id overwrites currentModeId, so after the drain the last queued
					// mode is the one ticked.
					currentModeId = modeQueue[mcount];
					switch (currentModeId) {
					case 1:
						GameFlow.startGame();
						break;
					case 2:
						PlayMode.init();
					default:
					}
				}
				queuedModeCount = 0;
				// Ticking resumes only after every queued mode has been initialized.
				modeReady = true;
			}
		}
	}

	/**
	 * currentModeId and modeParam are written outside the lock. Clearing modeReady stops the loop
	 * from ticking the new mode until its init has run.
	 */
	public static void startMode(int mode, int param) {
		currentModeId = mode;
		modeParam = param;
		synchronized (Main.modeLock) {
			modeReady = false;
			modeQueue[queuedModeCount] = currentModeId;
			queuedModeCount++;
		}
	}

	public void run() {
		ms_iFrameTicks = 1;
		// Both clocks start at the same instant; pacing then works from frameBaseTime.
		ms_lStartTime = frameBaseTime = System.currentTimeMillis();
		try {
			while (!stopRequested) {
				// A pause request takes effect at the top of a pass, before any mode init or tick.
				if (ms_bRequestPause) {
					ms_bPause = true;
					ms_bRequestPause = false;
				}

				if (ms_bRequestUnpause) {
					ms_bRequestUnpause = false;
				}

				// Queued inits run even while paused, so a mode change requested during a pause is
				// ready when play resumes.
				initQueuedModes();
				if (!ms_bPause) {

					if (currentModeId > 0 && modeReady) {
						try {
							switch (currentModeId) {
							case 1:
								GameFlow.tick();
								break;
							case 2:
								PlayMode.update();
							default:
							}
						} catch (Exception E) {
							// An exception from one tick is logged and the loop goes on to the
							// next frame.
							log("RUN Exception:" + E.getMessage() + "(" + E.toString() + ")");
						}
					}
					ms_iFrame++;
					GameCanvas.instance.repaint();
					// serviceRepaints blocks until paint has finished, so drawing time is counted
					// in this frame's elapsed time.
					GameCanvas.instance.serviceRepaints();
				}
				/* Calculate ticks & elapsed time */
				currentTime = System.currentTimeMillis();
				// Example at 50 ms per tick: if 130 ms passed since frameBaseTime, this gives 2
				// ticks, the base advances by 100 ms, and 30 ms carries over.
				ms_iFrameTicks = (int) ((currentTime - frameBaseTime) / MILLISPERTICK);
				// With less than one tick elapsed, the loop busy-waits until a full tick has
				// passed and counts exactly one.
				if (ms_iFrameTicks <= 0) {
					ms_iFrameTicks = 1;
					while ((ms_lTickTime = System.currentTimeMillis() - frameBaseTime) < MILLISPERTICK) {
					}
				}
				/* Relinquish processor */
				try {
					// This sleep happens after the measurement, so its 20 ms is counted in the
					// next pass.
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				// Advancing by whole ticks rather than setting the base to now keeps the remainder
				// and avoids drift.
				frameBaseTime += ms_iFrameTicks * MILLISPERTICK;

			}
		} catch (Exception E) {
		}
		/* Check if we need to open a URL */
		if (openUrlOnExit) {
			try {
				ms_Main.platformRequest(GameCanvas.exitUrl);
			} catch (Exception E) {
			}
		}
		ms_Main.shutdown();

	}

	/*
	 * System output call. Add output line to log buffer. If full, throw away
	 * oldest line.
	 */

	public static void log(final String aString) {
		// Each line goes to standard output and also into logBuffer.
		System.out.println(aString);
		if (logCount < logCapacity) {
			logBuffer[logCount] = aString;
			logCount++;
		} else {
			// When full, every line shifts down one slot (399 moves) and logCount stays at
			// logCapacity.
			for (int field = 0; field < logCapacity - 1; field++) {
				logBuffer[field] = logBuffer[field + 1];
			}
			logBuffer[logCapacity - 1] = aString;
		}

	}

	/*
	 * Pauses the game by stopping the main loop
	 */

	public static void pauseGame() {
		// Sets only flags, so the loop thread does the actual pausing at the top of its next pass.
		ms_bInterrupted = true;
		ms_bRequestPause = true;
		SoundManager.stopSong();
	}

	public static void setFps(byte fps) {
		// fps must be nonzero, since it is the divisor here.
		FPS = fps;
		MILLISPERTICK = 1000 / FPS;
	}

	/*
	 * Resume from pause
	 */

	public static void resumeGame() {
		// For mode 2, or when no mode is ready, ms_bPause stays set here, so the game stays paused
		// until something else clears it.
		ms_bInterrupted = false;
		ms_bRequestUnpause = true;
		if (currentModeId > 0 && modeReady) {
			if (currentModeId == 1) {
				GameFlow.renderTicks = 0;
				// Only screen 0 or negative screens unpause at once; other screens stay paused until
				// the player acts.
				if (GameFlow.screenId < 2 && GameFlow.screenId != 1) {
					ms_bPause = false;
					return;
				}
			} else if (currentModeId == 2) {
				GameFlow.renderTicks = 0;
			}
		}
	}

	public static void setMode(byte newMode) {
		// A reload is skipped only when both the mode and the selected language are unchanged.
		if ((newMode == currentMode) && GameFlow.selectedLanguage == languageIndex) {
			return;
		}
		// Cleared on every real mode change, even one that loads nothing.
		SpriteLoader.lastTextDefs = null;
		switch (newMode) {
		case 0:
			if (strings[0] == null) {
				// Section 0 maps to pack block 0 whatever the language argument is.
				// loadLanguageSection still stores 9999 in languageIndex, so the next setMode
				// comparison sees that value.
				loadLanguageSection(9999, 0, new short[][] { { 0, 37 } });
			}
			break;
		case 1:
			
			loadLanguageSection(GameFlow.selectedLanguage, 1, new short[][] { { 0, (short) sectionSizes[1] } });
			loadLanguageSection(GameFlow.selectedLanguage, 2, new short[][] { { 0, (short) sectionSizes[2] } });
			// strings[113] falls inside section 2 (indices 62 to 142), so it is overwritten only
			// after that section has loaded.
			strings[113] = "v" + ms_Main.getAppProperty("MIDlet-Version");
			
				// These run after the language sections are loaded because they read languageIndex
				// and overwrite strings 69, 86, 87, 111 and 141.
				queryGmgParams();
				queryGmgLangParams();
			
			break;
		case 2:
			loadLanguageSection(GameFlow.selectedLanguage, 3, new short[][] { { 0, (short) sectionSizes[3] } });
			break;
		}
		// Recorded last, so the early-return check compares against the mode that was actually
		// loaded.
		Main.currentMode = newMode;
	}

	/*
	 * Loads the specified language pack and section into the strings array
	 */

	public static void loadLanguageSection(final int language, final int section, final short[][] range) {
		// The pack holds one shared block 0, then three blocks per language. Example: language 1,
		// section 2 gives 1 * 3 + 2 = 5; any section 0 gives 0.
		final int index = section == 0 ? 0 : language * (sectionSizes.length - 1) + section;
		int index2;
		log("LoadLanguageSection() - Loading lang. section " + index + " (" + sectionSizes[section] + " strings)...");
		/* Get to the language pack */
		final DataInputStream dataIn = new DataInputStream(
				ms_Main.getClass().getResourceAsStream(resourcePaths[0]));
		try {
			// The pack starts with a table of 4-byte block offsets. After skipping index * 4 bytes
			// and reading one int, the stream is at index * 4 + 4, which the second skip
			// subtracts. For block 5 that is 24 bytes already read.
			dataIn.skipBytes(index * 4);
			dataIn.skipBytes(dataIn.readInt() - index * 4 - 4);
			/* Read the directory */
			final short strCount = dataIn.readShort();
			final int[] strLengths = new int[strCount];
			final short textLength = dataIn.readShort();
			final char[] textBuf = new char[textLength];
			for (int strIndex = 0; strIndex < strCount; strIndex++) {
				// A length takes one byte when the high bit is clear. Otherwise its low 7 bits
				// combine with the next byte shifted left 7; for example, bytes 0x85 0x02 give 5 |
				// 256 = 261.
				strLengths[strIndex] = dataIn.readByte();
				if ((strLengths[strIndex] & 0x80) != 0) {
					strLengths[strIndex] = (strLengths[strIndex] & 0x7F) | dataIn.readByte() << 7;
				}
			}
			/* Read strings and publish */
			for (int strIndex = 0; strIndex < strCount; strIndex++) {
				for (int chIndex = 0; chIndex < strLengths[strIndex]; chIndex++) {
					int charVal = dataIn.readByte();
					// readByte is signed, so negative values are mapped back to 0 to 255 and each
					// byte becomes one char.
					if (charVal < 0) {
						charVal = 256 + charVal;
					}
					textBuf[chIndex] = (char) charVal;
				}
				for (index2 = 0; index2 < range.length; index2++) {
					// Each range entry is a half-open span [start, end) of string indices within
					// the section. Strings outside every span are read and discarded.
					if (strIndex >= range[index2][0] && strIndex < range[index2][1]) {
						strings[strIndex + sectionOffsets[section]] = new String(textBuf, 0, strLengths[strIndex]);
					}
				}
			}
		} catch (Exception e) {
			// After an error, strings loaded before the failure stay in place and the rest keep
			// their old values.
			log("LoadLanguageSection() - ERROR loading language section " + index + ". Excpt:" + e.getMessage() + "("
					+ e.toString() + ")");
		}
		try {
			dataIn.close();
		} catch (Exception e) {
		}
		log("LoadLanguageSection() - Language section " + index + " loaded.");
		// Updated even when loading failed.
		languageIndex = language;
		System.gc();
	}

	/*
	 * Simple WAP request
	 */

	public static void openUrl(final String anUrl) {
		// A failed platform request is ignored, and the code still goes on to shut down or change
		// screen.
		try {
			ms_Main.platformRequest(anUrl);

		} catch (Exception e) {
		}

		if (gmgAppStateOpen == 0) {
			ms_Main.shutdown();
		} else {
			GameFlow.setNextScreen(10);
		}
	}

	/*
	 * Read an integer from a buffer
	 */

	public static int readInt(byte[] buffer, int index) {
		// Big-endian, matching writeInt; each byte is masked so sign extension does not corrupt
		// the higher bytes.
		return ((buffer[index] & 0xFF) << 24) + ((buffer[index + 1] & 0xFF) << 16)
				+ ((buffer[index + 2] & 0xFF) << 8) + (buffer[index + 3] & 0xFF);
	}

	/*
	 * Read a short from a buffer
	 */

	public static short readShort(byte[] buffer, int index) {
		// Big-endian, matching writeShort.
		return (short) (((buffer[index] & 0xFF) << 8) | (buffer[index + 1] & 0xFF));
	}

	/*
	 * Write an integer to a buffer
	 */

	public static int writeInt(int value, byte[] buffer, int index) {
		// Returns the number of bytes written so callers can do offset += writeInt(...).
		buffer[index++] = (byte) ((value >> 24) & 0xFF);
		buffer[index++] = (byte) ((value >> 16) & 0xFF);
		buffer[index++] = (byte) ((value >> 8) & 0xFF);
		buffer[index] = (byte) (value & 0xFF);
		return 4;
	}

	/*
	 * Write a short to a buffer
	 */

	public static int writeShort(short value, byte[] buffer, int index) {
		buffer[index++] = (byte) ((value >> 8) & 0xFF);
		buffer[index] = (byte) (value & 0xFF);
		return 2;
	}

	/*
	 * Reads and logs the post mortem data, then deletes it
	 */
	public static void readPostMortem() {
		String data;
		log("READING POST MORTEM DATA...");
		log("+++++++++++++++++++++++++++");
		try {
			// Opening with create true means a missing store yields zero records rather than an
			// error. RMS record ids start at 1, hence recordActual + 1.
			postMortemStore = RecordStore.openRecordStore("PMN", true);
			final int recordCount = postMortemStore.getNumRecords();
			for (int recordActual = 0; recordActual < recordCount; recordActual++) {
				data = new String(postMortemStore.getRecord(recordActual + 1));
				log(data);
			}
			postMortemStore.closeRecordStore();
			// The store is deleted after it is read, so each record is logged on only one boot.
			RecordStore.deleteRecordStore("PMN");
			postMortemStore = null;
		} catch (RecordStoreException E) {
			log("ERROR READING POST MORTEM DATA... Excpt:" + E.getMessage() + "(" + E.toString() + ")");
		}
		log("POST MORTEM DATA END");
		log("++++++++++++++++++++");
	}

	private static RecordStore recordStore = null; // Record store itself
	private static RecordStore postMortemStore = null; // PM data store
	/**
	 * Counts the slotCounts and slotChecks bytes, 4 bytes for each slotSizeA[i] * slotSizeB[i]
	 * cell (index 0 counted twice), plus 41 bytes. saveData writes without bounds checks, so this
	 * must stay at least as large as the offset it reaches.
	 */
	public static final int dataBufferSize = GameFlow.slotCounts.length + GameFlow.slotChecks.length
			+ ((GameFlow.slotSizeA[0] * GameFlow.slotSizeB[0])
					+ (GameFlow.slotSizeA[0] * GameFlow.slotSizeB[0])
					+ (GameFlow.slotSizeA[1] * GameFlow.slotSizeB[1])
					+ (GameFlow.slotSizeA[2] * GameFlow.slotSizeB[2])
					+ (GameFlow.slotSizeA[3] * GameFlow.slotSizeB[3])
					+ (GameFlow.slotSizeA[4] * GameFlow.slotSizeB[4])) * 4
			+ 10 + 10 + 10 + 10 + 1;

	public static byte[] saveBuffer = new byte[dataBufferSize]; // Data save
																// buffer
	public static byte[] flagBuffer = new byte[2]; // Flag save buffer
	/**
	 * Remembered by saveData(0) so shutdown can rewrite the SYS record with the same buffer and
	 * size.
	 */
	public static int systemRecordType;
	public static int systemRecordSize;

	/*
	 * Delete record store
	 */

	public static boolean clearRecord(String store) {
		// Returns true when the store was deleted or when RMS reported a RecordStoreException. It
		// returns false only for other exceptions, which is what makes writeRecord give up.
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(store, true);
			if (recordStore != null) {
				// An open store cannot be deleted
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(store);
				recordStore = null;
			}
			return true;
		} catch (RecordStoreException e) {
			return true;
		} catch (Exception E) {
		}

		return false;
	}

	/*
	 * Load record from store
	 */

	public static byte[] readRecord(String store) {
		byte[] recordData = null;
		recordStore = null;
		try {
			// Opening without create makes a missing store throw, so the catch clears it and the
			// method returns null.
			recordStore = RecordStore.openRecordStore(store, false);
			int recordCount = recordStore.getNumRecords();
			// An empty store is deleted and reported as missing.
			if (recordCount == 0) {
				recordStore.closeRecordStore();
				clearRecord(store);
				return null;
			}
			// When a store holds several records, the last one read is returned.
			for (int recordActual = 0; recordActual < recordCount; recordActual++) {
				recordData = recordStore.getRecord(recordActual + 1);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			clearRecord(store);
		}

		return recordData;
	}

	/*
	 * Save record to store.
	 */

	public static void writeRecord(String store, int size, int type) {
		// Deleting first means the store ends up holding exactly one record.
		if (!clearRecord(store)) {
			return;
		}
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(store, true);
			// When space is short, nothing is written and the store is left empty.
			if (size > recordStore.getSizeAvailable()) {
				recordStore.closeRecordStore();
				return;
			}
			// Type 1 writes saveBuffer and type 0 writes flagBuffer; any other type leaves an
			// empty store.
			if (type == 1) {
				recordStore.addRecord(saveBuffer, 0, size);
			} else if (type == 0) {
				recordStore.addRecord(flagBuffer, 0, size);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			log("SaveFILE Exception:" + e.getMessage() + " " + e.toString());
			// A failed write removes the partial store, so the next read returns null.
			clearRecord(store);
			return;
		}
	}

	/*
	 * Loads the game data (1) or the system data (0) from the record store
	 */

	public static boolean loadData(final int dataType) {
		int offset = 0;
		int index = 0;
		byte[] recordData = null;
		log("## LOADING DATA...");
		/* Game data */
		if (dataType == 1) {

			// Fields are read in exactly the order saveData writes them; a change to one side must
			// be mirrored in the other.
			if ((recordData = readRecord("TVR")) == null) {
				log("GAME DATA NOT FOUND");
				return false;
			}
			/* Level codes and tags */
			for (index = 0; index < GameFlow.slotCounts.length; index++) {
				GameFlow.slotCounts[index] = recordData[offset++];
				// Code and tag are interleaved, two bytes per level, and slotChecks must be at
				// least as long as slotCounts.
				GameFlow.slotChecks[index] = recordData[offset++];
			}

			// Each slot flagged in slotHasRank stores every slotValues cell as a 4-byte int.
			for(int j = 0; j < GameFlow.slotHasRank.length; j++ )
				if(GameFlow.slotHasRank[j])
					for( int k = 0; k< GameFlow.slotValues[j].length; k++ ){
						for( int l = 0; l < GameFlow.slotValues[j][k].length; l++)
						{
							GameFlow.slotValues[j][k][l] = readInt(recordData, offset);
							offset += 4;
						}
					}
			
			// Each slot flagged in slotHasTime stores every slotTimes cell as a 4-byte int.
			for(int j = 0; j < GameFlow.slotHasTime.length; j++ )
				if(GameFlow.slotHasTime[j])
					for( int k = 0; k< GameFlow.slotTimes[j].length; k++ ){
						for( int l = 0; l < GameFlow.slotTimes[j][k].length; l++)
						{
							GameFlow.slotTimes[j][k][l] = readInt(recordData, offset);
							offset += 4;
						}
					}

			// Two ints per ranked slot: slotCounters, then unusedSlotBuffer.
			for(int j = 0; j < GameFlow.slotHasRank.length; j++ )
				if(GameFlow.slotHasRank[j]){
							GameFlow.slotCounters[j] = readInt(recordData, offset);
							offset += 4;
							GameFlow.unusedSlotBuffer[j] = readInt(recordData, offset);
							offset += 4;
				}
			// One 2-byte short per timed slot.
			for(int j = 0; j < GameFlow.slotHasTime.length; j++ )
				if(GameFlow.slotHasTime[j]){
							GameFlow.slotFlags[j]  = readShort(recordData, offset);
							offset += 2;

				}
			
			log("## GAME DATA FOUND: " + recordData.length);
		}
		/* Support store data */
		if (dataType == 0) {
			if ((recordData = readRecord("SYS")) == null) {
				log("SYSTEM DATA NOT FOUND");
				return false;
			}
			log("## SYSTEM DATA FOUND: " + recordData.length);
			// Only byte 0 is read; any value other than 1 means false.
			if (recordData[offset] == 1) {
				GameCanvas.systemFlag = true;
			} else {
				GameCanvas.systemFlag = false;
			}
		}

		return true;
	}

	/*
	 * Queries the game status and saves it to a record
	 */

	public static void saveData(final int dataType) {
		// Fills saveBuffer or flagBuffer, then replaces the matching record store in one write.
		int offset = 0;
		int index = 0;
		boolean saved = false;
		log("## SAVING DATA...");
		/* Game data */
		if (dataType == 1) {
			/* Level codes and tags */
			for (index = 0; index < GameFlow.slotCounts.length; index++) {
				// Each byte pair holds slotCounts then slotChecks for the same index, in the order
				// loadData expects.
				saveBuffer[offset++] = GameFlow.slotCounts[index];
				saveBuffer[offset++] = GameFlow.slotChecks[index];
			}

			for(int j = 0; j < GameFlow.slotHasRank.length; j++ )
				if(GameFlow.slotHasRank[j])
					for( int k = 0; k< GameFlow.slotValues[j].length; k++ ){
						for( int l = 0; l < GameFlow.slotValues[j][k].length; l++)
						{
							offset += writeInt(GameFlow.slotValues[j][k][l], saveBuffer, offset);
						}
					}
			
			for(int j = 0; j < GameFlow.slotHasTime.length; j++ )
				if(GameFlow.slotHasTime[j])
					for( int k = 0; k< GameFlow.slotTimes[j].length; k++ ){
						for( int l = 0; l < GameFlow.slotTimes[j][k].length; l++)
						{
							offset += writeInt(GameFlow.slotTimes[j][k][l], saveBuffer, offset);
						}
					}

			for(int j = 0; j < GameFlow.slotHasRank.length; j++ )
				if(GameFlow.slotHasRank[j]){
							offset += writeInt(GameFlow.slotCounters[j], saveBuffer, offset);
							offset += writeInt(GameFlow.unusedSlotBuffer[j], saveBuffer, offset);
				}
			for(int j = 0; j < GameFlow.slotHasTime.length; j++ )
				if(GameFlow.slotHasTime[j]){
							offset += writeShort(GameFlow.slotFlags[j], saveBuffer, offset);
				}
			
			/* Write the record */
			writeRecord("TVR", offset, dataType);
			saved = true;
			/* System data */
		} else if (dataType == 0) {
			/* System flag */
			if (GameCanvas.systemFlag == true) {
				flagBuffer[0] = (byte) 1;
			} else {
				flagBuffer[0] = (byte) 0;
			}
			/* Write the record */
			writeRecord("SYS", 2, dataType);
			systemRecordType = dataType;
			systemRecordSize = 2;
			saved = true;
		}
		/* Done */
		if (saved == true) {
			log("SAVED DATA OK");
		}
	}

	/*
	 * Queries a specified user action.
	 */

	public static boolean isKeyPressed(int code, final boolean pressed) {
		// Maps action codes 0 to 10 to keypad and game-action polls; any other code returns false.
		// Each match is logged.
		boolean isActive = false;
		switch (code) {
		case 0:
			if (GameCanvas.pollKey(Canvas.KEY_NUM2, pressed)
					|| GameCanvas.pollAction(Canvas.UP, pressed)) {
				isActive = true;
				log("!!!KeyPressed - UP: " + code);
			}
			break;
		case 1:
			if (GameCanvas.pollKey(Canvas.KEY_NUM8, pressed)
					|| GameCanvas.pollAction(Canvas.DOWN, pressed)) {
				isActive = true;
				log("!!!KeyPressed - DOWN: " + code);
			}
			break;
		case 2:
			if (GameCanvas.pollKey(Canvas.KEY_NUM4, pressed)
					|| GameCanvas.pollAction(Canvas.LEFT, pressed)) {
				isActive = true;
				log("!!!KeyPressed - LEFT: " + code);
			}
			break;
		case 3:
			if (GameCanvas.pollKey(Canvas.KEY_NUM6, pressed)
					|| GameCanvas.pollAction(Canvas.RIGHT, pressed)) {
				isActive = true;
				log("!!!KeyPressed - RIGHT: " + code);
			}
			break;
		case 4:
			// The operands short-circuit, so when consumeKey(0) is true the FIRE and 5-key polls
			// are not made. Code 6 is the same check without consumeKey(0).
			if (GameCanvas.consumeKey(0) || GameCanvas.pollAction(Canvas.FIRE, pressed)
					|| GameCanvas.pollKey(Canvas.KEY_NUM5, pressed)) {
				isActive = true;
				log("!!!KeyPressed - FIRE: " + code);
			}
			break;
		case 5:
			if (GameCanvas.consumeKey(1)) {
				isActive = true;
				log("!!!KeyPressed - BACK: " + code);
			}
			break;
		case 6:
			if (GameCanvas.pollAction(Canvas.FIRE, pressed)
					|| GameCanvas.pollKey(Canvas.KEY_NUM5, pressed)) {
				isActive = true;
				log("!!!KeyPressed - FIRE_NOSOFT: " + code);
			}
			break;
		case 7:
			if (GameCanvas.pollKey(Canvas.KEY_NUM7, pressed)) {
				isActive = true;
				log("!!!KeyPressed - DIAGONAL(7): " + code);
			}
			break;
		case 8:
			if (GameCanvas.pollKey(Canvas.KEY_NUM9, pressed)) {
				isActive = true;
				log("!!!KeyPressed - DIAGONAL(9): " + code);
			}
			break;
		case 9:
			if (GameCanvas.pollKey(Canvas.KEY_NUM1, pressed)) {
				isActive = true;
				log("!!!KeyPressed - DIAGONAL(1): " + code);
			}
			break;
		case 10:
			if (GameCanvas.pollKey(Canvas.KEY_NUM3, pressed)) {
				isActive = true;
				log("!!!KeyPressed - DIAGONAL(3): " + code);
			}
			break;
		}
		return isActive;
	}

	/**
	 * Query the parameters needed for "Get More Games" parameters that do not
	 * depend on the current language pack.
	 */
	public static void queryGmgParams() {

		String gmgModeAux;
		
		log("Querying language INdependant GMG Parameters from JAD...");
		// Get the GMG parameters from the JAD
		// Check if "GMG-Modes" exists
		gmgMode = 0;
		// GMG-Modes takes precedence over GMG-Mode.
		gmgModeAux = ms_Main.getAppProperty("GMG-Modes");
		if (gmgModeAux == null) {
			// Fall back to "GMG-Mode"
			gmgModeAux = ms_Main.getAppProperty("GMG-Mode");
		}
		log("zGMGOperationMode: " + gmgModeAux);
		if (gmgModeAux != null) {
			// An unrecognized value leaves gmgMode at 0, which turns the feature off.
			if (gmgModeAux.equals("Off")) {
				gmgMode = 0;
			} else if (gmgModeAux.equals("On")) {
				gmgMode = 1;
			} else if (gmgModeAux.equals("Slideshow")) {
				gmgMode = 2;
			}
		}
		log("zGMGOperationMode: " + gmgMode);
		// If no mode is to be shown, return
		if (gmgMode == 0) {
			return;
		}
		
		
		// A value other than Open or Close leaves gmgAppStateOpen as it was.
		appState = ms_Main.getAppProperty("GMG-AppState");
		if(appState != null) {
			if(appState.equals("Open")) {
				gmgAppStateOpen = 1;
			} else if (appState.equals("Close")) {
				gmgAppStateOpen = 0;
			}
		} else {
			gmgAppStateOpen = 0;
		}
		
		// Get the type
		gmgType = ms_Main.getAppProperty("GMG-Type");
		if (gmgType != null) {
			if (gmgType.equals("WAP")) {
				gmgTypeCode = 0;
			} else if (gmgType.equals("Static")) {
				gmgTypeCode = 1;
			}
		} else {
			gmgTypeCode = 0;
		}
		
		// Get the URL
		gmgUrls = new String[4];
		gmgUrls[0] = ms_Main.getAppProperty("GMG-URL1");
		gmgUrls[1] = ms_Main.getAppProperty("GMG-URL2");
		gmgUrls[2] = ms_Main.getAppProperty("GMG-URL3");
		gmgUrls[3] = ms_Main.getAppProperty("GMG-URLT");
		if ( gmgUrls[3] != null) {
			// A GMG-URLT value replaces the text at strings[86].
			strings[86] = gmgUrls[3];
		}
		// If one of the URLs is empty, return (no "GMG option")
		if ((gmgTypeCode == 0 && (gmgUrls[0] == null || gmgUrls[1] == null  || gmgUrls[2] == null ))
				|| (gmgMode == 1 && gmgTypeCode == 1 && gmgUrls[3] == null)) {
			gmgMode = 0;
			return;
		}
		// Get the location
		gmgLocation = ms_Main.getAppProperty("GMG-Location");
		// A missing location defaults to Menu (1), and in that case the promo image is not
		// checked. An unrecognized location keeps the previous code.
		if (gmgLocation != null) {
			if (gmgLocation.equals("Exit")) {
				gmgLocationCode = 2;
			} else if (gmgLocation.equals("Menu")) {
				gmgLocationCode = 1;
			} else if (gmgLocation.equals("Boot")) {
				gmgLocationCode = 0;
			}
			
			// Check for the static promo image
			try {
				InputStream is = GameCanvas.instance.getClass().getResourceAsStream("/GMG/imgt.png");
				if (is == null) {
					hasGmgImage = false;
				} else {
					hasGmgImage = true;
				}
			} catch (Exception ex) {
				hasGmgImage = false;
			}
		} else {
			gmgLocationCode = 1;
		}
		
	}
	
	// Get More Games
	public static String gmgType; // GMG Type
	public static String gmgLocation; // GMG-Location: "Boot", "Menu" or "Exit"
	
	public static String appState; // GMG-AppState
	

	/**
	 * Query the parameters needed for "Get More Games" that do depend on the
	 * current language pack.
	 */
	public static void queryGmgLangParams() {

		log("Querying language dependant GMG Parameters from JAD...");
		log("GMG-Prompt:");
		// languageIndex must be a valid index into languageCodes here, which holds after
		// setMode(1) has loaded a real language.
		log("GMG-Prompt-" + languageCodes[languageIndex]);
		// Reads the language dependant parameters from the local GMG settings file
		try {
			Vector lines;
			final InputStream in = ms_Main.getClass().getResourceAsStream("/GMG/GMG_settings.txt");
			int data;
			StringBuffer sb = new StringBuffer();
			lines = new Vector();
			// Lines end with '\r'; '\n' is skipped
			while ((data = in.read()) != -1) {
				char c = (char) data;
				if (c == '\r') {
					lines.addElement(sb.toString());
					sb.delete(0, sb.length());
				} else if (c != '\n') {
					sb.append(c);
				}
			} 
			lines.addElement(sb.toString());
			in.close();
			parseGmgSettings(lines);
			// When the settings file has no menu text for this language, the generic GMG-Menu-gn
			// JAD property is tried.
			if ( gmgMenu == null) {
				gmgMenu = convertUnicode(ms_Main.getAppProperty("GMG-Menu-gn"));
				strings[69] = gmgMenu;
			}
			// Without menu text the feature is turned off.
			if ( gmgMenu == null) {
				gmgMode = 0;
			}
		} catch (IOException e) {
			gmgMode = 0;
		}

	}


	/**
	 * Lines are handled in file order. A prompt tagged with the current language overwrites any
	 * earlier prompt, while the generic gn prompt is used only if gmgPrompt is still null. Because
	 * gmgPrompt is static, a prompt kept from an earlier call also blocks the gn line. The
	 * substring lengths assume two-letter codes, as all entries of languageCodes are.
	 */
	public static void parseGmgSettings(Vector lines) {
		String line;
		int i;
		int size = lines.size();
		for ( i = 0; i < size; i++) {
			line = (String) lines.elementAt(i);
			if ( line.equals("")) {
				continue;
			}
			if ( line.startsWith("[GMG-Prompt-" +  languageCodes[languageIndex] + "]")) {
				gmgPrompt = convertUnicode(line.substring(15));
				if(gmgPrompt != null)
					strings[111] = gmgPrompt; // "[GMG-Prompt-xx]" is 15 chars long
			} else if ( line.startsWith("[GMG-Prompt-gn]") && gmgPrompt == null) { // 15 chars "[GMG-Prompt-xx]"
				gmgPrompt = convertUnicode(line.substring(15));
				if ( gmgPrompt != null) {
					strings[111] = gmgPrompt;
				}
			} else if ( line.startsWith("[GMG-Menu-" +  languageCodes[languageIndex] + "]")) {
				gmgMenu = convertUnicode(line.substring(13));
				if(gmgMenu != null)
					strings[69] = gmgMenu; // "[GMG-Menu-xx]" is 13 chars long
			} else if ( line.startsWith("[GMG-Message-" +  languageCodes[languageIndex] + "]")) {
				gmgMessage = convertUnicode(line.substring(16));
				if( gmgMessage != null)
					strings[87] = gmgMessage;
			} else if ( line.startsWith("[GMG-Close-" +  languageCodes[languageIndex] + "]")) {
				gmgClose = convertUnicode(line.substring(14));
				if ( gmgClose != null)
					strings[141] = gmgClose;
			}
		}
	}

	/**
	 * Converts a string that might have Java style Unicode escapes to a string with only valid characters
	 */
	
	public static String convertUnicode(String s) {

		log("convertUnicodeString: Converting string **" + s + "**");

		// Returns null if the string is null
		if (s == null) {
			return null;
		}
		String converted;
		int pos = 0;
		int length = s.length();
		StringBuffer sb = new StringBuffer();
		char c;
		log("convertUnicodeString: " + length + " characters");
		while (pos < length) {
			log("convertUnicodeString: Character " + pos);
			c = s.charAt(pos);
			if (c == '\\' && pos + 6 <= length && (s.charAt(pos + 1) == 'u')) {
				// Is a Unicode escape sequence, convert to Unicode character
				String u = s.substring(pos + 2, pos + 6);
				sb.append((char) Integer.parseInt(u, 16));
				pos += 6;
			} else {
				// Not an escape sequence or sequence at the end of string, so just copy the character
				sb.append(c);
				pos++;
			}
		}
		converted = sb.toString();
		log("convertUnicodeString: Converted to **" + converted + "**");
		return converted;

	}


	/* Mode queue lock */
	public static Object modeLock = new Object();
	/**
	 * Set by the constructor; stays null if building the player failed.
	 */
	public MidiPlayer mediaplayer;
}
