/*
 * Runs the script-driven menu screens. A numbered menu script and its text table are loaded
 * together with the sprite groups, metrics and bitmap fonts the script lists, and each stage of
 * the script then describes a tree of draw commands, selectable items and scrollable text. Input
 * enters through processAction, which runs the selected item's action list in runScriptTick to
 * change variables, move the selection or scroll, switch stages or leave through per-menu hooks.
 * paintFrame replays the current stage's tree through executeCommand and drawComponent while
 * animTicks is positive. All state is static and shared, so the order of calls matters: the
 * constructor first, then loadMenu step 0 and step 1, and releaseResources to end a menu; settings
 * and a ten-slot high-score table are kept in a record store.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BingoScreen {

	private static Random random;
	/**
	 * Persisted as the first record byte; it stays -1 when no record could be loaded.
	 */
	public static int savedMode = -1;
	public static int soundSetting = 0;
	public static int difficulty = 0;
	public static int vibrationSetting = 0;
	/**
	 * Frames still to be drawn. paintFrame draws and decrements only while it is positive, so
	 * setting it to 1 asks for a single repaint and loadMenu's 10 asks for ten.
	 */
	public static int animTicks;
	/**
	 * Picks the menuNN resource names and the per-menu hooks; loadMenu writes it as two decimal
	 * digits, so only 0 to 99 give digit file names.
	 */
	public static int menuNumber;
	/**
	 * Scratch buffer for resource paths, also filled by readString while loadMenu walks the
	 * resource list; altPathBuffer holds the second path of each entry.
	 */
	private static StringBuffer pathBuffer;
	private static StringBuffer altPathBuffer;
	/**
	 * Whole menu script. Its header holds little-endian 16-bit offsets: at 2 the stage table, at 4
	 * the template table, at 6 and 8 the start and end of the draw commands (the end also starts
	 * the 6-byte font descriptors), and at 12 the resource list; byte 16 is the default first
	 * stage.
	 */
	private static byte scriptData[];
	/**
	 * Text resource: byte 2 plus 2 is where the table of 16-bit text offsets begins, and bytes 6
	 * and 7 size textBuffer.
	 */
	private static byte textData[];
	/**
	 * Cursor of readByte, readShort and readInt; scriptOffset is the separate cursor of the
	 * readSecondary methods, so stage headers can be read without losing the draw position.
	 */
	private static int readPos;
	private static int scriptOffset;
	private static int tableOffset;
	private static int dataStart;
	private static int dataEnd;
	/**
	 * Start of the current stage's block, or -1 when the stage number is past the stage table, in
	 * which case paintFrame draws nothing and no variables transfer.
	 */
	private static int menuOffset;
	private static int textTableOffset;
	/**
	 * Working copy of the draw-command region, reloaded by loadDrawCommands and patched in place
	 * by decodeChunk. It begins with a table of 16-bit offsets indexed by component number.
	 */
	private static byte drawCommands[];
	private static byte nextScreenId[] = new byte[2];

	/**
	 * Receives formatText output for drawing; its length comes from bytes 6 and 7 of the text
	 * resource.
	 */
	public static char textBuffer[];
	public static Graphics currentGraphics;
	/**
	 * Images per resource group: several frames when the group has a metadata file, otherwise one
	 * image. Fonts and sprite sheets are groups too.
	 */
	private static Image frameImages[][];
	/**
	 * Optional metrics per group. Sprite groups hold records of width, height, source x and source
	 * y; font groups hold a 256-byte character-to-glyph index, 255 meaning none, followed by
	 * 6-byte glyph records.
	 */
	private static byte frameMetrics[][];
	/**
	 * Record size of each group's metrics, 4 or 6, chosen by detectMetricsStride.
	 */
	private static byte metricsStride[];
	/**
	 * Image drawn over the bottom edge while the current list or wrapped text can scroll; only
	 * menu 1 loads it.
	 */
	private static Image overlayImage;
	/**
	 * Shared 128-char scratch: formatNumber writes digits here and wrapText copies the line being
	 * measured into it, so callers copy digits out before anything else writes it.
	 */
	private static char lineBuffer[];
	/**
	 * Text entries built at run time in the same format as textData entries; formatText reaches
	 * row 0 with text index 255.
	 */
	private static byte menuCommandBuffer[][];
	/**
	 * Length of each wrapped line including its break character; bit 16 marks a line that ended at
	 * a backslash.
	 */
	private static int lineLengths[];
	/**
	 * Packs the position, text index and entry of the last wrapped text so wrapText reruns only
	 * when one of them changes; -1 forces a rewrap.
	 */
	private static int lastCommandKey;
	/**
	 * Number of wrapped lines; startStage sets -1 so no text counts as longer than a page until
	 * something is wrapped.
	 */
	private static int lineCount;
	/**
	 * First wrapped line shown; runScriptTick moves it a page at a time.
	 */
	private static int scrollOffset;
	private static int linesPerPage;
	/**
	 * Values kept across stages: cleared only in loadMenu step 1, written by opcodes 7 to 9 and by
	 * transferVariables when saving, and copied back into linked variables when a stage starts.
	 */
	public static int savedVars[];
	/**
	 * Per-stage variables, cleared by every startStage and read by text references, patches and
	 * action conditions.
	 */
	public static int varValues[];
	/**
	 * Flags from the stage's variable list: the low six bits are the range for increment and
	 * decrement, bit 7 makes them wrap instead of clamp, and bit 6 links the variable to a
	 * savedVars slot.
	 */
	private static byte varFlags[];
	/**
	 * Number of the selectable instance currently chosen, counted in drawing order by
	 * executeCommand.
	 */
	private static int selectedItem;
	/**
	 * Stage block byte 6. When zero, runScriptTick leaves selectedItem alone and scrolls list
	 * block 1 with the up and down bits instead.
	 */
	private static int selectionEnabled;
	/**
	 * True only while executeCommand draws the selected instance; nodes then use their alternate
	 * component and the template's own patches apply.
	 */
	private static boolean drawingSelected;
	/**
	 * Script offset of the selected item's action block, found while painting and reset to -1 by
	 * startStage, so the action part of runScriptTick waits until a paint has found an item.
	 */
	private static int selectedActionPos;
	/**
	 * Stage remembered by opcodes 0 and 1 and returned to by opcodes 2 and 3.
	 */
	private static int previousStage;
	public static int stage;
	/**
	 * Two scroll blocks of five ints, at 0 and 5: current index, current value looked up from the
	 * block's table, maximum index or -1 for none, a 16-bit value from the script, and the table's
	 * script offset. Block 0's value shifts nodes sideways; block 1 is the list, whose value is
	 * its top position and whose 16-bit value is its visible height.
	 */
	private static int scrollState[] = new int[10];
	/**
	 * Scratch x, y, width and height of the node being drawn. Every executeCommand level shares
	 * it, so each call takes what it needs before recursing.
	 */
	private static int spriteCoords[] = new int[8];
	/**
	 * Three single digits parsed from the application version by initOverlay and shown by stage 4
	 * of menu 1.
	 */
	private static byte versionDigits[] = {
			0, 0, 0
	};
	/**
	 * Off-screen 128 by 20 image holding the loading label that drawBarLabel renders and
	 * drawProgressBar shows.
	 */
	private static Image barImage;
	private static Graphics barGraphics;
	/**
	 * Zero until drawBarLabel runs, then the label font's line step; drawProgressBar uses it for
	 * spacing and to decide whether to draw the label.
	 */
	private static int labelHeight;
	/**
	 * Two bytes per character code from 192: a base character and an accent byte count from the
	 * end of the glyph table, zero meaning no accent. The index is (code - 192) & 31 times 2, so
	 * codes 32 apart share a pair.
	 */
	private static byte charMap[] = {
			65, 24, 65, 30, 65, 18, 65, 12, 65,
			6, 0, 0, 0, 0, -57, 0, 69, 24, 69,
			30, 69, 18, 69, 6, 73, 24, 73, 30,
			73, 18, 73, 6, 0, 0, -47, 0, 79, 24,
			79, 30, 79, 18, 79, 12, 79, 6, 0,
			0, 0, 0, 85, 24, 85, 30, 85, 18, 85,
			6, 0, 0, 0, 0, -33, 0
	};
		
	/**
	 * Multi-tap input used while stage 9 of menu 1 is active; created on entering that stage and
	 * dropped on leaving it.
	 */
	public static MultiTapInput nameEntry;
	/**
	 * Set when event 1 has copied a name from the multi-tap buffer; events 2 and 3 clear it.
	 */
	public static boolean nameReady;

	/**
	 * Name entered for the high-score table; insertScore copies it into the new slot.
	 */
	private static char nameChars[] = new char[3];
	/**
	 * Three character codes per score slot, stored in the record as 4 bytes each and kept in step
	 * with scores and scoreLevels.
	 */
	private static byte initialNames[][] = {
			{
				97, 98, 99
			}, {
				100, 101, 102
			}, {
				104, 105, 106
			}, {
				107, 108, 109
			}, {
				110, 111, 112
			}, {
				113, 114, 115
			}, {
				116, 117, 118
			}, {
				119, 120, 121
			}, {
				122, 97, 98
			}, {
				99, 100, 101
			}
	};
	/**
	 * High scores, highest first, matched by index with initialNames and scoreLevels; the initial
	 * values are replaced when a record loads.
	 */
	public static int scores[] = {
			123456, 6556, 789, 510, 492, 300, 254, 65, 60, 50
	};
	public static int scoreLevels[] = {
			10, 9, 8, 7, 6, 5, 4, 3, 2, 1
	};
	/**
	 * Set on entering the name stage so the next score list inserts the score once, and cleared
	 * after the save on leaving stage 10.
	 */
	private static boolean recordDirty;
	/**
	 * Read from the record; while true, entering stage 1 of menu 1 jumps on to stage 11.
	 */
	public static boolean continuing;

	/**
	 * Creates the path buffers and the label image that loadMenu and drawBarLabel need, so it must
	 * run before them; it also loads saved settings and scores.
	 */
	public BingoScreen() {
		random = new Random();
		pathBuffer = new StringBuffer(32);
		altPathBuffer = new StringBuffer(32);
		barImage = Image.createImage(128, 20);
		barGraphics = barImage.getGraphics();
		loadRecords();
	}

	/**
	 * Step 0 loads the menu files and every resource group the script lists; step 1 sizes
	 * drawCommands, clears savedVars and enters the first stage, so step 0 must come first. An
	 * exception ends the step, leaving whatever had loaded.
	 */
	public static void loadMenu(int menu, int step, int firstStage) {
		try {
			switch(step) {
			case 0:
				menuNumber = menu;
				lineBuffer = new char[128];
				lineLengths = new int[150];
				varValues = new int[256];
				savedVars = new int[256];
				varFlags = new byte[256];
				menuCommandBuffer = new byte[1][255];
				pathBuffer.setLength(0);
				// Indexes 5 and 6 are the two zeros, so menu 12 gives /menu12.bin, and the same
				// digits go into the .txb name below.
				pathBuffer.insert(0, "/menu00.bin");
				pathBuffer.setCharAt(5, (char)(48 + menuNumber / 10));
				pathBuffer.setCharAt(6, (char)(48 + menuNumber % 10));
				scriptData = GameCanvas.loadResource(pathBuffer.toString(), getResourceSize(pathBuffer.toString()));
				pathBuffer.setLength(0);
				pathBuffer.insert(0, "/menu00.txb");
				pathBuffer.setCharAt(5, (char)(48 + menuNumber / 10));
				pathBuffer.setCharAt(6, (char)(48 + menuNumber % 10));
				textData = GameCanvas.loadResource(pathBuffer.toString(), getResourceSize(pathBuffer.toString()));
				textTableOffset = (textData[2] & 0xff) + 2;
				textBuffer = new char[(textData[6] & 0xff) | (textData[7] & 0xff) << 8];
				// Resource list: a group count, then per group an image path, a metadata path and
				// a metrics path, each zero-terminated and possibly empty.
				readPos = (scriptData[12] & 0xff) | (scriptData[13] & 0xff) << 8;
				int frameGroups;
				frameImages = new Image[frameGroups = readByte()][];
				frameMetrics = new byte[frameGroups][];
				metricsStride = new byte[frameGroups];
				for(int groupNo = 0; groupNo < frameGroups; groupNo++) {
					int width = -1;
					int height = -1;
					readString(pathBuffer);
					readString(altPathBuffer);
					if(pathBuffer.length() > 0) {
						if(altPathBuffer.length() > 0) {
							byte spriteBytes[] = GameCanvas.loadResource(pathBuffer.toString(), getResourceSize(pathBuffer.toString()));
							byte metaBytes[];
							// Metadata bytes 4 and 5 give the bytes per frame after an 8-byte
							// header, so 808 bytes with a stride of 100 give 8 frames.
							int frameStride = (metaBytes = GameCanvas.loadResource(altPathBuffer.toString(), getResourceSize(altPathBuffer.toString())))
									[4] & 0xff | (metaBytes[5] & 0xff) << 8;
							int frameCount = (metaBytes.length - 8) / frameStride;
							frameImages[groupNo] = new Image[frameCount];
							for(int frameNo = 0; frameNo < frameCount; frameNo++)
								frameImages[groupNo][frameNo] = GameCanvas.loadSpriteFrame(spriteBytes, metaBytes, spriteBytes.length, frameNo);

							System.gc();
						} else {
							// With no metadata path the image file loads whole as the group's only
							// frame.
							frameImages[groupNo] = new Image[1];
							frameImages[groupNo][0] = Image.createImage(pathBuffer.toString());
						}
						// Frame 0's size bounds detectMetricsStride; without an image both stay
						// -1, so no 4-byte record can fit.
						width = frameImages[groupNo][0].getWidth();
						height = frameImages[groupNo][0].getHeight();
					}
					readString(pathBuffer);
					if(pathBuffer.length() > 0) {
						frameMetrics[groupNo] = GameCanvas.loadResource(pathBuffer.toString(), getResourceSize(pathBuffer.toString()));
						metricsStride[groupNo] = (byte)detectMetricsStride(frameMetrics[groupNo], width, height);
					}
				}

				System.gc();
				break;

			case 1:
				// Draw-command length: header offset 8 minus offset 6.
				int dataLen = (scriptData[8] & 0xff | (scriptData[9] & 0xff) << 8) - (scriptData[6] & 0xff | (scriptData[7] & 0xff) << 8);
				drawCommands = new byte[dataLen];
				// savedVars is cleared once per menu here, not per stage, so saved values survive
				// stage changes.
				for(int idx = 0; idx < 256; idx++)
					savedVars[idx] = 0;

				int overlayIndex;
				// initOverlay may load the overlay or force a stage; a result of zero or less
				// falls back to header byte 16.
				if((overlayIndex = initOverlay(menuNumber, firstStage)) <= 0)
					overlayIndex = scriptData[16] & 0xff;
				startStage(overlayIndex);
				animTicks = 10;
				System.gc();
				break;

			default:
				break;
			}
		}
		catch(Exception ex) { }
	}

	/**
	 * handleMenuExit must run first, because it renders the loading label with the font this
	 * method frees.
	 */
	public static void releaseResources() {
		if(scriptData != null)
			handleMenuExit(menuNumber);
		if(frameImages != null) {
			for(int groupNo = 0; groupNo < frameImages.length; groupNo++) {
				if(frameImages[groupNo] != null) {
					for(int frameNo = 0; frameNo < frameImages[groupNo].length; frameNo++)
						frameImages[groupNo][frameNo] = null;

				}
				frameImages[groupNo] = null;
				frameMetrics[groupNo] = null;
			}

		}
		// paintFrame and processAction read these arrays, so loadMenu has to run again before
		// either is used.
		frameImages = null;
		frameMetrics = null;
		metricsStride = null;
		scriptData = null;
		textData = null;
		textBuffer = null;
		drawCommands = null;
		lineBuffer = null;
		lineLengths = null;
		varValues = null;
		savedVars = null;
		varFlags = null;
		menuCommandBuffer = null;
		System.gc();
	}

	/**
	 * action is a bit mask of inputs. Bit 0x10 also sets 0x40, which the menu hooks test as part
	 * of 0x53; the random generator advances once per call, and any nonzero mask asks for one
	 * repaint.
	 */
	public static void processAction(int action) {
		random.nextInt();
		if((action & 0x10) != 0)
			action |= 0x40;
		runScriptTick(action);
		if(action != 0)
			animTicks = 1;
	}

	/**
	 * Redraws the current stage when animTicks is positive: root draw tree, optional bottom bar,
	 * two corner texts and the scroll overlay.
	 */
	public static void paintFrame(Graphics graphics) {
		currentGraphics = graphics;
		if(animTicks > 0) {
			animTicks--;
			if(menuOffset >= 0) {
				// Stage block layout: font, text colour, left and right text indexes, bar
				// component, margins, selectionEnabled, then three length-prefixed sections
				// (variable list and two scroll blocks) and the root draw node.
				readPos = menuOffset;
				int font = readByte();
				int frame = readByte();
				int leftText = readByte();
				int rightText = readByte();
				int barComponent = readByte();
				int margins = readByte();
				readByte();
				int firstSkip = readByte();
				readPos += firstSkip;
				int secondSkip = readByte();
				readPos += secondSkip;
				int thirdSkip = readByte();
				readPos += thirdSkip;
				// Reloading drops patches left by the previous draw before the tree is walked.
				loadDrawCommands();
				executeCommand(0, 0, 0, 0);
				// Component 255 means no bar; otherwise it is drawn full width against the bottom
				// edge at its own height.
				if(barComponent != 255) {
					loadDrawCommands();
					int imageIdx;
					int barHeight = getFrameSpanY(imageIdx = (drawCommands[(barComponent << 1) + 0] & 0xff) | (drawCommands[(barComponent << 1) + 1] & 0xff) << 8);
					drawComponent(imageIdx, true, 0, 128 - barHeight, 128, barHeight, 0);
				}
				currentGraphics.setClip(0, 0, 128, 128);
				int leftLen = formatText(textBuffer, 0, leftText, 0);
				// Margins: the low nibble is the side inset and the high nibble the distance from
				// the bottom, so 0x35 puts the left text at x 5 and ends the right text at x 123,
				// both bottom-aligned at y 125.
				drawTextAt(margins & 0xf, 128 - (margins >> 4), font, textBuffer, 0, leftLen, frame, Graphics.BOTTOM | Graphics.LEFT);
				int rightLen = formatText(textBuffer, 0, rightText, 0);
				drawTextAt(128 - (margins & 0xf), 128 - (margins >> 4), font, textBuffer, 0, rightLen, frame, Graphics.BOTTOM | Graphics.RIGHT);
				// Only one band of the image shows: clipped from y 123 at the start of the range,
				// from y 117 at its end, and whole in between, drawn bottom-centred at (64, 128).
				if(overlayImage != null && (scrollState[7] > 0 || lineCount > linesPerPage)) {
					int top = 0;
					int bottom = 0;
					if(linesPerPage != 0) {
						if(scrollOffset == 0) top = 1;
						else if(scrollOffset >= lineCount - linesPerPage) bottom = 1;
					} else if(scrollState[5] == 0) top = 1;
					else if(scrollState[5] >= scrollState[7]) bottom = 1;
					if(top != 0) currentGraphics.setClip(0, 123, 128, 6);
					else if(bottom != 0) currentGraphics.setClip(0, 117, 128, 6);
					else currentGraphics.setClip(0, 0, 128, 128);
					currentGraphics.drawImage(overlayImage, 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Counts bytes by reading the resource once to its end; a missing resource or read error
	 * returns the count so far, 0 when nothing opened.
	 */
	private static int getResourceSize(String resourcePath) {
		int size = 0;
		try {
			InputStream stream;
			for(int b = (stream = GameCanvas.midlet.getClass().getResourceAsStream(resourcePath)).read(); b >= 0; b = stream.read())
				size++;

			stream.close();
		}
		catch(Exception ex) { }
		System.gc();
		return size;
	}

	/**
	 * Reads zero-terminated bytes from readPos, one char per byte, consuming the terminator; an
	 * empty string is just the zero byte.
	 */
	private static String readString(StringBuffer buffer) {
		buffer.setLength(0);
		int length = 0;
		char ch;
		while((ch = (char)readByte()) != 0)  {
			buffer.insert(length, ch);
			length++;
		}
		return buffer.toString();
	}

	/**
	 * Returns 4 or 6. A length divisible only by 6 gives 6; one divisible by both (for example 24)
	 * gives 4 only if every 4-byte record has nonzero width and height and fits inside the image,
	 * so records (8,8,0,0) and (8,8,8,8) on a 16 by 16 image keep 4. Any other length gives 4.
	 */
	private static int detectMetricsStride(byte data[], int maxW, int maxH) {
		int dataLen;
		int count4 = (dataLen = data.length) / 4;
		int count6 = dataLen / 6;
		if(count4 * 4 == dataLen && count6 * 6 == dataLen) {
			int ok = 1;
			for(int idx = 0; idx < dataLen / 4; idx++) {
				int w = data[idx * 4 + 0] & 0xff;
				int h = data[idx * 4 + 1] & 0xff;
				int x = data[idx * 4 + 2] & 0xff;
				int y = data[idx * 4 + 3] & 0xff;
				if(w <= 0 || h <= 0 || (x + w) > maxW || (y + h) > maxH) {
					ok = 0;
					break;
				}
			}

			if(ok == 0)
				return 6;
		} else if(count4 * 4 != dataLen && count6 * 6 == dataLen)
			return 6;
		return 4;
	}

	/**
	 * The secondary readers walk scriptOffset, used for stage headers, scroll blocks and action
	 * lists, while readPos stays on the draw nodes.
	 */
	private static int readSecondaryByte() {
		int value = scriptData[scriptOffset] & 0xff;
		scriptOffset++;
		return value;
	}

	private static int readSecondaryShort() {
		int value = (scriptData[scriptOffset + 0] & 0xff) | (scriptData[scriptOffset + 1] & 0xff) << 8;
		scriptOffset += 2;
		return value;
	}

	private static int readSecondaryInt() {
		int value = (scriptData[scriptOffset + 0] & 0xff) | (scriptData[scriptOffset + 1] & 0xff) << 8 | (scriptData[scriptOffset + 2] & 0xff) << 16 |
				(scriptData[scriptOffset + 3] & 0xff) << 24;
		scriptOffset += 4;
		return value;
	}

	/**
	 * Primary reader for resource lists, draw nodes, patches and variable lists; multi-byte values
	 * are little-endian.
	 */
	private static int readByte() {
		int value = scriptData[readPos] & 0xff;
		readPos++;
		return value;
	}

	private static int readShort() {
		int value = (scriptData[readPos + 0] & 0xff) | (scriptData[readPos + 1] & 0xff) << 8;
		readPos += 2;
		return value;
	}

	private static int readInt() {
		int value = (scriptData[readPos + 0] & 0xff) | (scriptData[readPos + 1] & 0xff) << 8 | (scriptData[readPos + 2] & 0xff) << 16 |
				(scriptData[readPos + 3] & 0xff) << 24;
		readPos += 4;
		return value;
	}

	/**
	 * Frame 0's size stands for the whole group.
	 */
	private static int getFrameWidth(int frameIndex) {
		return frameImages[frameIndex][0].getWidth();
	}

	private static int getFrameHeight(int frameIndex) {
		return frameImages[frameIndex][0].getHeight();
	}

	private static void drawFrame(int x, int y, int group, int frame, int anchor) {
		currentGraphics.drawImage(frameImages[group][frame], x, y, Graphics.TOP | anchor);
	}

	/**
	 * A frame's metrics record starts at stride times frame; byte 0 is the width and byte 1 the
	 * height.
	 */
	private static int getSpriteWidth(int group, int frame) {
		return frameMetrics[group][metricsStride[group] * frame + 0] & 0xff;
	}

	private static int getSpriteHeight(int group, int frame) {
		return frameMetrics[group][metricsStride[group] * frame + 1] & 0xff;
	}

	/**
	 * Clips to the record's width and height at (x, y) and draws the whole image shifted by the
	 * record's source x and y, so only that region shows. mode equals the anchor passed by
	 * drawComponent; 1 is Graphics.HCENTER and centres the region on x.
	 */
	private static void drawSpriteClipped(int x, int y, int group, int frame, int imageIdx, int mode) {
		byte metrics[] = frameMetrics[group];
		int base = metricsStride[group] * frame;
		if(mode == 1) x -= (metrics[base + 0] & 0xff) / 2;
		currentGraphics.setClip(x, y, metrics[base + 0] & 0xff, metrics[base + 1] & 0xff);
		currentGraphics.drawImage(frameImages[group][imageIdx], x - (metrics[base + 2] & 0xff), y - (metrics[base + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Writes entry argIdx of a text into out at outPos and returns the characters written. Text
	 * indexes below 254 go through textData's offset table; 255 reads menuCommandBuffer row 0 from
	 * its start.
	 */
	public static int formatText(char out[], int outPos, int textIdx, int argIdx) {
		byte source[];
		int pos;
		if(textIdx >= 254) {
			source = menuCommandBuffer[1 - (textIdx - 254)];
			pos = 0;
		} else {
			source = textData;
			pos = (textData[textTableOffset + textIdx * 2 + 0] & 0xff) | (textData[textTableOffset + textIdx * 2 + 1] & 0xff) << 8;
		}
		int written = 0;
		// A text holds a count of entries, each a 16-bit length followed by that many bytes;
		// entries before argIdx are skipped.
		int count = source[pos] & 0xff;
		pos++;
		int entry = 0;
		while(entry < count) {
			int entryLen = (source[pos + 0] & 0xff) | (source[pos + 1] & 0xff) << 8;
			pos += 2;
			if(entry != argIdx) {
				pos += entryLen;
				entry++;
				continue;
			}
			int done = 0;
			while(done < entryLen) {
				// '{' introduces a reference: type byte (1 = number variable, else text), then 1-based index
				if(source[pos] == 123) {
					// A reference takes three bytes, so pos and done advance two here and one more
					// below; for example the bytes 123, 1, 3 print varValues[2] in decimal, with
					// no leading zeros.
					int ref = (source[pos + 2] - 1) & 0xff;
					int len;
					if(source[pos + 1] == 1) {
						len = formatNumber(varValues[ref], 10, 0);
						for(int k = 0; k < len; k++)
							out[outPos++] = lineBuffer[k];
					} else {
						// Text references recurse into row 0 of menuCommandBuffer, using the
						// stored index as the entry.
						len = formatText(out, outPos, 255, ref);
						outPos += len;
					}
					written += len;
					pos += 2;
					done += 2;
				} else {
					out[outPos++] = (char)(source[pos] & 0xff);
					written++;
				}
				done++;
				pos++;
			}
			// The terminator is written but not counted; when argIdx is not below the count
			// nothing is written and 0 is returned.
			out[outPos] = 0;
			break;
		}
		return written;
	}

	/**
	 * Sums the glyph width plus signed spacing per character, the same advance drawTextAt uses;
	 * codes 192 to 252 measure as their base character only.
	 */
	public static int measureText(int font, char text[], int start, int count) {
		byte spacing = scriptData[dataEnd + font * 6 + 3];
		byte glyphs[] = frameMetrics[scriptData[dataEnd + font * 6 + 0] & 0xff];
		int width = 0;
		int pos = start;
		for(; count > 0; count--) {
			int ch;
			if((ch = text[pos] & 0xff) >= 192 && ch <= 252)
				ch = charMap[((ch - 192 & 0x1f) << 1) + 0] & 0xff;
			if((glyphs[ch] & 0xff) != 255)
				width += glyphs[(glyphs[ch] & 0xff) * 6 + 256 + 0] + spacing;
			else
				width += glyphs[(glyphs[101] & 0xff) * 6 + 256 + 0] + spacing;
			pos++;
		}
		return width;
	}

	/**
	 * Entry for callers with their own Graphics; it replaces currentGraphics for later draws as
	 * well.
	 */
	public static void drawTextLine(Graphics graphics, int x, int y, int font, char text[], int start, int count, int color, int flags) {
		currentGraphics = graphics;
		drawTextAt(x, y, font, text, start, count, color, flags);
	}

	/**
	 * Draws count characters from start. Font descriptor byte 0 names the group, byte 2 the drop
	 * to the baseline, byte 3 the spacing, and byte 5 other than 255 lets color choose the group's
	 * frame. Nothing is drawn when the group has no metrics.
	 */
	public static void drawTextAt(int x, int y, int font, char text[], int start, int count, int color, int flags) {
		int lineH = scriptData[dataEnd + font * 6 + 2] & 0xff;
		byte spacing = scriptData[dataEnd + font * 6 + 3];
		int imgIdx;
		if((scriptData[dataEnd + font * 6 + 5] & 0xff) != 255)
			imgIdx = color;
		else
			imgIdx = 0;
		Image image = frameImages[scriptData[dataEnd + font * 6 + 0] & 0xff][imgIdx];
		byte glyphs[];
		if((glyphs = frameMetrics[scriptData[dataEnd + font * 6 + 0] & 0xff]) != null) {
			// The flags are Graphics anchors. RIGHT shifts left by the whole width, HCENTER by half
			// of it, and BOTTOM moves y up by the line height.
			if((flags & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
				int textWidth = measureText(font, text, start, count);
				if((flags & Graphics.RIGHT) != 0)
					x -= textWidth;
				else
					x -= textWidth >> 1;
			}
			if((flags & Graphics.BOTTOM) != 0)
				y -= lineH;
			int length = glyphs.length;
			// Glyph byte 4 is its left offset and byte 5 its top above this baseline; bytes 2 and
			// 3 are its source position in the font image.
			int baseY = y + lineH;
			int pos = start;
			for(; count > 0; count--) {
				byte accent = 0;
				int ch;
				// accented characters map to a base glyph plus an accent glyph counted from the end of the table
				if((ch = text[pos] & 0xff) >= 192 && ch <= 252) {
					int mapPos = (ch - 192 & 0x1f) << 1;
					accent = charMap[mapPos + 1];
					ch = charMap[mapPos + 0] & 0xff;
				}
				if((glyphs[ch] & 0xff) != 255) {
					int glyph = (glyphs[ch] & 0xff) * 6 + 256;
					// Clip to the glyph cell and draw the whole font image shifted so only the
					// glyph's source rectangle shows.
					currentGraphics.setClip(x - glyphs[glyph + 4], baseY - glyphs[glyph + 5], glyphs[glyph + 0], glyphs[glyph + 1]);
					currentGraphics.drawImage(image, (x - glyphs[glyph + 4]) - (glyphs[glyph + 2] & 0xff), (baseY - glyphs[glyph + 5]) - (glyphs[glyph + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
					if(accent > 0) {
						// accent is a byte count back from the end of the metrics array; the
						// record found there is drawn centred over the base glyph's width.
						int accentGlyph = length - accent;
						currentGraphics.setClip((x - glyphs[glyph + 4]) + (glyphs[glyph + 0] - glyphs[accentGlyph + 0]) / 2, baseY - glyphs[accentGlyph + 5], glyphs[accentGlyph + 0], glyphs[accentGlyph + 1]);
						currentGraphics.drawImage(image, ((x - glyphs[glyph + 4]) + (glyphs[glyph + 0] - glyphs[accentGlyph + 0]) / 2) - (glyphs[accentGlyph + 2] & 0xff),
								(baseY - glyphs[accentGlyph + 5]) - (glyphs[accentGlyph + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
					}
					// Advance is glyph width plus signed spacing; a character with no glyph
					// advances by the width of the glyph mapped at code 101 without drawing.
					x += glyphs[glyph + 0] + spacing;
				} else
					x += glyphs[(glyphs[101] & 0xff) * 6 + 256 + 0] + spacing;
				pos++;
			}
		}
	}

	/**
	 * Splits text into lines no wider than maxWidth, breaking at spaces and forcing a break at
	 * each backslash, and fills lineLengths and lineCount. linesPerPage is the page height over
	 * the line step, so 40 pixels with height 10 and gap 2 give 3 lines.
	 */
	private static void wrapText(int font, char text[], int start, int count, int maxWidth, int pageHeight) {
		linesPerPage = pageHeight / ((scriptData[dataEnd + font * 6 + 1] & 0xff) + scriptData[dataEnd + font * 6 + 4]);
		int lineStart = 0;
		int lastBreak = -1;
		int lineIdx = 0;
		int forceBreak = 0;
		for(int pos = 0; pos < count; pos++) {
			char ch = (char)(text[start + pos] & 0xff);
			if(pos == count - 1 || ch == ' ' || ch == '\\') {
				// Width of the text before the current character, checked at each space, backslash
				// and the last character.
				int width = measureText(font, lineBuffer, 0, pos - lineStart);
				if(pos == count - 1) {
					if(width >= maxWidth) forceBreak = 1;
				} else if(width < maxWidth) lastBreak = pos;
				else forceBreak = 1;
			}
			if(ch == '\\') forceBreak = 1;
			lineBuffer[pos - lineStart] = ch;
			if(forceBreak != 0) {
				if(lastBreak == -1) {
					// No earlier break fits, so step back until the line prefix fits, breaking
					// inside the word.
					for(; measureText(font, lineBuffer, 0, (pos - lineStart) + 1) >= maxWidth; pos--);
					lastBreak = pos;
					ch = (char)(text[start + pos] & 0xff);
				}
				// The length includes the break character; a backslash line is tagged so
				// drawWrappedLines drops that character.
				lineLengths[lineIdx] = (lastBreak - lineStart) + 1;
				if(ch == '\\') lineLengths[lineIdx] |= 0x10000;
				lineStart = lastBreak + 1;
				// The loop increment resumes right after the break.
				pos = lastBreak;
				lineIdx++;
				lastBreak = -1;
				forceBreak = 0;
			}
		}

		// Characters left after the last break form the final line.
		if(count - lineStart > 0) {
			lineLengths[lineIdx] = count - lineStart;
			lineIdx++;
		}
		lineCount = lineIdx;
	}

	/**
	 * Line step of a font: descriptor byte 1 plus signed byte 4, the same step wrapText and
	 * drawWrappedLines use.
	 */
	public static int getItemSize(int font) {
		return (scriptData[dataEnd + font * 6 + 1] & 0xff) + scriptData[dataEnd + font * 6 + 4];
	}

	/**
	 * Walks every line to advance start but draws only lines firstLine to firstLine + linesPerPage
	 * - 1, one line step apart. A tagged line advances start past its backslash but draws one
	 * character fewer.
	 */
	private static void drawWrappedLines(int firstLine, int x, int y, int font, char text[], int start, int color, int flags) {
		int lineH = (scriptData[dataEnd + font * 6 + 1] & 0xff) + scriptData[dataEnd + font * 6 + 4];
		for(int lineNo = 0; lineNo < lineCount; lineNo++) {
			int len;
			if(((len = lineLengths[lineNo]) & 0x10000) != 0)
				len = (len & 0xffff) - 1;
			if(lineNo >= firstLine && lineNo < firstLine + linesPerPage) {
				drawTextAt(x, y, font, text, start, len, color, flags);
				y += lineH;
			}
			start += lineLengths[lineNo] & 0xffff;
		}
	}

	/**
	 * Writes the last digits of value into lineBuffer and returns the count. Leading zeros are
	 * skipped unless forceZero is set, and the last digit is always written: -45 with 3 digits
	 * gives "-45", or "-045" with forceZero, while 1234 with 3 digits gives "234".
	 */
	private static int formatNumber(int value, int digits, int forceZero) {
		int written = 0;
		if(value < 0) {
			lineBuffer[0] = '-';
			value = -value;
			written = 1;
		}
		int divisor = 1;
		for(int k = digits - 1; k > 0; k--)
			divisor *= 10;

		for(int k = digits; k > 0; k--) {
			int digit = (value / divisor) % 10;
			if(k == 1 || forceZero != 0 || digit != 0) {
				lineBuffer[written] = (char)(digit + 48);
				forceZero = 1;
				written++;
			}
			divisor /= 10;
		}
		return written;
	}

	// Draws a sliced component: the middle column and row repeat to fill w x h
	private static void drawGridItems(int pos, int x, int y, int w, int h, int cols, int rows) {
		int colW[] = {
				0, 0, 0
		};
		int rowH[] = {
				0, 0, 0
		};
		// Sub-components follow the container's 2-byte header in row-major order; this pass takes
		// widths from the first row and heights from the first column.
		pos += 2;
		int startPos = pos;
		for(int r = 0; r < rows; r++) {
			for(int c = 0; c < cols; c++) {
				if(r == 0)
					colW[c] = getFrameSpan(pos);
				if(c == 0)
					rowH[r] = getFrameSpanY(pos);
				pos += getComponentStep(pos);
			}

		}

		int rp = startPos;
		int cy = y;
		for(int r = 0; r < rows; r++) {
			int repeat = 1;
			if(r == 1)
				repeat = ((h - (rowH[0] + rowH[2])) / rowH[1]) + 1;
			int rowPos = rp;
			for(; repeat > 0; repeat--) {
				int cx = x;
				rp = rowPos;
				for(int c = 0; c < cols; c++) {
					int rep = 1;
					if(c == 1)
						rep = ((w - (colW[0] + colW[2])) / colW[1]) + 1;
					for(; rep > 0; rep--) {
						drawComponent(rp, false, cx, cy, colW[c], rowH[r], 0);
						cx += colW[c];
					}

					if(c == 1)
						cx = x + w - colW[2];
					rp += getComponentStep(rp);
				}

				cy += rowH[r];
			}

			if(r == 1)
				cy = y + h - rowH[2];
		}

	}

	/**
	 * Width of the command at pos: metrics width for type 1, frame width for 3, stored width byte
	 * for 5, 7, 8 and 12, tile width times count for 6. Types 4 and 10 add three entries walked
	 * from pos + 1 with getComponentStep and type 11 takes the entry at pos + 1; other types give
	 * 0.
	 */
	private static int getFrameSpan(int pos) {
		int value = 0;
		switch(drawCommands[pos] & 0xff) {
		case 1:
			value = getSpriteWidth(drawCommands[pos + 2] & 0xff, drawCommands[pos + 3] & 0xff);
			break;

		case 3:
			value = getFrameWidth(drawCommands[pos + 2] & 0xff);
			break;

		case 5:
			value = drawCommands[pos + 2] & 0xff;
			break;

		case 6:
			value = getFrameWidth(drawCommands[pos + 2] & 0xff) * (drawCommands[pos + 3] & 0xff);
			break;

		case 7:
		case 8:
		case 12:
			value = drawCommands[pos + 2] & 0xff;
			break;

		case 4:
		case 10:
			pos++;
			for(int k = 0; k < 3; k++) {
				value += getFrameSpan(pos);
				pos += getComponentStep(pos);
			}

			break;

		case 11:
			pos++;
			value = getFrameSpan(pos);
			break;

		default:
			return 0;
		}
		return value;
	}

	/**
	 * Height counterpart of getFrameSpan: type 6 is one tile high, type 4 adds three entries
	 * taking every third step from pos + 1, type 10 takes the entry at pos + 1, and type 11 adds
	 * three consecutive entries.
	 */
	private static int getFrameSpanY(int pos) {
		int value = 0;
		switch(drawCommands[pos] & 0xff) {
		case 1:
			value = getSpriteHeight(drawCommands[pos + 2] & 0xff, drawCommands[pos + 3] & 0xff);
			break;

		case 3:
			value = getFrameHeight(drawCommands[pos + 2] & 0xff);
			break;

		case 5:
			value = drawCommands[pos + 3] & 0xff;
			break;

		case 6:
			value = getFrameHeight(drawCommands[pos + 2] & 0xff);
			break;

		case 7:
		case 8:
		case 12:
			value = drawCommands[pos + 3] & 0xff;
			break;

		case 4:
			pos++;
			for(int k = 0; k < 3; k++) {
				value += getFrameSpanY(pos);
				for(int skip = 0; skip < 3; skip++)
					pos += getComponentStep(pos);

			}

			break;

		case 10:
			pos++;
			value = getFrameSpanY(pos);
			break;

		case 11:
			pos++;
			for(int k = 0; k < 3; k++) {
				value += getFrameSpanY(pos);
				pos += getComponentStep(pos);
			}

			break;

		default:
			return 0;
		}
		return value;
	}

	/**
	 * Draws the command at pos into the cell x, y, w, h, clipped to the cell first. Byte 0 is the
	 * type and byte 1 a visible flag; nothing is drawn when it is zero. align 1 anchors at the
	 * right edge and 2 at the centre.
	 */
	private static void drawComponent(int pos, boolean fromStart, int x, int y, int w, int h, int align) {
		currentGraphics.setClip(x, y, w, h);
		int anchor;
		if(align == 1) {
			x += w;
			anchor = Graphics.RIGHT;
		} else if(align == 2) {
			x += w / 2;
			anchor = Graphics.HCENTER;
		} else {
			anchor = Graphics.LEFT;
		}
		switch(drawCommands[pos] & 0xff) {
		case 1:
			if(drawCommands[pos + 1] != 0)
				drawSpriteClipped(x, y, drawCommands[pos + 2] & 0xff, drawCommands[pos + 3] & 0xff, drawCommands[pos + 4] & 0xff, anchor);
			break;

		case 3:
			if(drawCommands[pos + 1] != 0)
				drawFrame(x, y, drawCommands[pos + 2] & 0xff, drawCommands[pos + 3] & 0xff, anchor);
			break;

		case 5:
			if(drawCommands[pos + 1] != 0) {
				// When fromStart is false a type 5 rectangle uses its own stored size instead of
				// the cell.
				if(!fromStart) {
					w = drawCommands[pos + 2] & 0xff;
					h = drawCommands[pos + 3] & 0xff;
				}
				currentGraphics.setClip(0, 0, 128, 128);
				// With the top bit of byte 13 set, a rectangle one pixel down and right is filled
				// first in the colour of bytes 10 to 12; the fill colour is bytes 4 to 6 and the
				// border bytes 7 to 9.
				if(drawCommands[pos + 13] < 0) {
					currentGraphics.setColor(drawCommands[pos + 10] & 0xff, drawCommands[pos + 11] & 0xff, drawCommands[pos + 12] & 0xff);
					currentGraphics.fillRect(x + 1, y + 1, w, h);
				}
				currentGraphics.setColor(drawCommands[pos + 4] & 0xff, drawCommands[pos + 5] & 0xff, drawCommands[pos + 6] & 0xff);
				currentGraphics.fillRect(x, y, w, h);
				currentGraphics.setColor(drawCommands[pos + 7] & 0xff, drawCommands[pos + 8] & 0xff, drawCommands[pos + 9] & 0xff);
				currentGraphics.drawRect(x, y, w - 1, h - 1);
			}
			break;

		case 6:
			if(drawCommands[pos + 1] != 0) {
				// Byte 5 over byte 4 scales the width when smaller, so 5 of 10 on a 60-pixel cell
				// clips to 30; then byte 3 tiles of frame byte 6 are drawn left to right.
				if((drawCommands[pos + 5] & 0xff) < drawCommands[pos + 4])
					w = (drawCommands[pos + 5] * w) / drawCommands[pos + 4];
				currentGraphics.setClip(x, y, w, h);
				for(int tiles = drawCommands[pos + 3] & 0xff; tiles > 0; tiles--) {
					drawFrame(x, y, drawCommands[pos + 2] & 0xff, drawCommands[pos + 6] & 0xff, anchor);
					x += getFrameWidth(drawCommands[pos + 2] & 0xff);
				}

			}
			break;

		case 7:
			if(drawCommands[pos + 1] != 0) {
				int len = formatText(textBuffer, 0, drawCommands[pos + 4] & 0xff, drawCommands[pos + 5] & 0xff);
				drawTextAt(x, y, drawCommands[pos + 6] & 0xff, textBuffer, 0, len, drawCommands[pos + 7] & 0xff, Graphics.TOP | anchor);
			}
			break;

		case 8:
			if(drawCommands[pos + 1] != 0) {
				int len = formatText(textBuffer, 0, drawCommands[pos + 4] & 0xff, drawCommands[pos + 5] & 0xff);
				// Rewrap only when the position, text index or entry differs from the last wrapped
				// text, so paging reuses the stored line lengths.
				if(lastCommandKey != (pos << 16 | ((drawCommands[pos + 4] & 0xff) << 8 | drawCommands[pos + 5] & 0xff))) {
					lastCommandKey = pos << 16 | ((drawCommands[pos + 4] & 0xff) << 8 | drawCommands[pos + 5] & 0xff);
					wrapText(drawCommands[pos + 6] & 0xff, textBuffer, 0, len, w, h);
				}
				drawWrappedLines(scrollOffset, x, y, drawCommands[pos + 6] & 0xff, textBuffer, 0, drawCommands[pos + 7] & 0xff, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 12:
			if(drawCommands[pos + 1] != 0) {
				// Byte 6 is sign-extended; bytes 2 and 3 are the digit count and leading-zero
				// switch for formatNumber.
				int len = formatNumber((drawCommands[pos + 6] << 24) >> 24, drawCommands[pos + 2], drawCommands[pos + 3]);
				drawTextAt(x, y, drawCommands[pos + 4] & 0xff, lineBuffer, 0, len, drawCommands[pos + 5] & 0xff, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 4:
			if(drawCommands[pos + 1] != 0)
				drawGridItems(pos, x, y, w, h, 3, 3);
			break;

		case 10:
			if(drawCommands[pos + 1] != 0)
				drawGridItems(pos, x, y, w, h, 3, 1);
			break;

		case 11:
			if(drawCommands[pos + 1] != 0)
				drawGridItems(pos, x, y, w, h, 1, 3);
			break;

		default:
			return;
		}
	}

	/**
	 * Byte length of the command at pos, so callers can walk sibling entries: fixed sizes for leaf
	 * types and, for containers, a 2-byte header plus nine (type 4) or three (types 10 and 11)
	 * entries. Type 10 holding three type 3 images is 2 + 3 * 4 = 14 bytes. Unlisted types give 0.
	 */
	private static int getComponentStep(int pos) {
		int step = 0;
		switch(drawCommands[pos] & 0xff) {
		case 1:
			step = 5;
			break;

		case 3:
			step = 4;
			break;

		case 5:
			step = 15;
			break;

		case 6:
			step = 7;
			break;

		case 7:
		case 8:
			step = 9;
			break;

		case 4:
			pos += 2;
			step += 2;
			for(int k = 0; k < 9; k++)
				step += getComponentStep(pos + step - 2);

			break;

		case 10:
		case 11:
			pos += 2;
			step += 2;
			for(int k = 0; k < 3; k++)
				step += getComponentStep(pos + step - 2);

			break;

		default:
			return 0;
		}
		return step;
	}

	/**
	 * Restores the pristine draw commands from the script, discarding every decodeChunk patch.
	 */
	private static void loadDrawCommands() {
		int len = dataEnd - dataStart;
		System.arraycopy(scriptData, dataStart, drawCommands, 0, len);
	}

	// Patches bytes of the draw commands, either from the script or from a variable's value
	private static void decodeChunk(boolean apply) {
		int count = readByte();
		for(int n = 0; n < count; n++) {
			int target = readByte();
			// Each patch names a component, a byte offset and flags, plus a variable number when
			// flag bit 7 is set; dest lands offset + 1 bytes past the component's start from the
			// offset table.
			int dest = (readByte() + 1) + ((drawCommands[(target << 1) + 0] & 0xff) | (drawCommands[(target << 1) + 1] & 0xff) << 8);
			int flags = readByte();
			int extra = 0;
			if((flags & 0x80) != 0)
				extra = readByte();
			// The low three flag bits give the byte count. With bit 7 the bytes come from the
			// variable high byte first, so two bytes of 0x0102 write 1 then 2. When apply is false
			// the bytes are still consumed.
			for(int k = 0; k < (flags & 7);) {
				int value;
				if((flags & 0x80) != 0)
					value = (varValues[extra] >> (((flags & 7) - 1) - k) * 8) & 0xff;
				else
					value = readByte();
				if(apply)
					drawCommands[dest] = (byte)value;
				k++;
				dest++;
			}

		}

	}

	/**
	 * Reads one draw node at readPos, draws it and then its children depth first, leaving readPos
	 * after the whole subtree. pos counts selectable instances and is returned so siblings keep
	 * numbering; flags bit 0 asks for list scrolling of this node and bit 1 hides it, and x and y
	 * are the parent's position.
	 */
	private static int executeCommand(int pos, int flags, int x, int y) {
		int coords[] = spriteCoords;
		int header = readByte();
		for(int n = 0; n < 4; n++)
			coords[n] = readShort();

		// In a scrolled list a node shifts left by block 0's value and up by the list's top
		// position; one whose y falls outside 0 to the visible height is hidden.
		if((flags & 1) != 0) {
			flags = 0;
			coords[0] -= scrollState[1];
			coords[1] -= scrollState[6];
			if(coords[1] < 0 || coords[1] >= scrollState[8])
				flags = 2;
		}
		coords[0] += x;
		coords[1] += y;
		int cx = coords[0];
		int cy = coords[1];
		int componentIdx;
		int subCount;
		int layer;
		// Header low bits below 2 mark a group node with children. Bit 7 adds a component, bit 6
		// an alternate used while drawing the selected instance, bit 5 a skipped byte and list
		// scrolling for the children, and bit 4 a sideways shift by block 0.
		if((header & 3) < 2) {
			int altComponentIdx = 255;
			componentIdx = 255;
			subCount = readByte();
			if((header & 0x80) != 0)
				componentIdx = readByte();
			if((header & 0x40) != 0)
				altComponentIdx = readByte();
			if(drawingSelected && altComponentIdx != 255)
				componentIdx = altComponentIdx;
			if((header & 0x20) != 0) {
				readByte();
				flags = 1;
			}
			if((header & 0x10) != 0)
				cx -= scrollState[1];
			System.arraycopy(coords, 0, coords, 4, 4);
			layer = 0;
		} else {
			// Value 3 is a template instance; value 2 is a leaf with a component and a layer.
			if((header & 3) == 3) {
				int templateIdx = readByte();
				loadDrawCommands();
				decodeChunk(true);
				// A selectable instance becomes the selected one when selectedItem equals its
				// number. When the stage has no selection movement, every instance qualifies and
				// the last one drawn keeps selectedActionPos, which points at the item's action
				// block (4 bytes plus a length-prefixed list). The block is skipped here and read
				// by runScriptTick on the next input.
				if((header & 0x80) != 0) {
					if(selectionEnabled == 0 || selectedItem == pos) {
						drawingSelected = true;
						selectedActionPos = readPos;
					}
					readPos += 4;
					int skipLen = readByte();
					readPos += skipLen;
					pos++;
				}
				// The template node is found through tableOffset. Its first byte is skipped and
				// its patch list applies only to the selected instance, on top of the instance's
				// own patches; readPos then returns to just after the instance.
				int savedPos = readPos;
				readPos = (scriptData[tableOffset + templateIdx * 2 + 0] & 0xff) | (scriptData[tableOffset + templateIdx * 2 + 1] & 0xff) << 8;
				readByte();
				decodeChunk(drawingSelected);
				executeCommand(pos, flags, cx, cy);
				drawingSelected = false;
				// Reloading discards both patch sets before the next sibling draws.
				loadDrawCommands();
				readPos = savedPos;
				return pos;
			}
			componentIdx = readByte();
			// The layer's low bits pick the alignment for drawComponent; layer 2 also makes a type
			// 5 rectangle use its own size.
			layer = readByte();
			subCount = 0;
		}
		// Flag bit 1 hides the node, but its children are still walked so numbering and readPos
		// stay in step.
		if(componentIdx != 255 && (flags & 2) == 0)
			drawComponent((drawCommands[(componentIdx << 1) + 0] & 0xff) | (drawCommands[(componentIdx << 1) + 1] & 0xff) << 8, layer != 2, coords[0], coords[1], coords[2],
					coords[3], layer & 3);
		// Children draw relative to this node's shifted position and continue the selectable
		// count.
		for(int n = 0; n < subCount; n++)
			pos = executeCommand(pos, flags, cx, cy);

		return pos;
	}

	/**
	 * Walks the stage's variable list at block byte 7: a byte length, then 6-byte records of
	 * variable number, flags and a 32-bit value. Every record sets varFlags. With flag bit 6 the
	 * value is a savedVars slot: saving copies the variable out and loading copies it back;
	 * otherwise loading sets the value itself. A record 3, 0x45, 12 loads savedVars[12] into
	 * variable 3 with range 5.
	 */
	private static void transferVariables(boolean save) {
		if(menuOffset >= 0) {
			int savedPos = readPos;
			readPos = menuOffset;
			readPos += 7;
			int count = readByte() / 6;
			for(int n = 0; n < count; n++) {
				int idx = readByte();
				int flags = readByte();
				varFlags[idx] = (byte)flags;
				int value = readInt();
				if((flags & 0x40) != 0) {
					if(save) savedVars[value] = varValues[idx];
					else varValues[idx] = savedVars[value];
				} else if(!save) varValues[idx] = value;
			}

			readPos = savedPos;
		}
	}

	/**
	 * Leaves the current stage through handleStageLeave, resets selection, scrolling and the wrap
	 * cache, reads the new stage's block and scroll blocks, loads its variables and calls
	 * handleStageEnter. It can recurse through that hook, as stage 1 of menu 1 does when
	 * continuing.
	 */
	public static void startStage(int newStage) {
		handleStageLeave(menuNumber, stage);
		selectedItem = 0;
		scrollOffset = 0;
		lineCount = -1;
		selectionEnabled = 0;
		drawingSelected = false;
		selectedActionPos = -1;
		lastCommandKey = -1;
		stage = newStage;
		animTicks = 1;
		// Header offsets are read again on every stage entry.
		tableOffset = (scriptData[4] & 0xff) | (scriptData[5] & 0xff) << 8;
		dataStart = (scriptData[6] & 0xff) | (scriptData[7] & 0xff) << 8;
		dataEnd = (scriptData[8] & 0xff) | (scriptData[9] & 0xff) << 8;
		scriptOffset = (scriptData[2] & 0xff) | (scriptData[3] & 0xff) << 8;
		// Stage table: a count byte, then a 16-bit offset per stage; a stage past the count has no
		// block.
		if(stage < (scriptData[scriptOffset] & 0xff)) {
			scriptOffset++;
			scriptOffset = menuOffset = (scriptData[scriptOffset + stage * 2 + 0] & 0xff) | (scriptData[scriptOffset + stage * 2 + 1] & 0xff) << 8;
			// Skips to byte 6, selectionEnabled, then over the variable list, which
			// transferVariables reads separately.
			scriptOffset += 6;
			selectionEnabled = readSecondaryByte();
			int skipLen = readSecondaryByte();
			scriptOffset += skipLen;
			int block = 0;
			int base = 0;
			// Two scroll blocks follow. Each is a length byte and, when not empty, a maximum
			// index, a 16-bit value and a table of 16-bit positions; an empty block leaves its
			// maximum at -1.
			while(block < 2) {
				scrollState[base + 0] = 0;
				scrollState[base + 1] = 0;
				scrollState[base + 2] = -1;
				int blockLen;
				if((blockLen = readSecondaryByte()) > 0) {
					scrollState[base + 2] = readSecondaryByte();
					scrollState[base + 3] = readSecondaryShort();
					scrollState[base + 4] = scriptOffset;
					scriptOffset += blockLen - 3;
				}
				block++;
				base += 5;
			}
		} else {
			menuOffset = -1;
		}
		// Variables are cleared before their initial values load. handleStageEnter runs last and
		// may overwrite them or start another stage from inside this call.
		for(int idx = 0; idx < 256; idx++) {
			varValues[idx] = 0;
			varFlags[idx] = 0;
		}

		transferVariables(false);
		handleStageEnter(menuNumber, stage);
	}

	/**
	 * Applies one input mask. When a selected item is known, its action list runs first, then the
	 * menu event, any stage change, any leave event and selection movement; text paging and the
	 * scroll counters follow. Returns the mask left after handled bits are removed.
	 */
	private static int runScriptTick(int flags) {
		if(selectedActionPos > 0) {
			scriptOffset = selectedActionPos;
			int leave = 0;
			int leaveEvent = 0;
			int nextStage = -1;
			int handled = 0;
			int packed;
			// The first four bytes of the selected item's action block pack a menu event in the
			// top byte (255 means none) and four signed 6-bit selection moves. Bits 0-5 apply on
			// flag 4, bits 6-11 on flag 8, bits 12-17 on flag 1 and bits 18-23 on flag 2. For
			// example, 0x3F in bits 12-17 reads as -1, so flag 1 steps selectedItem back by one.
			int menuEvent = (packed = readSecondaryInt()) >> 24 & 0xff;
			// Action list: a length byte counting the bytes that follow, then two-byte operations.
			for(int remaining = readSecondaryByte(); remaining > 0; remaining -= 2) {
				int op = readSecondaryByte();
				int operand = readSecondaryByte();
				int extra = 0;
				// Bit 7 adds a variable and an alternative operand, used when that variable is
				// zero.
				if((op & 0x80) != 0) {
					int condVar = readSecondaryByte();
					extra = readSecondaryByte();
					remaining -= 2;
					if(varValues[condVar] == 0)
						operand = extra;
				}
				int opcode = op & 0xf;
				// Bits 4 to 6 name the input bit that triggers the operation.
				int key = op >> 4 & 7;
				if(opcode == 7 || opcode == 9 || opcode == 8) {
					extra = readSecondaryByte();
					remaining--;
				}
				if((flags & 1 << key) != 0) {
					switch(opcode) {
					// Opcode 0 saves linked variables and falls through to the stage jump of
					// opcode 1; opcode 2 likewise falls through to the return of opcode 3.
					case 0:
						transferVariables(true);
					case 1:
						previousStage = stage;
						nextStage = operand;
						break;

					case 2:
						transferVariables(true);
					case 3:
						nextStage = previousStage;
						break;

					// With flags 0x83 the range is 3 and the value wraps, so 2 becomes 3 and then
					// 0; with 0x03 it stays at 2.
					case 4:
						varValues[operand]++;
						if(varValues[operand] >= (varFlags[operand] & 0x3f))
							if((varFlags[operand] & 0x80) == 0)
								varValues[operand] = (varFlags[operand] & 0x3f) - 1;
							else
								varValues[operand] -= varFlags[operand] & 0x3f;
						break;

					// Going below 0 clamps at 0, or wraps to the range minus 1 when bit 7 is set.
					case 5:
						varValues[operand]--;
						if(varValues[operand] < 0)
							if((varFlags[operand] & 0x80) == 0)
								varValues[operand] = 0;
							else
								varValues[operand] = (varFlags[operand] & 0x3f) - 1;
						break;

					// Opcode 6 leaves the stage: the event reaches handleStageAction after the
					// variables are saved.
					case 6:
						leave = 1;
						leaveEvent = operand;
						transferVariables(true);
						break;

					// Opcodes 7 to 9 store the operand in the savedVars slot given by the extra
					// byte.
					case 7:
					case 8:
					case 9:
						savedVars[extra] = operand;
						break;

					default:
						break;
					}
					// Handled input bits are removed below so the same key does not also move the
					// selection.
					handled |= 1 << key;
				}
			}

			if(menuEvent != 255)
				flags = handleMenuSelect(menuNumber, flags, menuEvent);
			flags &= ~handled;
			// The stage change runs before the leave event, so startStage has already reset
			// selection when handleStageAction runs.
			if(nextStage >= 0)
				startStage(nextStage);
			if(leave != 0) {
				handleStageAction(menuNumber, leaveEvent);
				return flags;
			}
			if(selectionEnabled != 0) {
				// Each packed move is sign-extended by shifting its six bits to the top and back.
				if((flags & 1) != 0)
					selectedItem += packed << 14 >> 26;
				if((flags & 2) != 0)
					selectedItem += packed << 8 >> 26;
				if((flags & 4) != 0)
					selectedItem += packed << 26 >> 26;
				if((flags & 8) != 0)
					selectedItem += packed << 20 >> 26;
				// Keeps the selected item in view: its position comes from the block 1 table, and
				// the list index steps until that position lies between the top position and the
				// top plus the visible height.
				if(scrollState[7] > 0) {
					int target = (scriptData[scrollState[9] + selectedItem * 2 + 0] & 0xff) | (scriptData[scrollState[9] + selectedItem * 2 + 1] & 0xff) << 8;
					while(target < scrollState[6] && scrollState[5] > 0) {
						scrollState[5]--;
						scrollState[6] = (scriptData[scrollState[9] + scrollState[5] * 2 + 0] & 0xff) | (scriptData[scrollState[9] + scrollState[5] * 2 + 1] & 0xff) << 8;
					}
					while(target > scrollState[6] + scrollState[8] && scrollState[5] < scrollState[7]) {
						scrollState[5]++;
						scrollState[6] = (scriptData[scrollState[9] + scrollState[5] * 2 + 0] & 0xff) | (scriptData[scrollState[9] + scrollState[5] * 2 + 1] & 0xff) << 8;
					}
				}
			}
		}
		// Without a list block, bits 4 and 8 page wrapped text: with 10 lines, 4 per page and
		// offset 4, bit 8 moves to 8, and a further press stays there because 12 is not below 10.
		if(scrollState[7] < 0) {
			if((flags & 4) != 0) {
				scrollOffset -= linesPerPage;
				if(scrollOffset < 0)
					scrollOffset = 0;
			}
			if((flags & 8) != 0 && scrollOffset + linesPerPage < lineCount)
				scrollOffset += linesPerPage;
		}
		// Block 0 follows bits 1 and 2; block 1 follows bits 4 and 8 only when selection movement
		// is off.
		updateScrollCounter(flags, 1, 0);
		if(selectionEnabled == 0)
			updateScrollCounter(flags, 4, 5);
		return flags;
	}

	/**
	 * The mask bit steps the index down and the doubled mask steps it up, clamped to 0 and the
	 * block's maximum, and the value is then looked up from the block's table. Blocks whose
	 * maximum is 0 or -1 are left alone.
	 */
	private static void updateScrollCounter(int flags, int mask, int idx) {
		if(scrollState[idx + 2] > 0) {
			if((flags & mask) != 0) {
				scrollState[idx + 0]--;
				if(scrollState[idx + 0] < 0)
					scrollState[idx + 0] = 0;
			}
			if((flags & mask + mask) != 0) {
				scrollState[idx + 0]++;
				if(scrollState[idx + 0] > scrollState[idx + 2])
					scrollState[idx + 0] = scrollState[idx + 2];
			}
			scrollState[idx + 1] = (scriptData[scrollState[idx + 4] + scrollState[idx + 0] * 2 + 0] & 0xff) |
			(scriptData[scrollState[idx + 4] + scrollState[idx + 0] * 2 + 1] & 0xff) << 8;
		}
	}

	/**
	 * The record layout is shared with saveRecords: mode, sound setting, ten 4-byte big-endian
	 * scores, thirty name letters of 4 bytes each (low byte kept), level, 4-byte saved score,
	 * continue flag, 4-byte time bonus, difficulty, vibration setting, and ten 2-byte levels, 194
	 * bytes in all. The method returns 0 on success, 1 when the store is missing or unreadable, and
	 * 2 when closing fails. Fields read before a failure keep their new values.
	 */
	private static int loadRecords() {
		RecordStore store = null;
		int result = 0;
		try {
			store = RecordStore.openRecordStore("SkillBallBingo", false);
			System.gc();
			byte data[] = new byte[256];
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			// Only the first record of the enumeration is read, into a 256-byte buffer.
			store.getRecord(enumeration.nextRecordId(), data, 0);
			savedMode = data[0];
			soundSetting = data[1];
			int pos = 2;
			for(int entry = 0; entry < scores.length; entry++) {
				scores[entry] = (data[pos + 0] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff) << 0;
				pos += 4;
			}

			for(int entry = 0; entry < initialNames.length; entry++)
				for(int letter = 0; letter < 3; letter++) {
					initialNames[entry][letter] = (byte)((data[pos + 0] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff) << 0);
					pos += 4;
				}

			GameCanvas.level = data[pos];
			pos++;
			GameCanvas.savedScore = (data[pos + 0] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff) << 0;
			pos += 4;
			if(data[pos] != 0)
				continuing = true;
			else
				continuing = false;
			pos++;
			GameCanvas.timeBonus = (data[pos + 0] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff) << 0;
			pos += 4;
			difficulty = data[pos];
			pos++;
			vibrationSetting = data[pos];
			pos++;
			for(int entry = 0; entry < 10; entry++) {
				scoreLevels[entry] = (data[pos + 0] & 0xff) << 8 | (data[pos + 1] & 0xff) << 0;
				pos += 2;
			}
		}
		catch(Exception ex) {
			System.out.println((new StringBuffer()).append("ex = ").append(ex).toString());
			result = 1;
		}
		System.gc();
		if(store != null)
			try {
				store.closeRecordStore();
			}
			catch(Exception ex) {
				result = 2;
			}
		return result;
	}

	/**
	 * Writes the same 194-byte layout that loadRecords reads, replacing the store. Returns 0 on
	 * success, 1 when deletion failed, 2 when adding failed and 3 when closing failed; the last
	 * failure wins.
	 */
	public static int saveRecords() {
		RecordStore store = null;
		int result = 0;
		System.gc();
		byte data[];
		(data = new byte[256])[0] = (byte)savedMode;
		data[1] = (byte)soundSetting;
		int pos = 2;
		for(int entry = 0; entry < scores.length; entry++) {
			data[pos + 0] = (byte)(scores[entry] >> 24 & 0xff);
			data[pos + 1] = (byte)(scores[entry] >> 16 & 0xff);
			data[pos + 2] = (byte)(scores[entry] >> 8 & 0xff);
			data[pos + 3] = (byte)(scores[entry] >> 0 & 0xff);
			pos += 4;
		}

		for(int entry = 0; entry < initialNames.length; entry++)
			for(int letter = 0; letter < 3; letter++) {
				data[pos + 0] = (byte)(initialNames[entry][letter] >> 24 & 0xff);
				data[pos + 1] = (byte)(initialNames[entry][letter] >> 16 & 0xff);
				data[pos + 2] = (byte)(initialNames[entry][letter] >> 8 & 0xff);
				data[pos + 3] = (byte)(initialNames[entry][letter] >> 0 & 0xff);
				pos += 4;
			}

		data[pos] = (byte)GameCanvas.level;
		pos++;
		data[pos + 0] = (byte)(GameCanvas.savedScore >> 24 & 0xff);
		data[pos + 1] = (byte)(GameCanvas.savedScore >> 16 & 0xff);
		data[pos + 2] = (byte)(GameCanvas.savedScore >> 8 & 0xff);
		data[pos + 3] = (byte)(GameCanvas.savedScore >> 0 & 0xff);
		pos += 4;
		if(continuing)
			data[pos] = 1;
		else
			data[pos] = 0;
		pos++;
		data[pos + 0] = (byte)(GameCanvas.timeBonus >> 24 & 0xff);
		data[pos + 1] = (byte)(GameCanvas.timeBonus >> 16 & 0xff);
		data[pos + 2] = (byte)(GameCanvas.timeBonus >> 8 & 0xff);
		data[pos + 3] = (byte)(GameCanvas.timeBonus >> 0 & 0xff);
		pos += 4;
		data[pos] = (byte)difficulty;
		pos++;
		data[pos] = (byte)vibrationSetting;
		pos++;
		for(int entry = 0; entry < 10; entry++) {
			data[pos + 0] = (byte)(scoreLevels[entry] >> 8 & 0xff);
			data[pos + 1] = (byte)(scoreLevels[entry] >> 0 & 0xff);
			pos += 2;
		}

		try {
			// Deletion also fails when no store exists yet; that sets 1, but the record is still
			// written below.
			RecordStore.deleteRecordStore("SkillBallBingo");
		}
		catch(Exception ex) {
			result = 1;
		}
		try {
			(store = RecordStore.openRecordStore("SkillBallBingo", true)).addRecord(data, 0, pos);
		}
		catch(Exception ex) {
			result = 2;
		}
		if(store != null)
			try {
				store.closeRecordStore();
			}
			catch(Exception ex) {
				result = 3;
			}
		return result;
	}

	/**
	 * The label is rendered once into the off-screen image. labelHeight is also the done marker.
	 */
	private static void drawBarLabel(int font, int textIdx) {
		if(labelHeight == 0) {
			currentGraphics = barGraphics;
			currentGraphics.setClip(0, 0, 128, 20);
			currentGraphics.setColor(14, 144, 17);
			currentGraphics.fillRect(0, 0, 128, 20);
			int len = formatText(textBuffer, 0, textIdx, 0);
			drawTextAt(64, 0, font, textBuffer, 0, len, 0, Graphics.TOP | Graphics.HCENTER);
			labelHeight = (scriptData[dataEnd + font * 6 + 1] & 0xff) + scriptData[dataEnd + font * 6 + 4];
		}
	}

	/**
	 * Draws the label image and the bar as one vertically centred block, so labelHeight 10 starts
	 * it at y 55. The frame is 67 by 5 at x 30 and the fill runs 64 * value / max pixels, so 50 of
	 * 100 fills 32; values above max are capped.
	 */
	public static void drawProgressBar(Graphics graphics, int value, int max) {
		int y = (128 - (labelHeight + 8)) / 2;
		graphics.setClip(0, 0, 128, 128);
		graphics.setGrayScale(255);
		if(labelHeight > 0)
			graphics.drawImage(barImage, 0, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawRect(30, (y + 2) + labelHeight, 67, 5);
		if(value > 0) {
			if(value > max)
				value = max;
			int w = (64 * value) / max;
			graphics.fillRect(32, (y + 4) + labelHeight, w, 2);
		}
	}

	/**
	 * Menu-specific setup before the first stage; returns the stage to start at, which menu 2
	 * always sets to 1. Any exception is ignored and the passed stage returned.
	 */
	private static int initOverlay(int menu, int firstStage) {
		try {
			switch(menu) {
			case 1:
				String appProperty;
				if((appProperty = GameCanvas.midlet.getAppProperty("MIDlet-Version")) != null) {
					// Takes the characters at 0, 2 and 4, so a version of the form d.d.d yields
					// its three parts; a shorter string throws and the rest of this case is
					// skipped.
					versionDigits[0] = (byte)(appProperty.charAt(0) - 48);
					versionDigits[1] = (byte)(appProperty.charAt(2) - 48);
					versionDigits[2] = (byte)(appProperty.charAt(4) - 48);
				}
				overlayImage = Image.createImage("/mys.png");
				break;

			case 2:
				firstStage = 1;
				break;

			default:
				break;
			}
		}
		catch(Exception ex) { }
		return firstStage;
	}

	/**
	 * Renders the loading label for the menu being left with font 2 and that menu's text index;
	 * menu 1 also drops its overlay image.
	 */
	private static void handleMenuExit(int menu) {
		switch(menu) {
		case 1:
			drawBarLabel(2, 18);
			overlayImage = null;
			System.gc();
			break;

		case 2:
			drawBarLabel(2, 0);
			break;

		case 3:
			drawBarLabel(2, 9);
			break;

		default:
			break;
		}
	}

	/**
	 * Per-menu hooks run after a stage's variables load, so values set here override the script's
	 * initial values.
	 */
	private static void handleStageEnter(int menu, int stage) {
		switch(menu) {
		case 1:
			switch(stage) {
			case 1:
				// Difficulty is exposed through savedVars slot 11; with a game to continue, entry
				// moves straight on to stage 11.
				savedVars[11] = difficulty;
				if(continuing) {
					startStage(11);
					break;
				}
				break;

			case 2:
				// Settings go to savedVars slots 10, 12 and 13 and to variables 0 to 2, so the
				// option stage shows them and can restore them.
				savedVars[10] = soundSetting;
				savedVars[12] = vibrationSetting;
				savedVars[13] = savedMode;
				varValues[0] = soundSetting;
				varValues[1] = vibrationSetting;
				varValues[2] = savedMode;
				break;

			case 4:
				varValues[200] = versionDigits[0];
				varValues[201] = versionDigits[1];
				varValues[202] = versionDigits[2];
				break;

			case 9:
				// A new multi-tap input per visit; the name starts blank, and recordDirty lets the
				// next score list insert this score.
				nameEntry = new MultiTapInput();
				MultiTapInput.setMode(1);
				for(int k = 0; k < 3; k++)
					nameChars[k] = ' ';
				recordDirty = true;
				break;

			case 10:
				// A difficulty of 1 doubles the score and 2 quadruples it before ranking.
				if(difficulty == 1) GameCanvas.score *= 2;
				else if(difficulty == 2) GameCanvas.score *= 4;
				buildScoreList();
				break;

			default:
				break;
			}
			break;

		case 2:
			switch(stage) {
			case 1:
				varValues[0] = soundSetting;
				break;

			default:
				break;
			}
			break;

		case 3:
			switch(stage) {
			case 1:
				// Stage 1 of menu 3 shows stats 0 to 5 as variables 0 to 5.
				for(int k = 0; k <= 5; k++)
					varValues[k] = GameCanvas.stats[k];

				break;

			case 2: {
				for(int k = 6; k <= 9; k++)
					varValues[k] = GameCanvas.stats[k];

				// grade ranges: first row by stats[1], second row by the time value
				int gradeRanges[][] = {
						{
								100, 100, 99, 96, 95, 92, 91, 89, 88, 85,
								84, 81, 80, 75, 74, 70, 69, 60, 59, 50,
								49, 20, 19, 0
						}, {
								0, 500, 501, 1000, 501, 1000, 1001, 1500, 1501, 2000,
								1501, 2000, 2001, 120000, 2001, 120000, 2001, 120000, 2001, 120000,
								2001, 120000, 2001, 120000
						}
				};
				int matchFlags[][] = {
						{
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0
						}, {
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0
						}, {
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0
						}
				};
				int gradeScores[] = {
						0, 0, 0
				};
				// Grade pairs run high then low; only the first range holding stats[1] is marked,
				// so 90 matches grade 3 (91 to 89).
				for(int grade = 0; grade < 12; grade++)
					if(GameCanvas.stats[1] <= gradeRanges[0][grade * 2] && GameCanvas.stats[1] >= gradeRanges[0][grade * 2 + 1]) {
						matchFlags[0][grade] = 1;
						break;
					}

				// Time ranges overlap, so every matching grade is marked: 1200 marks grade 3 only,
				// 800 marks grades 1 and 2.
				int timeValue = GameCanvas.stats[4] * 1000 + GameCanvas.stats[5];
				for(int grade = 0; grade < 12; grade++)
					if(timeValue >= gradeRanges[1][grade * 2] && timeValue <= gradeRanges[1][grade * 2 + 1])
						matchFlags[1][grade] = 1;

				// Third criterion: 5 consecutive with 3 completed rows marks grades 0 and 1, fewer
				// than 5 with 3 rows grade 2, and 2, 1 or 0 rows mark grades 3 to 5, 6 to 8 or 9
				// to 11.
				if(GameCanvas.consecutive == 5 && GameCanvas.completedRows == 3) {
					matchFlags[2][0] = 1;
					matchFlags[2][1] = 1;
				} else if(GameCanvas.consecutive < 5 && GameCanvas.completedRows == 3) {
					matchFlags[2][2] = 1;
				} else if(GameCanvas.completedRows == 2) {
					matchFlags[2][3] = 1;
					matchFlags[2][4] = 1;
					matchFlags[2][5] = 1;
				} else if(GameCanvas.completedRows == 1) {
					matchFlags[2][6] = 1;
					matchFlags[2][7] = 1;
					matchFlags[2][8] = 1;
				} else if(GameCanvas.completedRows == 0) {
					matchFlags[2][9] = 1;
					matchFlags[2][10] = 1;
					matchFlags[2][11] = 1;
				}
				varValues[10] = GameCanvas.stats[10];

				// The result is the first grade marked by all three criteria.
				int result = -1;
				for(int grade = 0; grade < 12; grade++)
					if(matchFlags[0][grade] == 1 && matchFlags[1][grade] == 1 && matchFlags[2][grade] == 1) {
						result = grade;
						break;
					}

				// no grade matched all three criteria: average the matched grades
				if(result == -1) {
					for(int set = 0; set < 3; set++) {
						int matches = 0;
						for(int grade = 0; grade < 12; grade++)
							if(matchFlags[set][grade] == 1) {
								gradeScores[set] += 12 - grade;
								matches++;
							}

						gradeScores[set] = GameCanvas.divideRounded(gradeScores[set], matches);
					}

					// Each set's marked grades score 12 minus grade and are averaged; the three
					// averages are averaged again and turned back into a grade, so sets averaging
					// 9, 9 and 9 give grade 3.
					result = 12 - GameCanvas.divideRounded(gradeScores[0] + gradeScores[1] + gradeScores[2], 3);
				}
				varValues[0] = result;
				break;
			}

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Only menu 1 reacts: leaving stage 2 saves the settings, leaving 9 drops the name entry, and
	 * leaving 10 saves once when a new score was ranked.
	 */
	private static void handleStageLeave(int menu, int stage) {
		switch(menu) {
		case 1:
			switch(stage) {
			default:
				break;

			case 2:
				saveRecords();
				break;

			case 9:
				nameEntry = null;
				System.gc();
				break;

			case 10:
				if(recordDirty) {
					saveRecords();
					recordDirty = false;
				}
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns ASCII digits, most significant first; 510 gives '5', '1', '0', and 0 gives a single
	 * '0'.
	 */
	private static byte[] intToDigits(int value) {
		int work = value;
		int digits = 1;
		while(work > 0) {
			if((work /= 10) > 0)
				digits++;
		}
		byte result[] = new byte[digits];
		for(int k = 0; k < digits; k++) {
			result[digits - 1 - k] = (byte)(48 + value % 10);
			value /= 10;
		}

		return result;
	}

	// Builds the score table as a text entry of name, score and rank fields
	private static void buildScoreList() {
		// Row 0 gets three fields per slot, each a 2-byte length with low byte first and then its
		// characters, so entry 3k of text index 255 is slot k's name, 3k + 1 its score and 3k + 2
		// its level. Score 510 becomes 3, 0, '5', '1', '0'.
		int pos = 1;
		int inserted = 0;
		menuCommandBuffer[0][0] = (byte)(scores.length * 3);
		for(int entry = 0; entry < scores.length; entry++) {
			varValues[10 + entry] = 1;
			// The new score goes into the first slot it equals or beats, once, and only on a visit
			// marked by recordDirty; varValues at 10 plus the slot is 0 for that slot and 1 for
			// the others.
			if(GameCanvas.score >= scores[entry] && inserted == 0 && recordDirty) {
				insertScore(entry);
				inserted = 1;
				varValues[10 + entry] = 0;
			}
			menuCommandBuffer[0][pos] = 3;
			menuCommandBuffer[0][pos + 1] = 0;
			int nameLen;
			for(nameLen = 0; nameLen < 3; nameLen++)
				menuCommandBuffer[0][pos + 2 + nameLen] = initialNames[entry][nameLen];

			int scorePos = pos + (2 + nameLen);
			byte scoreDigits[] = intToDigits(scores[entry]);
			menuCommandBuffer[0][scorePos] = (byte)scoreDigits.length;
			menuCommandBuffer[0][scorePos + 1] = 0;
			int scoreLen;
			for(scoreLen = 0; scoreLen < scoreDigits.length; scoreLen++)
				menuCommandBuffer[0][scorePos + 2 + scoreLen] = scoreDigits[scoreLen];

			int rankPos = scorePos + (2 + scoreLen);
			byte rankDigits[] = intToDigits(scoreLevels[entry]);
			menuCommandBuffer[0][rankPos] = (byte)rankDigits.length;
			menuCommandBuffer[0][rankPos + 1] = 0;
			int rankLen;
			for(rankLen = 0; rankLen < rankDigits.length; rankLen++)
				menuCommandBuffer[0][rankPos + 2 + rankLen] = rankDigits[rankLen];

			pos = rankPos + (2 + rankLen);
		}
	}

	/**
	 * Shifts slots idx to 8 down by one, dropping slot 9, then writes the entered name, the score
	 * and the level at idx.
	 */
	private static void insertScore(int idx) {
		for(int entry = scores.length - 1; entry > idx; entry--) {
			for(int letter = 0; letter < 3; letter++)
				initialNames[entry][letter] = initialNames[entry - 1][letter];

			scores[entry] = scores[entry - 1];
			scoreLevels[entry] = scoreLevels[entry - 1];
		}
		for(int letter = 0; letter < 3; letter++)
			initialNames[idx][letter] = (byte)nameChars[letter];

		scores[idx] = GameCanvas.score;
		scoreLevels[idx] = GameCanvas.level;
	}

	/**
	 * Runs the selected item's menu event for the current menu; every case shown returns flags
	 * unchanged.
	 */
	private static int handleMenuSelect(int menu, int flags, int event) {
		switch(menu) {
		case 1:
			switch(event) {
			case 1:
				MultiTapInput.poll();
				// Event 1 copies the three multi-tap characters into row 0 as a 3-byte first entry
				// and into nameChars.
				menuCommandBuffer[0][0] = (byte)(scores.length * 2);
				menuCommandBuffer[0][1] = 3;
				menuCommandBuffer[0][2] = 0;
				for(int k = 0; k < 3; k++) {
					menuCommandBuffer[0][3 + k] = (byte)MultiTapInput.buffer[k];
					nameChars[k] = MultiTapInput.buffer[k];
				}
				nameReady = true;
				nextScreenId[0] = 21;
				animTicks = 1;
				break;

			case 2:
				nameReady = false;
				// On bit 0x40 the name field is reset to code 95 followed by two code 32 bytes.
				if((flags & 0x40) != 0) {
					MultiTapInput.setMode(1);
					menuCommandBuffer[0][0] = 1;
					menuCommandBuffer[0][1] = 3;
					menuCommandBuffer[0][2] = 0;
					menuCommandBuffer[0][3] = 95;
					menuCommandBuffer[0][4] = 32;
					menuCommandBuffer[0][5] = 32;
				}
				nextScreenId[0] = 20;
				animTicks = 1;
				break;

			case 3:
				nameReady = false;
				// Code 95 in the first position means no name yet; any later 95 becomes a space in
				// nameChars before stage 10 ranks the score.
				if((flags & 0x40) != 0 && menuCommandBuffer[0][3] != 95) {
					for(int k = 0; k < 3; k++) {
						if(menuCommandBuffer[0][3 + k] == 95) nameChars[k] = ' ';
						else nameChars[k] = (char)menuCommandBuffer[0][3 + k];
					}

					startStage(10);
				}
				nextScreenId[0] = 20;
				animTicks = 1;
				break;

			case 4:
				soundSetting = varValues[0];
				// 0x53 combines input bits 0x40, 0x10, 0x02 and 0x01. Any of them applies the
				// sound choice, then plays music 0 when there is music, otherwise sound 2.
				if((flags & 0x53) != 0) {
					GameCanvas.setSoundEnabled(varValues[0] == 1);
					if(GameCanvas.isSoundEnabled()) {
						if(GameCanvas.hasMusic()) {
							GameCanvas.playMusic(0);
							break;
						}
						GameCanvas.playSound(2);
					}
				}
				break;

			case 6:
				difficulty = varValues[0];
				break;

			case 7:
				// The vibration choice takes variable 1 and calls GameCanvas.vibrate(500) on the
				// same input bits.
				vibrationSetting = varValues[1];
				if((flags & 0x53) != 0)
					GameCanvas.vibrate(500);
				break;

			default:
				break;
			}
			break;

		case 2:
			switch(event) {
			case 0:
				// Menu 2 applies its sound variable only on those same input bits.
				if((flags & 0x53) != 0) {
					soundSetting = varValues[0];
					GameCanvas.setSoundEnabled(varValues[0] == 1);
				}
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
		return flags;
	}

	/**
	 * Turns a leave event from opcode 6 into GameCanvas state changes for the current menu.
	 */
	private static void handleStageAction(int menu, int event) {
		switch(menu) {
		case 1:
			switch(event) {
			case 2:
				GameCanvas.setState(5);
				GameCanvas.setPhase(4);
				return;

			case 1:
				// Event 1 saves the records before changing state.
				saveRecords();
				GameCanvas.setState(9);
				break;

			case 0:
				GameCanvas.setState(5);
				GameCanvas.setPhase(4);
				return;

			case 3:
				// Event 3 clears the continue flag and restarts at stage 1, so that stage's hook
				// no longer jumps to stage 11.
				continuing = false;
				startStage(1);
				return;

			default:
				break;
			}
			break;

		case 2:
			switch(event) {
			case 0:
				// Applies the chosen sound setting and saves before changing state.
				if(soundSetting == 0)
					GameCanvas.setSoundEnabled(false);
				else
					GameCanvas.setSoundEnabled(true);
				saveRecords();
				GameCanvas.setState(2);
				break;

			default:
				break;
			}
			break;

		case 3:
			switch(event) {
			case 0:
				GameCanvas.setState(6);
				break;

			case 1:
				GameCanvas.setState(3);
				// Event 1 moves to state 3 with state 4, screen 1 and stage 0 queued.
				GameCanvas.nextState = 4;
				GameCanvas.nextScreen = 1;
				GameCanvas.pendingStage = 0;
				break;

			case 2:
				// Event 2 queues the same path only when subState is 32768; otherwise it restarts
				// the level and sets state 6 with phase 16384.
				if(GameCanvas.subState == 32768) {
					GameCanvas.nextScreen = 1;
					GameCanvas.pendingStage = 0;
					GameCanvas.nextState = 4;
					GameCanvas.setState(3);
				} else {
					GameCanvas.restartLevel();
					GameCanvas.setState(6);
					GameCanvas.setPhase(16384);
					return;
				}
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}
}
