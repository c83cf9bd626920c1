/*
 * Runs a paged menu dialog whose entries come from a data resource as an int table. Each int packs
 * an entry type in the bits from 26 up, a selectable bit (0x02000000), a visible bit (0x01000000),
 * block-start (0x00800000) and block-end (0x00400000) bits, a jump-target entry index in bits 8 to
 * 15 and a text id in the low byte. Each frame, updateState first advances any pending highlight
 * move. It then either plays the dialog frame animation and applies the queued command, or reads
 * keys for the entry under the cursor. paint draws the frame, heading, highlight and entry texts,
 * and wrapText and drawWrappedText lay out long pages. The table, cursor and owning game are
 * static and shared, and show must run before the other methods because it loads the table.
 */
import javax.microedition.lcdui.Graphics;

public final class TextDialog
{
	/**
	 * Owning game, cast to GameCanvas for every drawing and animation call; set by the constructor
	 * and shared by all static helpers.
	 */
	private static PuzzleGame game;
	/**
	 * Selected level page and slot within it; the exit path in updateState turns them into a
	 * one-based level number as levelPage * 5 + subIndex + 1.
	 */
	public static int levelPage = -1, subIndex = -1;
	public static int counter = 0;
	/**
	 * Vertical offset computed in paint that centres the dialog below the banner; paint translates
	 * by it, and every drawing helper works in the translated space.
	 */
	private static int scrollY;
	public static boolean[] toggles = new boolean[7];
	/**
	 * Outer bounds of frame 0 of animation 400, refreshed after each animation step;
	 * processCommand copies the previous value to lastBounds first so paintBackground can clear
	 * what a shrinking frame leaves behind.
	 */
	private static int[] bounds = new int[4], savedBounds = new int[4];
	/**
	 * Frame rectangles of animation 400: indices 0 to 3 give the content area that text and
	 * highlight use, and indices 5 to 8 give the area where type-4 title entries are centred.
	 */
	public static short[] screenRect = new short[10];
	/**
	 * Set when a command with argument 3 completes; the next updateState turns it into a level
	 * start, and until then paint shows only a message.
	 */
	private static boolean exiting = false;
	/**
	 * One packed int per entry, loaded once by show; the visible and selectable bits are changed
	 * at run time to hide, show and enable entries.
	 */
	static int[] instructionFlags;
	/**
	 * Frame bounds used on page 44 to shrink the content area, read lazily on first use.
	 */
	private static int[] hintBounds = null;
	/**
	 * Index of the highlighted entry in instructionFlags.
	 */
	static int cursor = 0;
	/**
	 * Set when leaving from the last level pages, so that the exit path starts the highest
	 * unlocked level instead of the computed one.
	 */
	private static boolean restoreFlag = false;
	/**
	 * True while no highlight animation (401) is advancing; startTransition clears it, and
	 * processPendingAction sets it again once advanceAnimation for 401 returns false.
	 */
	private static boolean waitingForInput = false;
	public boolean overlayShown, needsRedraw, backgroundDirty, transitionReady;
	/**
	 * Wrapped text of the current text page, built once per entry type in updateState and drawn by
	 * paint; null on plain link entries.
	 */
	private String pendingText;
	/**
	 * Height of the text last laid out by wrapText, used to centre text and to size the slider.
	 */
	private static int totalTextHeight;
	private int fontHeight = 0;
	/**
	 * contentHeight keeps the list height from the previous paint; currentKey is reset by paint to
	 * the first entry of the displayed block and so identifies the current page for key handling;
	 * returnTarget remembers the page to come back to from page 27.
	 */
	private int contentHeight = -1, maxWidth, textWidth = 0, returnTarget = -1, currentKey;
	/**
	 * Copy of bounds taken just before the latest animation step.
	 */
	private int[] lastBounds = new int[4];
	/**
	 * Frame rectangle and bounds of the highlight animation 401, refreshed whenever that animation
	 * changes.
	 */
	private short[] softKeyRect = new short[5];
	private int[] softKeyBounds = new int[4];
	/**
	 * Where paintPrompt last drew the highlight, so the next paint can erase it without a full
	 * background redraw.
	 */
	private int[] titleBounds = new int[4];
	public boolean skipNext;
	/**
	 * commandId and commandArg hold the command queued by sendCommand until the frame animation
	 * ends; lastMenuType makes text pages wrap only when the entry type changes; pendingAction is
	 * the highlight move in progress (16 up, 17 down).
	 */
	private int commandId, commandArg, lastMenuType = -1, pendingAction, targetCursor, textX, textY;
	/**
	 * inMenu is true once the queued command has been applied and the dialog takes input;
	 * resourcesLoading holds the negated result of the last advanceAnimation(400) call;
	 * navigationEnabled is cleared while a highlight move plays.
	 */
	private boolean inMenu, resourcesLoading, styleApplied, navigationEnabled = true;

	/**
	 * Marks everything for a full redraw on the first paint and stores the game in the static
	 * field, so a later instance replaces the game seen by all static methods.
	 */
	public TextDialog(PuzzleGame midlet)
	{
		overlayShown = false;
		backgroundDirty = true;
		needsRedraw = true;
		skipNext = false;
		transitionReady = true;
		game = midlet;
	}

