import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    public static boolean drawnFromOffscreen;
    public static Image image;
    public static Random random = new Random();
    public static int pendingAction = -1;
    public static int currentNav;
    public static int counter;
    public static int keyStateSpeed;
    public static int menuLevel;
    public static int keyStateSpeedValue;
    public static int originalKeyState = -1;
    public static int cachedState;
    public static long keyTime;
    public static long curTime;
    public static long deltaTime;
    public static boolean menuShown;
    public static boolean readyFlag;
    public static boolean needsRedraw2;
    public static boolean activeFlag;
    public static boolean paused2;
    public static boolean gameReady;
    public static byte difficulty;
    public static boolean answerShown;
    public static boolean answerLocked;
    public static int animCount;
    public static boolean needsInit;
    public static boolean toggleFlag;
    public static int nextScreen;
    public static Sprite mainSprite;
    public static Sprite menuTextFont;
    private static Sprite actSprite;
    public static Sprite arrowSprite;
    private static Sprite extraSprite;
    private static Sprite modeSprite;
    private static Sprite hudSprite;
    private static Sprite iconSprite;
    private static Sprite levelSprite;
    public static Sprite sprite;
    public static Sprite backgroundSprite;
    public static Sprite bgImageSprite;
    private static Sprite screenBackground;
    private static Sprite overlaySprite;
    private static Sprite sprite1;
    private static Sprite effectSprite;
    public static int[][] grid;
    public static int slotCount;
    public static int lastState;
    public static int lastKey;
    public static boolean boardDirty;
    public static int clueStart;
    public static String currentLine;
    public static int loadCounter;
    public static int loadingStep;
    public static boolean exitRequested;
    public static int loadPhase;
    public static int optionIndex;
    public static InputStream resourceStream;
    public static int stateValue;
    public static int selectedIndex;
    public static String[] labels;
    public static String[] lines;
    public static final int[] easyLineCounts;
    public static final int[] normalLineCounts;
    public static final int[] hardLineCounts;
    public static int[] lineOffsets;
    public static int helpPage;
    public static boolean resumeFlag;
    public static final int[] dialogSizes;
    public static Sprite speakerSprite;
    private static byte clearCmd;
    private static byte dialogUnitTypeMonster;
    private static int lockCount;
    private static byte behaviourCaseValue;
    private static boolean endingShown;
    public static boolean trayOpened;
    private static StringBuffer commandBuffer;
    public static final int conversationCount;
    public static int chosenLetter;
    // marks which conversations have already been used
    public static int[] easyCells;
    public static int currCount;
    public static boolean bonusFlag;
    public static int boardCol;
    public static boolean isGgPlayback;
    public static int volumeLevel;
    public static boolean gameWon;
    public static byte[] saveData;
    public static boolean dialogPending;
    public static int dialogStep;
    public static boolean isOverlayVisible;
    public static boolean screenStopped;
    public static boolean isReady;

    public static final void restoreState() {
        // lockCount is the jump target parsed from the header, counted from clueStart.
        lastKey = lockCount;
        currentLine = lines[clueStart + lastKey];
        // answerShown makes handleKeyAction drop every key until it is cleared.
        answerShown = true;
        answerLocked = paused2 = false;
        needsRedraw2 = boardDirty = true;
        selectedIndex = 1;
        cachedState = pendingAction = -1;
    }

    public static final void showConversationLine(int index) {
        // Choice lines follow the current line directly, so choice 0 is one line past lastKey.
        currentLine = lines[clueStart + lastKey + 1 + index];
        // Text after '^' is the line's header, parsed out of commandBuffer right after.
        setDialogText(currentLine.substring(currentLine.indexOf("^") + 1, currentLine.length()));
        parseSaveData(commandBuffer.toString().trim());
    }

    public static final void startConversation(boolean targetIsPerson) {
        selectedIndex = 1;
        answerLocked = false;
        boardDirty = true;
        endingShown = false;
        needsRedraw2 = true;
        cachedState = -1;
        deltaTime = 0L;
        keyTime = System.currentTimeMillis();
        // With false, lastState is kept and the same conversation restarts from its first line.
        if (targetIsPerson) {
            // pick a conversation that has not been used yet
            lastState = Math.abs(random.nextInt() % slotCount);
            // Loops until it hits an unused slot, so at least one flag in easyCells must be clear;
            // the confirm handler checks isAllSet first, and loading clears all flags before the
            // first call.
            while (isFlagSet(easyCells, lastState)) {
                lastState = Math.abs(random.nextInt() % slotCount);
            }
            currCount++;
            setFlag(easyCells, lastState);
            speakerSprite = sprite;
            // Values 51..99 pick sprite1, 49 out of 100.
            if (Math.abs(random.nextInt() % 100) > 50) {
                speakerSprite = sprite1;
            }
        }
        // Line lineOffsets[lastState] is skipped; the conversation's first line is the one after
        // it.
        clueStart = lineOffsets[lastState] + 1;
        String s = lines[clueStart];
        String s1 = s.substring(s.indexOf("^") + 1, s.length());
        setDialogText(s1);
        parseSaveData(commandBuffer.toString().trim());
        // Only the text up to and including '^' is kept for display; the header after it is
        // already parsed.
        currentLine = s.substring(0, s.indexOf("^") + 1);
    }

    public static final void handleKeyAction(int wigetCount, int displayType, int textAlign) {
        // Keys are dropped during init, while an answer is shown, before loading finishes, or
        // while a choice line has not yet reached its last widget (action 19 still passes). Every
        // path resets pendingAction to -1.
        if (needsInit || answerShown || (cachedState < wigetCount - 1 && clearCmd != 0 && pendingAction != 19) || !gameReady || pendingAction < 1) {
            pendingAction = -1;
            return;
        }
        switch (pendingAction) {
            default:
                break;

            case 3:
            case 13:
                // Choice movement is off once the answer is locked, and on lines without choices.
                if (answerLocked || clearCmd == 0) {
                    break;
                }
                // Wraps around; with wigetCount 3, moving up from 0 selects 2.
                if (--selectedIndex == -1) {
                    selectedIndex = wigetCount - 1;
                }
                needsRedraw2 = true;
                break;

            case 6:
            case 17:
            case 18:
                if (endingShown) {
                    // After the final screen is reached, further confirms are ignored.
                    if (trayOpened) {
                        pendingAction = -1;
                        return;
                    }
                    if (behaviourCaseValue == 1) {
                        playTrack(23);
                        if (isAllSet(easyCells)) {
                            trayOpened = true;
                            enterScreen(16);
                            needsRedraw2 = true;
                        } else {
                            startConversation(true);
                        }
                    } else if (behaviourCaseValue == 2) {
                        if (dialogStep != 13) {
                            playTrack(22);
                            enterScreen(13);
                            needsRedraw2 = true;
                        } else if (dialogStep == 13) {
                            // chosenLetter starts at 2 and drops by one at each behaviour-2
                            // ending, so it reads 1 and then 0 (replay the same conversation)
                            // before -1 ends the level.
                            if (chosenLetter > -1) {
                                dialogStep = -1;
                                dialogPending = false;
                                startConversation(false);
                                needsRedraw2 = true;
                            } else {
                                realreleaseImages();
                                unloadLevel(true);
                            }
                        }
                    }
                    pendingAction = -1;
                    return;
                }
                // Confirm has two stages: this press locks the answer and either jumps (behaviour
                // 0) or sets endingShown, and the next confirm acts on the behaviour in the branch
                // above.
                paused2 = true;
                answerLocked = true;
                if (answerLocked) {
                    if (behaviourCaseValue == 0) {
                        if (dialogUnitTypeMonster == 0) {
                            restoreState();
                        } else {
                            showConversationLine(selectedIndex);
                            restoreState();
                        }
                    } else {
                        if (behaviourCaseValue == 1) {
                        } else if (behaviourCaseValue == 2) {
                            chosenLetter--;
                        }
                        needsRedraw2 = true;
                        endingShown = true;
                    }
                    pendingAction = -1;
                    return;
                }
                break;

            case 9:
            case 14:
                if (answerLocked || clearCmd == 0) {
                    break;
                }
                if (++selectedIndex == wigetCount) {
                    selectedIndex = 0;
                }
                needsRedraw2 = true;
                break;

            case 19:
                if (!trayOpened) {
                    startLevel(true, displayType, textAlign);
                    break;
                }
                trayOpened = false;
                realreleaseImages();
                unloadLevel(true);
                break;
        }
        boardDirty = true;
        pendingAction = -1;
    }

    // line header: two-digit line type, one-digit choice count, jump target and behaviour
    public static final void parseSaveData(String data) {
        // Only 6- or 7-character headers set lockCount and behaviourCaseValue; any other length
        // keeps their previous values. For example "012052" is type 1, two choices, jump 5,
        // behaviour 2. A header shorter than 3 characters or one with a non-digit throws.
        dialogUnitTypeMonster = (byte) Integer.parseInt(data.substring(0, 2));
        clearCmd = (byte) Integer.parseInt(data.substring(2, 3));
        if (data.length() == 6) {
            lockCount = Integer.parseInt(data.substring(3, 5));
            behaviourCaseValue = (byte) Integer.parseInt(data.substring(5, 6));
            return;
        }
        if (data.length() == 7) {
            lockCount = Integer.parseInt(data.substring(3, 6));
            behaviourCaseValue = (byte) Integer.parseInt(data.substring(6, 7));
        }
    }

    /**
     * One step per call, so loading is spread over several frames. Only stage 16 advances past
     * phase 40, in the order 30, 40, 50, 60, 69, 80. Other phases do nothing.
     */
    public static final void advanceLoading(int stage) {

        if (loadPhase == 30) {
            trayOpened = false;
            resumeFlag = false;
            loadPhase = 40;
        } else if (loadPhase >= 40 && loadPhase < 70) {
            if (stage == 16) {
                if (loadPhase == 40) {
                    if (backgroundSprite == null) {
                        backgroundSprite = loadSprite("/gamebg1", 1);
                    }
                    loadPhase = 50;
                } else if (loadPhase == 50) {
                    slotCount = conversationCount;
                    currCount = 0;
                    for (int k = 0; k < easyCells.length; k++) {
                        easyCells[k] = 0;
                    }

                    // Only difficulties 0 to 2 load a table.
                    switch (difficulty) {
                        case 0:
                            lineOffsets = easyLineCounts;
                            lines = readStringTable("/EasyConversation0");
                            break;

                        case 1:
                            lineOffsets = normalLineCounts;
                            lines = readStringTable("/NormalConversation0");
                            break;

                        case 2:
                            lineOffsets = hardLineCounts;
                            lines = readStringTable("/HardConversation0");
                            break;

                        default:
                            break;
                    }
                    // The tiles below are cut from this package, and releaseImages only runs after
                    // all three have been created.
                    readResource("/act1", new byte[]{1, 0, 2});
                    sprite = createTiles(1, 0, false);
                    loadPhase = 60;
                } else if (loadPhase == 60) {
                    sprite1 = createTiles(2, 0, false);
                    actSprite = createTiles(0, 0, false);
                    releaseImages();
                    loadPhase = 69;
                } else if (loadPhase == 69) {
                    // handleKeyAction ignores input until this is set.
                    gameReady = true;
                    chosenLetter = 2;
                    startConversation(true);
                    loadPhase = 80;
                }
            }
        }
    }

    public static final void unloadLevel(boolean flag) {
        realreleaseImages();
        levelSprite = null;
        sprite = null;
        sprite1 = null;
        actSprite = null;
        speakerSprite = null;
        // needsInit makes drawHeader rebuild the menu on its next call. Clearing bonusFlag makes
        // it restart the menu track.
        needsInit = true;
        bgImageSprite = null;
        dialogUnitTypeMonster = 0;
        grid = null;
        lines = null;
        modeSprite = null;
        unloadScreen(2);
        unloadScreen(5);
        if (flag) {
            System.gc();
            Thread.yield();
        }
        bonusFlag = false;
        setScreen(9);
    }

    private static void setDialogText(String txt) {
        commandBuffer.delete(0, commandBuffer.length());
        commandBuffer.append(txt);
    }

    public static final void loadMenuAssets()
    {
        if (bgImageSprite == null)
        {
            bgImageSprite = loadBackground(2);
        }
        if (arrowSprite == null)
        {
            loadPackage("/menu", 0);
            arrowSprite = createTiles(0, 0, false);
            releaseImages();
        }
        if (menuTextFont == null)
        {
            loadFont(1, true);
        }
    }

    public static final void drawBackground(Graphics g,boolean drawAll)
    {
		if (drawAll)
		{
			// The full 208x208 screen, or only the band from y 114 to 198.
			g.setClip(0,0,208,208);
		}
		else
		{
			g.setClip(0,114,208,85);
		}
		drawSprite(g, null, 0, 0, 0, false);
		drawCountMenu(g,false);
		drawOptionsMenu(g,false);
		drawHelpMenu(g,false);
    	drawBorder(g,false);
		g.setClip(0,0,208,208);
        drawPageIcons(g, 0, -1);
	}

	public static final void drawCountMenu(Graphics g,boolean highlighted)
	{
		int liv_yes = 12;
		int currentMenu = -1;

		if (highlighted)
		{
			liv_yes = 37;
			currentMenu = 4;
			menuTextFont.selectPalette(1);
		}

		// The clip height comes from the row's background glyph, 12 normally and 37 when
		// highlighted. Palette 1 stays selected afterwards, so callers select palette 0 before
		// drawing plain rows.
		g.setClip(39,43,130,arrowSprite.getGlyphBaseline(liv_yes));
		drawSprite(g,null,0,0,0,false);

		if (liv_yes==37)
		{
			arrowSprite.drawCellAt(g,liv_yes,39,43,0,0,0);
		}

		if (currentMenu!=-1)
		{
			arrowSprite.drawAndAdvance(currentMenu,g,39,43,true);
		}

		// percentage value drawn digit by digit
		arrowSprite.drawCellAt(g,53-volumeLevel/10,106,39,0,0,0);
		// Digits are glyphs 54+d, right-aligned: each one is shifted by its width difference from
		// glyph 54. For volume 45, glyph 58 is drawn at 114 + adv(54) - adv(58) and glyph 59 at
		// 123. Values outside 0..100 give wrong glyph indexes.
		if (volumeLevel==0)
		{
			arrowSprite.drawCellAt(g,77,123,58,0,0,0);
		}
		else if (volumeLevel==100)
		{
			arrowSprite.drawCellAt(g,55,105+arrowSprite.getGlyphAdvance(54)-arrowSprite.getGlyphAdvance(55),58,0,0,0);
			arrowSprite.drawCellAt(g,54,114,58,0,0,0);
			arrowSprite.drawCellAt(g,54,123,58,0,0,0);
		}
		else
		{
			if (volumeLevel>=10)
			{
				arrowSprite.drawCellAt(g,54+volumeLevel/10,114+arrowSprite.getGlyphAdvance(54)-arrowSprite.getGlyphAdvance(54+volumeLevel/10),58,0,0,0);
			}
			arrowSprite.drawCellAt(g,54+volumeLevel%10,123,58,0,0,0);
		}
		arrowSprite.drawCellAt(g,64,132,58,0,0,0);
		menuTextFont.drawTextAligned(g,labels[1].toUpperCase(),73,50,17);
	}

	public static final void drawOptionsMenu(Graphics g,boolean highlighted)
	{
		int liv_yes = 12;
		int currentMenu = -1;

		if (highlighted)
		{
			liv_yes = 37;
			currentMenu = 4;
			menuTextFont.selectPalette(1);
		}

		g.setClip(39,70,130,arrowSprite.getGlyphBaseline(liv_yes));
		drawSprite(g,null,0,0,0,false);

		if (liv_yes==37)
		{
			arrowSprite.drawCellAt(g,liv_yes,39,70,0,0,0);
		}
		if (currentMenu!=-1)
		{
			arrowSprite.drawAndAdvance(currentMenu,g,39,70,true);
		}
		arrowSprite.drawAndAdvance(7,g,39,65,true);
		menuTextFont.drawTextAligned(g,labels[2],122,77,17);
	}

	public static final void drawHelpMenu(Graphics g,boolean highlighted)
	{
		int liv_yes = 12;
		int currentMenu = -1;

		if (highlighted)
		{
			liv_yes = 37;
			currentMenu = 4;
			menuTextFont.selectPalette(1);
		}

		g.setClip(39,94,130,arrowSprite.getGlyphBaseline(liv_yes));
		drawSprite(g,null,0,0,0,false);

		if (liv_yes==37)
		{
			arrowSprite.drawCellAt(g,liv_yes,39,94,0,0,0);
		}

		if (currentMenu!=-1)
		{
			arrowSprite.drawAndAdvance(currentMenu,g,39,94,true);
		}
        menuTextFont.drawTextAligned(g,labels[3], 104, 101,17);
	}

    public static final void drawTitleText(Graphics g,int liv_m)
    {
		menuTextFont.selectPalette(1);
		g.setClip(39,119+10,169,46);
        menuTextFont.drawTextAligned(g,labels[182] ,103, liv_m+3,17 );
        // blinking marker until the entry has been opened once
        if (saveData[4]==0&&animCount%10<5)
        arrowSprite.drawCellAt(g,76,167,liv_m+3,0,0,0);
    }

	public static final void drawBorder(Graphics g,boolean highlighted)
    {
		g.setClip(39,119+10,169,46);
		drawSprite(g,null, 0, 0, 0, false);
		int m_OfsCursor = 0,liv_m = 0;

		// Three rows are visible and m_OfsCursor is the first entry shown. Entries 0 to 2 are
		// drawn elsewhere, so up to nav 4 the window stays at 3. After that it keeps the selection
		// in the middle, clamped so the last entry (8 with promos, 7 without) fills the bottom
		// row.
		if (currentNav<=3) {
			m_OfsCursor = 3;
		} else if (currentNav==8&&SKGotoActivity.hasPromos) {
			m_OfsCursor = 6;
		} else if (currentNav==7&&!SKGotoActivity.hasPromos) {
			m_OfsCursor = 5;
		} else{
			m_OfsCursor = currentNav-1;
		}

    	for(int i=0;i<3;i++)
    	{
    		menuTextFont.selectPalette(0);
    		liv_m = 119+10+i*15;

    		if (m_OfsCursor+i==currentNav)
    		{
    			arrowSprite.drawCellAt(g,67,39,liv_m,0,0,0);
    			menuTextFont.selectPalette(1);
    		}
    		String newTitle;
    		if (SKGotoActivity.hasPromos) {
    			newTitle = labels[m_OfsCursor+i];
    			// With promos, labels are indexed one lower, so the sound toggle is row 6 here and
    			// row 5 in the branch below.
    			if (m_OfsCursor+i-1==5){
    				newTitle = newTitle+" "+ (isGgPlayback?labels[9]:labels[10]);
    			}
    			// Row 0 here is entry 3, which gets the blinking marker.
    			if (currentNav<=4 && i==0) {
    				drawTitleText(g,liv_m);
    			}else {
    				g.setClip(39,119+10,169,46);
    		        menuTextFont.drawTextAligned(g,newTitle, 103, liv_m+3,17);
    			}
			} else {
				newTitle = labels[m_OfsCursor+i+1];
				if (m_OfsCursor+i==5){
					newTitle = newTitle+" "+ (isGgPlayback?labels[9]:labels[10]);
				}
				menuTextFont.drawTextAligned(g,newTitle, 103, liv_m+3,17);
			}
    	}
    }

	public static final void drawHeader(Graphics g,boolean drawAll)
    {
		boolean drawedAll = false;

		if (needsInit)
        {
			loadMenuAssets();
            loadLevel(8);

			drawnFromOffscreen = true;

			originalKeyState = -1;
			// boardCol keeps the last confirmed entry so the menu reopens on it.
			currentNav = boardCol;
			keyStateSpeed = 0;
			needsRedraw2 = true;
			isReady = true;
			menuShown = true;

			if (!bonusFlag) {
				stopTrack();
				playTrack(0);
				bonusFlag = true;
            }

			g.setColor(0xFFFFFF);
			g.fillRect(0,0,208,208);

			menuTextFont.selectPalette(0);
			drawBackground(g,true);

            drawedAll = true;

			if (isOverlayVisible)
			{
				if (gameWon)
                {
					enterScreen(5);
                }
                else
                {
					enterScreen(6);
                }
				isOverlayVisible = false;
			}

			needsInit = false;
        }

		if (!screenStopped && dialogPending)
		{
			needsRedraw2 = true;
		}

		if (needsRedraw2)
		{
			if ((!screenStopped && dialogPending) || isReady)
			{
				menuTextFont.selectPalette(0);
				if(!drawedAll)
					drawBackground(g,isReady);
				isReady = false;
			}

			menuTextFont.selectPalette(0);

			// keyStateSpeed is the entry that was just left, set before currentNav moved. It is
			// redrawn without highlight, and every index from 3 up is in the border list.
			switch (keyStateSpeed)
			{
				case 0:
					drawCountMenu(g,false);
					drawBorder(g,true);
					break;
				case 1:
					drawOptionsMenu(g,false);
					break;
				case 2:
					drawHelpMenu(g,false);
					drawBorder(g,true);
					break;
				case 3:
					drawBorder(g,true);
					break;
				default:
					break;
			}

			g.setClip(0, 0, 208, 208);

        }
		g.setClip(0, 0, 208, 208);

		switch (currentNav)
		{
			case 0:
				drawCountMenu(g,true);
				drawBorder(g,true);
				break;
			case 1:
				drawOptionsMenu(g,true);
				drawBorder(g,true);
				break;
			case 2:
				drawHelpMenu(g,true);
				drawBorder(g,true);
                break;
			case 3:
                drawBorder(g, true);
                break;
			default:
                break;
		}
		// Entries from 1 up refresh the markers above and below the list. The top one needs nav
		// above 2, and the bottom one is hidden on the last entry.
		if (currentNav>0){
			drawCredits(g);
		}
	}

	public static final void drawCredits(Graphics g)
	{
		g.setClip(94,119-2,16,12);
		drawSprite(g,bgImageSprite,0,0,0,false);
		g.setClip(94,175,16,12);
		drawSprite(g,bgImageSprite,0,0,0,false);

		g.setClip(0, 0, 208, 208);
		if (currentNav>2){
			arrowSprite.drawAndAdvance(0,g,97,119,true);
			if (currentNav<(SKGotoActivity.hasPromos?8:7)){
				arrowSprite.drawAndAdvance(2,g,98,175,true);
			}
		}
		g.setClip(0, 0, 208, 208);
	}

	public static final void handleMenuKey()
	{
		if (pendingAction>0)
		{
			// A key while the result is shown only frees its images and is consumed.
			if ( gameWon)
			{
				gameWon=false;
				realreleaseImages();
				pendingAction=-1;
			}
			needsRedraw2=true;
		}
		switch (pendingAction)
		{
			case 3:
			case 13:
				if (currentNav>0) {
					keyStateSpeed = currentNav;
					if (keyStateSpeed>3){
						keyStateSpeed = 3;
					}
					currentNav--;
					needsRedraw2=true;
					if (!isTrackPlaying(0)) {
						playTrack(1);
					}
				}
				break;
			case 6:
			case 17:
            case 18:
				if ( !isTrackPlaying(0)&&currentNav!=0)
                {
					playTrack(2);
                }
				int selectNav = currentNav;
				boardCol = currentNav;
            	if (currentNav==3&&SKGotoActivity.hasPromos){
					saveData[4] = 1;
					writeRecord(1,saveData);
					nextScreen = 33;
					SKGotoActivity.beginScreen(labels[28],0);
            		return;
				}
            	// the extra entry shifts the following ones by one
            	if (SKGotoActivity.hasPromos&&currentNav>3){
            		selectNav--;
            	}
				if (selectNav==0){
					loadingStep = 0;
					setScreen(28);
				}else if (selectNav==1){
					originalKeyState = 0;
					needsInit = true;
					nextScreen = 9;
				}else if (selectNav==7){
					originalKeyState = 0;
					needsInit = true;
					nextScreen = 27;
				} else if (selectNav==3){
					exitRequested = true;
					loadMapAssets();
					changeState(6);
                }else if (selectNav==2){

                    needsInit=true;

                    if (screenBackground == null) {
                    	screenBackground = loadBackground(0);
                    }
                    pendingAction=-1;
                    helpPage=0;

                    nextScreen=25;

					((Canvas) GloftENTR.canvas).repaint();
                }else if (selectNav==4){
			        nextScreen=31;
			        needsInit=true;

				}else if (selectNav==6){

		        nextScreen=32;
		        needsInit=true;

				}else if (selectNav==5){
					isGgPlayback=!isGgPlayback;
					if (isGgPlayback) {
						playTrack(0);
					} else {
						stopTrack();
					}
				}
                break;
			case 9:
			case 14:
				if (currentNav<(SKGotoActivity.hasPromos?8:7)) {
					keyStateSpeed = currentNav;
					if (keyStateSpeed>3){
						keyStateSpeed = 3;
					}
					currentNav++;
					needsRedraw2=true;
					if (!isTrackPlaying(0)) {
						playTrack(1);
					}
				}
				break;
			default:
				break;
		}
		pendingAction=-1;
	}

	public static final void drawDifficultyMenu(Graphics g)
	{
		g.setClip(39,38,169,70);
		drawSprite(g, null, 0, 0, 0, false);

	    for (int m_Index=0;m_Index<3;m_Index++)
	    {
			int id = (menuLevel == 1) ? keyStateSpeedValue : currentNav;
			menuTextFont.selectPalette(0);

			if (m_Index==id)
		    {
				menuTextFont.selectPalette(1);
				arrowSprite.drawCellAt(g,67,39,50 + m_Index*15,0,0,0);
		    }
			menuTextFont.drawTextAligned(g,labels[40+m_Index],104, 50 + 3+m_Index*15,17);
	    }
	}

	public static final void drawLevelSelect(Graphics g)
	{
		int id = 0;

		menuTextFont.selectPalette(1);

        switch(dialogSizes[keyStateSpeedValue])
        {
        	case 3:
                // two cells on top, one centered below
                int cellW = arrowSprite.getGlyphAdvance(74);
                int cellH = arrowSprite.getGlyphBaseline(74);
                // pX divides the leftover width into three equal gaps, and space takes the
                // rounding remainder. With cellW 60, pX is 29, space is 30, and the third cell is
                // centred at 74.
                int pX = (208-(cellW<<1))/3;
                int space = 208-((cellW+pX)<<1);
                int maxXN = ((208-cellW)>>1);
                // The second row ends 1.5 cells above its cell's top. With cellH 40, pY is 128 and
                // maxYN is 68.
                int pY = 208-(cellH<<1);
                int maxYN = pY-cellH-(cellH>>1);

				g.setClip(pX,maxYN,208-(pX<<1),pY-maxYN+cellH);
				drawSprite(g, null, 0, 0, 0, false);
				int stage = 0;
				// stage is the first icon index of this group: the total size of all earlier
				// groups.
				for(int i=0;i<keyStateSpeedValue;i++){
					stage += dialogSizes[i];
				}
				// Glyph 74 frames the selected cell and 73 the others. Selected icons start at 13
				// and unselected ones at 25.
				arrowSprite.drawCellAt(g,currentNav==0?74:73,pX,maxYN,0,0,0);
				arrowSprite.drawCellAt(g,currentNav==0?13+stage:25+stage,pX,maxYN-4+4,0,0,0);

                arrowSprite.drawCellAt(g,currentNav==1?74:73,pX+cellW+space,maxYN,0,0,0);
				arrowSprite.drawCellAt(g,currentNav==1?13+stage+1:25+stage+1,pX+cellW+space,maxYN-4+4,0,0,0);

                arrowSprite.drawCellAt(g,currentNav==2?74:73,maxXN,pY,0,0,0);
				arrowSprite.drawCellAt(g,currentNav==2?13+stage+2:25+stage+2,maxXN,pY-4+4,0,0,0);

				return;
			default:
                // 2x2 grid
                g.setClip(26,119,161,76);
				drawSprite(g, null, 0, 0, 0, false);

				for (id=0;id<2;id++)
				{
					for (int col=0;col<2;col++)
					{
		                // Cell index is 2*row+col, compared with currentNav; columns are 80 px
		                // apart and rows 27 px.
		                int liv_x = 26+80*col, liv_y = 119 + 27*id;

						arrowSprite.drawCellAt(g,((2*id+col)==currentNav)?74:73,liv_x,liv_y+4,0,0,0);

						// The fixed starts 17 and 29 equal 13 and 25 plus four, so they match case
						// 2's formula only while dialogSizes[0] is 4.
						switch (keyStateSpeedValue)
						{
							case 0:
								if ((2*id+col)==currentNav)
								{
									arrowSprite.drawCellAt(g,13+id*2+col,liv_x,liv_y+4,0,0,0);
								} else {
								arrowSprite.drawCellAt(g,25+id*2+col,liv_x,liv_y+4,0,0,0); }
								break;
							case 1:
								if ((2*id+col)==currentNav)
								{
									arrowSprite.drawCellAt(g,17+id*2+col,liv_x,liv_y+4,0,0,0);
								} else {
								arrowSprite.drawCellAt(g,29+id*2+col,liv_x,liv_y+4,0,0,0); }
								break;
							case 2:
								if ((2*id+col)==currentNav)
								{
									arrowSprite.drawCellAt(g,13+dialogSizes[0]+dialogSizes[1]+id*2+col,liv_x,liv_y+4,0,0,0);
								} else {
								arrowSprite.drawCellAt(g,25+dialogSizes[0]+dialogSizes[1]+id*2+col,liv_x,liv_y+4,0,0,0); }
								break;
							default:
								break;
						}
					}
				}
				return;
        }
	}
}
