/**
 * Handles keypad text entry — both multi-tap cycling and direct-digit modes.
 * Owns the transient input state (active digit, pending timestamp, char index).
 */
public final class MultiTapInput {
	public static final int OFF = 0;
	public static final int MULTITAP = 1;
	public static final int DIRECT = 2;

	/** Character buffer: up to three entered characters followed by the '_' cursor marker. */
	public static char[] buffer = new char[16];
	private static int lastKey;
	private static int charIndex;
	private static int lastKeyCode;
	private static int lastKeyTime;
	private static int cursor;
	private static boolean enabled;
	private static boolean directMode;
	private static boolean uppercase;
	private static boolean ready;

	private static String[] keyMap = new String[] {
		" $", "1$", "abc2$", "def3$", "ghi4$",
		"jkl5$", "mno6$", "pqrs7$", "tuv8$", "wxyz9$"
	};

	/** Reset buffer to empty and configure the input mode. */
	public static void setMode(int mode) {
		cursor = 0;
		lastKey = -1;
		charIndex = 0;
		lastKeyCode = 0;
		buffer[0] = '_';
		buffer[1] = 0;
		buffer[2] = 0;
		ready = false;
		switch (mode) {
			case OFF:
				enabled = false;
				break;
			case MULTITAP:
				enabled = true;
				directMode = false;
				break;
			case DIRECT:
				enabled = true;
				directMode = true;
				break;
		}
	}

	/** Commit pending character if no new key pressed for 1 second. Returns ready flag. */
	public static boolean poll() {
		if (enabled) {
			// Truncating to int on both sides keeps the difference correct across wraparound,
			// since subtraction is modular.
			int elapsed = (int)System.currentTimeMillis() - lastKeyTime;
			if (lastKey >= 0 && elapsed > 1000) {
				// Commits with advance, which resets lastKey so the same character is not
				// committed twice.
				appendChar(keyMap[lastKey].charAt(charIndex), true);
			}
		}
		return ready;
	}

	/** Process a key event for text entry. keyCode = key code, action == 1 requests backspace.
	 *  Returns 0 if the event was consumed as a backspace, else returns action unchanged
	 *  so the caller can continue its normal key handling. */
	public static int handleKey(int keyCode, int action) {
		if (enabled) {
			if (keyCode >= '0' && keyCode <= '9') {
				lastKeyTime = (int)System.currentTimeMillis();
				if (directMode) {
					// direct mode: just append the digit
					appendChar((char)keyCode, true);
				} else {
					// multitap mode: cycle through characters on repeated key presses
					if (lastKeyCode != keyCode) {
						// new key — commit previous char if any, reset cycle
						if (lastKey >= 0) appendChar(keyMap[lastKey].charAt(charIndex), true);
						lastKey = keyCode - '0';
						charIndex = 0;
					} else {
						charIndex++;
						// wrap around if at end of cycle (strings end with '$')
						if (keyMap[lastKey].charAt(charIndex) == '$') charIndex = 0;
					}
					// Shown without advancing, so the next press of the same key overwrites this
					// position.
					appendChar(keyMap[lastKey].charAt(charIndex), false);
					lastKeyCode = keyCode;
				}
			} else {
				// non-digit key: '*' commits any pending letter, then maps to hyphen
				if (keyCode == '*') {
					if (lastKey >= 0) appendChar(keyMap[lastKey].charAt(charIndex), true);
					appendChar('-', true);
				}
				// backspace: erase the last buffered character
				if (action == 1 && cursor > 0) {
					// Clears the old cursor marker before moving it back onto the erased
					// character.
					buffer[cursor] = 0;
					cursor--;
					lastKey = -1;
					charIndex = 0;
					lastKeyCode = 0;
					buffer[cursor] = '_';
					return 0; // consumed
				}
			}
		}
		return action;
	}

	/** Commit character to buffer. If advance=true, move cursor right and reset cycle state. */
	private static void appendChar(char ch, boolean advance) {
		// Caps entry at three characters, which leaves buffer[3] for the cursor marker.
		if (cursor >= 3) return;
		// Clearing bit 5 maps ASCII lowercase to uppercase.
		if (uppercase && ch >= 'a' && ch <= 'z') ch &= 0xFFFFFFDF; // convert to uppercase
		buffer[cursor] = ch;
		if (advance) {
			cursor++;
			lastKey = -1;
			charIndex = 0;
			lastKeyCode = 0;
			buffer[cursor] = '_';
		}
	}
}
