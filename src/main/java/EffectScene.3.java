import javax.microedition.lcdui.Graphics;

public class EffectScene
{
	//-------------------------------------------------------------------------
	// Public static state
	//-------------------------------------------------------------------------
	public static int currentMode = -1;

	public static int focusSlot = -1, focusId = -1;

	public static byte[] layoutTable;
	/** List and popup parameters, indexed by slot (element 14 = item count). */
	public static int[] keyState;
	/** Option list; the low byte of each entry is a string id. */
	public static short[] choiceList;

	public static char[] charBuffer2;

	/** Popup size passed to the viewport. */
	public static int cursorX;
	public static int frameCounter;

	public static int pendingX;
	public static int pendingY;

	public static byte[] iconData;

	/** Current step of the loading sequence run by #updateStep. */
	public static int fadeLevel;
	public static int phase;

	/** Image-pack number per image-table entry. */
	public static byte[] spriteData;

	/** 17 bytes per effect type: first slot, group, slot limit. */
	public static byte[] actionTable;
	public static byte[] animBytes;
	public static short[] frameTable;
	public static int[] angleTable;
	/** Six image-table entries per layout, -1 for none. */
	public static byte[] layoutData;

	public static int tick;
	public static int timer;

	public static Entity[] actors;
	/** Loaded pack id per image-table entry, or -1. */
	public static int[] imageIds;
	/** Parameter block handed to each actor on setup. */
	public static int[] pathLengths;

	public static ResourceLoader[] headerImages;

	/** Two position words per slot. */
	public static int[] hudOffsets;
	/** Two words per slot. */
	public static short[] scriptChars;
	/** Packed slot attributes, -1 for a free slot. */
	public static int[] drawOrder;
	/** Slots in use per group. */
	public static byte[] slotCounts;

	public static int delay;

	public static int[] frameOffsets;
	public static int[] cellTable;

	public static int cursor;
	public static int flags;
	public static int total;
	public static int offset;
	public static int spacing;
	public static int mark;
	public static int depth;
	public static int span;
	public static int stage;
	public static int section;
	public static int marker;
	public static int levelIndex;

	public static byte[] saveData;


	public static boolean updateScrollBar(int slot, Graphics g)
	{
		boolean result = false;
		switch (slot)
		{
		case 0:
			keyState[16] = 0;
			// The text width leaves 30 pixels plus two margins. A 240-pixel screen with
			// keyState[36] of 5 gives 200.
			keyState[17] = Engine.screenWidth - 30 - (keyState[36] << 1);
			keyState[14] = Engine.drawString(null, keyState[13], 0, 0, 11,
					0xff000000 | keyState[17], 0, (int) keyState[4]);
			int visibleRows = layoutItems(0);
			// keyState[14] becomes the largest scroll offset: 20 lines with 8 visible give 12.
			// Case 3 keeps keyState[16] between 0 and this value.
			keyState[14] -= visibleRows;
			// Puts 0xff in the top byte, visible rows in bits 16-23 and the width in the low bits.
			// More than 255 rows would wrap.
			keyState[11] = 0xff000000 | (visibleRows & 0xff) << 16
					| keyState[17];
			break;

		case 2:
			Engine.drawString(g, keyState[13], (Engine.screenWidth >> 1) - keyState[44], keyState[31]
					+ keyState[45], 11, keyState[11], keyState[16],
					(int) keyState[4]);
			if (keyState[16] > 0)
			{
				Engine.drawChar(
						g,
						(char) 178,
						(Engine.screenWidth - keyState[44] - Engine.drawChar(null, (char) 178, 0, 0, (int) keyState[4], -1)),
						((keyState[31] + keyState[45]) - Engine.fontHeight((int) keyState[4])),
						(int) keyState[4], 0xffffffff);
			}
			if (keyState[16] < keyState[14])
			{
				Engine.drawChar(g, (char) 176, (Engine.screenWidth - keyState[44] - Engine.drawChar(null, (char) 176, 0, 0, (int) keyState[4], -1)),
						(Engine.screenHeight - keyState[32] - keyState[45]
								- 6 - 1), (int) keyState[4],
						0xffffffff);
			}
			break;

		case 3:
			if (Engine.keyAction == 2)
			{
				if (keyState[16] > 0)
				{
					keyState[16]--;
				}
			}
			else if (Engine.keyAction == 4)
			{
				if (keyState[16] < keyState[14])
				{
					keyState[16]++;
				}
			}
			break;
		}
		// The result is always false.
		return result;
	}