	/**
	 * Loads the entry table on the first call only, so later calls ignore index (processCommand
	 * calls show(-1)). It then starts the opening frame animation, resets cursor and input state,
	 * picks the highlight animation for the first selectable entry, and reads three strip widths
	 * into PuzzleGame from animations 50 to 52.
	 */
	public final void show(int index)
	{
		if (instructionFlags == null)
		{
			byte[] buffer;
			int i;
			// Packs each group of four bytes as a big-endian int, and a trailing group of fewer
			// than four bytes is dropped. For example, bytes 0C 00 1D 05 give type 3, jump target
			// 29 and text id 5.
			instructionFlags = new int[i = (buffer = ((GameCanvas) game).readData(index)).length >> 2];
			i--;

			for (; i >= 0; i--)
			{
				int offset = i << 2;
				instructionFlags[i] = ((buffer[offset] & 0xFF) << 24) + ((buffer[offset + 1] & 0xFF) << 16) + ((buffer[offset + 2] & 0xFF) << 8) + (buffer[offset + 3] & 0xFF);
			}

			// These text ids start hidden and disabled; later code enables some of them, such as
			// ids 21 to 25 on level pages.
			setItemFlags(15, false, false);
			setItemFlags(17, false, false);
			setItemFlags(100, false, false);
			setItemFlags(101, false, false);
			setItemFlags(55, false, false);
			setItemFlags(97, false, false);
			setItemFlags(6, false, false);
			setItemFlags(7, false, false);
			setItemFlags(8, false, false);
			setItemFlags(9, false, false);
			setItemFlags(10, false, false);
			setItemFlags(11, false, false);
			setItemFlags(45, false, false);
			setItemFlags(104, false, false);
		}

		((GameCanvas) game).setAnimation(400, 7170, 3);

		int[] dest = new int[4];

		inMenu = resourcesLoading = false;
		waitingForInput = true;
		commandId = -1;
		cursor = 0;
		lastMenuType = -1;
		game.resetSlider();
		needsRedraw = backgroundDirty = true;

		// Moves past a non-selectable first entry; only one step is taken, so entry 1 is used
		// whatever its own flags are.
		if ((instructionFlags[cursor] & 0x02000000) == 0)
		{
			cursor++;
		}

		// Picks the soft-key animation from the neighbours of the cursor. 35 is used when neither
		// neighbour is selectable, 13 when the cursor is at a block start, and 14 otherwise. The
		// same codes are reused by startTransition and processPendingAction.
		if (cursor - 1 >= 0 && (instructionFlags[cursor - 1] & 0x02000000) == 0 && cursor + 1 < instructionFlags.length && (instructionFlags[cursor + 1] & 0x02000000) == 0)
		{
			((GameCanvas) game).setAnimation(401, 7170, 35);
		}
		else if ((instructionFlags[cursor] & 0x00800000) == 0 && (cursor - 1 < 0 || (instructionFlags[cursor - 1] & 0x02000000) != 0))
		{
			((GameCanvas) game).setAnimation(401, 7170, 13);
		}
		else
		{
			((GameCanvas) game).setAnimation(401, 7170, 14);
		}

		((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
		((GameCanvas) game).getBounds(game.fontImages, 401, 0, 0, softKeyBounds);
		((GameCanvas) game).setAnimation(50, 7169, 1);
		((GameCanvas) game).getBounds(game.fontSmall, 50, 0, 128, dest);
		// The width (index 2) of each measured frame becomes a strip metric in PuzzleGame.
		PuzzleGame.stripX = dest[2];
		((GameCanvas) game).setAnimation(51, 7169, 0);
		((GameCanvas) game).getBounds(game.fontSmall, 51, 0, 128, dest);
		PuzzleGame.stripGap = dest[2];
		((GameCanvas) game).setAnimation(52, 7169, 2);
		((GameCanvas) game).getBounds(game.fontSmall, 52, 0, 128, dest);
		PuzzleGame.stripStep = dest[2];

		currentKey = pendingAction = 0;
	}

	/**
	 * Puts the cursor on entry 0, or on entry 1 when entry 0 is not selectable, as show does.
	 */
	public static void resetCursor()
	{
		cursor = 0;

		if ((instructionFlags[cursor] & 0x02000000) == 0)
		{
			cursor = 1;
		}
	}

	/**
	 * Moves the cursor straight to entry 29 without checking its flags and restarts the frame
	 * animation with sequence 5.
	 */
	public static void jumpToExit()
	{
		cursor = 29;
		((GameCanvas) game).setAnimation(400, 7170, 5);
	}

	/**
	 * Scans forward from index within its block and returns the first later entry whose bits
	 * include flag. It returns index itself when an unflagged block-end entry is reached first, or
	 * when index already carries the block-end bit. For example, with flag set only on entry 5 and
	 * no block end in between, a call from 3 returns 5.
	 */
	private static int findNextFlagged(int index, int flag)
	{
		int start = index;

		while (index < instructionFlags.length && (instructionFlags[index] & 0x00400000) == 0)
		{
			index++;

			if ((instructionFlags[index] & flag) != 0)
			{
				return index;
			}

			// An end entry that also carries flag was already returned above, so only an unflagged
			// end stops the search.
			if ((instructionFlags[index] & 0x00400000) != 0)
			{
				return start;
			}
		}

		return start;
	}

	/**
	 * Steps backward one entry at a time, never past a block-start entry, and returns the nearest
	 * earlier entry carrying flag, or index when none is found. Starting on a flagged block-start
	 * entry, it does not move. For example, from 7 with flag on entries 2 and 4, it stops at 4.
	 */
	private static int findPrevFlagged(int index, int flag)
	{
		int found = index;

		do
		{
			if ((instructionFlags[index] & 0x00800000) == 0)
			{
				index--;

				if ((instructionFlags[index] & flag) != 0)
				{
					found = index;
				}
			}

			// Reaching an unflagged block start ends the search with the result found so far.
			if ((instructionFlags[index] & 0x00800000) != 0 && (instructionFlags[index] & flag) == 0)
			{
				return found;
			}
		}
		while ((instructionFlags[index] & flag) == 0);

		return found;
	}

	/**
	 * Per-frame logic. While exiting, it only hands over to the game screen. Otherwise it advances
	 * the highlight move and lets processCommand run the frame animation until inMenu is set. Only
	 * then does it read keys for the entry under the cursor, and not while a highlight move is
	 * playing.
	 */
	public final void updateState(int interval)
	{
		if (exiting)
		{
			// For example, levelPage 2 and subIndex 3 give level 14.
			PuzzleGame.levelNumber = levelPage * 5 + subIndex + 1;

			if (restoreFlag)
			{
				PuzzleGame.levelNumber = PuzzleGame.unlockedLevels;
				restoreFlag = false;
			}

			PuzzleGame.levelStarted = false;
			PuzzleGame.stateTimer = 0;
			// Screen 2 takes over, and exiting is cleared so this branch runs once.
			PuzzleGame.currentScreen = 2;
			needsRedraw = true;
			backgroundDirty = true;
			exiting = false;
			return;
		}

		processPendingAction(interval);

		if (!inMenu)
		{
			processCommand(interval);
			return;
		}

		savedBounds[0] = bounds[0];
		savedBounds[1] = bounds[1];
		savedBounds[2] = bounds[2];
		savedBounds[3] = bounds[3];

		if (navigationEnabled && resourcesLoading)
		{
			int lastCursor = cursor;
			int flags = instructionFlags[cursor];
			// Decodes the entry under the cursor: key is its type, and keyCode is the entry index
			// to jump to when it is chosen.
			int key = flags >> 26;
			int keyCode = (flags >> 8) & 0xFF;

			// Entries without a jump target fall back to entry 29 while an overlay is up and no
			// alarm is running.
			if (keyCode == 0 && overlayShown && !PuzzleGame.alarmActive)
			{
				keyCode = 29;
			}

			int keypressed = PuzzleGame.keysPressed;

			// Key value 1 (handled after the switch as going back) and value 2 (one of the two
			// confirm values) are ignored when the matching arrow is not shown.
			if (keypressed == 1 && !game.leftArrowShown)
			{
				keypressed = 0;
			}
			if (keypressed == 2 && !game.rightArrowShown)
			{
				keypressed = 0;
			}

			// Values 2 and 3 confirm, 1 goes back, 4 moves up and 8 moves down, as the handling
			// below and after the switch shows.
			switch (key)
			{
				// Plain link entries: confirming jumps to the entry in keyCode.
				case 0:
				case 17:
				case 23:
					pendingText = null;

					if (keypressed != 3 && keypressed != 2)
					{
						break;
					}

					// Entry 37 starts the level-page list. With only one level unlocked it skips
					// the list: it goes to entry 62 when text 166 exists, and otherwise straight
					// to the level through command argument 3.
					if (keyCode == 37)
					{
						if (PuzzleGame.unlockedLevels == 1)
						{
							if (!((GameCanvas) game).getText(166).equals(""))
							{
								targetCursor = 62;
								moveCursor();
								sendCommand(9, 3);
								return;
							}

							sendCommand(11, 3);
							return;
						}

						// Enables page entry 37 + i once the first level of page i is unlocked,
						// that is, unlockedLevels >= 5i + 1. With 12 unlocked, pages 0 to 2
						// (levels 1, 6, 11) are enabled and pages 3 to 5 are disabled.
						for (int i = 0; i < 6; i++)
						{
							if (PuzzleGame.unlockedLevels >= (i * 5) + 1)
							{
								instructionFlags[37 + i] |= 0x02000000;
							}
							else
							{
								instructionFlags[37 + i] &= 0xFDFFFFFF;
							}
						}
					}

					// Page entry: levelPage is its text id minus 14, and entries 44 to 48 are
					// enabled for unlocked levels. With levelPage 1 and 8 unlocked, the checks 8 >
					// 5, 6 and 7 pass for zero-based levels 5, 6 and 7, while 8 > 8 fails.
					if (key == 23)
					{
						restoreFlag = false;
						// List 5 levels
						levelPage = (flags & 0xFF) - 14;
						int count = 0;

						for (int i = 0; i < 5; i++)
						{
							if (PuzzleGame.unlockedLevels > (levelPage * 5) + i)
							{
								instructionFlags[44 + i] |= 0x02000000;
								count++;
							}
							else
							{
								instructionFlags[44 + i] &= 0xFDFFFFFF;
							}
						}

						// With a single selectable slot, the highlight uses the animation for a
						// lone entry (35).
						if (count == 1)
						{
							((GameCanvas) game).setAnimation(401, 7170, 35);
							((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
						}

						boolean hasALevel, selectable;

						// Text ids 21 to 25 are shown when the level exists in levelTable. They
						// are selectable when the level before has a best time other than 19999,
						// the value paintBackground does not display. The first slot of each page
						// is always selectable.
						for (int i = 44; i < 49; i++)
						{
							hasALevel = false;
							selectable = false;
							int level = i - 44 + levelPage * 5;

							if (PuzzleGame.levelTable[level] != 0)
							{
								hasALevel = true;
							}

							if (((level - 1) >= 0 && game.bestTimes[level - 1] != 19999 && hasALevel) || i == 44)
							{
								selectable = true;
							}

							setItemFlags(21 + (i - 44), hasALevel, selectable);
						}
					}

					targetCursor = keyCode;
					moveCursor();
					sendCommand(9, -1);
					break;

				// Type 1 only asks for a background redraw when confirmed.
				case 1:

					if (keypressed == 3 || keypressed == 2)
					{
						backgroundDirty = true;
					}

					break;

				// Level slot: the zero-based level is stored here and made one-based by the exit
				// path. The first slot of a page with an intro text (166 + levelPage) jumps via
				// keyCode to show that text first; any other slot starts the level.
				case 3:

					if (keypressed == 2 || keypressed == 3)
					{
						subIndex = (flags & 0xFF) - 21;
						PuzzleGame.levelNumber = levelPage * 5 + subIndex;

						if ((flags & 0xFF) == 21 && !((GameCanvas) game).getText(166 + levelPage).equals(""))
						{
							targetCursor = keyCode;
							moveCursor();
							sendCommand(9, 3);
							break;
						}

						sendCommand(11, 3);
					}

					break;

				// Type 4 on entry 31 is a scrolling page. A release within 300 units of
				// loopCounter scrolls by one step, and holding the key longer scrolls by two steps
				// each frame; loopCounter sums frameDelta.
				case 4:

					if ((flags & 0xFF) == 31)
					{
						if (!styleApplied)
						{
							// The slider is set up once per visit; the back key clears
							// styleApplied.
							game.configureSlider(36, screenRect[3] - 8, 10, 23, screenRect);
							styleApplied = true;
							((GameCanvas) game).setFont(game.activeFont);
						}

						if (PuzzleGame.keysReleased == 4)
						{
							if (PuzzleGame.loopCounter < 300)
							{
								game.applyScroll(true, 1);
								PuzzleGame.keysReleased = 0;
							}

							PuzzleGame.loopCounter = 0;
							break;
						}

						if (PuzzleGame.keysReleased == 8)
						{
							if (PuzzleGame.loopCounter < 300)
							{
								game.applyScroll(false, 1);
								PuzzleGame.keysReleased = 0;
							}

							PuzzleGame.loopCounter = 0;
							break;
						}

						if (PuzzleGame.keysDown == 4)
						{
							if ((PuzzleGame.loopCounter += game.frameDelta) >= 300)
							{
								game.applyScroll(true, 2);
							}

							break;
						}

						if (PuzzleGame.keysDown == 8 && (PuzzleGame.loopCounter += game.frameDelta) >= 300)
						{
							game.applyScroll(false, 2);
						}
					}

					break;

				// Text pages. The text is built and wrapped only on the first frame of a new type;
				// later frames handle scrolling and confirmation.
				case 5:
				case 6:
				case 24:
				case 25:
				case 26:
				case 27:

					if (lastMenuType != key)
					{
						String text;

						if (key == 5)
						{
							// Version text comes from the application property, with a built-in
							// default when the property is absent.
							if (PuzzleGame.midlet.getAppProperty("GAME_VERSION") != null)
							{
								text = ((GameCanvas) game).getText(94) + ((GameCanvas) game).getText(92) + PuzzleGame.midlet.getAppProperty("GAME_VERSION") + " ";
							}
							else
							{
								System.out.println("jad property not found");
								text = ((GameCanvas) game).getText(94) + ((GameCanvas) game).getText(92) + "0.8.97" + " ";
							}
						}
						else if (key == 24)
						{
							// Intro text of the level's page: 166 plus levelNumber / 5.
							text = ((GameCanvas) game).getText(166 + PuzzleGame.levelNumber / 5);
						}
						else if (key == 25)
						{
							// Page 2 uses text 36, the same text page 1 gets from 35 + 1.
							if (PuzzleGame.levelNumber / 5 == 2)
							{
								text = ((GameCanvas) game).getText(32) + "\n\n\n" + ((GameCanvas) game).getText(36);
							}
							else
							{
								text = ((GameCanvas) game).getText(32) + "\n\n\n" + ((GameCanvas) game).getText(35 + PuzzleGame.levelNumber / 5);
							}
						}
						else if (key == 26)
						{
							final StringBuffer sb = new StringBuffer();
							sb.append(((GameCanvas) game).getText(33));
							sb.append("\n\n");
							sb.append(((GameCanvas) game).getText(34) + ": ");
							sb.append(((GameCanvas) game).getText(35));

							// Lists page names, skipping pages 1 and 3. A name is revealed once
							// the page after it is reached, so i = 2 needs unlockedLevels >= 16;
							// XXXXX is shown otherwise.
							for (int i = 0; i < 6; i++)
							{
								if (i != 1 && i != 3)
								{
									sb.append('\n');
									sb.append(((GameCanvas) game).getText(i + 14) + ": ");

									if (PuzzleGame.unlockedLevels >= (i + 1) * 5 + 1)
									{
										sb.append(((GameCanvas) game).getText(i + 36));
									}
									else
									{
										sb.append("XXXXX");
									}
								}
							}

							text = sb.toString();
						}
						else
						{
							text = ((GameCanvas) game).getText(instructionFlags[cursor] & 0xFF);
						}

						if (game.sliderLimits[2] == 0)
						{
							((GameCanvas) game).getFrameBounds(game.fontImages, 7170, 10, game.sliderLimits);
						}

						// Wraps at full width first. Only if the result is taller than the view is
						// it wrapped again with room for the slider, which is then configured.
						pendingText = wrapText(text, screenRect[2] - 8);

						if (totalTextHeight > screenRect[3] - 8)
						{
							pendingText = wrapText(text, (screenRect[2] - 8) - game.sliderLimits[2]);
							int pos;

							// On page 81, a break inside E-\nMAIL is moved in front of the word:
							// the text becomes \nE-MAIL, keeping the word whole on the next line.
							if (currentKey == 81 && (pos = pendingText.indexOf("E-\nMAIL")) != -1)
							{
								int size = pendingText.length();
								pendingText = pendingText.substring(0, pos) + "\n" + pendingText.substring(pos, pos + 2) + pendingText.substring(pos + 3, size);
							}

							game.configureSlider(totalTextHeight, screenRect[3] - 8, 10, 21, screenRect);
						}
					}
					else if (PuzzleGame.keysReleased == 4)
					{
						if (PuzzleGame.loopCounter < 300)
						{
							game.applyScroll(true, 1);
							PuzzleGame.keysReleased = 0;
						}

						PuzzleGame.loopCounter = 0;
					}
					else if (PuzzleGame.keysReleased == 8)
					{
						if (PuzzleGame.loopCounter < 300)
						{
							game.applyScroll(false, 1);
							PuzzleGame.keysReleased = 0;
						}

						PuzzleGame.loopCounter = 0;
					}
					else if (PuzzleGame.keysDown == 4)
					{
						if ((PuzzleGame.loopCounter += game.frameDelta) >= 300)
						{
							game.applyScroll(true, 2);
						}
					}
					else if (PuzzleGame.keysDown == 8)
					{
						if ((PuzzleGame.loopCounter += game.frameDelta) >= 300)
						{
							game.applyScroll(false, 2);
						}
					}
					else if (key == 25 && (keypressed == 2 || keypressed == 3))
					{
						if (PuzzleGame.levelNumber >= 30)
						{
							targetCursor = 0;
							restoreFlag = true;
						}
						else
						{
							targetCursor = keyCode;
						}

						subIndex = 0;
						levelPage = PuzzleGame.levelNumber / 5;
						moveCursor();

						if (((GameCanvas) game).getText(166).equals("") && targetCursor != 0)
						{
							sendCommand(11, 3);
						}
						else
						{
							sendCommand(9, -1);
						}
					}
					else if (key == 24 && (keypressed == 2 || keypressed == 3))
					{
						subIndex = 0;
						levelPage = PuzzleGame.levelNumber / 5;
						sendCommand(11, 3);
					}

					lastMenuType = key;
					break;

				// Confirming resumes the game through command argument 11.
				case 11:
				case 13:

					if (keypressed != 2 && keypressed != 3)
					{
						break;
					}

					sendCommand(11, 11);
					PuzzleGame.gameWon = false;
					break;

				case 12:

					if (keypressed == 2 || keypressed == 3)
					{
						targetCursor = keyCode;
						moveCursor();
						sendCommand(9, -1);
					}

					break;

				// Type 14 pages act on confirm according to the page's first entry (currentKey).
				case 14:

					if (currentKey == 61 || currentKey == 35)
					{
						if (keypressed == 2 || keypressed == 3)
						{
							sendCommand(11, 22);
						}
					}
					else if (currentKey == 83)
					{
						if (keypressed == 2 || keypressed == 3)
						{
							PuzzleGame.introStage = 16;
							moveCursor();
							sendCommand(9, -1);
						}
					}
					else if (currentKey == 66)
					{
						if (keypressed == 2 || keypressed == 3)
						{
							PuzzleGame.gameWon = false;
							sendCommand(11, 12);
						}
					}
					else if (currentKey == 27)
					{
						if (keypressed == 2 || keypressed == 3)
						{
							sendCommand(11, -559042549);
						}
					}

					break;

				default:
					break;
			}

			// Back key: resets the text page state, then picks the target from the current page.
			// Pages 62 and 64 return to slot 44 with 2004287488 + currentKey as the argument.
			// processCommand recognises that argument by its upper 16 bits and uses it to rebuild
			// the level slots.
			if (keypressed == 1)
			{
				lastMenuType = -1;
				styleApplied = false;
				game.resetSlider();

				if (currentKey == 1)
				{
					targetCursor = 27;
					moveCursor();
					sendCommand(9, -1);
				}
				else if (currentKey == 64 || currentKey == 62)
				{
					if (PuzzleGame.levelNumber == 1)
					{
						targetCursor = 0;
						moveCursor();
						sendCommand(9, -1);
					}
					else if (PuzzleGame.levelNumber >= 29)
					{
						targetCursor = 44;
						moveCursor();
						sendCommand(9, 2004287488 + currentKey);
					}
					else
					{
						targetCursor = 44;
						moveCursor();
						sendCommand(9, 2004287488 + currentKey);
					}
				}
				else if (currentKey == 27)
				{
					if (returnTarget != -1)
					{
						targetCursor = returnTarget;
						moveCursor();
						sendCommand(9, -1);
						returnTarget = -1;
					}
					else
					{
						targetCursor = keyCode;
						moveCursor();
						sendCommand(9, -1);
					}
				}
				else if (currentKey == 83 || currentKey == 50)
				{
					returnTarget = currentKey;
					targetCursor = 27;
					moveCursor();
					sendCommand(9, -1);
				}
				else if (currentKey == 37)
				{
					targetCursor = 0;
					moveCursor();
					sendCommand(9, -1);
				}
				else if (currentKey == 44)
				{
					targetCursor = 37;
					moveCursor();
					sendCommand(9, -1);
				}
				else if (currentKey != 0 && currentKey != 29 && ((flags & 0xFF) != 28 || !skipNext))
				{
					if (currentKey == 35)
					{
						overlayShown = false;
					}
					else if (currentKey == 13 || currentKey == 61 || currentKey == 18 || currentKey == 66)
					{
						keyCode = (PuzzleGame.previousScreen == 3 || PuzzleGame.previousScreen == 4 || PuzzleGame.currentScreen == 1 && (overlayShown || PuzzleGame.gameWon)) ? 29 : 0;
					}

					targetCursor = keyCode;
					moveCursor();
					int command = -1;

					// Leaving page 35 sends argument 35, so processCommand restores highlight
					// animation 14.
					if (currentKey == 35)
					{
						command = 35;
					}

					sendCommand(9, command);
				}
				else
				{
					sendCommand(11, 11);
					skipNext = false;
				}
			}

			// Up: the cursor moves only when it is not at a block start, the entry above is not a
			// type-14 page, and an earlier selectable entry exists. The move itself happens in
			// processPendingAction once animation 16 ends.
			if (keypressed == 4)
			{
				int old = lastCursor;
				targetCursor = findPrevFlagged(lastCursor, 0x02000000);

				int i = cursor - 1 < 0 ? -1 : instructionFlags[cursor - 1] >> 26;

				if ((flags & 0x00800000) == 0 && i != 14 && targetCursor != lastCursor)
				{
					navigationEnabled = false;
					startTransition(16);
					transitionReady = true;
				}
				else
				{
					targetCursor = old;
				}
			}

			// Down: refused when the next selectable entry is a title (4) or a text page (14), or
			// when none exists; otherwise animation 17 plays before the cursor moves.
			if (keypressed == 8)
			{
				int old = lastCursor;
				targetCursor = findNextFlagged(lastCursor, 0x02000000);

				if (((instructionFlags[targetCursor]) >> 26) == 14 || (instructionFlags[targetCursor]) >> 26 == 4 || targetCursor == lastCursor)
				{
					targetCursor = old;
				}
				else
				{
					navigationEnabled = false;
					startTransition(17);
					transitionReady = true;
				}
			}
		}
	}

	/**
	 * Sets or clears the visible (bit 24) and selectable (bit 25) bits on every entry whose low
	 * byte equals type; several entries can share one text id, and all of them are changed.
	 */
	private static void setItemFlags(int type, boolean visible, boolean selectable)
	{
		for (int i = 0; i < instructionFlags.length; i++)
		{
			if ((instructionFlags[i] & 0xFF) == type)
			{
				if (visible)
				{
					instructionFlags[i] |= 0x01000000;
				}
				else
				{
					instructionFlags[i] &= 0xFEFFFFFF;
				}

				if (selectable)
				{
					instructionFlags[i] |= 0x02000000;
				}
				else
				{
					instructionFlags[i] &= 0xFDFFFFFF;
				}
			}
		}
	}

	/**
	 * Draws the dialog in a coordinate space shifted by scrollY. It first counts visible and
	 * hidden entries around the cursor to find the first row of the page and how many rows fit,
	 * then redraws the background and HUD. It then makes two passes over the visible rows: one to
	 * place the highlight at the cursor row and one to draw the texts. Outside inMenu, only the
	 * frame and HUD are drawn.
	 */
	public final void paint(Graphics g)
	{
		// Level slots 44 to 49 re-read the content rectangle each frame.
		if (cursor >= 44 && cursor < 50)
		{
			((GameCanvas) game).getFrameRects(screenRect, 400, 0);
		}

		if (bounds == null)
		{
			bounds = new int[4];
		}
		if (lastBounds == null)
		{
			lastBounds = new int[4];
		}
		if (screenRect == null)
		{
			screenRect = new short[10];
		}

		if (exiting)
		{
			game.paintMessage(g, ((GameCanvas) game).getText(95));
			return;
		}

		game.ensureHudHeight();

		if (bounds[2] == 0)
		{
			((GameCanvas) game).getBounds(game.fontImages, 400, 0, 0, bounds);
		}

		// centers the dialog vertically below the banner
		scrollY = -(bounds[1] - (((128 - (bounds[3] + 14 + game.bannerY)) >> 1) + game.bannerY));
		// With bounds[1] 20, bounds[3] 60 and bannerY 10: (128 - 84) >> 1 = 22, plus 10 gives 32,
		// so scrollY = 12 and everything is drawn 12 pixels lower.
		g.translate(0, scrollY);
		// visibleAbove counts visible entries between the block start and the cursor; hiddenAbove
		// and hiddenBelow count hidden link and page entries (types 0 and 23) on each side, which
		// the row positions below subtract.
		int visibleAbove = 0;
		int hiddenAbove = 0;
		int above = cursor;

		// counts the entries above the cursor up to the start of the block
		while (above == 1 || above > 1 && (instructionFlags[above] & 0x00800000) == 0)
		{
			above--;

			if ((instructionFlags[above] & 0x01000000) != 0)
			{
				visibleAbove++;
			}
			else if ((instructionFlags[above] >> 26) == 0 || (instructionFlags[above] >> 26) == 23)
			{
				hiddenAbove++;
			}
		}

		int below = cursor;
		int hiddenBelow = 0;

		while (below < instructionFlags.length && (instructionFlags[below] & 0x00400000) == 0)
		{
			if ((instructionFlags[below] & 0x01000000) == 0 && ((instructionFlags[below] >> 26) == 0 || (instructionFlags[below] >> 26) == 23))
			{
				hiddenBelow++;
			}

			below++;
		}

		// spacing is the row pitch, and top is the content height without its 4-pixel margins.
		// fittingRows becomes the number of rows that fit before the first overflow, and stays 0
		// if all rows fit.
		fontHeight = ((GameCanvas) game).getFontHeight();
		int spacing = fontHeight + 2;
		int bottom = 0, top = (screenRect[3] - 8), fittingRows = 0;
		int first = cursor;

		// Steps back over the visible entries above the cursor to reach the first visible row of
		// the block.
		for (int i = 0; i < visibleAbove; i++)
		{
			first = findPrevFlagged(first, 0x01000000);
		}

		int entry = first;
		int lastVisible = first;

		while (true)
		{
			// Counts visible rows other than titles and text pages. With spacing 12 and top 72,
			// the seventh row overflows (84 > 80), so fittingRows is 6.
			if ((instructionFlags[entry] & 0x01000000) != 0 && (instructionFlags[entry] >> 26) != 4 && (instructionFlags[entry] >> 26) != 14)
			{
				bottom++;

				if (bottom * spacing > top + 8 && fittingRows == 0)
				{
					fittingRows = bottom - 1;
				}
			}

			if ((instructionFlags[entry] & 0x01000000) != 0)
			{
				lastVisible = entry;
			}

			if ((instructionFlags[entry] & 0x00400000) != 0)
			{
				break;
			}

			entry++;
		}

		// Is 1 when the cursor, counted from the previous frame's page start (currentKey still
		// holds it here) minus hidden entries, sits on the last row that fits; the background is
		// then redrawn in full.
		int cursorRowOverflow = (fittingRows - 1 == cursor - (currentKey + hiddenAbove + hiddenBelow) && (fittingRows != 0)) ? 1 : 0;

		int listHeight = spacing * (visibleAbove + 1) + 4;
		int viewHeight = screenRect[3] - 8;

		if (screenRect[3] > 0 && viewHeight > 0 && inMenu && (listHeight > viewHeight || contentHeight > viewHeight || cursorRowOverflow != 0))
		{
			boolean wasDirty = backgroundDirty;
			backgroundDirty = true;
			paintBackground(g);
			backgroundDirty = wasDirty;
		}

		// currentKey now becomes this page's first entry, which key handling uses to identify the
		// page.
		contentHeight = listHeight;
		currentKey = first;
		int pageStart = first;
		maxWidth = 0;

		// Walks from the page start through its first title entry (type 4), measuring that title;
		// the loop stops right after it.
		do
		{
			if ((instructionFlags[first] >> 26) == 4)
			{
				int index;
				String text;

				if ((index = instructionFlags[first] & 0xFF) == 12)
				{
					text = ((GameCanvas) game).getText(14 + PuzzleGame.levelNumber / 5);
				}
				else
				{
					text = ((GameCanvas) game).getText(index);
				}

				textWidth = ((GameCanvas) game).stringWidth(text);
			}

			first++;
		}
		while (first < instructionFlags.length && (instructionFlags[first - 1] >> 26) != 4);

		paintBackground(g);
		int menuID = -1, showTitle = -1;

		// Chooses HUD options by page: listed pages show a title only, page 85 shows only the
		// menu, and the rest show both. Page 64 counts as a listed page from level 31 on.
		switch (pageStart)
		{
			case 11:
			case 16:
			case 67:
			case 69:
			case 71:
			case 73:
			case 75:
			case 77:
			case 79:
			case 81:
			case 87:
				showTitle = 1;
				break;

			case 64:
				if (PuzzleGame.levelNumber >= 31)
				{
					showTitle = 1;
					break;
				}
				// falls through

			default:
				showTitle = 1;
				menuID = 0;
				break;

			case 85:
				menuID = 0;
				break;
		}

		// The HUD is drawn without the scroll offset and over the whole 128 by 128 screen, then
		// the offset is restored.
		g.translate(0, -scrollY);
		game.saveClip(g);
		g.setClip(0, 0, 128, 128);
		game.paintHud(g, menuID, showTitle);
		game.restoreClip(g);
		g.translate(0, scrollY);

		if (!inMenu)
		{
			return;
		}

		if (maxWidth > 128)
		{
			maxWidth = 128;
		}
		// Vertical start of the rows. When the fitting rows overflow, they are centred in the
		// margin space; otherwise all rows are centred. For example, screenRect[1] 30, height 80
		// and 3 rows of 12 give 30 + 22 = 52, nudged to 53.
		if (fittingRows * spacing > top)
		{
			textY = screenRect[1] + (top + 8 - fittingRows * spacing >> 1);
		}
		else
		{
			textY = screenRect[1] + (screenRect[3] - bottom * spacing >> 1);
			if (textY >= screenRect[1] + 1)
			{
				textY++;
			}
		}

		g.setColor(0, 0, 255);

		int row = pageStart;

		// skip the rows that would fall below the visible area
		if (targetCursor >= cursor)
		{
			// Each row counts as spacing + 4 high here; row advances once for each step the target
			// (or the cursor) must move up to land inside the rectangle.
			for (int index = targetCursor; (index - pageStart - (hiddenAbove + hiddenBelow)) * (spacing + 4) + (textY - screenRect[1]) >= screenRect[3]; index--)
			{
				row++;
			}
		}
		else
		{
			for (int index = cursor; (index - pageStart - (hiddenAbove + hiddenBelow)) * (spacing + 4) + (textY - screenRect[1]) >= screenRect[3]; index--)
			{
				row++;
			}
		}

		g.setClip(0, 0, 128, 128);
		int firstRow = row;

		// Text pages draw pendingText clipped to the content area, shifted up by the slider value
		// and narrowed by the slider width; only page 11 centres the lines. The slider overlay is
		// then drawn with a clip stretched to the full screen height.
		switch (pageStart)
		{
			case 11:
			case 16:
			case 62:
			case 64:
			case 67:
			case 69:
			case 71:
			case 73:
			case 75:
			case 77:
			case 79:
			case 81:
			case 87:
				if (pendingText != null)
				{
					game.saveClip(g);
					g.setClip(screenRect[0] + 4, screenRect[1] + 4, screenRect[2] - 4 - 2 - game.sliderRegion[2], screenRect[3] - 8);

					if (currentKey != 11)
					{
						drawWrappedText(g, pendingText, 2, screenRect[0] + 4, screenRect[1] - game.sliderValue + 4, screenRect[2] - 8 - game.sliderRegion[2], game.textFont, false);
					}
					else
					{
						drawWrappedText(g, pendingText, 2, screenRect[0] + 4, screenRect[1] - game.sliderValue + 4, screenRect[2] - 8 - game.sliderRegion[2], game.textFont, true);
					}

					game.restoreClip(g);
					g.translate(0, -scrollY);
					g.setClip(g.getClipX(), 0, g.getClipWidth(), 128);
					g.translate(0, scrollY);
					game.paintOverlay(g);
					game.restoreClip(g);
				}

				break;

			// Page 27 centres its text vertically without a slider.
			case 27:
				if (pendingText != null)
				{
					int textTop = (screenRect[3] - 8 >> 1) - (totalTextHeight >> 1);
					g.setClip(screenRect[0] + 4, screenRect[1] + textTop, screenRect[2] - 8, screenRect[3]);
					drawWrappedText(g, pendingText, 2, screenRect[0] + 4, screenRect[1] + textTop, screenRect[2] - 8, game.textFont, true);
				}

				break;

			default:
				break;
		}

		// First pass: walks visible rows only, advancing textY to the cursor row, and draws the
		// highlight there when the cursor entry is selectable and transitionReady is set.
		while (true)
		{
			if ((instructionFlags[row] & 0x01000000) != 0)
			{
				if (bottom > 0 && row == cursor && (instructionFlags[cursor] & 0x02000000) != 0 && transitionReady)
				{
					g.setClip(0, -scrollY, 128, 128);
					paintPrompt(g, textY);
				}

				textY += spacing;
			}

			if (row >= lastVisible)
			{
				break;
			}

			row = findNextFlagged(row, 0x01000000);
		}

		// The second pass starts again from the same row and the same vertical start.
		row = firstRow;

		if (fittingRows * spacing > top)
		{
			textY = screenRect[1] + (top + 8 - fittingRows * spacing >> 1);
		}
		else
		{
			textY = screenRect[1] + (screenRect[3] - bottom * spacing >> 1);

			if (textY >= screenRect[1] + 1)
			{
				textY++;
			}
		}

		while (true)
		{
			int flags = instructionFlags[row];
			int type = flags >> 26;

			// Visible rows are drawn while above the bottom margin; titles (type 4) are drawn
			// regardless, since they use their own area.
			if (((flags & 0x01000000) != 0 && textY < screenRect[1] + top + 4) || type == 4)
			{
				int lineStart = flags & 0xFF;
				String s = ((GameCanvas) game).getText(lineStart);

				// Text id 12 stands for the current page name, taken from 14 + levelNumber / 5; on
				// page 85, the non-title rows show text 98 followed by moreGamesUrl.
				if (lineStart == 12)
				{
					s = ((GameCanvas) game).getText(14 + PuzzleGame.levelNumber / 5);
				}
				else if (currentKey == 85 && type != 4)
				{
					s = ((GameCanvas) game).getText(98) + "\n" + PuzzleGame.moreGamesUrl;
				}

				switch (type)
				{
					case 0:
					case 3:
					case 11:
					case 12:
					case 13:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 23:
					{
						// Centred horizontally in the frame bounds, and moved left by the slider
						// width when a slider is shown.
						int w = ((GameCanvas) game).charsWidth(s.toCharArray(), 0, s.length());
						textX = ((bounds[2] >> 1) - (w >> 1)) + bounds[0];
						game.saveClip(g);
						g.setClip(screenRect[0], screenRect[1], screenRect[2], screenRect[3]);

						if (game.sliderActive)
						{
							textX -= game.sliderLimits[2];
						}

						((GameCanvas) game).drawString(g, s, textX, textY, Graphics.TOP | Graphics.LEFT);
						textY += spacing;
						game.restoreClip(g);

						// Entries of type 3 or 23 that are not selectable get frame 27 drawn at
						// the top of the next row, centred on the text's left edge.
						if (type != 3 && type != 23 || (flags & 0x02000000) != 0)
						{
							break;
						}

						// marker for entries that cannot be selected
						int[] font = new int[4];
						((GameCanvas) game).getFrameBounds(game.fontImages, 7170, 27, font);
						int tmpX = textX - (font[2] >> 1);
						int bot = textY;
						((GameCanvas) game).drawFrame(g, game.fontImages, 7170, 27, tmpX, bot);
						break;
					}

					case 4:
					{
						((GameCanvas) game).setFont(game.activeFont);
						// Title centred in the rectangle given by screenRect indices 5 to 8,
						// clipped to its own width and one row.
						int centerX = screenRect[5] + (screenRect[7] >> 1);
						int bot = screenRect[6] + (screenRect[8] >> 1) - (spacing >> 1);
						textWidth = ((GameCanvas) game).stringWidth(s);
						g.setClip(centerX - (textWidth >> 1), bot, textWidth, spacing);
						((GameCanvas) game).drawString(g, s, centerX, bot, Graphics.TOP | Graphics.HCENTER);
						break;
					}

					case 14:
					{
						// Text page entries are wrapped each frame and centred vertically using
						// totalTextHeight; pages 35 and 61 widen the clip by 4 pixels on each
						// side.
						String wrapped = wrapText(s, (screenRect[2] - 8) - game.sliderLimits[2]);
						int x = screenRect[0] + 4;
						int y = screenRect[1] + 4 + (screenRect[3] - 8 >> 1) - (totalTextHeight >> 1);
						int wid = screenRect[2] - 8;
						int hei = screenRect[3] - 8;
						game.saveClip(g);

						if (currentKey != 35 && currentKey != 61)
						{
							g.setClip(x, y, wid, hei);
						}
						else
						{
							g.setClip(x - 4, y, wid + 8, hei);
						}

						textY += drawWrappedText(g, wrapped, 2, x, y, wid, game.textFont, true);
						game.restoreClip(g);
						break;
					}

					default:
						break;
				}
			}

			if (row >= lastVisible)
			{
				break;
			}

			row = findNextFlagged(row, 0x01000000);
		}

		// Undoes the scroll translation and marks the background clean for the next frame.
		g.translate(0, -scrollY);

		backgroundDirty = false;
	}

	/**
	 * Queues a command and leaves input mode: the frame animation 400 restarts with sequence id,
	 * and processCommand applies arg once that animation is done.
	 */
	private void sendCommand(int id, int arg)
	{
		resourcesLoading = inMenu = false;
		commandId = id;
		commandArg = arg;
		((GameCanvas) game).setAnimation(400, 7170, id);
	}

	/**
	 * Until the frame animation reports completion, it advances animations 400, 50 and 51 by the
	 * frame interval and re-reads the frame geometry. On the call after completion, it enters
	 * input mode and applies commandArg. Ids 9 and 10 update the highlight or rebuild level slots,
	 * while ids 11 and 12 switch screens, start levels or reload the dialog. targetCursor is then
	 * reset to 0.
	 */
	private void processCommand(int arg)
	{
		if (resourcesLoading)
		{
			if (currentKey == 44 && !inMenu)
			{
				if (hintBounds == null)
				{
					hintBounds = new int[4];
					((GameCanvas) game).getFrameBounds(game.fontImages, 7170, 29, hintBounds);
				}

				// On page 44, the content area shrinks by the hint frame height minus scrollY,
				// leaving space for the best-time line that paintBackground draws below it.
				screenRect[3] -= hintBounds[3] - scrollY;
			}

			inMenu = true;
			pendingText = "";
			PuzzleGame.menuOpened = true;

			if (commandId != 12 && commandId != 11)
			{
				if (commandId == 9 || commandId == 10)
				{
					// Going back from a level page: rebuilds the page and slot flags as
					// updateState does for type 23, with the page taken from levelNumber / 5.
					if ((commandArg & ~0xFFFF) == 2004287488)
					{
						for (int i = 0; i < 6; i++)
						{
							if (PuzzleGame.unlockedLevels >= (i * 5) + 1)
							{
								instructionFlags[37 + i] |= 0x02000000;
							}
							else
							{
								instructionFlags[37 + i] &= 0xFDFFFFFF;
							}
						}

						int page = levelPage = PuzzleGame.levelNumber / 5;
						subIndex = 0;

						// List 5 levels
						int count = 0;

						for (int i = 0; i < 5; i++)
						{
							if (PuzzleGame.unlockedLevels > (page * 5) + i)
							{
								instructionFlags[44 + i] |= 0x02000000;
								count++;
							}
							else
							{
								instructionFlags[44 + i] &= 0xFDFFFFFF;
							}
						}

						if (count == 1)
						{
							((GameCanvas) game).setAnimation(401, 7170, 35);
							((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
						}

						boolean flag1, selectable;

						for (int i = 44; i < 49; i++)
						{
							flag1 = false;
							selectable = false;
							int level = i - 44 + levelPage * 5;

							if (PuzzleGame.levelTable[level] != 0)
							{
								flag1 = true;
							}

							if (((level - 1) >= 0 && game.bestTimes[level - 1] != 19999 && flag1) || i == 44)
							{
								selectable = true;
							}

							setItemFlags(21 + (i - 44), flag1, selectable);
						}

						needsRedraw = true;
						backgroundDirty = true;
					}
					else if (commandArg == 35)
					{
						((GameCanvas) game).setAnimation(401, 7170, 14);
						((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
						needsRedraw = true;
						backgroundDirty = true;
					}
					else
					{
						// Other moves pick the highlight style. It is 35 when the next entry is
						// not selectable and no later one is, or on page 37 when the next entry is
						// not selectable. It is 14 when the cursor is at a block start or the
						// entry before it is not selectable. Otherwise the current style is kept.
						int next = findNextFlagged(cursor, 0x02000000);

						if (cursor + 1 < instructionFlags.length
								&& (instructionFlags[cursor + 1] & 0x02000000) == 0
								&& next == cursor
								|| (currentKey == 37
										&& cursor + 1 < instructionFlags.length
										&& (instructionFlags[cursor + 1] & 0x02000000) == 0)
						)
						{
							((GameCanvas) game).setAnimation(401, 7170, 35);
							((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
						}
						else if ((instructionFlags[cursor] & 0x00800000) != 0
								|| (cursor - 1 >= 0 && (instructionFlags[cursor - 1] & 0x02000000) == 0))
						{
							((GameCanvas) game).setAnimation(401, 7170, 14);
							((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
						}

						game.resetSlider();
					}
				}
			}
			else if (commandArg == 3)
			{
				// The level start is deferred to the next updateState.
				exiting = true;
			}
			else if (commandArg == 11)
			{
				((GameCanvas) game).resumeGame();

				if (PuzzleGame.gameWon)
				{
					PuzzleGame.resetTextTimers();
				}

				PuzzleGame.gameWon = false;

				// Returns to the remembered screen, unless none was stored or it was screen 1, in
				// which case screen 2 is used.
				if (PuzzleGame.previousScreen != -1 && PuzzleGame.previousScreen != 1)
				{
					PuzzleGame.currentScreen = PuzzleGame.previousScreen;
					PuzzleGame.previousScreen = -1;
				}
				else
				{
					PuzzleGame.currentScreen = 2;
					PuzzleGame.previousScreen = -1;
				}

				needsRedraw = true;
				backgroundDirty = true;
			}
			else if (commandArg == 12)
			{
				overlayShown = false;
				PuzzleGame.previousScreen = -1;
				game.resetLevel();
				// Reloads the dialog; when the table is already loaded, the index is not used.
				show(-1);
				needsRedraw = true;
				backgroundDirty = true;
			}
			else if (commandArg == -559038801)
			{
				PuzzleGame.introStage = 16;
				show(7171);
				needsRedraw = true;
				backgroundDirty = true;
			}
			else if (commandArg == 22)
			{
				PuzzleGame.stateTimer = 0;
				PuzzleGame.levelStarted = false;
				PuzzleGame.previousScreen = -1;
				PuzzleGame.currentScreen = 2;
				((GameCanvas) game).resumeGame();
				needsRedraw = true;
				backgroundDirty = true;
				PuzzleGame.gameWon = false;
			}
			else if (commandArg == -559042549)
			{
				PuzzleGame.currentScreen = 9;
				needsRedraw = true;
				backgroundDirty = true;
			}

			PuzzleGame.repaintNeeded = true;
			targetCursor = 0;
			return;
		}

		// resourcesLoading becomes the negated result of advanceAnimation(400); once it is true,
		// the next call applies the command.
		resourcesLoading = !((GameCanvas) game).advanceAnimation(400, arg);
		((GameCanvas) game).advanceAnimation(50, arg);
		((GameCanvas) game).advanceAnimation(51, arg);

		// When the frame has no rectangles, the content area becomes a new zeroed one.
		if (((GameCanvas) game).getFrameRects(screenRect, 400, 0) < 1)
		{
			screenRect = new short[10];
		}

		// The old bounds are kept so paintBackground can clear the margins when the frame shrinks.
		lastBounds[0] = bounds[0];
		lastBounds[1] = bounds[1];
		lastBounds[2] = bounds[2];
		lastBounds[3] = bounds[3];
		((GameCanvas) game).getBounds(game.fontImages, 400, 0, 0, bounds);

		backgroundDirty = needsRedraw = true;
	}

	/**
	 * Clears the area behind the dialog in black: only the content rect within the frame bounds
	 * while an overlay is shown, or the whole screen otherwise. When backgroundDirty is set, it
	 * then redraws the frame, its dark fill and the menu heading, and on level slots it draws the
	 * best-time line.
	 */
	private void paintBackground(Graphics g)
	{
		g.setColor(0);

		if (overlayShown)
		{
			if (needsRedraw)
			{
				g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
				g.fillRect(screenRect[0], screenRect[1], screenRect[2], screenRect[3]);
			}
		}
		else if (needsRedraw)
		{
			g.fillRect(0, -scrollY, 128, 128 - scrollY);
			PuzzleGame.repaintNeeded = true;
		}

		// When the frame is wider than the view and has shrunk, the side margins outside the view
		// are cleared; with viewWidth 100, each margin is (128 - 100) >> 1 = 14 pixels wide.
		if (overlayShown && backgroundDirty && (bounds[2] > PuzzleGame.viewWidth || lastBounds[2] > PuzzleGame.viewWidth))
		{
			if (lastBounds[2] > bounds[2] || lastBounds[3] > bounds[3])
			{
				int size = 128 - PuzzleGame.viewWidth >> 1;
				game.saveClip(g);
				g.setClip(0, lastBounds[1], size, lastBounds[3]);
				g.fillRect(0, lastBounds[1], size, lastBounds[3]);
				g.setClip(128 - size, lastBounds[1], size, lastBounds[3]);
				g.fillRect(128 - size, lastBounds[1], size, lastBounds[3]);
				game.restoreClip(g);
			}
		}

		if (backgroundDirty)
		{
			((GameCanvas) game).drawSlot(g, game.fontImages, 400, 0, 0);
			g.setColor(0x0B2617);
			g.fillRect(
			screenRect[0],
			screenRect[1],
			screenRect[2],
			screenRect[3]
			);
		}

		if (inMenu && !overlayShown && backgroundDirty)
		{
			((GameCanvas) game).setFont(game.activeFont);
			int c = screenRect[1] - scrollY >> 1;
			g.translate(0, 0);

			// Menu heading above the dialog
			((GameCanvas) game).drawString(
			g,
			((GameCanvas) game).getText(177),
			64,
			c,
			Graphics.BOTTOM | Graphics.HCENTER
			);

			g.translate(0, 0);
		}

		needsRedraw = false;

		// best time of the selected level
		if (inMenu && (instructionFlags[cursor] & 0xFF) >= 21 && (instructionFlags[cursor] & 0xFF) <= 25)
		{
			int[] fontPos = new int[4];
			((GameCanvas) game).getFrameBounds(game.fontImages, 7170, 29, fontPos);
			((GameCanvas) game).drawFrame(g, game.fontImages, 7170, 29, bounds[0], screenRect[1] + screenRect[3]);
			int current;

			// The slot's level is levelPage * 5 + id - 21; a best time of 19999 is not shown.
			if ((current = (levelPage * 5) + ((instructionFlags[cursor] & 0xFF) - 21)) >= 0 && game.bestTimes[current] != 19999)
			{
				String best = ((GameCanvas) game).getText(173) + "    "
				+ PuzzleGame.formatTime(game.bestTimes[current]);

				int x = bounds[0] + fontPos[0] + (fontPos[2] >> 1);
				int c = (screenRect[1] + screenRect[3]) + fontPos[3] - (fontPos[3] >> 1) - (((GameCanvas) game).getFontHeight() >> 1);
				((GameCanvas) game).drawString(g, best, x, c - fontPos[3], Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Moves the cursor to targetCursor. If that entry is hidden or not selectable, it searches for
	 * a selectable one: backwards when moving up (unless the target is entry 0), and forwards
	 * otherwise. If the search finds nothing, the cursor stays on the target.
	 */
	private void moveCursor()
	{
		if (cursor != targetCursor)
		{
			boolean down = targetCursor > cursor;
			cursor = targetCursor;

			if ((instructionFlags[cursor] & 0x02000000) == 0 || (instructionFlags[cursor] & 0x01000000) == 0)
			{
				if (!down && cursor != 0)
				{
					cursor = findPrevFlagged(targetCursor, 0x02000000);
				}
				else
				{
					cursor = findNextFlagged(targetCursor, 0x02000000);
				}
			}
		}
	}

	/**
	 * Starts the highlight animation for a move (16 up, 17 down). Keys are not read while it plays
	 * because the caller cleared navigationEnabled, and processPendingAction finishes the move
	 * when the animation ends.
	 */
	private void startTransition(int action)
	{
		waitingForInput = false;
		pendingAction = action;
		transitionReady = true;
		((GameCanvas) game).setAnimation(401, 7170, action);
		((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
	}

	/**
	 * While a highlight animation plays, it advances the animation and refreshes its geometry each
	 * frame. Once the animation has ended, it re-enables navigation, applies the stored move with
	 * moveCursor, and picks the resting highlight style from the new cursor position. It then
	 * clears pendingAction.
	 */
	private void processPendingAction(int arg)
	{
		if (waitingForInput)
		{
			navigationEnabled = true;

			if (pendingAction == 16)
			{
				moveCursor();

				waitingForInput = true;

				int next = findPrevFlagged(cursor, 0x02000000);

				// Style 13 while an earlier selectable entry exists in the block, and 14 otherwise
				// or at a block start.
				if ((instructionFlags[cursor] & 0x00800000) == 0
						&& next != cursor)
				{
					((GameCanvas) game).setAnimation(401, 7170, 13);
				}
				else
				{
					((GameCanvas) game).setAnimation(401, 7170, 14);
				}

				((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
				((GameCanvas) game).getBounds(game.fontImages, 401, 0, 0, softKeyBounds);
				pendingAction = -1;
				transitionReady = true;
				return;
			}

			if (pendingAction == 17)
			{
				moveCursor();

				waitingForInput = true;
				int next = findNextFlagged(cursor, 0x02000000);

				// Style 13 when more selectable entries follow and the next entry is not a title.
				// Page-list entries 37 to 43 followed by a disabled entry, and the last selectable
				// entry, get 15.
				if ((instructionFlags[cursor] & 0x00400000) == 0
						&& (cursor + 1 >= instructionFlags.length || instructionFlags[cursor + 1] >>> 26 != 4)
						&& next != cursor)
				{
					if (cursor >= 37 && cursor < 44 && cursor + 1 < instructionFlags.length && (instructionFlags[cursor + 1] & 0x02000000) == 0)
					{
						((GameCanvas) game).setAnimation(401, 7170, 15);
					}
					else
					{
						((GameCanvas) game).setAnimation(401, 7170, 13);
					}
				}
				else
				{
					((GameCanvas) game).setAnimation(401, 7170, 15);
				}

				((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
				((GameCanvas) game).getBounds(game.fontImages, 401, 0, 0, softKeyBounds);
				pendingAction = -1;
				transitionReady = true;
				return;
			}

			// Actions 13 and 35 replay that highlight animation and switch to the advancing
			// branch.
			if (pendingAction == 13 || pendingAction == 35)
			{
				((GameCanvas) game).setAnimation(401, 7170, pendingAction);
				waitingForInput = false;
				pendingAction = -1;
				transitionReady = true;
			}
		}
		else
		{
			waitingForInput = !((GameCanvas) game).advanceAnimation(401, arg);
			((GameCanvas) game).getFrameRects(softKeyRect, 401, 0);
			((GameCanvas) game).getBounds(game.fontImages, 401, 0, 0, softKeyBounds);
		}
	}

	/**
	 * Draws the highlight bar at row y. When the background is not being fully redrawn, it first
	 * erases the previous highlight rectangle with the content colour. It then draws a gradient
	 * bar and the highlight frame, and stores the frame's bounds for the next erase.
	 */
	private void paintPrompt(Graphics g, int y)
	{
		int baseline = (((GameCanvas) game).getFontHeight() - 4);
		// Centres the highlight on the text row; with font height 10 and highlight height 12, y
		// moves up by (12 - 6) >> 1 = 3.
		y -= (softKeyBounds[3] - baseline) >> 1;

		if (!backgroundDirty)
		{
			game.saveClip(g);
			g.setClip(titleBounds[0], titleBounds[1] - 1, titleBounds[2] + 1, titleBounds[3] + 1);
			g.setColor(0x0B2617);
			g.fillRect(
			screenRect[0],
			screenRect[1],
			screenRect[2],
			screenRect[3]
			);
			game.restoreClip(g);
		}

		PuzzleGame.fillGradientRect(g, softKeyRect[0] - 1, y + softKeyRect[1], softKeyRect[2] + 1, softKeyRect[3], 0x313E, 0x105F5B);
		((GameCanvas) game).drawSlot(g, game.fontImages, 401, -1, y);
		((GameCanvas) game).getBounds(game.fontImages, 401, -1, y, titleBounds);
	}

	/**
	 * Draws s line by line, splitting at each newline, with lines lineHeight apart; when center is
	 * set, each line is centred in width. It returns the drawn height, the number of lines times
	 * font height plus 2, and restores the active font afterwards.
	 */
	private static int drawWrappedText(Graphics g, String s, int alignment, int x, int y, int width, Sprite[] activeFont, boolean center)
	{
		((GameCanvas) game).setFont(activeFont);

		int h = 0;
		int lineStart = 0;
		int lineEnd = 0;
		int textLength = s.length();
		int lineHeight = ((GameCanvas) game).getFontHeight() + 2;
		int offsetY = 0;

		for (int i = 0; i < textLength; i++)
		{
			char c = s.charAt(i);

			if (c == '\n' || i == textLength - 1)
			{
				// The last character ends the final line and is included in it.
				lineEnd = i == textLength - 1 ? i + 1 : i;
				h = 0;

				if (center)
				{
					char[] t = s.substring(lineStart, lineEnd).toCharArray();
					h = (width >> 1) - (((GameCanvas) game).charsWidth(t, 0, t.length) >> 1);
				}

				((GameCanvas) game).drawSubstring(g, s, lineStart, lineEnd - lineStart, x + h, y + offsetY, 20);
				lineStart = i + 1;
				offsetY += lineHeight;
			}
		}

		((GameCanvas) game).setFont(game.activeFont);
		return offsetY;
	}

	/**
	 * Greedy line breaking in textFont. Characters are measured one by one, and once a line
	 * reaches maxWidth it is cut at the last space, after the last break character (. @ \ / -), or
	 * after the current character when neither exists. Each emitted line adds font height plus 2
	 * to totalTextHeight, and the last line adds font height only. For example, 6 pixels per
	 * character and maxWidth 30 turn "ab cd ef" into "ab\ncd\nef".
	 */
	private static String wrapText(String text, int maxWidth)
	{
		StringBuffer result = new StringBuffer();
		int whitespaceTracker = 0, width = 0, badBreakTracker = 0, sinceLastBreak = 0, length = text.length();
		totalTextHeight = 0;

		((GameCanvas) game).setFont(game.textFont);

		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);

			// Spaces at the start of a line are skipped and not measured.
			if (width == 0 && c == ' ')
			{
				sinceLastBreak = i + 1;
				continue;
			}

			// indexOf returns 0 for a newline, so only a space is recorded as a break point here.
			if (("\n ".indexOf(c)) > 0)
			{
				whitespaceTracker = i;
			}

			if (c == '.' || c == '@' || c == '\\' || c == '/' || c == '-')
			{
				// An ellipsis is consumed as one unit, and the break point is placed at its last
				// dot.
				if (i + 2 < length && c == '.' && text.charAt(i + 1) == '.' && text.charAt(i + 2) == '.')
				{
					badBreakTracker = i = i + 2;
					width += 2 * ((GameCanvas) game).charWidth('.');
				}
				else
				{
					badBreakTracker = i;
				}
			}

			char nextChar = (i + 1 >= length) ? '\0' : text.charAt(i + 1);

			// A space before ; : ! or ? has no width, and those marks never trigger a break, so
			// they stay on the line of the preceding word.
			if (c != '\n' && !(c == ' ' && (nextChar == ';' || nextChar == ':' || nextChar == '!' || nextChar == '?')))
			{
				width += ((GameCanvas) game).charWidth(c);
			}

			if ((width >= maxWidth && c != ':' && c != ';' && c != '!' && c != '?') || c == '\n')
			{
				boolean keepBreakChar = false;

				// If no space has been seen since the line start, the break falls after the last
				// break character, if there is one.
				if (sinceLastBreak > whitespaceTracker || c == '\n')
				{
					if (c == '\n')
					{
						whitespaceTracker = i;
					}
					else
					{
						keepBreakChar = true;
						whitespaceTracker = (badBreakTracker != 0) ? badBreakTracker + 1 : whitespaceTracker;
					}
				}

				if (badBreakTracker > whitespaceTracker && (whitespaceTracker = badBreakTracker + 1) < length
						&& (text.charAt(whitespaceTracker) != '\n'))
				{
					keepBreakChar = true;
				}

				// With no usable break point, the line is cut after the current character.
				if (whitespaceTracker < sinceLastBreak)
				{
					whitespaceTracker = i + 1;
				}

				if (text.charAt(sinceLastBreak) == ' ')
				{
					sinceLastBreak += 1;
				}

				result.append(text.substring(sinceLastBreak, whitespaceTracker));

				if (result.charAt(result.length() - 2) != '\n')
				{
					result.append('\n');
				}

				if (result.charAt(result.length() - 1) == '\n')
				{
					totalTextHeight += (((GameCanvas) game).getFontHeight() + 2);
				}

				// The scan resumes at the break point. When keepBreakChar is set, the break character's
				// successor starts the next line instead of being skipped as whitespace.
				sinceLastBreak = whitespaceTracker + 1;
				i = whitespaceTracker;
				if (keepBreakChar)
				{
					sinceLastBreak = whitespaceTracker;
				}
				width = 0;
			}
		}

		// The remaining text becomes the last line, without a trailing newline.
		if (length > sinceLastBreak)
		{
			result.append(text.substring(sinceLastBreak, length));
		}

		totalTextHeight += ((GameCanvas) game).getFontHeight();

		((GameCanvas) game).setFont(game.activeFont);
		return result.toString();
	}
}
