import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes the resource files that the MIDlet reads into the folder given as the argument: the
 * sine table, the tone data, blank placeholder images, the sprite layouts, the font metrics and
 * the three menus in the format that BingoScreen reads. Run by hand from the project's root:
 * java tools/MakeResources.java src/main/resources
 */
public final class MakeResources {

	private static File dir;

	public static void main(String[] args) throws Exception {
		dir = new File(args[0]);
		dir.mkdirs();
		writeSinTable();
		writeSounds();
		writeImages();
		writeFonts();
		writeMenu2();
		writeMenu1();
		writeMenu3();
	}

	private static void write(String name, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for(int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return data;
	}

	/** 128 little-endian samples of a quarter sine in 16.16: sample k = sin(k * pi / 256). */
	private static void writeSinTable() throws Exception {
		byte[] data = new byte[256];
		for(int k = 0; k < 128; k++) {
			int value = (int)Math.round(Math.sin(k * Math.PI / 256) * 65536);
			data[k * 2] = (byte)value;
			data[k * 2 + 1] = (byte)(value >> 8);
		}
		write("sintab.bin", data);
	}

	/** Short tone data: pairs of note number and length in tenths of a second. */
	private static void writeSounds() throws Exception {
		write("gameover.bin", bytes(67, 3, 64, 3, 60, 3, 55, 6));
		write("button.bin", bytes(72, 1));
		write("goodball.bin", bytes(72, 1, 76, 1, 79, 2));
		write("ohno.bin", bytes(55, 2, 50, 4));
	}

	private static void image(String name, int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, "png", new File(dir, name));
	}

	private static void writeImages() throws Exception {
		image("logo0.png", 96, 48, 0xc02020);
		image("logo1.png", 96, 48, 0x2040c0);
		image("mbg.png", 128, 128, 0x103070);
		image("title.png", 100, 40, 0xf0c000);
		image("mys.png", 9, 12, 0xffffff);
		image("centrebar.png", 128, 34, 0xb06020);
		image("gold.png", 21, 21, 0xffc800);
		image("blue.png", 21, 21, 0x0064ff);
		image("white.png", 21, 21, 0xf0f0f0);
		image("goldbounce.png", 10, 10, 0xffc800);
		image("bluebounce.png", 10, 10, 0x0064ff);
		image("whitebounce.png", 10, 10, 0xf0f0f0);
		image("scribble.png", 8, 8, 0xe00000);
		image("hud.png", 40, 13, 0x202080);
		image("specialballs.png", 20, 20, 0xc000c0);
		image("buttontext.png", 21, 9, 0xffffff);
		image("fontwhite.png", 8, 8, 0xffffff);
		image("fontyellow.png", 8, 8, 0xffe000);
		image("fontblack.png", 8, 8, 0x000000);
		// Five banners: width, height and x, y in the sheet, then x, y on the screen.
		byte[] banners = new byte[30];
		for(int i = 0; i < 5; i++)
			System.arraycopy(bytes(21, 9, 0, 0, 7, 52), 0, banners, i * 6, 6);
		write("buttontext.bin", banners);
		// Streak marker, marker strip and score or time box: width, height, x, y in the sheet.
		write("hud.bin", bytes(4, 4, 0, 0, 0, 0, 36, 13, 0, 0, 0, 0, 40, 13, 0, 0, 0, 0));
		// The balls 92, 91 and 93.
		write("specialballs.bin", bytes(20, 20, 0, 0, 0, 0, 20, 20, 0, 0, 0, 0, 20, 20, 0, 0, 0, 0));
	}