	/**
	 * Option list controller: slots 0 and 4 measure and lay out the list,
	 * slot 2 draws it and slot 3 handles a key press.
	 */
	public static boolean handleListEvent(int slot, Graphics g)
	{
		int charWidth, charHeight;
		boolean result = false;
		charWidth = 0;
		charHeight = Engine.fontHeight((int) keyState[4]) + (keyState[37] << 1);

		if (slot == 0 || slot == 4)
		{
			if (slot == 0)
			{
				// Flag 0x800000 adds 1 pixel to each row through keyState[21] and keeps the width
				// from being capped to the screen.
				keyState[21] = (keyState[2] & 0x800000) != 0
						? 1
						: 0;
				keyState[14] = choiceList.length;
			}

			// Slot 4 re-measures without resetting the item count or the row bonus.
			keyState[17] = 0;
			for (int i = 0; i < choiceList.length; i++)
			{
				int charWidth_ = Engine.stringWidth((int) keyState[4], choiceList[i] & 255);
				if (charWidth_ > keyState[17])
				{
					keyState[17] = charWidth_;
				}
			}

			keyState[17] += 2 * keyState[36];
			if ((keyState[2] & 0x800000) == 0)
			{
				charWidth = Engine.screenWidth - (2 * keyState[36]); // Fill the width
				if (charWidth < keyState[17])
				{
					keyState[17] = charWidth;
				}
			}

			layoutItems(keyState[37]);
		}
		else if (slot == 2)
		{
			paintItems(g);
		}
		else if (slot == 3)
		{
			// Keys -7 and 8 set the second argument; only key -6 sets the third.
			boolean flag = Engine.keyCode == -7 || Engine.keyCode == 8;
			if (Engine.keyCode == -6)
			{
				return handleKeyEvent(0, flag, true);
			}
			else
			{
				return handleKeyEvent(0, flag, false);
			}
		}
		
		return result;
	}

