/*
 * Runs a full-screen MIDP canvas through splash, logo, menu, help, about, confirmation, name-entry
 * and game-play screens. The current screen is held in screenState, and subState holds the screen
 * to return to. The constructor loads images, button positions and the saved sound setting. It
 * then starts a thread whose run loop advances the timed screens, animates DartGame and updates
 * the name-entry view, while paint dispatches on screenState to drawing helpers that share the
 * soft-key and tab layout. Key events change screens directly; pointer presses select an item or
 * arm a soft key, and pointer releases replay it as a key code through keyPressed, so touch and
 * keys share one path.
 */
package unnamed;

import com.tt.j2me.main.TTAppMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
    extends GameCanvas
    implements Runnable {

    /**
     * Values for screenState; paint, run, keyPressed and the pointer handlers each switch on them.
     */
    private static final byte SCREEN_SPLASH = 0;

    private static final byte SCREEN_LOGO = 1;

    private static final byte SCREEN_MAIN_MENU = 2;

    private static final byte SCREEN_GAME_PLAY = 3;

    private static final byte SCREEN_GAME_LOST_MENU = 4;

    private static final byte SCREEN_SETTINGS_MENU = 5;

    private static final byte SCREEN_HELP = 6;

    private static final byte SCREEN_ABOUT = 7;

    /**
     * Yes/no confirmation screen that either exits the application or leaves the game, depending
     * on subState.
     */
    private static final byte SCREEN_SUB_MAIN_MENU = 8;

    private static final byte SCREEN_PAUSE_MENU = 9;

    /**
     * Reached from main-menu index 6; paint shows only the right soft key here.
     */
    private static final byte SCREEN_BACKGROUND = 10;

    private static final byte SCREEN_ENTER_NAME = 11;

    /**
     * Confirmation screen reached from main-menu index 4; its left soft key opens an external page
     * and exits.
     */
    private static final byte SCREEN_UPGRADE = 12;

    /**
     * Confirmation screen asked before a running level is restarted from the pause menu.
     */
    private static final byte SCREEN_RESTART = 13;

    /**
     * Source of application properties, and the target of exit and platformRequest calls.
     */
    private TTAppMIDlet midlet;

    /**
     * Supplies arrays of text lines by key for menus, help and about.
     */
    private TextLoader strings;

    /**
     * Created on the first Play from the main menu and reused for later plays; code that runs in
     * game play dereferences it without a null check.
     */
    private DartGame game;

    /**
     * Loaded only when the logo screen finishes, so only the screens after the main menu can draw
     * it.
     */
    private Image background;

    private Image splashImage;

    private Image logoImage;

    /**
     * Six entries, all loaded from the same button resource; drawMenuOptions indexes it by option
     * number, so a menu can have at most six options.
     */
    private Image[] buttonImages;

    private Image helpImage;

    private Image exitImage;

    private Image restartMsgImage;

    private Image mainMenuImage;

    /**
     * Pause-menu label images; entries 2 and 3 share the main menu's second and third text images,
     * and entry 4 also serves as the leave-game heading.
     */
    private Image[] menuLabelImages;

    private Image titleImage;

    private Image fontImage;

    private Image[] buttonHighlightImages;

    private Image title1Image;

    private Image tabImage;

    private Image proceedImage;

    private Image title2Image;

    private Image onImage;

    private Image offImage;

    /**
     * Entries 0 to 4 come from separate resources and entry 5 repeats entry 4; drawSoftKeys
     * overlays the yes image on index 4 and the no image on index 5.
     */
    private Image[] softImages;

    /**
     * Pressed-looking variants of softImages with the same indexing; drawSoftKeys picks them while
     * a soft key is armed by touch.
     */
    private Image[] softHighlightImages;

    /**
     * Recomputed on every drawSoftKeys call, or set to null when that side has no key.
     */
    private Image leftSoftImage;

    private Image rightSoftImage;
    

    /**
     * Main-menu label images menuText1 to menuText6, also used as headings for help, about and the
     * exit prompt.
     */
    private Image[] menuTextImages;

    private Image yesImage;

    private Image noImage;

    private Image aboutImage;
    
    private Image moreGamesImage;
    
    private Image title3Image;

    /**
     * Position of the last press; pointerDragged ignores drags that stay within 10 pixels of
     * pointerY.
     */
    private int pointerX;
    
    private int pointerY;

    /**
     * Sized for six entries; only entry 0 is written in this class.
     */
    private static int[] selectionStates;

    /**
     * Set once in initialize from the full-screen canvas size and used by every layout calculation
     * here.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Highlighted option, or -1 for none; keys move it with wrap-around, and most pointer releases
     * reset it to -1.
     */
    public int selectedIndex;

    /**
     * The run loop exits once this is false; it is cleared before the application exits.
     */
    private boolean running;

    /** the thread that runs the loop; one that is replaced stops */
    private volatile Thread loop;

    /**
     * Record-store wrapper used to read and write the sound setting; readData and saveSetting do
     * nothing useful when it is null.
     */
    private RecordStorage recordHelper;

    /**
     * keyPressed ignores every key until this is true, and it stays false if any step of
     * initialize throws.
     */
    private boolean initialized;

    /**
     * Reset to false whenever a game is started or restarted from this class.
     */
    private static boolean gameStarted;

    /**
     * Volatile because the event thread writes it and the loop thread reads it on every pass.
     */
    private volatile byte screenState;

    /**
     * Screen to go back to from help, about and the confirmations; the menu handlers set it after
     * their action, and returning resets it to -1.
     */
    private byte subState;

    /**
     * Counts passes of the logo screen; a key press jumps it to GameConfig.logoTicks so the next
     * pass leaves the logo at once.
     */
    private int loadTicks;

    /**
     * Loaded when help opens and set back to null when it closes; a non-null value also tells the
     * close handler to reset scrollY.
     */
    private String helpLines[];

    private String aboutLines[];

    private String optionNames[];

    /**
     * Pause-menu lines; their count bounds UP/DOWN movement in the pause menu and the number of
     * buttons drawn.
     */
    private String pauseOptionNames[];

    private static String[] playerNames;

    /**
     * Main-menu lines loaded during the logo screen; their count bounds menu navigation and the
     * number of buttons drawn.
     */
    private static String[] mainMenuOptions;

    /**
     * Centre x and y of six menu buttons, filled in initialize from the screen size; pointer hit
     * boxes are measured from these centres.
     */
    private int[][] buttonPositions;

    /**
     * Static name-entry view shared by every GameScreen and built in the constructor before
     * initialize runs.
     */
    private static NameEntryScreen scoreView;

    /**
     * Armed by a press inside the left soft-key area; drawSoftKeys shows the highlight image while
     * it is set, and pointerReleased turns it into key code -6 and then clears it.
     */
    private boolean leftPressed;

    /**
     * Right-side counterpart of leftPressed, turned into key code -7 on release.
     */
    private boolean rightPressed;

    /**
     * True between hideNotify and showNotify; while it is set, run skips logo loading and game
     * animation.
     */
    private boolean hidden;

    private Image menuTextHighlight;

    /**
     * Vertical offset into the help image; it starts at -1, pointerDragged keeps it between 0 and
     * 950 minus the screen height, and closing help resets it to -1.
     */
    private int scrollY;

    /**
     * -1 when idle; toggling sound sets it to 0, and the run loop counts passes and applies the
     * new setting once it passes 50.
     */
    private int countdown;

    /**
     * Y position of the previous press or drag step, used as the reference for help scrolling; -1
     * after a release.
     */
    private int lastPointerY;

    /** Creates a new instance of GameScreen */
	public GameScreen(TTAppMIDlet tTAppMIDlet) {
    	// Plain defaults are set first, because initialize and the loop thread read these fields.
    	leftPressed = false;
        rightPressed = false;
        hidden = false;
    	pointerX = 0;
        pointerY = 0;
        selectedIndex = -1;
        running = true;
        recordHelper = null;
        initialized = false;
        screenState = -1;
        subState = -1;
        loadTicks = 0;
        // Allocated here because initialize only fills in the coordinates.
        buttonPositions = new int[6][2];
        scrollY = -1;
        countdown = -1;
        lastPointerY = -1;
        // Full-screen mode is switched on before initialize, so getWidth and getHeight report the
        // full canvas for the layout.
        setFullScreenMode(true);
        scoreView = new NameEntryScreen(this);
        // If loading fails, the loop still starts and screens still change, but keys are ignored
        // because initialized stays false.
        initialized = initialize(tTAppMIDlet);
        // The splash state is set before the thread starts, so the loop's first pass sleeps for
        // the splash time.
        setState(SCREEN_SPLASH);
        (loop = new Thread(this)).start();
    }

    /**
     * Loads every image and text source, computes button positions and reads the saved sound
     * setting; any exception stops loading and returns false.
     */
    private boolean initialize(TTAppMIDlet midlet) {
        try {
            this.midlet = midlet;
            strings = new TextLoader();
            recordHelper = new RecordStorage();
            screenWidth = getWidth();
            screenHeight = getHeight();
            BackgroundMusic.setCallback(this);
            // Takes the MIDlet-Name application property as the configuration key prefix.
            GameConfig.keyPrefix = this.midlet.getAppProperty("MIDlet-Name");
            menuTextHighlight = FrameTrack.loadImage("menuText55");
            buttonImages = new Image[6];
            menuTextImages = new Image[6];
            buttonHighlightImages = new Image[6];
            for(int i = 0; i < buttonImages.length; i++)
            {
                // Loads menuText1 through menuText6, one per button index.
                menuTextImages[i] = FrameTrack.loadImage((new StringBuffer()).append("menuText").append(i + 1).toString());
                buttonImages[i] = FrameTrack.loadImage("menuBtn");
                buttonHighlightImages[i] = FrameTrack.loadImage("menuBtnH");
            }

            moreGamesImage = FrameTrack.loadImage("menuBtnMoreGames");
            menuLabelImages = new Image[5];
            menuLabelImages[0] = FrameTrack.loadImage("resume");
            menuLabelImages[1] = FrameTrack.loadImage("restart");
            menuLabelImages[2] = menuTextImages[1];
            menuLabelImages[3] = menuTextImages[2];
            menuLabelImages[4] = FrameTrack.loadImage("leave_game");
            tabImage = FrameTrack.loadImage("tab");
            title1Image = FrameTrack.loadImage("title1");
            proceedImage = FrameTrack.loadImage("proceed");
            FrameTrack.loadImage("name");
            FrameTrack.loadImage("sound");
            mainMenuImage = FrameTrack.loadImage("mainmenu");
            onImage = FrameTrack.loadImage("on");
            offImage = FrameTrack.loadImage("off");
            helpImage = FrameTrack.loadImage("help");
            exitImage = FrameTrack.loadImage("exit");
            restartMsgImage = FrameTrack.loadImage("restart_msg");
            fontImage = FrameTrack.loadImage("font");
            yesImage = FrameTrack.loadImage("yes");
            noImage = FrameTrack.loadImage("no");
            titleImage = FrameTrack.loadImage("title");
            title2Image = FrameTrack.loadImage("title2");
            aboutImage = FrameTrack.loadImage("about");
            title3Image = FrameTrack.loadImage("title3");
            softImages = new Image[6];
            softHighlightImages = new Image[6];
            // Runs to length minus one, so five pairs are loaded; highlight names repeat the
            // digit, so i = 0 gives soft1 and soft11 and i = 4 gives soft5 and soft55.
            for(int i = 0; i < softImages.length - 1; i++)
            {
                softImages[i] = FrameTrack.loadImage((new StringBuffer()).append("soft").append(i + 1).toString());
                softHighlightImages[i] = FrameTrack.loadImage((new StringBuffer()).append("soft").append(i + 1).append(i + 1).toString());
            }

            // The last slot copies the one before it, so index 5 is valid and drawSoftKeys can
            // pair it with the no image.
            softImages[softImages.length - 1] = softImages[softImages.length - 2];
            softHighlightImages[softImages.length - 1] = softHighlightImages[softImages.length - 2];
            // Layout on a 400 by 240 screen: button 0 at (200, 38), buttons 1 and 2 at (100, 96)
            // and (300, 96), buttons 3 and 4 at (100, 154) and (300, 154), button 5 at (200, 212).
            buttonPositions[0][0] = screenWidth / 2;
            buttonPositions[0][1] = screenHeight / 5 - 10;
            buttonPositions[1][0] = screenWidth / 4;
            buttonPositions[1][1] = 2 * (screenHeight / 5);
            buttonPositions[2][0] = screenWidth - screenWidth / 4;
            buttonPositions[2][1] = 2 * (screenHeight / 5);
            buttonPositions[3][0] = screenWidth / 4;
            buttonPositions[3][1] = 3 * (screenHeight / 5) + 10;
            buttonPositions[4][0] = screenWidth - screenWidth / 4;
            buttonPositions[4][1] = 3 * (screenHeight / 5) + 10;
            buttonPositions[5][0] = screenWidth / 2;
            buttonPositions[5][1] = 4 * (screenHeight / 5) + 20;
            selectionStates = new int[6];
            selectionStates[0] = 0;
            optionNames = new String[2];
            optionNames[0] = "Sound";
            optionNames[1] = "Vibration";
            playerNames = new String[6];
            playerNames[0] = "ROY";
            playerNames[1] = "CLIVE";
            playerNames[2] = "JENNY";
            playerNames[3] = "CIARA";
            playerNames[4] = "EDWARD";
            playerNames[5] = "CINDY";
            splashImage = FrameTrack.loadImage("splash");
            logoImage = FrameTrack.loadImage("logo");

            // Create the settings record with sound enabled on first start
            if(recordHelper != null)
            {
                // On first start the store has no records, so "true" is added and sound begins
                // enabled; saveSetting relies on that record to exist.
                recordHelper.open("Bloons_Settings5");
                boolean hasRecord = recordHelper.hasRecords();
                if(!hasRecord)
                {
                    recordHelper.addRecord("true");
                }
                recordHelper.close();
            }
            // The stored text "true" enables background music, and any other value disables it.
            String settingsData[] = readData("Bloons_Settings5");
            if(settingsData[0] != null)
            {
                System.out.println((new StringBuffer()).append("settingsData[0]").append(settingsData[0]).toString());
                String data = settingsData[0];
                if(data.equals("true"))
                {
                    BackgroundMusic.getInstance().setEnabled(true);
                } else
                {
                    BackgroundMusic.getInstance().setEnabled(false);
                }
            }
            // Appends a space and the MIDlet-Version property to the shared version key.
            VersionInfo.versionKey = (new StringBuffer()).append(VersionInfo.versionKey).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
            return true;
        }
        catch(Exception e)
        {
        }
        // Reached after any exception in loading; the remaining loads and settings are skipped.
        return false;
    }

    /**
     * Stores the screen and asks for a repaint; the loop thread acts on the new value at its next
     * pass.
     */
    public final void setState(byte newState)
    {
        screenState = newState;
        repaint();
    }

    public final byte getState()
    {
        return screenState;
    }

    /**
     * Records the return screen and repaints; the return paths call setState(subState) before
     * setting this to -1, otherwise they would switch to state -1.
     */
    private void setSubState(byte newSubState)
    {
        subState = newSubState;
        repaint();
    }

	/**
	 * Dispatches on screenState; anchor 3 centres an image on its point, 17 places it top-centre
	 * and 20 top-left.
	 */
	public final void paint(Graphics g)
    {
        switch(screenState)
        {
            case SCREEN_SPLASH:
                // The splash and logo are centred on a white fill, because the background image is
                // not loaded until the logo screen ends.
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if(splashImage != null)
                    g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                break;

            case SCREEN_LOGO:
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(logoImage != null)
                    g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
                break;

            case SCREEN_MAIN_MENU:
                drawMenuOptions(g, mainMenuOptions);
                break;

            case SCREEN_GAME_PLAY:
                game.paint(g);
                break;

            case SCREEN_SETTINGS_MENU:
                drawMenuOptions(g, optionNames);
                // -1 hides the left soft key, and 0 shows the first soft image on the right.
                drawSoftKeys(g, -1, 0);
                break;

            case SCREEN_HELP:
                drawBackground(g);
                drawTitle(g);
                drawStateOverlay(g);
                drawSoftKeys(g, -1, 0);
                g.setColor(0xffffff);
                // Scrollbar track 5 pixels wide; the thumb below moves one pixel for every 5
                // pixels of scroll, so scrollY 250 puts it at y 100.
                g.fillRect(screenWidth - 57, 50, 5, screenHeight - 95);
                g.setColor(160);
                g.fillRect(screenWidth - 60, 50 + scrollY / 5, 10, 5);
                // The clip is set after everything else is drawn, so it only limits the help image
                // to a 240-pixel-wide window starting at x 80.
                g.clipRect(80, 50, 240, screenHeight - 100);
                // The top of the image moves up as scrollY grows, so dragging upward reveals the
                // lower part of the help text.
                g.drawImage(helpImage, screenWidth / 2, 50 - scrollY, 17);
                break;

            case SCREEN_ABOUT:
                drawBackground(g);
                drawTitle(g);
                drawStateOverlay(g);
                g.drawImage(aboutImage, screenWidth / 2, screenHeight / 2 + 20, 3);
                drawSoftKeys(g, -1, 0);
                break;

            case SCREEN_SUB_MAIN_MENU:
                drawBackground(g);
                drawTitle(g);
                drawTab(g);
                drawStateOverlay(g);
                g.setColor(0xff0000);
                // subState equal to the main-menu value means the prompt came from the main menu
                // and asks about exiting; otherwise it asks about leaving the game.
                if(subState == SCREEN_MAIN_MENU)
                    g.drawImage(exitImage, screenWidth / 2, screenHeight / 2 - 20, 3);
                else
                    g.drawImage(mainMenuImage, screenWidth / 2, screenHeight / 2 - 20, 3);
                // Indices 4 and 5 draw the yes and no soft keys on the tab.
                drawSoftKeys(g, 4, 5);
                break;

            case SCREEN_PAUSE_MENU:
                drawMenuOptions(g, pauseOptionNames);
                break;

            case SCREEN_BACKGROUND:
                drawSoftKeys(g, -1, 0);
                break;

            case SCREEN_ENTER_NAME:
                g.setColor(0xffff00);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBackground(g);
                if(fontImage != null)
                    g.drawImage(fontImage, screenWidth / 2, screenHeight / 2, 3);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.setColor(0);
                // The text is drawn in black one pixel up-left and one pixel down-right, then in
                // white on top, which gives it an outline; the score shown is the constant 0.
                g.drawString((new StringBuffer()).append("Your Score is : ").append(0).toString(), screenWidth / 2 - 1, 29, 17);
                g.setColor(0);
                g.drawString((new StringBuffer()).append("Your Score is : ").append(0).toString(), screenWidth / 2 + 1, 31, 17);
                g.setColor(0xffffff);
                g.drawString((new StringBuffer()).append("Your Score is : ").append(0).toString(), screenWidth / 2, 30, 17);
                // The name-entry view draws its own rows from y 80.
                scoreView.paint(0, 80, g);
                drawSoftKeys(g, 4, 5);
                break;

            case SCREEN_UPGRADE:
                drawBackground(g);
                drawTab(g);
                g.setColor(0xff0000);
                g.drawImage(proceedImage, screenWidth / 2, screenHeight / 2 - 20, 3);
                drawSoftKeys(g, 4, 5);
                break;

            case SCREEN_RESTART:
                drawBackground(g);
                drawTitle(g);
                drawTab(g);
                drawStateOverlay(g);
                g.setColor(0xff0000);
                g.drawImage(restartMsgImage, screenWidth / 2, screenHeight / 2 - 20, 3);
                drawSoftKeys(g, 4, 5);
                break;

            default:
                break;
        }
    }

    /**
     * Anchor 20 puts the image's top-left corner at the origin.
     */
    public final void drawBackground(Graphics g)
    {
        g.drawImage(background, 0, 0, 20);
    }

    /**
     * Placed 55 pixels left of centre, top-left anchored, 12 pixels from the top.
     */
    private void drawTitle(Graphics g)
    {
        if(title3Image != null)
            g.drawImage(title3Image, screenWidth / 2 - 55, 12, 20);
    }

    /**
     * Uses only the number of options; labels come from image arrays, so options must not exceed
     * six entries (five in the pause menu, where menuLabelImages has five).
     */
    private void drawMenuOptions(Graphics g, String[] options)
    {
        drawBackground(g);
        int count = options.length;
        int boxCount = 0;
        for(int i = 0; i < count; i++)
            if(screenState == SCREEN_PAUSE_MENU)
            {
                // Index 2 is the sound toggle and is never shown highlighted.
                if(selectedIndex == i && selectedIndex != 2)
                    g.drawImage(buttonHighlightImages[i], buttonPositions[i][0], buttonPositions[i][1] + boxCount * 15, 3);
                else
                    g.drawImage(buttonImages[i], buttonPositions[i][0], buttonPositions[i][1] + boxCount * 15, 3);
                // The sound label is shifted 20 pixels left to make room for the on/off icon at
                // its right.
                if(i == 2)
                {
                    g.drawImage(menuLabelImages[i], buttonPositions[i][0] - 20, buttonPositions[i][1] + boxCount * 15, 3);
                } else
                {
                    g.drawImage(menuLabelImages[i], buttonPositions[i][0], buttonPositions[i][1] + boxCount * 15, 3);
                }
                // The sound indicator is drawn inside the loop, once per option, always at the
                // same spot right of centre.
                g.drawImage(softHighlightImages[softImages.length - 1], 
                		screenWidth / 2 + 132, screenHeight / 2 - 10, 3);
                if(BackgroundMusic.getInstance().isEnabled())
                {
                    System.out.println((new StringBuffer()).append("mSelectedIndex").append(selectedIndex).toString());
                    g.drawImage(onImage, screenWidth / 2 + 132, screenHeight / 2 - 10, 3);
                } else
                {
                	
                    g.drawImage(offImage, screenWidth / 2 + 132, screenHeight / 2 - 10, 3);
                }
                if(i % 2 == 0)
                    boxCount++;
            } else
            {
                System.out.println((new StringBuffer()).append("mSelectedIndex ").append(selectedIndex).toString());
                // Main-menu index 1 is the sound toggle and is never highlighted; subtracting half
                // the image size with anchor 20 centres each image on its button, 5 pixels higher.
                if(selectedIndex == i && selectedIndex != 1)
                    g.drawImage(buttonHighlightImages[i], 
                    		buttonPositions[i][0] - buttonHighlightImages[i].getWidth() / 2, 
                    		buttonPositions[i][1] - buttonHighlightImages[i].getHeight() / 2 - 5, 20);
                else
                if(i == 4)
                    g.drawImage(moreGamesImage, buttonPositions[i][0] - buttonImages[i].getWidth() / 2, buttonPositions[i][1] - buttonImages[i].getHeight() / 2 - 5, 20);
                else
                    g.drawImage(buttonImages[i], buttonPositions[i][0] - buttonImages[i].getWidth() / 2, buttonPositions[i][1] - buttonImages[i].getHeight() / 2 - 5, 20);
                // The sound label is shifted 20 pixels left, leaving space for the on/off icon.
                if(i == 1)
                    g.drawImage(menuTextImages[i], buttonPositions[i][0] - menuTextImages[i].getWidth() / 2 - 20, buttonPositions[i][1] - menuTextImages[i].getHeight() / 2 - 5, 20);
                else
                    g.drawImage(menuTextImages[i], buttonPositions[i][0] - menuTextImages[i].getWidth() / 2, buttonPositions[i][1] - menuTextImages[i].getHeight() / 2 - 5, 20);
                // Sound indicator position for the main menu, left of centre, where button 1 sits.
                g.drawImage(softHighlightImages[softImages.length - 1], 
                		screenWidth / 2 - 63, screenHeight / 2 - 24 - 7, 3);
                if(BackgroundMusic.getInstance().isEnabled())
                    g.drawImage(onImage, screenWidth / 2 - 62, screenHeight / 2 - 24 - 6, 3);
                else
                    g.drawImage(offImage, screenWidth / 2 - 62, screenHeight / 2 - 24 - 6, 3);
                // When index 4 is selected, its text is overdrawn with the highlighted text image.
                if(i == 4 && selectedIndex == 4)
                    g.drawImage(menuTextHighlight, 
                    		buttonPositions[i][0] - menuTextImages[i].getWidth() / 2, 
                    		buttonPositions[i][1] - menuTextImages[i].getHeight() / 2 - 5, 20);
            }

    }

    /**
     * Centres the tab panel on the confirmation screens and on game state 7, and draws it 20
     * pixels higher everywhere else.
     */
    public final void drawTab(Graphics g)
    {
        if(tabImage == null)
            return;
        if(screenState == SCREEN_SUB_MAIN_MENU || 
        		screenState == SCREEN_RESTART || 
        		screenState == SCREEN_UPGRADE || 		
        		(screenState == SCREEN_GAME_PLAY && game.getState() == 7))
        {
            g.drawImage(tabImage, screenWidth / 2, screenHeight / 2, 3);
        } else
        {
            g.drawImage(tabImage, screenWidth / 2, screenHeight / 2 - 20, 3);
        }
    }

    /**
     * Draws the heading that belongs to the current screen, and in game play the banner for the
     * game's state.
     */
    public final void drawStateOverlay(Graphics g)
    {
        switch(screenState)
        {
            case SCREEN_GAME_PLAY:
                if(game != null)
                {
                    switch(game.getState())
                    {
                        case 0:
                            if(title3Image != null)
                                g.drawImage(title3Image, screenWidth / 2 - 55, 7, 20);
                            if(titleImage != null)
                                g.drawImage(title1Image, screenWidth / 2, titleImage.getHeight() / 2 + 5, 3);
                            break;

                        // Game states 4, 5 and 7 show a banner text in large bold type,
                        // top-anchored 5 pixels above the title2 image's centre.
                        case 4:
                            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            if(title2Image != null)
                            {
                                g.drawImage(title2Image, screenWidth / 2, title2Image.getHeight() / 2 + 5, 3);
                                g.drawString("YOU WON!", screenWidth / 2, title2Image.getHeight() / 2 - 5, 17);
                            }
                            break;

                        case 5:
                            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            if(title2Image != null)
                            {
                                g.drawImage(title2Image, screenWidth / 2, title2Image.getHeight() / 2 + 5, 3);
                                g.drawString("YOU LOST!", screenWidth / 2, title2Image.getHeight() / 2 - 5, 17);
                            }
                            break;

                        case 7:
                            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            if(title2Image != null)
                            {
                                g.drawImage(title2Image, screenWidth / 2, title2Image.getHeight() / 2 + 5, 3);
                                g.drawString("LEVEL CLEARED!", screenWidth / 2, title2Image.getHeight() / 2 - 5, 17);
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            // Help and about reuse the main menu's third and fourth label images as headings.
            case SCREEN_HELP:
                if(titleImage != null)
                    g.drawImage(menuTextImages[2], screenWidth / 2, titleImage.getHeight() / 2 + 10, 3);
                break;

            case SCREEN_ABOUT:
                if(titleImage != null)
                    g.drawImage(menuTextImages[3], screenWidth / 2, titleImage.getHeight() / 2 + 10, 3);
                break;

            case SCREEN_SUB_MAIN_MENU:
                if(titleImage != null)
                {
                    // The exit prompt uses the sixth main-menu label, and the leave-game prompt
                    // uses the pause menu's leave label.
                    if(subState == SCREEN_MAIN_MENU)
                        g.drawImage(menuTextImages[5], screenWidth / 2, titleImage.getHeight() / 2 + 10, 3);
                    else
                        g.drawImage(menuLabelImages[4], screenWidth / 2, titleImage.getHeight() / 2 + 10, 3);
                }
                break;

            case SCREEN_RESTART:
                if(titleImage != null)
                    g.drawImage(menuLabelImages[1], screenWidth / 2, titleImage.getHeight() / 2 + 10, 3);
                break;

            default:
                break;
        }
    }

    /**
     * Lets other objects ask for a repaint.
     */
    public final void refresh()
    {
        repaint();
    }

    /**
     * Exits when running is false or when loop now refers to another thread, so replacing loop
     * retires the older loop at its next check.
     */
    public final void run()
    {
        while(running && loop == Thread.currentThread()) 
        {
            switch(screenState)
            {
                // Sleeps for the configured splash time, then moves on; an interrupt is swallowed
                // and the sleep repeats on the next pass.
                case SCREEN_SPLASH:
                    try
                    {
                        Thread.sleep(GameConfig.splashTime);
                        setState(SCREEN_LOGO);
                    }
                    catch(Exception ex) {}
                    break;

                case SCREEN_LOGO:
                    if(!hidden)
                        try
                        {
                            // Text lines are reloaded on every logo pass until the tick count is
                            // reached.
                            strings.loadLines("softkey");
                            pauseOptionNames = strings.loadLines("Pause");
                            mainMenuOptions = strings.loadLines("mainmenu_full");
                            if(loadTicks >= GameConfig.logoTicks)
                            {
                                Thread.sleep(1L);
                                Thread.yield();
                                // Once enough passes have run (or a key forced loadTicks up), the
                                // background is loaded, the main menu shown and music started.
                                background = FrameTrack.loadImage("main_bg");
                                setState(SCREEN_MAIN_MENU);
                                BackgroundMusic.getInstance().play();
                                // Splash and logo are only painted in their own states, so their
                                // images are dropped here.
                                logoImage = null;
                                splashImage = null;
                            } else
                            {
                                loadTicks++;
                                Thread.sleep(1L);
                                Thread.yield();
                            }
                        }
                        catch(Exception ex) { }
                    break;

                case SCREEN_MAIN_MENU:
                case SCREEN_PAUSE_MENU:
                    // Apply the sound setting a short while after it was toggled
                    if(countdown > 50)
                    {
                        countdown = -1;
                        if(BackgroundMusic.getInstance().isEnabled())
                            BackgroundMusic.getInstance().play();
                        else
                            BackgroundMusic.getInstance().stop();
                    } else
                    if(countdown >= 0)
                        countdown++;
                    break;

                case SCREEN_GAME_PLAY:
                    // Animates and repaints, then sleeps 10 ms; nothing runs while the canvas is
                    // hidden.
                    if(!hidden)
                    {
                        game.animate();
                        repaint();
                        try
                        {
                            Thread.sleep(10L);
                            Thread.yield();
                        }
                        catch(InterruptedException ex) { }
                    }
                    break;

                case SCREEN_HELP:
                    // Repaints every 10 ms so drag scrolling shows without an explicit repaint
                    // from pointerDragged.
                    repaint();
                    try
                    {
                        Thread.sleep(10L);
                    }
                    catch(InterruptedException ex) { }
                    break;

                case SCREEN_ENTER_NAME:
                    // Updates and repaints the name-entry view on every pass, without sleeping.
                    scoreView.update();
                    repaint();
                    break;

                default:
                    break;
            }
        }
    }

    private void setSelectedIndex(int index)
    {
        selectedIndex = index;
        repaint();
    }

    /**
     * Takes the UP/DOWN game action and wraps within 0..max-1: with max 6, UP from 0 gives 5, DOWN
     * from 5 gives 0, and DOWN from -1 gives 0.
     */
    private void moveSelection(int keyCode, int max)
    {
        switch(keyCode)
        {
            case UP:
                selectedIndex--;
                if(selectedIndex < 0)
                    selectedIndex = max - 1;
                break;

            case DOWN:
                selectedIndex++;
                if(selectedIndex == max)
                    selectedIndex = 0;
                break;

            default:
                break;
        }
        repaint();
    }

	/**
	 * A held key acts as repeated presses.
	 */
	public final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
        repaint();
    }

    /**
     * Handles key codes and the soft-key codes that pointerReleased feeds in: -6 for the left soft
     * key, -7 for the right, and KEY_NUM5 for activate.
     */
    public final void keyPressed(int keyCode)
    {
        if(!initialized)
            return;
        int gameAction = getGameAction(keyCode);
        switch(screenState)
        {
            case SCREEN_LOGO:
                // Any key on the logo ends the loading wait at the next loop pass.
                loadTicks = GameConfig.logoTicks;
                break;

            case SCREEN_MAIN_MENU:
                if(gameAction == FIRE || keyCode == KEY_NUM5)
                {
                    switch(selectedIndex)
                    {
                        case 0: // Play
                        	// The first Play builds the game; later plays reuse it and call
                        	// loadProgress.
                        	if(game == null){
       							game = new DartGame(this);
        					} else {
        							game.loadProgress();
        					}
                            DartGame.lastScore = 0;
                            gameStarted = false;
                            selectedIndex = 0;
                            game.scrollPosition = 0;
                            // Music is stopped and the game is put in state 0 before the screen
                            // switches to game play.
                            BackgroundMusic.getInstance().stop();
                            game.setState((byte)0);
                            setState(SCREEN_GAME_PLAY);
                            repaint();
                            break;

                        case 1: // Sound
                            // Toggles music, stores the new value as "true" or "false" in record
                            // 1, and starts the countdown that run uses to apply it.
                            BackgroundMusic.getInstance().toggleEnabled();
                            saveSetting("Bloons_Settings5", (new StringBuffer()).append("").append(BackgroundMusic.getInstance().isEnabled()).toString(), 1);
                            countdown = 0;
                            break;

                        case 2: // Help
                            // A new thread is started and assigned to loop; the previous loop sees
                            // that loop has changed and exits, so one loop remains.
                            running = false;
                            running = true;
                            (loop = new Thread(this)).start();
                            selectedIndex = 0;
                            helpLines = strings.loadLines("help");
                            setState(SCREEN_HELP);
                            break;

                        case 3: // About
                            selectedIndex = 0;
                            aboutLines = strings.loadLines("about_full");
                            setState(SCREEN_ABOUT);
                            break;

                        case 4: // More games
                            selectedIndex = 0;
                            setState(SCREEN_UPGRADE);
                            break;

                        case 5: // Exit
                            selectedIndex = 0;
                            setState(SCREEN_SUB_MAIN_MENU);
                            break;

                        // Reachable by keys only when mainMenuOptions has seven or more lines,
                        // since no button position exists for it.
                        case 6:
                            selectedIndex = 0;
                            setState(SCREEN_BACKGROUND);
                            break;

                        default:
                            break;
                    }
                    // Runs after any activation, so help, about and the confirmations return to
                    // the main menu.
                    setSubState(SCREEN_MAIN_MENU);
                } else
                if(gameAction == UP || gameAction == DOWN)
                    moveSelection(gameAction, mainMenuOptions.length);
                break;

            case SCREEN_GAME_PLAY:
                game.keyPressed(keyCode);
                // Marks game play as the return screen for any prompt the game opens.
                setSubState(SCREEN_GAME_PLAY);
                break;

            case SCREEN_GAME_LOST_MENU:
                // -6 returns to subState; with no break, control continues into the case below,
                // where -7 also returns.
                if(keyCode == -6)
                {
                    selectedIndex = 0;
                    setState(subState);
                } else
                if(gameAction == UP || gameAction == DOWN)
                    moveSelection(gameAction, ((Object[]) null).length);
                // fall through

            case SCREEN_HELP:
            case SCREEN_ABOUT:
            case SCREEN_BACKGROUND:
                // Clears the loaded text and returns to subState; setState must run before
                // subState is reset to -1.
                if(keyCode == -7)
                {
                    if(aboutLines != null)
                        aboutLines = null;
                    if(helpLines != null)
                    {
                        helpLines = null;
                        scrollY = -1;
                    }
                    setState(subState);
                    setSubState((byte)-1);
                }
                break;

            case SCREEN_SUB_MAIN_MENU:
                // Confirming from the pause menu or game play goes back to the main menu and
                // clears the last score; confirming from the main menu exits.
                if((keyCode == -6 || gameAction == FIRE) && (subState == SCREEN_PAUSE_MENU || subState == SCREEN_GAME_PLAY))
                {
                    setState(SCREEN_MAIN_MENU);
                    DartGame.lastScore = 0;
                } else
                if(keyCode == -6 || gameAction == FIRE)
                {
                    // running is cleared before exit so the loop stops, and the return skips the
                    // final repaint.
                    running = false;
                    midlet.exit();
                    return;
                } else
                if(keyCode == -7)
                {
                    // Cancelling back into game play stops the menu music first.
                    if(subState == SCREEN_GAME_PLAY)
                    {
                        BackgroundMusic.getInstance().stop();
                    }
                    setState(subState);
                    setSubState((byte)-1);
                }
                break;

            case SCREEN_PAUSE_MENU:
                if(gameAction == FIRE || keyCode == KEY_NUM5)
                {
                    switch(selectedIndex)
                    {
                        case 0: // Resume
                             selectedIndex = 0;
                             // Resume marks the game aborted, stops music and puts the game in
                             // state 1 before showing game play.
                             game.aborted = true;
                             BackgroundMusic.getInstance().stop();
                             game.setState((byte)1);
                             setState(SCREEN_GAME_PLAY);
                             break;

                        case 1: // Restart
                            selectedIndex = 0;
                            setState(SCREEN_RESTART);
                            break;

                        case 2: // Sound
                            BackgroundMusic.getInstance().toggleEnabled();
                            saveSetting("Bloons_Settings5", (new StringBuffer()).append("").append(BackgroundMusic.getInstance().isEnabled()).toString(), 1);
                            countdown = 0;
                            break;

                        case 3: // Help
                            running = false;
                            running = true;
                            (loop = new Thread(this)).start();
                            selectedIndex = 0;
                            helpLines = strings.loadLines("help");
                            setState(SCREEN_HELP);
                            break;

                        // Leave game asks for confirmation; subState becomes the pause menu below,
                        // so confirming goes to the main menu.
                        case 4: // Leave game
                            selectedIndex = 0;
                            setState(SCREEN_SUB_MAIN_MENU);
                            break;

                        default:
                            break;
                    }
                    // Set after the action, so help and the prompts return to the pause menu.
                    setSubState(SCREEN_PAUSE_MENU);
                } else
                if(gameAction == UP || gameAction == DOWN)
                    moveSelection(gameAction, pauseOptionNames.length);
                break;

            case SCREEN_ENTER_NAME:
                if(keyCode == -6)
                {
                    // The left soft key only fills an empty name with "?????" and stays on this
                    // screen.
                    if(NameEntryScreen.name.equals(""))
                        NameEntryScreen.name = "?????";
                } else
                if(keyCode == -7)
                {
                    // The right soft key clears the typed name, its buffer and its length, then
                    // returns to the main menu.
                    if(!NameEntryScreen.name.equals(""))
                    {
                        NameEntryScreen.nameLength = 0;
                        NameEntryScreen.nameBuffer.delete(0, NameEntryScreen.nameBuffer.length());
                        NameEntryScreen.name = "";
                    }
                    setState(SCREEN_MAIN_MENU);
                }
                break;

            case SCREEN_UPGRADE:
                if(keyCode == -6)
                {
                    try
                    {
                        System.out.println("ovi store");
                        // Asks the platform to open an external page, then exits; any exception is
                        // printed and the screen stays.
                        midlet.platformRequest("http://store.ovi.mobi");
                        midlet.exit();
                    }
                    catch(Exception ex)
                    {
                        System.out.println((new StringBuffer()).append("Exception : ").append(ex.toString()).toString());
                    }
                } else
                if(keyCode == -7)
                    setState(SCREEN_MAIN_MENU);
                break;

            case SCREEN_RESTART:
            	// Confirming clears the level, zeroes both scores, starts the level again and
            	// resumes in game state 1.
            	if(keyCode == -6 || gameAction == FIRE)
            	{
                    selectedIndex = 0;
                    game.aborted = true;
                    game.clearLevel();
                    BackgroundMusic.getInstance().stop();
                    DartGame.lastScore = 0;
                    DartGame.score = 0;
                    gameStarted = false;
                    selectedIndex = 0;
                    game.startLevel();
                    game.setState((byte)1);
                    setState(SCREEN_GAME_PLAY);
            	} else
            	if(keyCode == -7)
            	{
                    selectedIndex = 0;
                    setState(subState);
                    setSubState((byte)-1);
            	}
                break;

            default:
                break;
        }
        // Every handled key ends with a repaint.
        repaint();
    }

	/**
	 * Presses only select or arm; the action itself happens in pointerReleased.
	 */
	public final void pointerPressed(int _x, int _y)
    {
        pointerX = _x;
        pointerY = _y;
        switch(screenState)
        {
            case SCREEN_MAIN_MENU:
                // Each main-menu box is 124 pixels wide and 53 tall around a button centre: for
                // button 0 at (200, 38) it accepts x 139..262 and y 12..64.
                if(pointerX > buttonPositions[0][0] - 62 && pointerX <= buttonPositions[0][0] + 62 && pointerY > buttonPositions[0][1] - 27 && pointerY < buttonPositions[0][1] + 27)
                {
                    selectedIndex = 0;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[1][0] - 62 && pointerX <= buttonPositions[1][0] + 62 && pointerY > buttonPositions[1][1] - 27 && pointerY < buttonPositions[1][1] + 27)
                {
                    selectedIndex = 1;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[2][0] - 62 && pointerX <= buttonPositions[2][0] + 62 && pointerY > buttonPositions[2][1] - 27 && pointerY < buttonPositions[2][1] + 27)
                {
                    selectedIndex = 2;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[3][0] - 62 && pointerX <= buttonPositions[3][0] + 62 && pointerY > buttonPositions[3][1] - 27 && pointerY < buttonPositions[3][1] + 27)
                {
                    selectedIndex = 3;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[4][0] - 62 && pointerX <= buttonPositions[4][0] + 62 && pointerY > buttonPositions[4][1] - 27 && pointerY < buttonPositions[4][1] + 27)
                {
                    selectedIndex = 4;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[5][0] - 62 && pointerX <= buttonPositions[5][0] + 62 && pointerY > buttonPositions[5][1] - 27 && pointerY < buttonPositions[5][1] + 27)
                {
                    selectedIndex = 5;
                    setSelectedIndex(selectedIndex);
                }
                repaint();
                break;

            case SCREEN_GAME_PLAY:
                // While the level grid is shown and no drag is in progress, finds the cell under
                // the press by shifting row centres up by the scroll position, then records its
                // row and column on the game.
                if(game != null && game.getState() == 0 && !game.touchable)
                {
                    for(int i = 0; i < game.matrixY.length; i++)
                        if(pointerY > game.matrixY[i] - game.levelSelectionImage.getHeight() / 2 - game.scrollPosition && pointerY < game.matrixY[i] + game.levelSelectionImage.getHeight() / 2 - game.scrollPosition)
                        {
                            for(int j = 0; j < game.matrixX.length; j++)
                                if(pointerX > game.matrixX[j] - game.levelSelectionImage.getWidth() / 2 && pointerX < game.matrixX[j] + game.levelSelectionImage.getWidth() / 2)
                                {
                                    selectedIndex = j + i * 5;
                                    game.selectedColumn = j;
                                    game.selectedRow = i;
                                    game.levelClick = true;
                                }

                        }

                }
                // Every press in game play is also passed to the game.
                game.pointerPressed(pointerX, pointerY);
                break;

            case SCREEN_SETTINGS_MENU:
                if(pointerX > screenWidth / 2 - 40 && pointerX <= screenWidth / 2 + 40 && pointerY > screenHeight / 4 + 10 && pointerY < screenHeight / 4 + 60)
                {
                    selectedIndex = 0;
                    setSelectedIndex(selectedIndex);
                }
                if(pointerX > screenWidth / 2 - 62 && pointerX <= screenWidth / 2 + 62 && pointerY > screenHeight / 4 + 70 && pointerY < screenHeight / 4 + 120)
                {
                    selectedIndex = 1;
                    setSelectedIndex(selectedIndex);
                }
                break;

            case SCREEN_PAUSE_MENU:
                // Pause boxes are 43 pixels tall; rows 1 and 2 are shifted down 15, and rows 3 and
                // 4 down 30, to match the offsets drawMenuOptions uses.
                if(pointerX > buttonPositions[0][0] - 62 && pointerX <= buttonPositions[0][0] + 62 && pointerY > buttonPositions[0][1] - 22 && pointerY < buttonPositions[0][1] + 22)
                {
                    selectedIndex = 0;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[1][0] - 62 && pointerX <= buttonPositions[1][0] + 62 && pointerY > buttonPositions[1][1] - 22 + 15 && pointerY < buttonPositions[1][1] + 22 + 15)
                {
                    selectedIndex = 1;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[2][0] - 62 && pointerX <= buttonPositions[2][0] + 62 && pointerY > buttonPositions[2][1] - 22 + 15 && pointerY < buttonPositions[2][1] + 22 + 15)
                {
                    selectedIndex = 2;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[3][0] - 62 && pointerX <= buttonPositions[3][0] + 62 && pointerY > buttonPositions[3][1] - 22 + 30 && pointerY < buttonPositions[3][1] + 22 + 30)
                {
                    selectedIndex = 3;
                    setSelectedIndex(selectedIndex);
                } else
                if(pointerX > buttonPositions[4][0] - 62 && pointerX <= buttonPositions[4][0] + 62 && pointerY > buttonPositions[4][1] - 22 + 30 && pointerY < buttonPositions[4][1] + 22 + 30)
                {
                    selectedIndex = 4;
                    setSelectedIndex(selectedIndex);
                }
                break;

            case SCREEN_ENTER_NAME:
                scoreView.handlePointer(_x, _y);
                break;

            default:
                break;
        }
        // The confirmation screens arm their soft keys from fixed pixel boxes that do not scale
        // with the screen size.
        if(screenState == SCREEN_SUB_MAIN_MENU)
        {
            if(pointerX > 80 && pointerX <= 115 && pointerY > 128 && pointerY < 161)
            {
                leftPressed = true;
                repaint();
            }
            if(pointerX > 288 && pointerX <= 321 && pointerY > 129 && pointerY < 161)
            {
                rightPressed = true;
                repaint();
            }
        } else
        if(screenState == SCREEN_UPGRADE)
        {
            if(pointerX > 80 && pointerX <= 115 && pointerY > 128 && pointerY < 161)
            {
                leftPressed = true;
                repaint();
            }
            if(pointerX > 288 && pointerX <= 321 && pointerY > 129 && pointerY < 161)
            {
                rightPressed = true;
                repaint();
            }
        } else
        if(screenState == SCREEN_RESTART)
        {
            if(pointerX > 80 && pointerX <= 115 && pointerY > 128 && pointerY < 161)
            {
                leftPressed = true;
                repaint();
            }
            if(pointerX > 288 && pointerX <= 321 && pointerY > 129 && pointerY < 161)
            {
                rightPressed = true;
                repaint();
            }
        } else
        if(screenState != SCREEN_ABOUT && screenState != SCREEN_SETTINGS_MENU && screenState != SCREEN_BACKGROUND && screenState != SCREEN_HELP && 
        		(screenState != SCREEN_GAME_PLAY || game.getState() != 0 && game.getState() != 1))
        {
            if(game != null)
                if(game.getState() == 5)
                {
                    // In game state 5 a large central box arms the left key and notifies the game
                    // at once.
                    if(pointerX > 117 && pointerX <= 281 && pointerY > 151 && pointerY < 199)
                    {
                        leftPressed = true;
                        game.onPress();
                        repaint();
                    }
                } else
                if(game.getState() == 6 || game.getState() == 4)
                {
                    if(pointerX > 0 && pointerX <= 50 && pointerY > screenHeight - 60 && pointerY < screenHeight)
                    {
                        leftPressed = true;
                        repaint();
                    }
                    if(pointerX > screenWidth - 50 && pointerX <= screenWidth && pointerY > screenHeight - 60 && pointerY < screenHeight)
                    {
                        rightPressed = true;
                        repaint();
                    }
                } else
                if(game.getState() == 7)
                {
                    if(pointerX > 0 && pointerX <= 50 && pointerY > screenHeight - 60 && pointerY < screenHeight)
                    {
                        leftPressed = true;
                        repaint();
                    }
                    if(pointerX > screenWidth - 50 && pointerX <= screenWidth && pointerY > screenHeight - 60 && pointerY < screenHeight)
                    {
                        rightPressed = true;
                        repaint();
                    }
                }
        } else
        {
            // About, settings, background, help and game states 0 and 1 use an 80-pixel-wide left
            // box and a 50-pixel right box.
            if(pointerX > 0 && pointerX <= 80 && pointerY > screenHeight - 60 && pointerY < screenHeight)
            {
                leftPressed = true;
                repaint();
            }
            if(pointerX > screenWidth - 50 && pointerX <= screenWidth && pointerY > screenHeight - 50 && pointerY < screenHeight)
            {
                rightPressed = true;
                repaint();
            }
        }
        // Both values keep the press y as the reference for the next drag step.
        if(game != null)
            game.mouseOverIndex = _y;
        lastPointerY = _y;
    }

	protected final void pointerReleased(int x, int y)
    {
        System.out.println((new StringBuffer()).append("x = ").append(x).append(" y= ").append(y).toString());
        // The menu and soft-key tests use absolute values, while the level grid and game calls
        // below use the raw coordinates.
        int _x = Math.abs(x);
        int _y = Math.abs(y);
        switch(screenState)
        {
            case SCREEN_LOGO:
                // A release anywhere on the logo sends KEY_NUM5, which ends the loading wait.
                if(_x > 0 && _x <= screenWidth && _y > 0 && _y < screenHeight)
                    keyPressed(KEY_NUM5);
                break;

            case SCREEN_MAIN_MENU:
                // Activates only when the release lands in the same button the press selected, so
                // sliding off a button cancels it; the selection is cleared afterwards.
                if(selectedIndex == 0 && _x > buttonPositions[0][0] - 62 && _x <= buttonPositions[0][0] + 62 && _y > buttonPositions[0][1] - 27 && _y < buttonPositions[0][1] + 27)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 1 && _x > buttonPositions[1][0] - 62 && _x <= buttonPositions[1][0] + 62 && _y > buttonPositions[1][1] - 27 && _y < buttonPositions[1][1] + 27)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 2 && _x > buttonPositions[2][0] - 62 && _x <= buttonPositions[2][0] + 62 && _y > buttonPositions[2][1] - 27 && _y < buttonPositions[2][1] + 27)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 3 && _x > buttonPositions[3][0] - 62 && _x <= buttonPositions[3][0] + 62 && _y > buttonPositions[3][1] - 27 && _y < buttonPositions[3][1] + 27)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 4 && _x > buttonPositions[4][0] - 62 && _x <= buttonPositions[4][0] + 62 && _y > buttonPositions[4][1] - 27 && _y < buttonPositions[4][1] + 27)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 5 && _x > buttonPositions[5][0] - 62 && _x <= buttonPositions[5][0] + 62 && _y > buttonPositions[5][1] - 27 && _y < buttonPositions[5][1] + 27)
                    keyPressed(KEY_NUM5);
                selectedIndex = -1;
                break;

            case SCREEN_GAME_PLAY:
                // While a dart is flying in state 1, a release in the bottom-left 60-pixel square
                // sends -6 to the game and returns at once, so the release cleanup below does not
                // run for this touch.
                if(game.isDartFlying() && game.getState() == 1 && _x > 0 && _x <= 60 && _y > screenHeight - 60 && _y < screenHeight)
                {
                    keyPressed(-6);
                    return;
                }
                if(game.getState() == 0)
                {
                    // A release without a drag, away from the top and bottom 30 pixels, selects
                    // the cell under it and activates it through keyPressed.
                    if(!game.touchable && y > 30 && y < screenHeight - 30)
                    {
                        for(int i = 0; i < game.matrixY.length; i++)
                            if(y > game.matrixY[i] - game.levelSelectionImage.getHeight() / 2 - game.scrollPosition && y < game.matrixY[i] + game.levelSelectionImage.getHeight() / 2 - game.scrollPosition)
                            {
                                for(int j = 0; j < game.matrixX.length; j++)
                                    if(x > game.matrixX[j] - game.levelSelectionImage.getWidth() / 2 && x < game.matrixX[j] + game.levelSelectionImage.getWidth() / 2)
                                    {
                                        selectedIndex = j + i * 4;
                                        keyPressed(KEY_NUM5);
                                    }

                            }

                    }
                } else
                if(game.getState() == 13)
                    game.keyPressed(-6);
                game.pointerReleased(x, y);
                break;

            case SCREEN_SETTINGS_MENU:
                // The first settings box activates on release whether or not the press selected
                // it; the second needs the press to have selected index 1.
                if(_x > screenWidth / 2 - 40 && _x <= screenWidth / 2 + 40 && _y > screenHeight / 4 + 10 && _y < screenHeight / 4 + 60)
                {
                    selectedIndex = 0;
                    setSelectedIndex(selectedIndex);
                    keyPressed(KEY_NUM5);
                }
                if(selectedIndex == 1 && _x > screenWidth / 2 - 62 && _x <= screenWidth / 2 + 62 && _y > screenHeight / 4 + 70 && _y < screenHeight / 4 + 120)
                {
                    selectedIndex = 1;
                    setSelectedIndex(selectedIndex);
                    keyPressed(KEY_NUM5);
                }
                selectedIndex = -1;
                break;

            case SCREEN_PAUSE_MENU:
                // Mirrors the pause press boxes and requires the press to have selected the same
                // index.
                if(selectedIndex == 0 && _x > buttonPositions[0][0] - 62 && _x <= buttonPositions[0][0] + 62 && _y > buttonPositions[0][1] - 22 && _y < buttonPositions[0][1] + 22)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 1 && _x > buttonPositions[1][0] - 62 && _x <= buttonPositions[1][0] + 62 && _y > buttonPositions[1][1] - 22 + 15 && _y < buttonPositions[1][1] + 22 + 15)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 2 && _x > buttonPositions[2][0] - 62 && _x <= buttonPositions[2][0] + 62 && _y > buttonPositions[2][1] - 22 + 15 && _y < buttonPositions[2][1] + 22 + 15)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 3 && _x > buttonPositions[3][0] - 62 && _x <= buttonPositions[3][0] + 62 && _y > buttonPositions[3][1] - 22 + 30 && _y < buttonPositions[3][1] + 22 + 30)
                    keyPressed(KEY_NUM5);
                else
                if(selectedIndex == 4 && _x > buttonPositions[2][0] - 62 && _x <= buttonPositions[2][0] + 62 && _y > buttonPositions[3][1] - 22 + 30 && _y < buttonPositions[3][1] + 22 + 30)
                    keyPressed(KEY_NUM5);
                selectedIndex = -1;
                break;

            default:
                break;
        }
        if(screenState == SCREEN_SUB_MAIN_MENU)
        {
            // On the confirmation screens, an armed left key confirms and an armed right key
            // cancels, whatever the release position.
            if(leftPressed)
                keyPressed(-6);
            if(rightPressed)
                keyPressed(-7);
            selectedIndex = -1;
        } else
        if(screenState == SCREEN_UPGRADE)
        {
            if(leftPressed)
                keyPressed(-6);
            if(rightPressed)
                keyPressed(-7);
            selectedIndex = -1;
        } else
        if(screenState == SCREEN_RESTART)
        {
            if(leftPressed)
                keyPressed(-6);
            if(rightPressed)
                keyPressed(-7);
            selectedIndex = -1;
        } else
        if(screenState != SCREEN_ABOUT && screenState != SCREEN_SETTINGS_MENU && screenState != SCREEN_BACKGROUND && screenState != SCREEN_HELP && 
        		(screenState != SCREEN_GAME_PLAY || game.getState() != 0 && game.getState() != 1))
        {
            if(game != null)
                if(game.getState() == 5)
                {
                    // Here the release position alone decides: the state-5 central box sends -6,
                    // and the corner boxes, 50 pixels tall here, send -6 or -7.
                    if(_x > 117 && _x <= 281 && _y > 151 && _y < 199)
                        keyPressed(-6);
                } else
                if(game.getState() == 6 || game.getState() == 4)
                {
                    if(_x > 0 && _x <= 50 && _y > screenHeight - 50 && _y < screenHeight)
                        keyPressed(-6);
                    if(_x > screenWidth - 50 && _x <= screenWidth && _y > screenHeight - 50 && _y < screenHeight)
                        keyPressed(-7);
                } else
                if(game.getState() == 7)
                {
                    if(_x > 0 && _x <= 50 && _y > screenHeight - 50 && _y < screenHeight)
                        keyPressed(-6);
                    if(_x > screenWidth - 50 && _x <= screenWidth && _y > screenHeight - 50 && _y < screenHeight)
                        keyPressed(-7);
                }
        } else
        {
            // Both conditions are needed: the key must have been armed by the press and the
            // release must land in the same corner.
            if(leftPressed && _x > 0 && _x <= 50 && _y > screenHeight - 50 && _y < screenHeight)
                keyPressed(-6);
            if(rightPressed && _x > screenWidth - 50 && _x <= screenWidth && _y > screenHeight - 50 && _y < screenHeight)
                keyPressed(-7);
        }
        // Cleared on every release that reaches this point, so the highlight lasts only while a
        // touch is held.
        leftPressed = false;
        rightPressed = false;
        // Game state 1 clears its hit state after each release.
        if(screenState == SCREEN_GAME_PLAY && game != null && game.getState() == 1)
            game.clearHit(false);
        if(game != null)
        {
            game.onRelease();
            pointerX = x;
            pointerY = y;
            // Ends any drag, so the next press on the level grid can select a cell again.
            game.touchable = false;
            game.mouseOverIndex = -1;
        }
        lastPointerY = -1;
        repaint();
    }

    /**
     * Scrolls the help image or the level grid by the change since the last drag step; other game
     * states receive the drag unless a dart is flying.
     */
    protected final void pointerDragged(int x, int y)
    {
        if(screenState == SCREEN_HELP)
        {
            // Drags within 20 pixels of the top or bottom edge, or within 10 pixels of the press,
            // are ignored.
            if(y > 20 && y < screenHeight - 20 && Math.abs(pointerY - y) > 10) {
                int scrollDelta = lastPointerY - y;
                // 950 is the height of the help image
                if(950 > getHeight()) {
                    // Moving the finger up scrolls the content down; on a 240-pixel screen, a step
                    // from y 200 to 150 adds 50, and scrollY is held between 0 and 710.
                    scrollY +=  scrollDelta;
                }
                if(scrollY < 0) {
                	scrollY = 0;
                } else {
                	if(scrollY + getHeight() > 950) {
                		scrollY = 950 - getHeight();
                	}
                }
                lastPointerY = y;
            }
        } else
        if(screenState == SCREEN_GAME_PLAY)
            if(game.getState() == 0)
            {
                if(y > 20 && y < screenHeight - 20 && Math.abs(pointerY - y) > 10)
                {
                	// mouseOverIndex holds the previous drag y, so each step adds only the change
                	// since then; the position is held between 0 and 750 minus the screen height.
                	int scrollDelta = game.mouseOverIndex - y;
                    // 750 is the height of the level selection grid
                    if(750 > getHeight())
                    {
                         game.scrollPosition += scrollDelta;
                         if (game.scrollPosition < 0) 
                         {
                             game.scrollPosition = 0;
                         } else if (game.scrollPosition + getHeight() > 750) 
                         {
                             game.scrollPosition = 750 - getHeight();
                         }
                    }
                    // Marks a drag so the release does not select a level.
                    game.touchable = true;
                    repaint();
                    game.mouseOverIndex = y;
                }
                repaint();
            } else
            if(!game.isDartFlying())
                game.pointerDragged(x, y);
    }

    /**
     * lSoft and rSoft index softImages and softHighlightImages, and any out-of-range value such as
     * -1 hides that side; index 4 adds the yes overlay and index 5 the no overlay.
     */
    public final void drawSoftKeys(Graphics g, int lSoft, int rSoft)
    {
        boolean leftYes = false;
        boolean leftNo = false;
        boolean rightYes = false;
        boolean rightNo = false;
        g.setColor(0xffffff);
        if(lSoft >= 0 && lSoft < softImages.length)
        {
            if(softImages[lSoft] != null && softHighlightImages[lSoft] != null)
            {
                if(lSoft == 4)
                    leftYes = true;
                else
                if(lSoft == 5)
                    leftNo = true;
                // An armed key shows its highlight image, which is how a held touch is made
                // visible.
                if(leftPressed)
                    leftSoftImage = softHighlightImages[lSoft];
                else
                    leftSoftImage = softImages[lSoft];
            }
        } else
        {
            leftSoftImage = null;
        }
        if(rSoft >= 0 && rSoft < softImages.length)
        {
            if(softImages[rSoft] != null && softHighlightImages[rSoft] != null)
            {
                if(rSoft == 4)
                    rightYes = true;
                else
                if(rSoft == 5)
                    rightNo = true;
                if(rightPressed)
                    rightSoftImage = softHighlightImages[rSoft];
                else
                    rightSoftImage = softImages[rSoft];
            }
        } else
        {
            rightSoftImage = null;
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        if(leftSoftImage != null)
        {
            // Normal screens anchor the left key at the bottom-left corner (anchor 36); the
            // confirmation screens place it at x 80 on the bottom edge of the centred tab, which
            // must then be loaded.
            if(screenState != SCREEN_SUB_MAIN_MENU && screenState != SCREEN_RESTART && screenState != SCREEN_UPGRADE)
            {
                g.drawImage(leftSoftImage, 5, screenHeight - 5, 36);
                if(leftYes)
                    g.drawImage(yesImage, 5, screenHeight - 5, 36);
                else
                if(leftNo)
                    g.drawImage(noImage, 15, (screenHeight - 5) - 8, 36);
            } else
            {
                g.drawImage(leftSoftImage, 80, (screenHeight / 2 + tabImage.getHeight() / 2) - 5, 36);
                if(leftYes)
                    g.drawImage(yesImage, 85, (screenHeight / 2 + tabImage.getHeight() / 2) - 15, 36);
                else
                if(leftNo)
                    g.drawImage(noImage, 55, (screenHeight / 2 + tabImage.getHeight() / 2) - 15, 36);
            }
        }
        if(rightSoftImage != null)
            if(screenState != SCREEN_SUB_MAIN_MENU && screenState != SCREEN_RESTART && screenState != SCREEN_UPGRADE)
            {
                // Anchor 40 pins the right key by its bottom-right corner; on the confirmation
                // screens it sits 73 pixels inside the right edge, on the tab's bottom edge.
                g.drawImage(rightSoftImage, (screenWidth - 5) + 2, screenHeight - 2, 40);
                if(rightYes)
                    g.drawImage(yesImage, screenWidth - 5, screenHeight - 5, 40);
                else
                if(rightNo)
                    g.drawImage(noImage, screenWidth - 5, screenHeight - 5, 40);
            } else
            {
                g.drawImage(rightSoftImage, (screenWidth - 5) - 73, (screenHeight / 2 + tabImage.getHeight() / 2) - 5, 40);
                if(rightYes)
                    g.drawImage(yesImage, (screenWidth - 5) - 55, (screenHeight / 2 + tabImage.getHeight() / 2) - 15, 40);
                else
                if(rightNo)
                    g.drawImage(noImage, (screenWidth - 5) - 83, (screenHeight / 2 + tabImage.getHeight() / 2) - 15, 40);
            }
    }

    /**
     * Opens the named store, reads every record into an array, closes it, and returns null when
     * there is no record helper.
     */
    private String[] readData(String key)
    {
        if(recordHelper == null)
            return null;
        recordHelper.open(key);
        String buffer[] = recordHelper.readAll();
        recordHelper.close();
        return buffer;
    }

    /**
     * Only overwrites record 1 and only when the store already has records, so it depends on
     * initialize having created the first record.
     */
    private void saveSetting(String key, String value, int count)
    {
        if(recordHelper != null)
        {
            recordHelper.open(key);
            boolean hasRecord = recordHelper.hasRecords();
            if(hasRecord)
            {
                recordHelper.setRecord(1, value);
            }
            recordHelper.close();
            Thread.yield();
        }
    }

    /**
     * Restarts music on return unless the screen is game play, logo or splash, which keep music
     * off; the hidden flag makes repeated calls harmless.
     */
    public final void showNotify()
    {
        if(hidden)
        {
            if(screenState != SCREEN_GAME_PLAY && 
            	screenState != SCREEN_LOGO && 
            	screenState != SCREEN_SPLASH){
                BackgroundMusic.getInstance().play();
            }
            hidden = false;
        }
    }

    /**
     * Stops music when the canvas is hidden, and pauses a game that is in state 1 so it resumes
     * through the pause menu.
     */
    public final void hideNotify()
    {
        if(!hidden)
        {
            hidden = true;
            BackgroundMusic.getInstance().stop();
            if(screenState == SCREEN_GAME_PLAY && game.getState() == 1)
                setState(SCREEN_PAUSE_MENU);
        }
    }
}