	/**
	 * A font's metrics: 256 bytes mapping codes to glyph numbers, then per glyph its width,
	 * height, x and y in the image, and its x and y offsets from the baseline. Printable ASCII is
	 * mapped; a space is drawn as an empty glyph.
	 */
	private static byte[] fontMetrics(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int code = 0; code < 256; code++)
			out.write(code >= 32 && code < 127 ? code - 32 : 255);
		for(int code = 32; code < 127; code++) {
			boolean narrow = ".,:;!'|il".indexOf(code) >= 0;
			out.write(code == ' ' ? width - 2 : narrow ? 1 : width);
			out.write(code == ' ' ? 0 : height);
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(height + 1);
		}
		return out.toByteArray();
	}

	private static void writeFonts() throws Exception {
		write("fontlarge.bin", fontMetrics(5, 7));
		write("fontsmall.bin", fontMetrics(4, 5));
	}

	// Component types of BingoScreen's draw commands: rectangle, text and wrapped text.
	private static final int RECT = 5;
	private static final int TEXT = 7;
	private static final int WRAPPED = 8;
	// Input flag numbers that trigger an action: 1 << key is the flag.
	private static final int KEY_LEFT = 0;
	private static final int KEY_RIGHT = 1;
	private static final int KEY_BACK = 5;
	private static final int KEY_SELECT = 6;
	// Action opcodes.
	private static final int JUMP = 1;
	private static final int SAVE_RETURN = 2;
	private static final int RETURN = 3;
	private static final int INCREMENT = 4;
	private static final int DECREMENT = 5;
	private static final int LEAVE = 6;

	/** One menu: its components, texts, fonts, templates and stages, written as .bin and .txb. */
	private static final class Menu {
		final List<byte[]> components = new ArrayList<byte[]>();
		final List<byte[]> templates = new ArrayList<byte[]>();
		final byte[][] stages = new byte[12][];
		final byte[][] texts = new byte[256][];
		final ByteArrayOutputStream fonts = new ByteArrayOutputStream();
		final ByteArrayOutputStream groups = new ByteArrayOutputStream();
		int groupCount;
		int background;
		int bar;
		int highlight;
		int label;
		int value;
		int button;
		int setting;

		Menu(int labelFont) {
			background = component(RECT, 128, 128, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			bar = component(RECT, 128, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			highlight = component(RECT, 120, 11, 0, 60, 200, 255, 255, 255, 0, 0, 0, 0, 0);
			label = component(TEXT, 0, 0, 0, 0, labelFont, 0, 0);
			value = component(TEXT, 0, 0, 0, 0, labelFont, 0, 0);
			// Template 0: a centred button; template 1: a name on the left and a value on the right.
			// Both draw the highlight bar behind the selected item.
			button = template(container(0x40, 4, 0, 120, 11, -1, highlight,
					single(0, 1, 120, 10, label, 2)));
			setting = template(container(0x40, 4, 0, 120, 11, -1, highlight,
					single(4, 1, 56, 10, label, 0), single(60, 1, 56, 10, value, 1)));
		}

		/** A component: its type, a visibility byte of 1, then the given bytes. */
		int component(int type, int... data) {
			byte[] component = new byte[data.length + 2];
			component[0] = (byte)type;
			component[1] = 1;
			for(int i = 0; i < data.length; i++)
				component[i + 2] = (byte)data[i];
			components.add(component);
			return components.size() - 1;
		}

		/** A text component: entry 0 of a text drawn in a font, within 120 x 10. */
		int textComponent(int textNo, int font) {
			return component(TEXT, 120, 10, textNo, 0, font, 0, 0);
		}

		/**
		 * The next font and the group it draws from: an image for all colours and the large or
		 * small metrics. A descriptor holds the group, line step, line height, letter spacing,
		 * extra line spacing and 255 for one image.
		 */
		void font(String image, boolean large) {
			writeString(groups, image);
			writeString(groups, "");
			writeString(groups, large ? "/fontlarge.bin" : "/fontsmall.bin");
			fonts.write(groupCount++);
			fonts.write(large ? 10 : 7);
			fonts.write(large ? 9 : 6);
			fonts.write(1);
			fonts.write(0);
			fonts.write(255);
		}

		int template(byte[] record) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0);
			out.write(0);
			out.write(record, 0, record.length);
			templates.add(out.toByteArray());
			return templates.size() - 1;
		}

		/**
		 * A text of entries. "{vN}" in an entry shows variable N; its reference is stored
		 * 1-based, as formatText reads it.
		 */
		void setText(int textNo, String... entries) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(entries.length);
			for(String entry : entries) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				Matcher m = Pattern.compile("\\{v(\\d+)\\}|.", Pattern.DOTALL).matcher(entry);
				while(m.find()) {
					if(m.group(1) != null) {
						bytes.write('{');
						bytes.write(1);
						bytes.write(Integer.parseInt(m.group(1)) + 1);
					} else
						bytes.write(m.group().charAt(0));
				}
				out.write(bytes.size());
				out.write(bytes.size() >> 8);
				out.write(bytes.toByteArray(), 0, bytes.size());
			}
			texts[textNo] = out.toByteArray();
		}

		/** Sets the first free text number at or above from, and returns it. */
		int text(int from, String... entries) {
			while(texts[from] != null)
				from++;
			setText(from, entries);
			return from;
		}

		/**
		 * A stage: soft key texts, whether up and down move a selection, its variables (6-byte
		 * entries) and its root record, a full-screen container of the children.
		 */
		void stage(int stageNo, int font, int leftText, int rightText, boolean selection, byte[] variables, byte[]... children) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(font);
			out.write(0);
			out.write(leftText);
			out.write(rightText);
			out.write(bar);
			out.write(0x23);
			out.write(selection ? 1 : 0);
			out.write(variables.length);
			out.write(variables, 0, variables.length);
			out.write(0);
			out.write(0);
			byte[] root = container(0x80, 0, 0, 128, 128, background, -1, children);
			out.write(root, 0, root.length);
			stages[stageNo] = out.toByteArray();
		}

		void save(int menuNo, int startStage) throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[17], 0, 17);
			int dataStart = out.size();
			writeTable(out, components, 0);
			int dataEnd = out.size();
			out.write(fonts.toByteArray(), 0, fonts.size());
			int templateTable = out.size();
			writeTable(out, templates, templateTable);
			int stageTable = out.size();
			int offset;
			int count = stages.length;
			while(stages[count - 1] == null)
				count--;
			out.write(count);
			offset = stageTable + 1 + count * 2;
			int[] offsets = new int[count];
			for(int i = 0; i < count; i++)
				if(stages[i] != null) {
					offsets[i] = offset;
					offset += stages[i].length;
				}
			// Unused stage numbers repeat the start stage's offset.
			for(int i = 0; i < count; i++)
				short16(out, stages[i] != null ? offsets[i] : offsets[startStage]);
			for(int i = 0; i < count; i++)
				if(stages[i] != null)
					out.write(stages[i], 0, stages[i].length);
			int groupList = out.size();
			out.write(groupCount);
			out.write(groups.toByteArray(), 0, groups.size());
			byte[] data = out.toByteArray();
			put16(data, 2, stageTable);
			put16(data, 4, templateTable);
			put16(data, 6, dataStart);
			put16(data, 8, dataEnd);
			put16(data, 12, groupList);
			data[16] = (byte)startStage;
			String name = "menu0" + menuNo;
			write(name + ".bin", data);

			// The text file: byte 2 is the table's offset less 2, bytes 6-7 the text buffer length.
			count = texts.length;
			while(texts[count - 1] == null)
				count--;
			ByteArrayOutputStream txb = new ByteArrayOutputStream();
			txb.write(new byte[8], 0, 8);
			offset = 8 + count * 2;
			int longest = 0;
			for(int i = 0; i < count; i++) {
				short16(txb, offset);
				offset += texts[i] == null ? 1 : texts[i].length;
				longest = Math.max(longest, texts[i] == null ? 0 : texts[i].length);
			}
			for(int i = 0; i < count; i++)
				txb.write(texts[i] == null ? new byte[1] : texts[i], 0, texts[i] == null ? 1 : texts[i].length);
			data = txb.toByteArray();
			data[2] = 6;
			put16(data, 6, longest * 4 + 64);
			write(name + ".txb", data);
		}
	}

	/** A table of 2-byte offsets, counted from base, then the items it points at. */
	private static void writeTable(ByteArrayOutputStream out, List<byte[]> items, int base) {
		int offset = base + items.size() * 2;
		for(byte[] item : items) {
			short16(out, offset);
			offset += item.length;
		}
		for(byte[] item : items)
			out.write(item, 0, item.length);
	}

	private static void writeString(ByteArrayOutputStream out, String text) {
		for(int i = 0; i < text.length(); i++)
			out.write(text.charAt(i));
		out.write(0);
	}

	private static void short16(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	private static void put16(byte[] data, int pos, int value) {
		data[pos] = (byte)value;
		data[pos + 1] = (byte)(value >> 8);
	}

	private static ByteArrayOutputStream record(int header, int x, int y, int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		short16(out, x);
		short16(out, y);
		short16(out, w);
		short16(out, h);
		return out;
	}

	/**
	 * A container record: header bit 0x80 draws a component behind the children, bit 0x40 names
	 * the one drawn instead while the item is selected.
	 */
	private static byte[] container(int header, int x, int y, int w, int h, int component, int selected, byte[]... children) {
		ByteArrayOutputStream out = record(header, x, y, w, h);
		out.write(children.length);
		if((header & 0x80) != 0)
			out.write(component);
		if((header & 0x40) != 0)
			out.write(selected);
		for(byte[] child : children)
			out.write(child, 0, child.length);
		return out.toByteArray();
	}

	/** One component in w x h; layer 0 aligns left, 1 right and 2 centres. */
	private static byte[] single(int x, int y, int w, int h, int component, int layer) {
		ByteArrayOutputStream out = record(2, x, y, w, h);
		out.write(component);
		out.write(layer);
		return out.toByteArray();
	}

	/** A template drawn at x, y with its patches; with an action block it is selectable. */
	private static byte[] instance(int x, int y, int template, byte[] patches, byte[] action) {
		ByteArrayOutputStream out = record(action != null ? 0x83 : 3, x, y, 0, 0);
		out.write(template);
		out.write(patches, 0, patches.length);
		if(action != null)
			out.write(action, 0, action.length);
		return out.toByteArray();
	}

	/** A patch list; each patch is component, byte number in the component, then a value. */
	private static byte[] patches(int... triples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(triples.length / 3);
		for(int i = 0; i < triples.length; i += 3) {
			out.write(triples[i]);
			out.write(triples[i + 1] - 1);
			if(triples[i + 2] < 0) {
				// A negative value -1 - n takes the low byte of variable n.
				out.write(0x81);
				out.write(-1 - triples[i + 2]);
			} else {
				out.write(1);
				out.write(triples[i + 2]);
			}
		}
		return out.toByteArray();
	}

	private static int var(int varNo) {
		return -1 - varNo;
	}

	/**
	 * An item's action block: the menu event (255 for none), the selection moves on up and down,
	 * then actions of key, opcode and operand.
	 */
	private static byte[] action(int event, int up, int down, int... actions) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int packed = event << 24 | (down & 0x3f) << 6 | (up & 0x3f);
		out.write(packed);
		out.write(packed >> 8);
		out.write(packed >> 16);
		out.write(packed >> 24);
		out.write(actions.length / 3 * 2);
		for(int i = 0; i < actions.length; i += 3) {
			out.write(actions[i] << 4 | actions[i + 1]);
			out.write(actions[i + 2]);
		}
		return out.toByteArray();
	}

	/** A variable entry: flags 0x40 load and save it from savedVars slot, 0x80 wrap, low bits its range. */
	private static byte[] variables(int... entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int i = 0; i < entries.length; i += 3) {
			out.write(entries[i]);
			out.write(entries[i + 1]);
			int value = entries[i + 2];
			out.write(value);
			out.write(value >> 8);
			out.write(value >> 16);
			out.write(value >> 24);
		}
		return out.toByteArray();
	}

	private static byte[] button(Menu menu, int y, int textNo, byte[] action) {
		return instance(0, y, menu.button, patches(menu.label, 4, textNo), action);
	}

	private static byte[] setting(Menu menu, int y, int textNo, int valueText, int varNo, byte[] action) {
		return instance(0, y, menu.setting, patches(menu.label, 4, textNo, menu.value, 4, valueText, menu.value, 5, var(varNo)), action);
	}

	/** A line of text at y, centred, in a font. */
	private static byte[] line(Menu menu, int y, int textNo, int font) {
		return single(4, y, 120, 10, menu.textComponent(textNo, font), 2);
	}

	/** The fonts of menus 1 and 2: white, yellow and small white. */
	private static Menu menuWithFonts() {
		Menu menu = new Menu(0);
		menu.font("/fontwhite.png", true);
		menu.font("/fontyellow.png", true);
		menu.font("/fontwhite.png", false);
		return menu;
	}

	private static final byte[] NONE = new byte[0];

	private static void writeMenu2() throws Exception {
		Menu menu = menuWithFonts();
		menu.setText(0, "Loading");
		int empty = menu.text(1);
		int onOff = menu.text(1, "Off", "On");
		int sound = menu.text(1, "Sound");
		int ok = menu.text(1, "OK");
		menu.stage(1, 2, ok, empty, false, variables(0, 0x82, 0),
				line(menu, 30, menu.text(1, "Sound on?"), 1),
				setting(menu, 60, sound, onOff, 0, action(0, 0, 0,
						KEY_LEFT, DECREMENT, 0, KEY_RIGHT, INCREMENT, 0, KEY_SELECT, LEAVE, 0)));
		menu.save(2, 1);
	}

	private static void writeMenu1() throws Exception {
		Menu menu = menuWithFonts();
		menu.setText(18, "Loading");
		int empty = menu.text(0);
		int select = menu.text(0, "Select");
		int back = menu.text(0, "Back");
		int onOff = menu.text(0, "Off", "On");

		// Stage 1, the main menu: select on an item leaves or opens a stage.
		String[] names = {"New game", "Difficulty", "Options", "High scores", "Instructions", "About", "Exit"};
		int[][] choices = {{LEAVE, 0}, {JUMP, 3}, {JUMP, 2}, {JUMP, 10}, {JUMP, 0}, {JUMP, 4}, {LEAVE, 1}};
		byte[][] items = new byte[names.length + 1][];
		items[0] = line(menu, 8, menu.text(0, "Skill Bingo"), 1);
		for(int i = 0; i < names.length; i++)
			items[i + 1] = button(menu, 24 + i * 12, menu.text(0, names[i]),
					action(255, i > 0 ? -1 : 0, i < names.length - 1 ? 1 : 0, KEY_SELECT, choices[i][0], choices[i][1]));
		menu.stage(1, 2, select, empty, true, NONE, items);

		// Stage 2, options: sound and vibration, saved to slots 10 and 12 on the way back.
		menu.stage(2, 2, empty, back, true, variables(0, 0xc2, 10, 1, 0xc2, 12),
				line(menu, 8, menu.text(0, "Options"), 1),
				setting(menu, 40, menu.text(0, "Sound"), onOff, 0, action(4, 0, 1,
						KEY_LEFT, DECREMENT, 0, KEY_RIGHT, INCREMENT, 0, KEY_BACK, SAVE_RETURN, 0)),
				setting(menu, 56, menu.text(0, "Vibration"), onOff, 1, action(7, -1, 0,
						KEY_LEFT, DECREMENT, 1, KEY_RIGHT, INCREMENT, 1, KEY_BACK, SAVE_RETURN, 0)));

		// Stage 3, difficulty, saved to slot 11.
		menu.stage(3, 2, empty, back, false, variables(0, 0x43, 11),
				line(menu, 8, menu.text(0, "Difficulty"), 1),
				setting(menu, 50, menu.text(0, "Level"), menu.text(0, "Easy", "Medium", "Hard"), 0, action(6, 0, 0,
						KEY_LEFT, DECREMENT, 0, KEY_RIGHT, INCREMENT, 0, KEY_BACK, SAVE_RETURN, 0)));

		// Stage 4, about: the version digits from the MIDlet-Version.
		menu.stage(4, 2, empty, back, false, NONE,
				line(menu, 8, menu.text(0, "About"), 1),
				line(menu, 40, menu.text(0, "Skill Ball Bingo"), 0),
				button(menu, 60, menu.text(0, "Version {v200}.{v201}.{v202}"), action(255, 0, 0, KEY_BACK, RETURN, 0)));

		// Stage 0, instructions: a wrapped text paged with up and down.
		int instructions = menu.text(0, "Balls bounce in the tray and are drawn one by one. "
				+ "Accept a ball with right or the right soft key when its number is on your card, "
				+ "and reject it with left or the left soft key when it is not. Every right answer "
				+ "builds your streak, and quick answers score more. A full row of the card scores "
				+ "150, the second 300 and the third 700. Gold balls are worth 40 when accepted, and "
				+ "five in a row add 500. Reject the red ball for 50; accepting it costs 40 for each "
				+ "gold ball in your run and 10 seconds. Accept the blue ball for 15 more seconds. "
				+ "Wrong answers cost time. Mark all fifteen numbers before the time runs out to clear "
				+ "the level. Press 0 to pause.");
		menu.stage(0, 2, empty, back, false, NONE,
				button(menu, 2, menu.text(0, "Instructions"), action(255, 0, 0, KEY_BACK, RETURN, 0)),
				single(4, 16, 120, 98, menu.component(WRAPPED, 0, 0, instructions, 0, 2, 0, 0), 0));

		// Stage 9, name entry: the letters typed, Clear and OK.
		menu.stage(9, 2, empty, empty, true, NONE,
				line(menu, 8, menu.text(0, "Enter your name"), 1),
				instance(0, 40, menu.button, patches(menu.label, 4, 255, menu.label, 5, 0), action(1, 0, 1)),
				button(menu, 60, menu.text(0, "Clear"), action(2, -1, 1)),
				button(menu, 76, menu.text(0, "OK"), action(3, -1, 0)));

		// Stage 10, high scores: ten rows of name, score and level from text 255.
		int name = menu.component(TEXT, 0, 0, 255, 0, 2, 0, 0);
		int score = menu.component(TEXT, 0, 0, 255, 0, 2, 0, 0);
		int level = menu.component(TEXT, 0, 0, 255, 0, 2, 0, 0);
		int row = menu.template(container(0, 4, 0, 120, 9, -1, -1,
				single(4, 0, 40, 9, name, 0), single(40, 0, 50, 9, score, 1), single(96, 0, 20, 9, level, 1)));
		items = new byte[11][];
		items[0] = button(menu, 2, menu.text(0, "High scores"), action(255, 0, 0, KEY_BACK, JUMP, 1));
		for(int r = 0; r < 10; r++)
			items[r + 1] = instance(0, 16 + r * 10, row, patches(name, 5, 3 * r, score, 5, 3 * r + 1, level, 5, 3 * r + 2,
					name, 6, var(10 + r), score, 6, var(10 + r), level, 6, var(10 + r)), null);
		menu.stage(10, 2, empty, back, false, NONE, items);

		// Stage 11, continue the saved game?
		menu.stage(11, 2, select, empty, true, NONE,
				line(menu, 30, menu.text(0, "Continue?"), 1),
				button(menu, 56, menu.text(0, "Yes"), action(255, 0, 1, KEY_SELECT, LEAVE, 2)),
				button(menu, 70, menu.text(0, "No"), action(255, -1, 0, KEY_SELECT, LEAVE, 3)));
		menu.save(1, 1);
	}

	private static void writeMenu3() throws Exception {
		// Font 0 draws the card's numbers, 1 the messages and 2 the time, score and soft keys.
		Menu menu = new Menu(1);
		menu.font("/fontblack.png", false);
		menu.font("/fontyellow.png", true);
		menu.font("/fontwhite.png", false);
		// The texts that GameCanvas draws.
		menu.setText(2, "GAME OVER");
		menu.setText(3, "Start");
		menu.setText(4, "TIME UP!");
		menu.setText(5, "Replay");
		menu.setText(6, "Menu");
		menu.setText(7, "Accept");
		menu.setText(8, "Reject");
		menu.setText(9, "Loading");
		menu.setText(12, "OK");
		menu.setText(13, "Skip");
		menu.setText(17, "CARD COMPLETE!", "Level cleared!", "Well done!");
		menu.setText(18, "NEW HIGH SCORE!");
		menu.setText(23, "Easy", "Medium", "Hard");
		menu.setText(24, "Level");
		menu.setText(26, "Mark your card!");
		menu.setText(27, "Watch the balls!");
		menu.setText(28, "Row complete!", "Two rows!");
		menu.setText(29, "GAME COMPLETE!");
		int empty = menu.text(0);
		int select = menu.text(0, "Select");
		int next = menu.text(0, "Next");

		// Stage 0, pause.
		menu.stage(0, 2, select, empty, true, NONE,
				line(menu, 30, menu.text(0, "Paused"), 1),
				button(menu, 56, menu.text(0, "Resume"), action(255, 0, 1, KEY_SELECT, LEAVE, 0)),
				button(menu, 70, menu.text(0, "Main menu"), action(255, -1, 0, KEY_SELECT, LEAVE, 1)));

		// Stage 1, statistics of the round.
		menu.stage(1, 2, next, empty, false, NONE,
				line(menu, 6, menu.text(0, "Statistics"), 1),
				line(menu, 24, menu.text(0, "Balls: {v0}"), 2),
				line(menu, 36, menu.text(0, "Correct: {v1}%"), 2),
				line(menu, 48, menu.text(0, "Best: {v2}.{v3} s"), 2),
				line(menu, 60, menu.text(0, "Average: {v4}.{v5} s"), 2),
				button(menu, 90, next, action(255, 0, 0, KEY_SELECT, JUMP, 2)));

		// Stage 2, points and the grade, chosen by variable 0.
		int grades = menu.text(0, "Bingo master", "Superb", "Excellent", "Great", "Very good", "Good",
				"Fine", "Fair", "Average", "Slow", "Poor", "Beginner", "Try again");
		menu.stage(2, 2, next, empty, false, NONE,
				line(menu, 6, menu.text(0, "Points"), 1),
				line(menu, 22, menu.text(0, "Longest streak: {v6}"), 2),
				line(menu, 32, menu.text(0, "Streak bonus: {v7}"), 2),
				line(menu, 42, menu.text(0, "Level points: {v8}"), 2),
				line(menu, 52, menu.text(0, "Bonus points: {v9}"), 2),
				line(menu, 62, menu.text(0, "Total: {v10}"), 2),
				instance(0, 90, menu.button, patches(menu.label, 4, grades, menu.label, 5, var(0)),
						action(255, 0, 0, KEY_SELECT, LEAVE, 2)));
		menu.save(3, 0);
	}
}