	/**
	 * Draws the option list, or only measures it when {@code g} is null.
	 * Returns the height the rows take.
	 */
	public static int paintItems(Graphics g)
	{
		int p;
		int arrowWidth;
		int textX, slotIndex, font;
		int boxWidth, gap, rowHeight;
		int start;
		int realx;
		boolean hasText;

		// Once the selection passes the first page, scrolls so the selected item is the last
		// visible row. With 4 visible rows and item 6 selected, rows 3 to 6 are shown.
		start = keyState[20] < keyState[15] ? 0 : keyState[20] - keyState[15] + 1;

		p = keyState[19];
		// With a null Graphics, drawChar only returns the arrow's width.
		arrowWidth = Engine.drawChar(null, (char) 178, Engine.screenWidth >> 1, p, 0, Engine.screenWidth);

		realx = -(1 + ((Engine.screenWidth - arrowWidth) >> 1));

		int i2 = 0;

		for (int i = start; i2 < keyState[15] && i < choiceList.length; i++, i2++)
		{
			boolean isSelected = i == keyState[20];
			if (Game.screen == 26)
			{
				// The entry's high byte minus 8 gives the save-slot index. The slot shows text
				// only when saveData[56 + slotIndex] is above 0.
				slotIndex = (choiceList[i] >> 8) - 8;
				font = 0;
				int width = 0;
				textX = (Engine.screenWidth - width) >> 1;
				boxWidth = width + 30;
				gap = 15;
				rowHeight = 40;
				hasText = saveData[56 + slotIndex] > 0;
			}
			else if (Game.screen > 27 && Game.screen != 30)
			{
				slotIndex = 0;
				font = 0;
				int width = Engine.stringWidth(1, choiceList[i] & 255);
				textX = (Engine.screenWidth - width) >> 1;
				boxWidth = width + 30;
				gap = 10;
				rowHeight = 15;
				hasText = true;
			}
			else
			{
				slotIndex = 0;
				font = isSelected ? 1 : 0;
				int width = Engine.stringWidth(1, choiceList[i] & 255);
				textX = (Engine.screenWidth - width) >> 1;
				boxWidth = width + 30;
				gap = 10;
				rowHeight = 15;
				hasText = true;
			}

			// An arrow goes above the row when there are exactly two items and this is the first,
			// or when only one row is visible and there are more items.
			if ((choiceList.length == 2 && i == 0)
					|| (keyState[15] == 1 && choiceList.length > 1))
			{
				Engine.drawChar(g, (char) 178, realx, (p + (keyState[37])), 0, Engine.screenWidth);
				p += gap;
			}

			if (Game.screen == 26 && g != null)
			{
				// Each save slot uses 8 ints of angleTable from 8 * (7 + slotIndex): +0 frame, +1
				// image-table entry, +7 string id. Slot 0 reads entries 56, 57 and 63.
				int row = 8 * (7 + slotIndex);
				if (isSelected && hasText)
				{
					Engine.drawFrame(g, Engine.originX + textX, Engine.originY + p, 946, slotIndex, -1, true, 0,
							(byte[]) Engine.getResource(imageIds[6]));
				}
				else if (hasText)
				{
					Engine.drawBox(g, 0, 9139034, textX - 58, p, 116, 40, 1);
					Engine.drawBox(g, 0, 16777215, textX - 58, p, 28, 28, 1);
				}
				else
				{
					Engine.drawBox(g, 16777215, 0, textX - 58, p, 116, 40, 1);
					Engine.drawBox(g, 16777215, 0, textX - 58, p, 28, 28, 1);
					Engine.drawString(g, 42, (Engine.screenWidth >> 1) - 44, p + 3 + keyState[37], 11, 0, 0, font);
					Engine.drawString(g, 41, (Engine.screenWidth >> 1) - 1 + 14, p + 3 + keyState[37], 11, 0, 0, font);
				}
				if (hasText)
				{
					Engine.drawString(g, angleTable[row + 7],
							Engine.drawString(g, 44,
									(Engine.screenWidth >> 1) - 58 + 28,
									p + keyState[37] + 10 + 11,
									65536, 0, 0, font),
							p + keyState[37] + 10 + 11, 0, 0, 0, font);

					Engine.drawFrame(g, Engine.originX + (Engine.screenWidth >> 1) - 45, Engine.originY + p + 28 - 3,
							angleTable[row + 0], 0, -1, true, 0,
							(byte[]) Engine.getResource(imageIds[angleTable[row + 1]]));
				}
			}
			else if (isSelected && (Game.screen < 27 || Game.screen == 30))
			{
				int boxY = p + gap;
				int boxX = (Engine.screenWidth - drawTileRow(null, 0, 0, boxWidth)) >> 1;
				drawTileRow(g, Engine.originX + boxX, Engine.originY + boxY + keyState[37],
						boxWidth);
				// Moves the text into the middle of the 40-pixel box drawn for the selected row.
				p = boxY + ((40 - Engine.fontHeight(font)) >> 1);
			}

			if (hasText)
			{
				Engine.drawString(g, choiceList[i] & 255, (Engine.screenWidth >> 1) - 1 + (Game.screen != 26 ? 0 : 14),
						p + keyState[37] + ((isSelected && Game.screen != 26) ? 2 : 0),
						11, 0, 0, font);
			}
			
			// With a single item, p advances only when measuring, so a drawn one-item list gets no
			// arrows below it.
			if (choiceList.length > 1 || g == null)
			{
				p += rowHeight;
				if ((i + 1) == keyState[20]){
					Engine.drawChar(g, (char) 178, realx, (p + (keyState[37])), 0, Engine.screenWidth);
					p += gap;
				}

				if (isSelected)
				{
					// On screens that draw the selection box, the selected row takes 40 pixels
					// instead of rowHeight.
					if (Game.screen != 26 && (Game.screen < 27 || Game.screen == 30))
						p += 40 - rowHeight;

					Engine.drawChar(g, (char) 176, realx, (p + (keyState[37])), 0, Engine.screenWidth);
					if (Game.screen != 26)
						p += rowHeight;
					else
						p += gap;
				}
			}
		}

		return p - keyState[19];

	}

