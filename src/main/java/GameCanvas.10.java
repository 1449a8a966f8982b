import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static boolean drawnFromOffscreen;
	public static long timestamp;
	public static int 
			 pendingAction  = -1, 
			 cursor, cachedState, cursorY2, selectedIndex2,
			lastKey = -1, 
			 nextKey;
	public static int[] counters = new int[4];
	public static boolean needsRedraw, needsRedraw2, fastMode, paused;
	public static byte difficulty2;
	public static boolean needsInit;
	public static int nextScreen;
	public static Sprite textFont;
	private static Sprite menuSprite;
	public static Sprite cursorSprite, arrowSprite;
	private static Sprite actSprite2;
	private static Sprite spriteSheet;
	public static Sprite hudPanel;
	private static Sprite bgSprite;
	private static Sprite arrowSprite2;
	private static Sprite boxSprite;
	public static Sprite backdrop;
	private static Sprite backgroundImage2;
	private static Sprite cursorSprite2;
	public static char[] charBuffer;
	public static int scrollOffset;
	public static int gridWidth, dialogLine;
	public static int cellSize;
	public static StringBuffer textBuffer;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int currentPalette;
	public static int starCount;
	public static int loadPhase;
	public static int difficulty;
	public static boolean isSaving, inSubmenu;
	public static String labels[];
	public static boolean finished;
	public static byte keyBuffer[];
	public static int cardWidth;
	public static int bonusCount;
	public static int bestScore;
	public static final int dialogSizes[];

	public static int scoreDisplay;
	public static boolean isBoardFull, isBoardEmpty;
	public static int cellSize2;
	public static int cellOffsetX;
	public static int savedGroup;
	public static String codeText;
	public static int currentPage, maxIndex;
	public static int firstChar, frameB;
	public static int pageStarts[];
	private static Player musicPlayer;
	public static int currentTrack;
	public static boolean isMusicLoop;
	private static ByteArrayInputStream slotStreams[];
	public static RecordStore recordStore;
	public static byte hardMode;
	public static int finalScore;
	public static byte bonusMode;
	public static int inventory[];
	public static int highScores[];
	public static byte cellData [] [], isoData [] [];
	public static int bestTime;
	public static int bonusTier;
	public static boolean bonusReady;
	public static final int levelTable[];
	public static byte levelData[];
	public static boolean isAudioOn;
	public static byte saveData[];
	public static byte saveSlot;
	public static boolean exitRequested;
	public static boolean clearRequested;

	public static final void drawNumber(Graphics g, int y1, int y2)
	{

		g.setClip(99, y1, 18, 10);
		drawSprite(g, null, 0, 0, 0, false);
		if (cursorY2 == 0)
			arrowSprite.drawAndAdvance(0, g, 99, y1 + 1, true);
		g.setClip(99, y2, 18, 10);
		drawSprite(g, null, 0, 0, 0, false);
		if (cursorY2 == 0)
			arrowSprite.drawAndAdvance(2, g, 99, y2, true);

	}

	public static final void drawMainScreen(Graphics g2, boolean isOn)
	{

		if (needsInit)
		{
			// On (re)entry the menu level, cursor and group are restored from cellOffsetX,
			// cellSize2 and savedGroup, which the selection handlers store before leaving.
			clearRequested = true;
			fastMode = false;
			cursor = cellSize2;
			cursorY2 = cellOffsetX;
			selectedIndex2 = savedGroup;
			needsRedraw2 = true;
			loadLevel(9);
			g2.setColor(0xffffff);
			g2.fillRect(0, 0, 208, 208);
			if (cursorY2 != 0)
				isBoardEmpty = true;
			else
				if (countNonZero(keyBuffer, keyBuffer.length) > 0)
					enterScreen(9);
				else
					enterScreen(8);

			needsInit = false;
		}
		if (!exitRequested)
		{
			needsRedraw2 = true;
			isBoardEmpty = true;
		}
		if (needsRedraw2)
		{

			if ((!exitRequested) || (clearRequested))
			{
				drawSprite(g2, null, 0, 0, 0, false);
				clearRequested = false;
			}

			switch (cursorY2)
			{
			case 0:
				drawDifficultyMenu(g2);
				break;
			case 1:
				if (isBoardEmpty)
				{
					drawDifficultyMenu(g2);
					isBoardEmpty = false;
				}
				drawLevelSelect(g2);
				break;
			default:
				break;
			}
			g2.setClip(0, 0, 208, 208);
			drawPageIcons(g2, 0, 1);
			needsRedraw2 = false;
		}

		if (isBoardFull)
			textFont.drawTextLine(labels[68], 104, 0, 17);

		if (cursorY2 == 0)
		{
			drawNumber(g2, 39, 97);
		}
	}

	public static final void processMenuInput()
	{

		if (pendingAction > 0)
			needsRedraw2 = true;

		switch (pendingAction)
		{
		case 3:
		case 13:
			switch (cursorY2)
			{
			case 0:
				cursor--;
				if (cursor < 0)
					cursor = 2;
				break;

			case 1:
				if (3 == dialogSizes[selectedIndex2])
				{
					cursor--;
					if (cursor < 0)
						cursor = 2;
				}
				else
				{
					if (cursor >= 2)
						cursor -= 2;
				}
				break;

			default:
				break;
			}
			if (!isTrackPlaying(0))
				playTrack(1);
			needsRedraw2 = true;
			break;

		case 9:
		case 14:
			switch (cursorY2)
			{
			case 0:
				cursor++;
				if (cursor > 2)
					cursor = 0;
				break;

			case 1:
				// A group of three is a wrapping list. Any other size is laid out two per row, so
				// vertical moves step by 2 and only act when the target row exists.
				if (3 == dialogSizes[selectedIndex2])
				{
					cursor++;
					if (3 <= cursor)
						cursor = 0;
				}
				else
				{
					if (cursor < 2)
						cursor += 2;
				}
				break;

			default:
				break;
			}

			if (!isTrackPlaying(0))
				playTrack(1);

			needsRedraw2 = true;
			break;

		case 5:
		case 15:
			switch (cursorY2)
			{
			case 1:
				cursor--;
				if (3 == dialogSizes[selectedIndex2])
				{
					if (cursor < 0)
						cursor = 2;
				}
				else
					if (cursor < 0)
						cursor = 3;
				needsRedraw2 = true;
				break;

			default:
				break;
			}
			if (!isTrackPlaying(0))
				playTrack(1);
			break;

		case 7:
		case 16:
			switch (cursorY2)
			{
			case 1:
				cursor++;
				if (cursor >= dialogSizes[selectedIndex2])
					cursor = 0;
				break;

			default:
				break;
			}

			if (!isTrackPlaying(0))
				playTrack(1);

			needsRedraw2 = true;
			break;

		case 6:
		case 17:
		case 18:
			releaseResources();
			if (cursorY2 == 0)
			{
				// Going down a level keeps the previous group in savedGroup so that action 19 at
				// level 1 can restore it and put the cursor back on the group.
				savedGroup = selectedIndex2;
				selectedIndex2 = cursor;
				cellOffsetX = cursorY2;
				cursorY2 = 1;
				isBoardEmpty = true;
				cellSize2 = cursor;
				cursor = 0;
				if (!isTrackPlaying(0))
					playTrack(2);
				needsRedraw2 = true;
			}
			else
				if (cursorY2 == 1)
				{

					needsInit = true;
					isBoardFull = false;
					lastKey = 0;
					// Turns the group and position into a flat index across all groups. With sizes
					// 3 and 4, group 1 position 2 gives 3 + 2 = 5. drawLevelItems reads labels[44
					// + lastKey] and inventory[lastKey] with it.
					for (int i = 0; i < selectedIndex2; i++)
						lastKey += dialogSizes[i];
					lastKey += cursor;
					nextScreen = 11;
					savedGroup = selectedIndex2;
					cellOffsetX = cursorY2;
					cellSize2 = cursor;

					if (!isTrackPlaying(0))
						playTrack(2);
				}
			break;
		case 19:
			switch (cursorY2)
			{
			case 0:
				releaseResources();

				needsInit = true;
				textFont.selectPalette(0);
				nextScreen = 8;

				cellSize2 = 0;
				cellOffsetX = 0;
				savedGroup = -1;

				break;

			case 1:
				cursorY2 = 0;
				cursor = selectedIndex2;
				selectedIndex2 = savedGroup;
				needsRedraw2 = true;
				clearRequested = true;
				break;

			}
			break;
		case 11:
			isSaving = !isSaving;
			break;

		}
		// Each action is consumed once, whether or not any case handled it.
		pendingAction = -1;
	}

	public static final void drawIntroScreen(Graphics g2, int block)
	{

		if (needsInit || needsRedraw2)
		{
			g2.setColor(0);
			g2.fillRect(0, 0, 208, 208);

			textFont.selectPalette(1);

			textFont.drawHighlightedText(
					g2,
					((new StringBuffer()).append(labels[29]
							.toUpperCase()).append(" ").append(
									labels[30].toUpperCase()))
									.toString(), "", 0, 0, 198,
									true, 0, 188, false, false, 4);
			textFont.drawText(g2, labels[61].toUpperCase(), 3, 188);
			textFont.drawText(g2, labels[62]
					.toUpperCase(),
					205 - textFont
					.getStringWidth(labels[62]
							.toUpperCase()), 188);

			needsInit = false;
			needsRedraw2 = false;
		}

	}

	public static final void clearPendingKey()
	{
		// 19 goes back to screen 8 and 18 ends the program. Any other action is simply dropped.
		if (pendingAction == 19)
		{
			needsInit = true;
			nextScreen = 8;
		}
		else
			if (pendingAction == 18)
			{
				finished = true;
			}
		pendingAction = -1;
	}

	public static final void drawLevelItems(Graphics g)
	{
		int y;
		int x = 0;
		y = 0;

		drawSprite(g, null, 0, 0, 0, false);
		textFont.selectPalette(0);
		textFont.drawText(g, labels[44 + lastKey]
				.toUpperCase(), 104 - textFont.getStringWidth(labels[44 + lastKey]
						.toUpperCase()) / 2, 50);
		for (int i = 0; i < 3; i++)
		{
			if (i == cursor)
				arrowSprite.drawCellAt(g, 67, 39, 80 + i * 26, 0, 0, 0);

			// Options that processActionInput treats as locked are drawn with labels[68] instead
			// of their own label.
			if (lastKey > dialogSizes[0] + (dialogSizes[1]) - 1
					&& i + 1 > inventory[lastKey] && i != 0)
				textFont.drawTextAligned(g, labels[68]
						.toUpperCase(), 104, 80 + i * 26 + 3,
						17);
			else
				textFont.drawTextAligned(g, labels[56 + i]
						.toUpperCase(), 104, 80 + i * 26 + 3,
						17);

		}
		drawPageIcons(g, 0, 1);
	}

	public static final void drawDifficultyScreen(Graphics g, boolean detailed)
	{

		if (needsInit)
		{
			cursor = 0;
			needsRedraw2 = true;
			
				loadLevel(11);
			textFont.selectPalette(0);
			g.setClip(0, 0, 208, 208);
			drawLevelItems(g);
			needsInit = false;
		}

		if (needsRedraw2)
		{
			g.setClip(0, 0, 208, 208);
			drawLevelItems(g);
			textFont.selectPalette(0);
			needsRedraw2 = false;
			g.setClip(0, 0, 208, 208);

			textFont.selectPalette(1);
			if (lastKey > dialogSizes[0] + dialogSizes[1] - 1
					&& cursor + 1 > inventory[lastKey] && cursor != 0)
				textFont.drawTextAligned(g, labels[68]
						.toUpperCase(), 104, 80 + cursor * 26 + 3,
						17);
			else
				textFont.drawTextAligned(g, labels[56 + cursor]
						.toUpperCase(), 104, 80 + cursor * 26 + 3,
						17);

		}

	}

	public static final void processActionInput()
	{

		if (pendingAction > 0)
			needsRedraw2 = true;

		switch (pendingAction)
		{
		case 3:
		case 13:
			// Entries past the first two groups are gated by their inventory value: 1 allows only
			// option 0, 2 allows options 0 and 1, and 3 allows all three. While isSaving is set
			// these checks are skipped.
			if ((lastKey > dialogSizes[0] + (dialogSizes[1]) - 1)
					&& !isSaving)
			{
				// With only option 0 open, the cursor stays put and track 3 plays instead of the
				// move sound.
				if ((cursor == 0) && (inventory[lastKey] < 2))
				{
					if (!isTrackPlaying(0))
						playTrack(3);
					break;
				}
				cursor--;
				if (cursor < 0)
					cursor = 2;

				if ((inventory[lastKey] == 2) && (cursor == 2))
					cursor = 1;

				if (!isTrackPlaying(0))
					playTrack(1);

				break;
			}
			else
				cursor--;

			if (cursor < 0)
				cursor = 2;

			if (!isTrackPlaying(0))
				playTrack(1);

			needsRedraw2 = true;
			break;
		case 9:
		case 14:
			if (lastKey > dialogSizes[0] + (dialogSizes[1]) - 1
					&& !isSaving)
			{
				if ((cursor == 0) && (inventory[lastKey] < 2))
				{
					if (!isTrackPlaying(0))
						playTrack(3);
					break;
				}
				else
					if (cursor == 1 && inventory[lastKey] < 3)
					{
						cursor++;
						if (inventory[lastKey] == 2 && cursor > 1)
							cursor = 0;

						if (!isTrackPlaying(0))
							playTrack(1);

						break;
					}

			}

			cursor++;
			if (cursor > 2)
				cursor = 0;

			if (!isTrackPlaying(0))
				playTrack(1);

			needsRedraw2 = true;
			break;
		case 6:
		case 17:
		case 18:
			if (lastKey > dialogSizes[0] + (dialogSizes[1]) - 1
					&& !isSaving)
			{
				// Confirming a locked option does nothing and leaves the screen as it is.
				if ((cursor == 1 && inventory[lastKey] < 2)
						|| (cursor == 2 && inventory[lastKey] < 3))
					break;

			}
			scoreDisplay = 0;
			cellSize2 = 0;
			cellOffsetX = 0;
			savedGroup = -1;

			needsInit = true;
			if (!isTrackPlaying(0))
				playTrack(2);

			fastMode = false;
			backdrop = null;
			difficulty2 = (byte) cursor;
			nextScreen = 30;
			break;
		case 19:

			needsInit = true;
			textFont.selectPalette(0);
			nextScreen = 9;

			break;

		}
		pendingAction = -1;
	}

	private static void replaceMarker(String marker, String property)
	{
		int i;

		if ((i = codeText.indexOf(marker)) == -1)
			return;

		if (textBuffer == null)
			textBuffer = new StringBuffer();

		if (textBuffer.length() > 0)
			textBuffer.delete(0, textBuffer.length());

		textBuffer.append(codeText);
		// Exactly one character is removed, so the marker must be a single character, and only its
		// first occurrence is replaced.
		textBuffer.delete(i, i + 1);
		textBuffer.insert(i, property);
		codeText = textBuffer.toString();
	}

	public static final void drawCursor(Graphics g2)
	{
		Sprite s = backdrop;
		Sprite actSprite = arrowSprite;
		int frame = 3;
		int frames = 1;

		if (inSubmenu)
		{
			s = null;
			actSprite = spriteSheet;

			frame = firstChar;

			frames = frameB;
		}

		g2.setClip(72, 170, 11, 11);
		drawSprite(g2, s, 0, 0, 0, true);
		actSprite.drawAndAdvance(frames, g2, 74, 170, true);

		g2.setClip(121, 170, 11, 11);
		drawSprite(g2, s, 0, 0, 0, true);
		actSprite.drawAndAdvance(frame, g2, 123, 170, true);
	}

	public static final void drawMark(Graphics g, int v2)
	{

		g.setClip(0, 0, 208, 208);
		if (inSubmenu)
			drawSprite(g, null, 0, 0, 0, true);
		else
			drawSprite(g, backdrop, 0, 0, 0, false);

		if (codeText != null)
		{
			cursorSprite
			.drawTextRange(g, codeText.toUpperCase(),
					charBuffer, 104, 29, pageStarts[currentPage - 1], pageStarts[currentPage]
					- pageStarts[currentPage - 1], 20, 17);
			cursorSprite.drawTextAligned(g, (new StringBuffer()).append(
					"").append(currentPage).append(" / ").append(
							maxIndex).toString(), 104, 172, 17);
		}

		drawPageIcons(g, -1, 1);
	}

	public static final void drawFlag(Graphics g, int block)
	{

		if (needsInit)
		{
			drawnFromOffscreen = false;

			if (block == 31)
				codeText = labels[15];
			else
			{
				codeText = labels[16];
				// The version, with a leading space, replaces the '^' marker in the text.
				replaceMarker("^", " " + ((MIDlet)GloftENTR._this).getAppProperty("MIDlet-Version"));
			}

			if (cursorSprite == null)
				loadScreen(6, true);

			cursorSprite.lineSpacing += 5;

			charBuffer = cursorSprite.wrapText(codeText.toUpperCase(), 150, 180);
			gridWidth = charBuffer[0];

			pageStarts[0] = 0;
			int i = 1;
			int pageSize;
			int newStart;
			final int MAX_CHARS = 10;

			// Builds pageStarts, where each entry is the first wrapped entry of charBuffer on a
			// page and a page spans at most MAX_CHARS entries. A page ends early only where the
			// entry after the break starts, past any newlines, with '~'; otherwise it ends at the
			// full size. With 25 entries and no '~', pages start at 0, 10 and 20, pageStarts[3] is
			// 25 and maxIndex is 3.
			do
			{
				pageSize = pageStarts[i - 1] + MAX_CHARS;
				if (pageSize >= gridWidth)
					break;

				newStart = pageSize - 1;
				for (; newStart > pageStarts[i - 1]; newStart--)
				{
					int i2 = charBuffer[2 * (newStart - 1) + 1];
					char newPageChar = charBuffer[2 * newStart + 1];

					for (; i2 < newPageChar && codeText.charAt(i2) == '\n'; i2++);

					if (i2 < newPageChar)
						break;
				}

				for (; newStart > pageStarts[i - 1]; newStart--)
				{

					if (codeText.charAt(charBuffer[2 * (newStart - 1) + 1] - 1) == 32)
						continue;

					break;
				}

				if (newStart > pageStarts[i - 1])
				{
					int i3 = charBuffer[2 * (newStart - 1) + 1];
					char newPageChar1 = charBuffer[2 * newStart + 1];

					for (; i3 < newPageChar1 && codeText.charAt(i3) == '\n'; i3++)
						;

					if (i3 < newPageChar1 && codeText.charAt(i3) == 126)
						newStart = newStart;
					else
						newStart = pageSize;
				}
				else
					newStart = pageSize;

				pageStarts[i] = newStart;

				i++;
			} while (true);

			pageStarts[i] = gridWidth;
			maxIndex = i;

			currentPage = 1;
			scrollOffset = 0;

			needsInit = false;
			needsRedraw2 = true;
		}

		switch (pendingAction)
		{
		case 5:
		case 15:

			currentPage--;
			// Pages are numbered from 1, and drawMark reads pageStarts[currentPage - 1], so
			// currentPage must stay within 1..maxIndex. Both directions wrap.
			if (currentPage == 0)
				currentPage = maxIndex;
			needsRedraw2 = true;
			break;

		case 16:
		case 7:

			currentPage++;
			if (currentPage > maxIndex)
				currentPage = 1;
			needsRedraw2 = true;
			break;
		case 19:
			drawnFromOffscreen = true;
			unloadScreen(6);

			charBuffer = null;
			codeText = null;

			if (inSubmenu)
			{
				inSubmenu = false;
				needsRedraw2 = true;
			}
			else
			{
				nextScreen = 8;
				needsInit = true;

				lastKey = 1;
				cursor = 1;
			}
			break;

		}

		pendingAction = -1;

		if (codeText != null)
		{
			if (needsRedraw2)
			{
				drawMark(g, 31);
				needsRedraw2 = false;
			}
			drawCursor(g);
		}
	}

	public static final void drawPageIcons(Graphics g, int leftIcon, int rightIcon)
	{
		int top = 0;
		// An icon index of -1 means no icon. The height comes from the right icon when there is
		// one.
		if (rightIcon > -1)
			top = hudPanel.getGlyphBaseline(rightIcon);
		else if (leftIcon > -1)
			top = hudPanel.getGlyphBaseline(leftIcon);

		// The full screen clip is needed to draw in the bottom corners. The caller's clip is saved
		// here and restored at the end.
		int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();

		g.setClip(0, 0, 208, 208);
		if (rightIcon > -1)
			hudPanel.drawCellAt(g, rightIcon, 208 - hudPanel.getGlyphAdvance(rightIcon), 208 - top, 0, 0, 0);

		if (leftIcon > -1)
			hudPanel.drawCellAt(g, leftIcon, 0, 208 - top, 0, 0, 0);

		g.setClip(x, y, w, h);
	}

	public static final void playTrack(int i)
	{
		if (!isMusicLoop)
			return ;
		if (isTrackPlaying(i))
			return ;
		// Tracks 4 and 5 may replace any track, but no other track may interrupt them while they
		// play.
		if (i == 4 || i == 5)
		{

		}
		else
			if (isTrackPlaying(4) || isTrackPlaying(5))
				return ;

		// The range matches the 24 streams built by loadTrackStreams.
		if (i < 0 || i >= 24)
			return ;
		try
		{
			if (i != currentTrack)
			{
				stopTrack();

				// A new player is built only when the track changes. The stream is rewound first
				// because the previous player read it to the end.
				slotStreams[i].reset();
				musicPlayer = Manager.createPlayer(slotStreams[i], "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
			}
			musicPlayer.start();
			// Set only after start succeeds. When creation fails, stopTrack has already left
			// currentTrack at -1, so the next call tries again.
			currentTrack = i;
		}
		catch (Exception exception)
		{
			return ;
		}
	}

	private static boolean isTrackPlaying(int i)
	{
		if (i == -1)
		{
			// 400 is Player.STARTED. Passing -1 asks whether any track is playing.
			if (musicPlayer != null && musicPlayer.getState() == 400)
				return true;
		}
		else
			if ((musicPlayer != null) && (currentTrack == i) && (musicPlayer.getState() == 400))
				return true;
		return false;
	}

	public static final void stopTrack()
	{
		if (musicPlayer != null)
		{
			try
			{
				musicPlayer.close();
			}
			catch (Exception exception)
			{
			}
			musicPlayer = null;
		}
		currentTrack = -1;
	}

	private static byte[] loadTrackStreams(int i)
	{
		loadResource("/s");

		// All 24 slots are copied from the resource loaded from /s before releaseImages runs.
		for (i = 0; i < 24; i++)
			slotStreams[i] = new ByteArrayInputStream(getEntryData(i));

		releaseImages();

		return null;
	}

	public final void playerUpdate(Player player, String s, Object obj)
	{
	}

	public static final void resetGameData()
	{
		for (int i = 0; i < inventory.length; i++)
		{
			// Entries past the first two groups start at 1, which leaves only their first option
			// open. All other entries start at 0.
			if (i > dialogSizes[0] + (dialogSizes[1]) - 1)
				inventory[i] = 1;
			else
				inventory[i] = 0;
		}

		for (int i = 0; i < highScores.length; i++)
			highScores[i] = 0;

		for (int i = 0; i < cellData.length; i++)
		{
			for (int j = 0; j < cellData[i].length; j++)
				cellData[i][j] = 0;
		}

		for (int i = 0; i < isoData.length; i++)
		{
			for (int j = 0; j < isoData[i].length; j++)
				isoData[i][j] = 0;
		}

		for (int i = 0; i < isoData.length; i++)
		{
			for (int j = 0; j < isoData[i].length; j++)
				isoData[i][j] = 0;
		}

		for (int i = 0; i < keyBuffer.length; i++)
			keyBuffer[i] = 0;

		bonusCount = 0;
		bestTime = 0;
		cardWidth = 0;
		bestScore = 0;

		bonusReady = true;

		hardMode = 0;
		finalScore = 0;
		bonusMode = 0;
		bonusTier = 0;
	}

	public static final boolean loadGame(boolean isNew)
	{

		return openOrCreateStore(isNew, false);
	}

	public static final boolean openOrCreateStore(boolean isNew, boolean isLoad)
	{
		int i;

		try
		{
			// Returns true only when the store "etc" already exists. When it is missing, false is
			// returned even if isNew created it.
			recordStore = RecordStore.openRecordStore("etc", false);

		}
		catch (RecordStoreException e)
		{

			if (isNew)
			{
				try
				{
					recordStore = RecordStore.openRecordStore("etc", true);
				}
				catch (RecordStoreException exception) {
				}

				if (saveData == null)
					saveData = new byte[6];

				saveData[0] = 1;
				saveSlot = 0;
				hardMode = 0;
				finalScore = 0;
				bonusMode = 0;

				if (inventory == null) inventory = new int[12];
				for (i = 0; i < 12; i++)
				{
					if (i > dialogSizes[0] + (dialogSizes[1]) - 1)
						inventory[i] = 1;
					else
						inventory[i] = 0;
				}
				if (highScores == null) highScores = new int[5];

				try
				{
					// A new store numbers its records from 1, so these four empty records take IDs
					// 1 to 4. writeSlot and saveIfRequested (saveSlot + 2) then overwrite them
					// with setRecord.
					for (i = 0; i < 4; i++)
						recordStore.addRecord(null, 0, 0);

					writeSlot(1, saveData);
					saveGame(saveSlot);
				}
				catch (RecordStoreException recordStoreException) {
				}
			}
			return false;

		}
		finally
		{
			// Runs on every path, so the store is never left open after this check.
			closeRecordStore();

		}
		return true;
	}

	public static final boolean openRecordStore(boolean asWrite)
	{
		try
		{
			recordStore = RecordStore.openRecordStore("etc", asWrite);
			return true;
		}
		catch (RecordStoreException e)
		{
			return false;
		}
	}

	public static final void closeRecordStore()
	{
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (RecordStoreNotOpenException e)
			{
			}
			catch (RecordStoreException e)
			{
			}
			recordStore = null;
		}
	}

	public static final void saveIfRequested()
	{
		if (isAudioOn)
		{
			writeRecord(saveSlot + 2, levelData);
		}
	}

	public static final void writeRecord(int slotIndex, byte[] src)
	{

		// Opened without create, so writing fails quietly when the store was never made.
		if (openRecordStore(false))
		{
			try
			{

				// The checksum is written into src itself before storing, so the caller's array
				// holds it afterwards.
				writeChecksum(src);

				recordStore.setRecord(slotIndex, src, 0, src.length);
			}
			catch (InvalidRecordIDException e)
			{
				return;
			}
			catch (RecordStoreNotOpenException e)
			{
				return;
			}
			catch (RecordStoreException e)
			{
				closeRecordStore();
			}
		}
	}

	// levelTable holds one triple per group: first index, stride, block size
	public static final int computeLevelOffset(int cellCol, int difficultyIndex)
	{
		// The offset is the summed block sizes of all earlier groups plus (cellCol - first index
		// of this group) * stride. With block size 10 for group 0, and first index 5 and stride 2
		// for group 1, cellCol 8 in group 1 gives 10 + 3 * 2 = 16. cellCol below the group's first
		// index gives a negative row.
		int total = 0;
		int cellRow = cellCol - levelTable[difficultyIndex * 3 + 0];
		for (int k = 0; k < difficultyIndex; k++)
			total += levelTable[k * 3 + 2];
		int result = total;
		result += cellRow * levelTable[difficultyIndex * 3 + 1];
		return result;
	}
}