	/**
	 * Lays out the list: sets up the popup size, works out how many rows fit
	 * on screen and where the list starts. Returns the number of visible rows.
	 */
	public static int layoutItems(int subtype)
	{
		int endki, end;
		int h;

		int charHeight = 2 * subtype + Engine.fontHeight((int) keyState[4]);

		// Must start at 0 because the list position is added to it with += further down.
		keyState[19] = 0;

		if (keyState[15] == 0)
		{
			// A visible-row count of 0 means all items.
			keyState[15] = keyState[14]; 
		}

		end = keyState[15];
		h = (keyState[2] & 0x800000) != 0 ? 15 : charHeight;
		int bonusHeight = keyState[21];

		if ((keyState[2] & 0x4000) != 0)
		{
			endki = paintItems(null);
		}
		else
		{
			endki = keyState[15] * (charHeight + bonusHeight) + h;
		}

		if ((keyState[2] & 0x10000000) != 0)
		{
			cursorX = keyState[17] + keyState[46] + 4;
			if ((keyState[2] & 0x4000) != 0)
			{
				frameCounter = endki + h + keyState[31] + keyState[32]
						+ (keyState[37] << 1);
			}
			else
			{
				frameCounter = keyState[15] * charHeight + 10 + 24;
			}
			// The popup position comes from bytes 18 and 19 of the screen's 22-byte layout record.
			setViewport(cursorX, frameCounter, false,
					layoutTable[Game.screen * 22 + 18],
					layoutTable[Game.screen * 22 + 19]);
		}

		int space = Engine.screenHeight - keyState[31] - keyState[32];
		if (endki > space || keyState[14] > keyState[15])
		{

			if (endki > space)
			{
				if ((keyState[2] & 0x4000) == 0)
				{
					endki = 2 * (6 + (2 * keyState[45]));

					// Reserves 2 * (6 + 2 * keyState[45]) pixels and fits whole rows in the rest.
					// With space 200, keyState[45] 4, h 15 and bonus 1 this gives (200 - 28) / 16
					// = 10 rows.
					end = (space - endki) / (h + bonusHeight);
				}

				if (end > keyState[15])
				{
					end = keyState[15];
				}
				else
				{
					// keyState[15] only ever shrinks here, and paintItems draws that many rows.
					keyState[15] = end;
				}
			}
			else
			{

				if ((keyState[2] & 0x4000) == 0)
				{
					endki = 2 * (6 + (2 * keyState[45]));
				}

				end = keyState[15];
			}
		}

		if (keyState[41] == 14)
		{
			// Align the bottom of the list to the bottom of the safe area
			keyState[19] = Engine.screenHeight
					- (keyState[32] + endki);
			
		}
		else
		{
			// Centres the list in the space between the top and bottom insets, shifted down by
			// subtype.
			keyState[19] += keyState[31] + (space - endki) / 2 + subtype;
		}

		return end;
	}

	/**
	 * Loads the effect and image tables and sets up the slots.
	 */
	public static void loadResources2()
	{
		headerImages = new ResourceLoader[3];

		spriteData = Engine.loadBytes(126);
		animBytes = Engine.loadBytes(128);
		frameTable = Engine.loadShorts(132);
		cellTable = Engine.loadInts(127);
		frameOffsets = Engine.loadInts(133);
		actionTable = Engine.loadBytes(124);
		angleTable = Engine.loadInts(134);
		layoutData = Engine.loadBytes(131);
		initSlots();
	}

	/**
	 * Reverses {#loadResources2}: releases the resource loaders, unloads the
	 * images, frees the slots and drops the loaded tables.
	 */
	public static void unloadResources2()
	{
		if (headerImages != null)
		{
			for (int i = 0; i < headerImages.length; i++)
			{
				FixedMath.release(headerImages[i]);
				headerImages[i] = null;
			}
		}

		// Must run before imageIds and layoutData are nulled below. Entries named by layout 35
		// stay loaded.
		releaseUnusedResources(35);

		releaseSlots();

		angleTable = null;
		spriteData = null;
		animBytes = null;
		frameTable = null;
		cellTable = null;
		actionTable = null;
		layoutData = null;
		headerImages = null;
		imageIds = null;
	}

	/**
	 * Restarts the step-by-step loading sequence.
	 */
	public static void resetStep()
	{
		fadeLevel = 0;
	}

	/**
	 * Runs one step of the loading sequence; step 0 is repeated until its
	 * load has finished.
	 */
	public static void updateStep()
	{
		switch (fadeLevel)
		{
		case 0:
			// fadeLevel stays 0 while startLoad returns true. Steps 3 and 5 upward only advance
			// the count.
			if (dispatchMenu())
				return;
			break;
		case 1:
			buildSpriteList(true);
			break;
		case 2:
			allocTileBuffer();
			break;
		case 4:
			loadLevel();
			break;
		default:
			break;
		}

		fadeLevel++;
	}

	/**
	 * Allocates the actor parameter block, the image table (all -1) and the
	 * actor array, and sets up the draw slots.
	 */
	public static void initSlots()
	{
		pathLengths = new int[32];
		imageIds = new int[9];

		for (int i = 0; i < imageIds.length; i++)
			imageIds[i] = -1;

		clearAttrs();
		actors = new Entity[34];

		// 42 slots give 84 position and word entries. slotCounts always has 6 groups whatever the
		// slot count.
		allocSlots(42);
	}

	/**
	 * Reverses {#initSlots}: frees the arrays and sprite-slot objects.
	 */
	public static void releaseSlots()
	{
		freeSlotArrays();
		// Runs before pathLengths is nulled, because clearAttrs does nothing on null.
		clearAttrs();
		pathLengths = null;
		destroySprites();
		actors = null;
	}

	public static void clearAttrs()
	{
		if (pathLengths != null)
			for (int i = 0; i < pathLengths.length; i++)
				pathLengths[i] = 0;
	}

	/**
	 * Picks the level for the current mode and starts loading it.
	 * Returns the loader's result.
	 */
	public static boolean dispatchMenu()
	{
		int type;
		// Level 27 with load type 0 is used unless saveData[1] is 28 or flag 0x4000000 is set. The
		// resource id is levelIndex + 92, for example 120 for level 28.
		if (saveData[1] != 28 && (flags & 0x4000000) == 0)
		{
			type = 0;
			levelIndex = 27;
		}
		else
		{
			type = 7;
			levelIndex = saveData[1];
		}

		return Engine.startLoad(levelIndex + 92, -1, -1, 0, type);
	}

	/**
	 * Loads one image-table entry's image pack unless it is already loaded.
	 */
	public static void ensureResource(int spriteIdx)
	{
		// The mask reads pack numbers 128 to 255 as positive.
		if (imageIds[spriteIdx] == -1)
			imageIds[spriteIdx] = Engine.loadPack(
					spriteData[spriteIdx] & 0xff,
					-1, 3);
	}

	/**
	 * Loads every image-table entry named by the given layout.
	 */
	public static void loadSlotResources(int slot)
	{
		int slotOff, id;

		slotOff = slot * 6;
		for (int i = 0; i < 6; i++)
		{
			id = layoutData[i + slotOff];
			if (id != -1)
				ensureResource(id);
		}
	}

	/**
	 * Unloads every loaded image-table entry that the given layout does not
	 * name. Returns whether anything was unloaded.
	 */
	public static boolean releaseUnusedResources(int layout)
	{
		boolean result = false;
		int slotOff, i, j, needed;

		slotOff = layout * 6;
		for (i = 0; i < imageIds.length; i++)
		{
			if (imageIds[i] == -1)
				continue;
			needed = 1;
			for (j = 0; j < 6; j++)
			{
				// layoutData bytes are signed, so a -1 entry never matches an index.
				if (i == layoutData[j + slotOff])
				{
					needed = 0;
					break;
				}
			}
			if (needed != 0)
			{
				Engine.unloadPack(imageIds[i], 3);
				imageIds[i] = -1;
				result = true;
			}
		}

		return result;
	}

	public static void createSprites()
	{
		for (int i = 0; i < actors.length; i++)
		{
			actors[i] = new UnitSprite();
		}
	}

	/**
	 * Places the actors from the level's object records: slot 0 and slots
	 * 1 to 4 only when {@code initTableRead} is set, slots 5 to 34 always.
	 */
	public static void buildSpriteList(boolean initTableRead)
	{
		short iPos[];
		int cfg;
		int i, type;
		int x, y;
		int enemySlot, playerSlot;
		int dataPos;

		playerSlot = 0;
		enemySlot = 0;
		dataPos = 0;

		copyCurrentCounter();

		// Value 8 is cleared here and set again for each placed actor. Slots 0 to 4 keep it unless
		// initTableRead is set.
		for (i = 0; i < actors.length; i++)
		{
			if (i > 4 || initTableRead)
			{
				// Clear bit 8 of the actor's flags
				((UnitSprite) actors[i]).flags &= -9;
			}

		}

		for (i = 0, iPos = Engine.objectData; i < Engine.objectCount; i++)
		{
			// Each record is five shorts: cfg, x, y, x2, y2.
			cfg = iPos[dataPos++];
			// The low 13 bits give the type and the top 3 bits of the 16-bit word give the mode;
			// only mode 32768 places actors. Bits 5 to 12 of the type give the kind: type 261 has
			// kind 8.
			type = cfg & 8191;
			int mode = (cfg & 57344);

			x = iPos[dataPos++];
			y = iPos[dataPos++];
			int x2 = iPos[dataPos++];
			int y2 = iPos[dataPos++];
			// Midpoint of the two stored positions
			x = (x + (((x2 - x) * 128) >> 8));
			// For x 10 and x2 15 this gives 10 + (640 >> 8) = 12. The shift rounds toward minus
			// infinity.
			y = (y + (((y2 - y) * 128) >> 8));

			if (mode == 32768)
			{

				// Kind 8 goes to actor 0, kinds below 8 to the slots from 5 up, and kinds 9 to 18
				// to slots 1 to 4. Kind 8 is skipped when initTableRead is false. Positions are
				// stored shifted left by 8.
				if (((type & 8160) >> 5) == 8 && initTableRead)
				{
					pathLengths[0] = 0;
					pathLengths[3] = 0;
					actors[0].init(pathLengths);
					((UnitSprite) actors[0]).flags |= 8;

					((UnitSprite) actors[0]).kind = saveData[43];
					((UnitSprite) actors[0]).coords[10] = x << 8;
					((UnitSprite) actors[0]).coords[11] = y << 8;


					((UnitSprite) actors[0]).team = 0;
				}
				else if (((type & 8160) >> 5) < 8 && enemySlot < 30)
				{

					pathLengths[0] = 5 + enemySlot;
					pathLengths[3] = 2;
					actors[5 + enemySlot].init(pathLengths);
					((UnitSprite) actors[5 + enemySlot]).group = 5 + enemySlot;

					((UnitSprite) actors[5 + enemySlot]).flags |= 8;
					int ty = (type & 8160) >> 5;
					// Kinds up to 6 are raised by saveData[28] and capped at 6, so kind 4 plus 3
					// becomes 6. Kind 7 is unchanged.
					if (ty <= 6)
					{
						ty += saveData[28];
						if (ty > 6)
							ty = 6;
					}

					((UnitSprite) actors[5 + enemySlot]).kind = ty;
					((UnitSprite) actors[5 + enemySlot]).coords[10] = x << 8;
					((UnitSprite) actors[5 + enemySlot]).coords[11] = y << 8;


					((UnitSprite) actors[5 + enemySlot]).team = 2;
					enemySlot++;
				}
				else if (((type & 8160) >> 5) <= 18
						&& playerSlot < 4 && initTableRead)
				{
					pathLengths[0] = 1 + playerSlot;
					pathLengths[3] = 1;

					actors[1 + playerSlot].init(pathLengths);

					((UnitSprite) actors[1 + playerSlot]).flags |= 8;

					((UnitSprite) actors[1 + playerSlot]).kind = (type & 8160) >> 5;

					((UnitSprite) actors[1 + playerSlot]).coords[10] = x << 8;
					((UnitSprite) actors[1 + playerSlot]).coords[11] = y << 8;


					((UnitSprite) actors[1 + playerSlot]).team = 1;


					playerSlot++;

				}
			}
		}
	}

	public static void destroyAll()
	{
		if (actors == null)
			return;
		for (int i = 0; i < actors.length; i++) {
			if(actors[i]!=null)
			actors[i].clear();
		}
	}

	public static void destroySprites()
	{
		if (actors == null)
			return;

		for (int i = 0; i < actors.length; i++)
		{
			if (actors[i] != null)
			{
				actors[i].dispose();
				actors[i] = null;
			}
		}
	}

	/**
	 * imageIds[image] is -1 until ensureResource loads that entry.
	 */
	public static void assignSprite(int sprite, int image) {
		((Entity) actors[sprite]).imageData = ((byte[]) Engine.getResource(imageIds[image]));
		
		actors[sprite].setAnimation(0);
	}
	/**
	 * Allocates the slot arrays for the given number of slots and clears them.
	 */
	public static void allocSlots(int pos)
	{
		hudOffsets = new int[pos * 2];
		drawOrder = new int[pos];
		scriptChars = new short[pos * 2];
		slotCounts = new byte[6];
		resetSlotArrays();
	}

	/**
	 * Reverses {#allocSlots}.
	 */
	public static void freeSlotArrays()
	{
		scriptChars = null;
		hudOffsets = null;
		drawOrder = null;
		slotCounts = null;
	}

	/**
	 * Marks every slot free and clears the slot words and group counts.
	 */
	public static void resetSlotArrays()
	{
		int i;


		for (i = 0; i < drawOrder.length; i++)
		{
			// Only drawOrder marks a slot free; hudOffsets keep their old values.
			drawOrder[i] = -1;
		}


		for (i = 0; i < scriptChars.length; i++)
		{
			scriptChars[i] = 0;
		}


		for (i = 0; i < slotCounts.length; i++)
		{
			slotCounts[i] = 0;
		}
	}

	/**
	 * Claims a slot for an effect of the given type: enforces the group's
	 * limit (except for type 13), takes the first free slot of the type's
	 * range (or its last one) and fills it. Returns false if the limit was
	 * reached.
	 */
	public static boolean tryAllocSlot(int x, int y, int aniId, int dx, int dy, int slot,
			int type, int eid)
	{
		int i, end;
		int limit;
		int slotOff;
		int group, selSlot;

		// Each type has 17 bytes: first slot at +0, group at +1, limit at +2. The group indexes
		// slotCounts, so it must be 0 to 5.
		slotOff = type * 17;
		group = actionTable[slotOff + 1];
		limit = actionTable[slotOff + 2];

		if (type != 13)
		{
			if (slotCounts[group] >= limit)
			{
				return false;
			}
		}

		// The count grows even when a slot is reused; resetSlotArrays sets it back to 0.
		slotCounts[group]++;


		selSlot = actionTable[slotOff + 0];
		// Type 13 is never refused. Once its group count reaches 3 it reuses the range's first
		// slot.
		if (type == 13 && slotCounts[group] >= 3)
		{
			i = selSlot;
		}
		else
		{

			end = limit - 1;
			int n = 0;
			// Checks at most limit - 1 slots from the type's first slot. If all are taken, i ends
			// on the last slot of the range and that slot is overwritten. With first slot 10 and
			// limit 4, slots 10 to 12 are checked and 13 is the fallback.
			for (i = selSlot; n < end; i++, n++)
				if (drawOrder[i] == -1)
					break;

		}
		setSlot(x, y, aniId, dx, dy, slot, type, eid, i);

		return true;
	}

	/**
	 * Fills slot {@code i} with the given parameters.
	 */
	public static void setSlot(int x, int y, int aniId, int dx, int dy, int slot,
			int type, int eid, int i)
	{
		hudOffsets[i * 2 + 0] = x;
		hudOffsets[i * 2 + 1] = y;

		scriptChars[i
				* 2 + 0] = (short) dy;
		scriptChars[i
				* 2 + 1] = 0;

		// Packs slot into bits 0-7, aniId into 8-10, dx into 11-18, type into 19-23 and eid into
		// 24-31, so an eid of 128 or more makes the word negative. For slot 3, aniId 2, dx 5, type
		// 4 and eid 1 the word is 18885123.
		drawOrder[i] =
				(slot & 255) << 0
				| (aniId & 7) << 8
				| (dx & 255) << 11
				| (type & 31) << 19
				| (eid & 255) << 24;

	}
	
}
