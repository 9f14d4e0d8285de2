/*
 * Runs a level-based dart-throwing game on a MIDP canvas. It loads a level layout into a physics
 * world, lets the player drag to aim, previews the flight by simulating a second world, launches a
 * dart and scores the sprites it bursts. A state byte decides what paint, keyPressed, the pointer
 * handlers and animate do. animate drives each tick: it previews the aim while aiming, otherwise
 * checks collisions and steps the world, then updateAfterStep retires the dart and chooses a new
 * dart, a retry screen or the next level. Best scores per level live in a 30-record string store.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DartGame
{
	/**
	 * Current screen state; the values used here are 0, 1, 4, 5, 7 and 13, and paint, keyPressed
	 * and animate each branch on it.
	 */
	private byte state;
	private boolean pendingHit;
	private boolean dartFlying;
	private int hitCount;
	private GameScreen host;
	private boolean spareFlag;
	public boolean aborted;
	private boolean paused;
	/**
	 * Set when pointerReleased launches a dart and cleared by resetDarts; while set, presses,
	 * drags and releases are ignored.
	 */
	private boolean dartInFlight;
	private int hitTicks;
	private int frameCount;
	private long timeA;
	private long timeB;
	private long timeC;
	private long timeD;
	public static int lastScore;
	/**
	 * Points earned this level: one per sprite removed from toBurst and one per mass-9 sprite
	 * switched on in handleCollision.
	 */
	public static int score;
	private Image aimArrowImage;
	private Image targetImage;
	private Image dartImage;
	private Image textBgImage;
	private Image tryAgainImage;
	private Image tryAgainBaseImage;
	private Image tryAgainPressedImage;
	private Image scoreImage;
	private Image levelSelectionHighlightImage;
	private Image lockImage;
	private Image levelLockedImage;
	private Image characterImage;
	private Image highscoreTextImage;
	private Image arrowTargetImage;
	public Image levelSelectionImage;
	/**
	 * Milliseconds animate sleeps after stepping the world; when it equals 1, stepWorld steps
	 * twice per tick instead.
	 */
	private static int frameDelay;
	private final Random random = new Random();
	/**
	 * Becomes true once a drag moves more than 50 pixels from the press. While it is true, animate
	 * redraws the aim preview instead of playing, and pointerReleased needs it to launch.
	 */
	private boolean canAim;
	/**
	 * Press origin and last sampled drag point; their difference is the impulse given to the
	 * preview sprite.
	 */
	private int touchStartX;
	private int touchLastX;
	private int touchStartY;
	private int touchLastY;
	/**
	 * Latest drag point, used as the point where the preview impulse is applied.
	 */
	private int dragX;
	private int dragY;
	private int backgroundIndex;
	private int dartsLeft;
	/**
	 * Sampled positions of the preview sprite, 50 slots each; paint draws the first eight as a
	 * thick line and the arrow at index 7.
	 */
	private int trailX[];
	private int trailY[];
	/**
	 * Next write index into trailX and trailY; -1 until resetTrail starts a new preview.
	 */
	private int trailXCount;
	private int trailYCount;
	/**
	 * Launch point, copied from aimDart the first time resetDarts runs after a reset; the value -5
	 * marks it as not yet taken.
	 */
	private int startX;
	private int startY;
	/**
	 * World holding the loaded level and the live dart; removeSprite, step and getSprites on it
	 * drive all play.
	 */
	private BalloonPainter physicsWorld;
	/**
	 * World loaded from a blank layout and attached to physicsWorld in startLevel; only the
	 * preview sprite moves in it.
	 */
	private BalloonPainter wallWorld;
	/**
	 * Dart waiting at the launch point or in flight; null from removeDart until the next
	 * resetDarts.
	 */
	private Sprite activeDart;
	private Sprite trailSprite;
	/**
	 * The level sprite with three transformed points. Its position gives the launch point and the
	 * horizontal pull applied to a bonus dart.
	 */
	private Sprite aimDart;
	/**
	 * Grid x centres: the first three are 64 px apart starting at a fifth of the width plus 20,
	 * and the last sits a quarter width plus 8 from the right edge. For a width of 360 this gives
	 * 92, 156, 220 and 262.
	 */
	public final int matrixX[];
	public final int matrixY[] = {
		60, 130, 200, 270, 340, 410, 480, 550, 620, 690
	};
	/**
	 * Shapes for the three dart kinds: size 5 normally, 15 after a mass-3 hit and 20 after a
	 * mass-5 hit. wallMaterial shapes the preview sprite.
	 */
	private Balloon dartMaterial;
	private Balloon tripleDartMaterial;
	private Balloon bonusMaterial;
	private Balloon wallMaterial;
	public static boolean soundOn;
	public static boolean musicOn;
	public boolean touchable;
	/**
	 * Grid cell to highlight; -1 in either selectedColumn or selectedRow means no cell.
	 */
	int selectedColumn;
	/**
	 * Counts animate ticks in state 0, up to 100. A level-select key resets it, and while it is
	 * below 100 the locked-level banner may show.
	 */
	private int regenerationTimer;
	int selectedRow;
	/**
	 * Centre of the try-again button, moved 8 px per tick toward its resting spot while in state
	 * 5.
	 */
	private int tryAgainX;
	private int tryAgainY;
	public boolean levelClick;
	/**
	 * Vertical scroll subtracted from every grid row's y.
	 */
	public int scrollPosition;
	/**
	 * Raised by 5 each time aiming starts, and wraps to 0 once it has reached 100.
	 */
	private int maxAimPower;
	/**
	 * 1-based level. It names the .phy file and indexes ByteTables arrays as levelNumber - 1.
	 */
	private int levelNumber;
	/**
	 * Number of playable levels; grid cells numbered above it get a lock.
	 */
	private int levelsUnlocked;
	public int mouseOverIndex;
	/**
	 * 1-based record index of this level's best score; levelData holds it at currentOffset - 1.
	 */
	private int currentOffset;
	private RecordStorage levelStore;
	private String levelData[];
	/**
	 * Last five positions of the moving dart, newest at index 0, reset to -1 by resetDarts. paint
	 * points the dart image along oldest-to-newest, and updateAfterStep treats newest equal to
	 * oldest as a stall.
	 */
	private int touchValueX[] = {
		0, 0, 0, 0, 0
	};
	private int touchYValue[] = {
		0, 0, 0, 0, 0
	};
	/**
	 * Sprites queued by handleCollision; the end of checkCollisions removes and scores them, then
	 * empties the queue.
	 */
	private Vector toBurst;
	/**
	 * Set by a mass-3 hit so the next dart resetDarts creates uses tripleDartMaterial; resetDarts
	 * clears it when it uses it.
	 */
	private boolean threeDarts;
	private int bestScore;
	/**
	 * Half-width in pixels of the square searched when a hit chains to neighbours; mass 6 and 8
	 * use it plus 20.
	 */
	private int chainRadius;
	private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font homeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private boolean tryAgainPressed;
	/**
	 * Rotation of the try-again image, raised by 30 per tick while the button slides in. Zero
	 * means at rest, which onPress and the retry key require.
	 */
	private int tryAgainOffset;
	/**
	 * Set when a size-20 bonus dart is readied; animate consumes it once to turn gravity sideways
	 * toward aimDart.
	 */
	private boolean bonusImpulse;
	/**
	 * Consecutive ticks in which the dart's newest and oldest history samples matched.
	 */
	private int ticksSinceDartAdded;
	/**
	 * True while checkCollisions found at least one active mass-9 sprite; while it holds, those
	 * sprites are also tested for hits.
	 */
	private boolean timerRunning;
	private boolean bonusDart;
	/**
	 * Set by removeDart; updateAfterStep reads it to end the level or ready another dart, then
	 * clears it.
	 */
	private boolean removeDart;
	private Image backgroundImage;

	public DartGame(GameScreen gamescreen)
	{
		paused = false;
		canAim = true;
		touchStartX = 0;
		touchLastX = 0;
		touchStartY = 0;
		touchLastY = 0;
		dragX = 0;
		dragY = 0;
		trailXCount = -1;
		trailYCount = -1;
		startX = -5;
		startY = -5;
		pendingHit = false;
		dartFlying = false;
		hitCount = 0;
		spareFlag = false;
		aborted = false;
		dartInFlight = false;
		hitTicks = 0;
		frameCount = 0;
		timeA = 0L;
		timeB = 0L;
		timeC = 0L;
		timeD = 0L;
		// Four columns times the ten rows in matrixY give 40 cells, of which levelGridDraw uses
		// the first 30.
		matrixX = (new int[] {
			(GameScreen.screenWidth / 5) + 20, (GameScreen.screenWidth / 5) + 84, (GameScreen.screenWidth / 5) + 148, GameScreen.screenWidth - (GameScreen.screenWidth / 4) - 8
		});
		touchable = false;
		selectedColumn = -1;
		regenerationTimer = 0;
		selectedRow = -1;
		levelClick = false;
		scrollPosition = 0;
		maxAimPower = 0;
		levelNumber = 1;
		levelsUnlocked = 1;
		mouseOverIndex = -1;
		currentOffset = 1;
		toBurst = new Vector();
		threeDarts = false;
		bestScore = 0;
		chainRadius = 30;
		tryAgainPressed = false;
		tryAgainOffset = 0;
		bonusImpulse = false;
		ticksSinceDartAdded = 0;
		timerRunning = false;
		bonusDart = false;
		removeDart = false;
		host = gamescreen;
		aimArrowImage = FrameTrack.loadImage("ball");
		dartImage = FrameTrack.loadImage("dart");
		FrameTrack.loadImage("Ball2");
		targetImage = FrameTrack.loadImage("target");
		scoreImage = FrameTrack.loadImage("score");
		FrameTrack.loadImage("drag");
		levelSelectionImage = FrameTrack.loadImage("level_selection");
		levelSelectionHighlightImage = FrameTrack.loadImage("level_selection1");
		lockImage = FrameTrack.loadImage("lock");
		levelLockedImage = FrameTrack.loadImage("level_locked");
		textBgImage = FrameTrack.loadImage("textBG");
		characterImage = FrameTrack.loadImage("character");
		highscoreTextImage = FrameTrack.loadImage("highscore_text");
		arrowTargetImage = FrameTrack.loadImage("arrow_target");
		tryAgainImage = FrameTrack.loadImage("try1");
		tryAgainPressedImage = FrameTrack.loadImage("try2");
		// Keeps the unrotated try-again image, because animate replaces tryAgainImage with rotated
		// copies and restores this one at rest.
		tryAgainBaseImage = tryAgainImage;
		frameDelay = 25;
		levelStore = new RecordStorage();
		loadProgress();
	}

	/**
	 * Reads every record. levelsUnlocked becomes i + 1 for the last index i whose record is not
	 * "-1" and whose previous record meets targetScores[i - 1]. For example, with records "12",
	 * "0", "-1"… and a first target of 10, i = 1 qualifies, giving 2 unlocked levels.
	 */
	public final void loadProgress()
	{
		levelStore.open((new StringBuffer()).append(GameConfig.keyPrefix).append("level").toString());
		if(levelStore.getRecordCount() > 0)
		{
			levelData = levelStore.readAll();
			for(int i = 1; i < levelData.length; i++)
				if(!levelData[i].equals("-1") && Integer.parseInt(levelData[i - 1]) >= ByteTables.targetScores[i - 1])
				{
					levelsUnlocked = i + 1;
					System.out.println((new StringBuffer()).append("mLevelsUnlocked : ").append(levelsUnlocked).toString());
				}

		} else
		{
			// An empty store gets 30 records of "-1". Record ids start at 1, so setting record 1
			// to "0" marks level 1 as played.
			for(int j = 0; j < 30; j++)
				levelStore.addRecord("-1");

			levelStore.setRecord(1, "0");
			levelsUnlocked = 1;
			levelData = levelStore.readAll();
		}
		levelStore.close();
	}

	/**
	 * Reopens the store so levelData reflects what is on disk before comparing scores.
	 */
	private void saveProgress()
	{
		levelStore.open((new StringBuffer()).append(GameConfig.keyPrefix).append("level").toString());
		levelData = levelStore.readAll();
		if(levelStore.getRecordCount() > 0)
		{
			// A stored "-1" parses as -1, so any score of zero or more replaces it.
			if(Integer.parseInt(levelData[currentOffset - 1]) < score)
			{
				levelStore.setRecord(currentOffset, (new StringBuffer()).append("").append(score).toString());
				System.out.println("saved!");
			}
			if(currentOffset > levelsUnlocked)
				levelsUnlocked = currentOffset;
			// Writing "0" to the next record makes it no longer "-1". loadProgress then unlocks
			// that level if this level's stored score meets its target.
			if(currentOffset == levelsUnlocked)
				levelStore.setRecord(currentOffset + 1, "0");
		}
		levelStore.close();
	}

	/**
	 * Rebuilds the level from scratch: it picks background bg1 to bg3 at random and resets aim
	 * state and score. It then loads level<n>.phy plus the blank preview world, creates the dart
	 * shapes and readies the first dart.
	 */
	public final void startLevel()
	{
		backgroundIndex = random.nextInt(3);
		backgroundImage = FrameTrack.loadImage((new StringBuffer()).append("bg").append(backgroundIndex + 1).toString());
		currentOffset = levelNumber;
		canAim = false;
		touchStartX = 0;
		touchLastX = 0;
		touchStartY = 0;
		touchLastY = 0;
		trailXCount = -1;
		trailYCount = -1;
		// Resetting to -5 makes resetDarts take the launch point from the new level's aimDart.
		startX = -5;
		startY = -5;
		pendingHit = false;
		dartFlying = false;
		hitCount = 0;
		score = 0;
		dartsLeft = ByteTables.dartCounts[levelNumber - 1];
		physicsWorld = new BalloonPainter(Level.load(new DataReader((new StringBuffer()).append("/physics/levels/level").append(levelNumber).append(".phy").toString())));
		wallWorld = new BalloonPainter(Level.load(new DataReader("/physics/blank.phy")));
		physicsWorld.attach(wallWorld);
		dartMaterial = Balloon.createCircle(5);
		dartMaterial.resetRestitution(80);
		tripleDartMaterial = Balloon.createCircle(15);
		tripleDartMaterial.resetRestitution(80);
		bonusMaterial = Balloon.createCircle(20);
		bonusMaterial.resetRestitution(80);
		wallMaterial = Balloon.createCircle(5);
		wallMaterial.setRestitution(10);
		// Must run before resetDarts, which reads aimDart's position while startX and startY are
		// negative.
		findAimDart();
		resetDarts();
		bestScore = 0;
		levelStore.open((new StringBuffer()).append(GameConfig.keyPrefix).append("level").toString());
		levelData = levelStore.readAll();
		// Shows the stored best for this level in the bottom bar and on the result screens;
		// animate raises it as score passes it.
		if(levelData != null && levelStore.getRecordCount() > 0 && levelData[currentOffset - 1] != null)
			bestScore = Integer.parseInt(levelData[currentOffset - 1]);
		levelStore.close();
	}

	/**
	 * If more than one sprite has three transformed points, the last one in the array wins.
	 */
	private void findAimDart()
	{
		if(physicsWorld == null)
			return;
		Sprite asprite[] = physicsWorld.getSprites();
		for(int i = 0; i < asprite.length; i++)
			if(asprite[i] != null && asprite[i].getTransformedPoints().length == 3)
				aimDart = asprite[i];

	}

	/**
	 * Anchors follow MIDP Graphics: 3 centres the image on the point, 20 is top-left, 36 is
	 * bottom-left and 17 is top-centre.
	 */
	public final void paint(Graphics g)
	{
		g.setFont(homeFont);
		switch(state)
		{
		default:
			break;

		case 0:
			host.drawBackground(g);
			host.drawSoftKeys(g, -1, 0);
			levelGridDraw(g);
			break;

		case 1:
		// States 1 and 13 draw the same play field; state 13 adds a level banner with a prompt in
		// place of the soft keys.
		case 13:
			if(backgroundImage != null)
				g.drawImage(backgroundImage, 0, 0, 20);
			if(textBgImage != null)
				g.drawImage(textBgImage, 0, GameScreen.screenHeight, 36);
			g.setFont(smallFont);
			g.setColor(0xffffff);
			if(dartImage != null)
			{
				g.drawImage(arrowTargetImage, 20, GameScreen.screenHeight - 2 - textBgImage.getHeight() / 2, 3);
				g.drawString((new StringBuffer()).append("").append(dartsLeft).toString(), 29, GameScreen.screenHeight - 14, 36);
			}
			if(targetImage != null)
			{
				g.drawImage(targetImage, 75 + targetImage.getWidth() / 2, GameScreen.screenHeight - 1 - textBgImage.getHeight() / 2, 3);
				g.drawString((new StringBuffer()).append(" = ").append(ByteTables.targetScores[levelNumber - 1]).toString(), 75 + targetImage.getWidth(), GameScreen.screenHeight - 11, 36);
			}
			if(scoreImage != null)
			{
				g.drawImage(scoreImage, 170 + scoreImage.getWidth() / 2, GameScreen.screenHeight - textBgImage.getHeight() / 2, 3);
				g.drawString((new StringBuffer()).append(" = ").append(score).toString(), 170 + scoreImage.getWidth(), GameScreen.screenHeight - 10, 36);
				g.drawImage(highscoreTextImage, 255 + highscoreTextImage.getWidth() / 2, GameScreen.screenHeight - textBgImage.getHeight() / 2, 3);
				g.drawString((new StringBuffer()).append(" = ").append(bestScore).toString(), 255 + highscoreTextImage.getWidth(), GameScreen.screenHeight - 10, 36);
			}
			if(trailX != null && trailY != null && canAim && dartsLeft > 0)
			{
				// Each of the seven segments between trail points 0 and 7 is drawn five times,
				// offset one pixel diagonally each way, to thicken the line.
				for(int i = 1; i < 8; i++)
				{
					g.drawLine(trailX[i - 1], trailY[i - 1], trailX[i], trailY[i]);
					g.drawLine(trailX[i - 1] - 1, trailY[i - 1] - 1, trailX[i] - 1, trailY[i] - 1);
					g.drawLine(trailX[i - 1] + 1, trailY[i - 1] + 1, trailX[i] + 1, trailY[i] + 1);
					g.drawLine(trailX[i - 1] - 1, trailY[i - 1] + 1, trailX[i] - 1, trailY[i] + 1);
					g.drawLine(trailX[i - 1] + 1, trailY[i - 1] - 1, trailX[i] + 1, trailY[i] - 1);
				}

				if(dartsLeft > 0 && aimArrowImage != null)
					g.drawImage(BalloonPainter.rotateImage(aimArrowImage, (float)((DataReader.atan2(trailY[0] - trailY[7], trailX[0] - trailX[7]) * 180F) / 3.1415926535897931D) - 90F), trailX[7], trailY[7], 3);
			}
			if(physicsWorld != null)
			{
				// While the dart moves, its image is rotated along the vector from the oldest to
				// the newest history sample.
				if(activeDart != null && activeDart.getMovable())
					physicsWorld.dartImage = BalloonPainter.rotateImage(dartImage, (float)((DataReader.atan2(touchYValue[touchYValue.length - 1] - touchYValue[0], touchValueX[touchValueX.length - 1] - touchValueX[0]) * 180F) / 3.1415926535897931D) - 90F);
				physicsWorld.drawSprites(g);
			}
			if(characterImage != null)
				g.drawImage(characterImage, startX, startY, 3);
			if(state == 13)
			{
				g.setFont(mediumFont);
				host.drawStateOverlay(g);
				g.setColor(0xffffff);
				g.drawString((new StringBuffer()).append("Level : ").append(levelNumber).toString(), GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2) - 40, 17);
				g.drawString("Tap to play!", GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2) - 20, 17);
			} else
			{
				host.drawSoftKeys(g, -1, 2);
			}
			break;

		case 7:
			if(host != null)
				host.drawStateOverlay(g);
			g.setFont(largeFont);
			g.setColor(0xffffff);
			g.drawString((new StringBuffer()).append("Your Score : ").append(score).toString(), GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2) - 25, 17);
			g.drawString((new StringBuffer()).append("High Score : ").append(bestScore).toString(), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 17);
			host.drawBackground(g);
			host.drawSoftKeys(g, 5, 1);
			break;

		case 5:
			if(host != null)
				host.drawStateOverlay(g);
			g.setFont(largeFont);
			g.setColor(0xffffff);
			g.drawString((new StringBuffer()).append("Your Score : ").append(score).toString(), GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2) - 50, 17);
			g.drawString((new StringBuffer()).append("High Score : ").append(bestScore).toString(), GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2) - 25, 17);
			host.drawBackground(g);
			// The pressed image replaces the normal one while tryAgainPressed is set.
			if(tryAgainImage != null && !tryAgainPressed)
				g.drawImage(tryAgainImage, tryAgainX, tryAgainY, 3);
			else
			if(tryAgainPressedImage != null && tryAgainPressed)
				g.drawImage(tryAgainPressedImage, tryAgainX, tryAgainY, 3);
			break;

		case 4:
			if(host != null)
			{
				host.drawStateOverlay(g);
				host.drawBackground(g);
			}
			g.setColor(0xffffff);
			g.drawString((new StringBuffer()).append("Your Score : ").append(score).toString(), GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2) - 47, 17);
			g.drawString((new StringBuffer()).append("High Score : ").append(bestScore).toString(), GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2) - 22, 17);
			host.drawSoftKeys(g, 5, -1);
			break;
		}
	}

	// Draws the level selection grid with lock marks on levels not yet unlocked
	private void levelGridDraw(Graphics g)
	{
		// Counts drawn cells from 1, so it equals the level number of the current cell and is
		// compared with levelsUnlocked.
		int levelIndex = 0;
		if(levelSelectionImage == null)
			return;
		for(int row = 0; row < matrixY.length; row++)
		{
			for(int column = 0; column < matrixX.length; column++)
				if(row * matrixX.length + column < 30)
				{
					levelIndex++;
					// Clips drawing to the band from y = 30 to 50 px above the bottom, so scrolled
					// rows do not cover the header or soft keys.
					g.setClip(0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 80);
					g.drawImage(levelSelectionImage, matrixX[column], matrixY[row] - scrollPosition, 3);
					if(levelSelectionHighlightImage != null && !touchable && levelClick && selectedColumn != -1 && selectedRow != -1 && selectedColumn == column && selectedRow == row)
						g.drawImage(levelSelectionHighlightImage, matrixX[selectedColumn], matrixY[selectedRow] - scrollPosition, 3);
					if(levelIndex > levelsUnlocked)
					{
						if(lockImage != null)
							g.drawImage(lockImage, matrixX[column], matrixY[row] - scrollPosition, 3);
					} else
					{
						g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
						g.setColor(0);
						g.drawString((new StringBuffer()).append("").append(levelIndex).toString(), matrixX[column] - 1, matrixY[row] - scrollPosition - 10 - 1, 17);
					}
				}

		}

		// Shown during the first 100 ticks after a key picked a level beyond levelsUnlocked;
		// keyPressed leaves levelNumber at that locked level.
		if(regenerationTimer < 100 && selectedColumn != -1 && selectedRow != -1 && levelNumber > levelsUnlocked && levelLockedImage != null)
			g.drawImage(levelLockedImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
	}

	public final void setState(byte byte0)
	{
		state = byte0;
		host.refresh();
	}

	public final byte getState()
	{
		return state;
	}

	public final void clearHit(boolean flag)
	{
		dartFlying = false;
	}

	public final boolean isDartFlying()
	{
		return dartFlying;
	}

	/**
	 * Pressing counts only once the button's slide-in rotation has finished.
	 */
	public final void onPress()
	{
		if(tryAgainOffset == 0)
			tryAgainPressed = true;
	}

	public final void onRelease()
	{
		tryAgainPressed = false;
	}

	public final void keyPressed(int keyCode)
	{
		if(state == 0)
		{
			// selectedIndex is 0-based, hence the + 1. A locked choice only resets the banner
			// timer and stays in state 0.
			if(keyCode == GameScreen.KEY_NUM5)
			{
				levelNumber = host.selectedIndex + 1;
				regenerationTimer = 0;
				if(host.selectedIndex + 1 <= levelsUnlocked)
				{
					levelClick = true;
					currentOffset = host.selectedIndex + 1;
					levelNumber = currentOffset;
					startLevel();
					host.selectedIndex = 0;
					setState((byte)13);
				}
			} else
			if(keyCode == -7)
			{
				// Key code -7 leaves the grid: scroll resets, music restarts and the host moves to
				// its state 2.
				scrollPosition = 0;
				BackgroundMusic.getInstance().stop();
				BackgroundMusic.getInstance().play();
				host.selectedIndex = -1;
				host.setState((byte)2);
			}
		} else
		if(state == 13)
		{
			if(keyCode == -6)
				setState((byte)1);
		} else
		if(state == 1)
		{
			// Leaving a level mid-play still saves the current score if it beats the stored one.
			if(keyCode == -7)
			{
				saveProgress();
				host.selectedIndex = -1;
				host.setState((byte)9);
				BackgroundMusic.getInstance().stop();
				BackgroundMusic.getInstance().play();
			}
		} else
		if(state == 5 || state == 4)
		{
			if(keyCode == -6)
				if(state == 4)
				{
					clearLevel();
					host.setState((byte)2);
					BackgroundMusic.getInstance().stop();
					BackgroundMusic.getInstance().play();
				} else
				if(state == 5 && tryAgainOffset == 0)
				{
					tryAgainX = 0;
					tryAgainY = 0;
					clearLevel();
					startLevel();
					setState((byte)13);
				}
		} else
		if(state == 7)
		{
			if(keyCode == -6)
			{
				clearLevel();
				host.setState((byte)8);
				BackgroundMusic.getInstance().stop();
				BackgroundMusic.getInstance().play();
			}
			// levelNumber was already raised by updateAfterStep before entering state 7, so this
			// starts the next level.
			if(keyCode == -7)
			{
				startLevel();
				setState((byte)13);
			}
		}
		host.refresh();
	}

	/**
	 * Empties both worlds and drops the references, so the next startLevel builds everything anew.
	 * Pending dart-kind flags are cleared so they do not carry over.
	 */
	public final void clearLevel()
	{
		if(physicsWorld != null)
		{
			Sprite asprite[] = physicsWorld.getSprites();
			for(int k = 0; k < asprite.length; k++)
				if(asprite[k] != null)
					physicsWorld.removeSprite(asprite[k]);

			physicsWorld = null;
			activeDart = null;
			dartMaterial = null;
		}
		if(wallWorld != null)
		{
			Sprite asprite1[] = wallWorld.getSprites();
			for(int l = 0; l < asprite1.length; l++)
				if(asprite1[l] != null)
					wallWorld.removeSprite(asprite1[l]);

			wallWorld = null;
		}
		trailX = null;
		trailY = null;
		wallMaterial = null;
		trailSprite = null;
		threeDarts = false;
		bonusDart = false;
	}

	/**
	 * Needs aimDart set whenever startX or startY is negative. A missing activeDart is created
	 * with priority triple, then bonus, then normal, and the flag used is cleared. An existing one
	 * is moved back to the launch point and frozen.
	 */
	private void resetDarts()
	{
		if(startX < 0 && startY < 0)
		{
			startX = aimDart.getPosition().ceilX();
			startY = aimDart.getPosition().ceilY();
		}
		for(int i = 0; i < touchValueX.length; i++)
			touchValueX[i] = startX;

		for(int j = 0; j < touchYValue.length; j++)
			touchYValue[j] = startY;

		if(activeDart == null)
		{
			System.out.println((new StringBuffer()).append("mThreeDartStatus : ").append(threeDarts).toString());
			if(threeDarts)
			{
				activeDart = new Sprite(startX, startY, tripleDartMaterial, true);
				activeDart.setMovable(false);
				activeDart.setFlag(1);
				threeDarts = false;
			} else
			if(bonusDart)
			{
				activeDart = new Sprite(startX, startY, bonusMaterial, true);
				activeDart.setMovable(false);
				activeDart.setFlag(1);
				bonusDart = false;
				bonusImpulse = true;
			} else
			{
				activeDart = new Sprite(startX, startY, dartMaterial, true);
				activeDart.setMovable(false);
				activeDart.setFlag(1);
			}
		} else
		{
			activeDart.setPosition(FixedVector.fromInts(startX, startY));
			activeDart.setMovable(false);
		}
		if(physicsWorld != null && activeDart != null)
			physicsWorld.addSprite(activeDart);
		// Swaps out the previous preview sprite for a fresh, inactive one at the launch point.
		if(wallWorld != null && trailSprite != null)
		{
			wallWorld.removeSprite(trailSprite);
			trailX = null;
			trailY = null;
		}
		if(wallMaterial != null)
		{
			trailSprite = new Sprite(startX, startY, wallMaterial, true);
			trailSprite.activate(false);
			trailSprite.setMovable(false);
			trailSprite.setFlag(1);
		}
		if(wallWorld != null)
			wallWorld.addSprite(trailSprite);
		// The history is filled with -1, so a stall is only seen after the dart's real position
		// has filled all five slots.
		for(int k = 0; k < touchValueX.length; k++)
		{
			touchValueX[k] = -1;
			touchYValue[k] = -1;
		}

		dartInFlight = false;
	}

	/**
	 * Called on every aiming tick, so each preview starts again from the launch point. Unused
	 * slots hold -20, which lies off screen.
	 */
	private void resetTrail()
	{
		trailX = new int[50];
		trailY = new int[50];
		for(int i = 0; i < trailX.length; i++)
		{
			trailX[i] = -20;
			trailY[i] = -20;
		}

		trailXCount = 0;
		trailYCount = 0;
		if(wallWorld != null && trailSprite != null)
		{
			wallWorld.removeSprite(trailSprite);
			trailSprite = null;
		}
		if(wallMaterial != null && trailSprite == null)
		{
			trailSprite = new Sprite(startX, startY, wallMaterial, true);
			trailSprite.setMovable(false);
			trailSprite.activate(false);
			trailSprite.setFlag(1);
			trailSprite.setFlag(2);
		}
		if(wallWorld != null && trailSprite != null)
			wallWorld.addSprite(trailSprite);
	}

	public final void pointerPressed(int i, int j)
	{
		// Ignored during flight. Pressing clears physicsWorld.movable, which a mass-6 hit sets.
		if(!dartInFlight && state == 1)
		{
			physicsWorld.movable = false;
			touchLastX = i;
			touchStartX = i;
			touchLastY = j;
			touchStartY = j;
		}
	}

	public final void pointerDragged(int i, int j)
	{
		if(!dartInFlight && state == 1)
		{
			dragX = i;
			dragY = j;
			// Drag points are sampled only after moving more than 3 px from the last sample. The
			// int cast truncates the distance: from a press at (100,100), (141,130) gives 50 and
			// does not start aiming, while (142,130) gives 51 and does.
			if(dartsLeft > 0)
				if(Math.abs((int) Math.sqrt((touchLastX - i) * (touchLastX - i) + (touchLastY - j) * (touchLastY - j))) > 3)
				{
					if(!canAim && Math.abs((int) Math.sqrt((touchStartX - i) * (touchStartX - i) + (touchStartY - j) * (touchStartY - j))) > 50)
					{
						canAim = true;
						// Aiming starts once per drag because canAim is false only until this
						// branch runs.
						if(maxAimPower < 100)
							maxAimPower += 5;
						else
							maxAimPower = 0;
					}
					touchLastX = i;
					touchLastY = j;
				}
		}
	}

	// Simulates the aiming sprite ahead and records its path for the aim trail
	private void stepPhysics()
	{
		// The i <= 0 clause makes the loop run at least once. Otherwise it runs while i < 40 -
		// levelNumber: 39 steps on level 1 and 10 on level 30, with samples past 50 dropped.
		for(int i = 0; wallWorld != null && i < 40 - levelNumber || i <= 0; i++)
		{
			wallWorld.step();
			if(trailSprite != null)
			{
				if(trailX != null && trailXCount < 50)
				{
					trailX[trailXCount] = trailSprite.getPosition().ceilX();
					trailXCount++;
				}
				if(trailY != null && trailYCount < 50)
				{
					trailY[trailYCount] = trailSprite.getPosition().ceilY();
					trailYCount++;
				}
			}
		}

	}

	public final void pointerReleased(int i, int j)
	{
		if(state == 1 && !dartInFlight && canAim)
		{
			// Any release ends aiming, but only a release more than 80 px from the press (after
			// truncation) launches and spends a dart.
			canAim = false;
			if(dartsLeft > 0 && activeDart != null && Math.abs((int) Math.sqrt((touchStartX - i) * (touchStartX - i) + (touchStartY - j) * (touchStartY - j))) > 80)
			{
				BackgroundMusic.getInstance().stop();
				BackgroundMusic.getInstance().playAsync(3);
				activeDart.setMovable(true);
				// The impulse is the drag vector applied at the release point. A press at
				// (100,100) released at (100,190) gives (0, 90).
				activeDart.applyRotationalImpulse(FixedVector.fromInts(i - touchStartX, j - touchStartY), FixedVector.fromInts(i, j));
				dartsLeft--;
				dartInFlight = true;
			}
		}
	}

	public final synchronized void animate()
	{
		if(state == 0)
		{
			if(regenerationTimer < 100)
				regenerationTimer++;
			return;
		}
		if(state == 5)
		{
			// The button slides 8 px per tick on each axis until it reaches the centre x and
			// centre y plus 50, spinning 30 degrees per moving tick. It then snaps back to the
			// unrotated image.
			boolean flag = false;
			if(tryAgainX < GameScreen.screenWidth / 2)
			{
				tryAgainX += 8;
				flag = true;
			}
			if(tryAgainY < (GameScreen.screenHeight / 2) + 50)
			{
				tryAgainY += 8;
				System.out.println((new StringBuffer()).append("mTryAgainY").append(tryAgainY).toString());
				flag = true;
			}
			if(!flag)
			{
				if(tryAgainOffset != 0)
				{
					tryAgainOffset = 0;
					tryAgainImage = tryAgainBaseImage;
				}
			} else
			{
				tryAgainOffset += 30;
				tryAgainImage = BalloonPainter.rotateImage(tryAgainBaseImage, tryAgainOffset);
			}
			return;
		}
		if(state != 1 || physicsWorld == null)
			return;
		// Exceptions here are printed and swallowed, so updateAfterStep still runs on that tick.
		try
		{
			if(canAim)
			{
				resetTrail();
				if(trailSprite != null)
				{
					trailSprite.setMovable(true);
					trailSprite.applyRotationalImpulse(FixedVector.fromInts(touchLastX - touchStartX, touchLastY - touchStartY), FixedVector.fromInts(dragX, dragY));
				}
				stepPhysics();
				Thread.sleep(1L);
				Thread.yield();
			} else
			{
				checkCollisions();
				// Runs once for a size-20 dart, once its newest y is above its oldest. Gravity x
				// becomes five times the horizontal gap to aimDart: an aim x of 200 and a dart x
				// of 180 give 100. removeDart later restores (0, 100).
				if(bonusImpulse && activeDart != null && (activeDart.getShape().getSize() >> 12) == 20 && touchYValue[0] < touchYValue[touchYValue.length - 1])
				{
					physicsWorld.setGravity(FixedVector.fromInts(5 * (aimDart.getPosition().ceilX() - activeDart.getPosition().ceilX()), physicsWorld.getGravity().ceilY()));
					bonusImpulse = false;
					System.out.println((new StringBuffer()).append("X : ").append(physicsWorld.getGravity().ceilX()).append(" Y : ").append(physicsWorld.getGravity().ceilY()).toString());
				}
				if(bestScore < score)
					bestScore = score;
				stepWorld();
				Thread.sleep(frameDelay);
				Thread.yield();
			}
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("Exception in animate : ").append(exception).toString());
		}
		updateAfterStep();
	}

	private void stepWorld()
	{
		if(physicsWorld != null && frameDelay == 1)
		{
			for(int i = 0; i < 2; i++)
				physicsWorld.step();

		} else
		{
			physicsWorld.step();
		}
	}

	/**
	 * Has three phases. While timerRunning, each active mass-9 sprite is tested like a dart
	 * against single-point and four-point sprites. The active dart is tested next, then everything
	 * queued in toBurst is removed.
	 */
	private void checkCollisions()
	{
		if(physicsWorld == null)
			return;
		Sprite asprite[] = physicsWorld.getSprites();
		if(timerRunning)
		{
			boolean flag = false;
			for(int i = 0; i < asprite.length; i++)
				if(asprite[i] != null && asprite[i].getShape().getMass() == 9 && asprite[i].getActive())
				{
					for(int j = 0; j < asprite.length; j++)
						if(asprite[j] != null && asprite[j].getTransformedPoints().length == 1 && asprite[j] != asprite[i] && Collider.collide(asprite[j], asprite[i]) != null)
						{
							handleCollision(asprite[j], asprite[i]);
						} else
						if(asprite[j] != null && asprite[j].getTransformedPoints().length == 4 && Collider.collide(asprite[j], asprite[i]) != null)
						{
							// Against a four-point sprite, mass 1 removes the mass-9 sprite and
							// mass 2 removes the four-point sprite. Mass 3 removes the mass-9
							// sprite only when both velocity parts lie strictly between -10 and
							// 10, but plays its sound either way.
							switch(asprite[j].getShape().getMass())
							{
							case 1:
								physicsWorld.removeSprite(asprite[i]);
								BackgroundMusic.getInstance().stop();
								BackgroundMusic.getInstance().playAsync(6);
								break;

							case 2:
								physicsWorld.removeSprite(asprite[j]);
								break;

							case 3:
								if(asprite[i].getVelocity().ceilX() < 10 && asprite[i].getVelocity().ceilY() < 10 && asprite[i].getVelocity().ceilX() > -10 && asprite[i].getVelocity().ceilY() > -10)
									physicsWorld.removeSprite(asprite[i]);
								BackgroundMusic.getInstance().stop();
								BackgroundMusic.getInstance().playAsync(7);
								break;
							}
						}

					flag = true;
				}

			// No active mass-9 sprite remains, so later calls skip this phase.
			if(!flag)
				timerRunning = false;
		}
		for(int l = 0; l < asprite.length; l++)
			if(activeDart != null && asprite[l] != null && asprite[l].getTransformedPoints().length == 1 && asprite[l] != activeDart && Collider.collide(asprite[l], activeDart) != null)
			{
				handleCollision(asprite[l], activeDart);
			} else
			if(activeDart != null && asprite[l] != null && asprite[l].getTransformedPoints().length == 4 && Collider.collide(asprite[l], activeDart) != null)
			{
				// Mass 1 ends the dart. Mass 2 removes that sprite and ends the dart. Mass 3 ends
				// the dart only when it has slowed below 10 in both axes.
				switch(asprite[l].getShape().getMass())
				{
				case 1:
					removeDart();
					break;

				case 2:
					physicsWorld.removeSprite(asprite[l]);
					removeDart();
					break;

				case 3:
					if(activeDart.getVelocity().ceilX() < 10 && activeDart.getVelocity().ceilY() < 10 && activeDart.getVelocity().ceilX() > -10 && activeDart.getVelocity().ceilY() > -10)
						removeDart();
					break;
				}
			}

		if(toBurst != null)
		{
			// burstX and burstY go to -5 first, so they keep a position only on ticks where
			// something burst; with several bursts the last one is kept.
			physicsWorld.burstX = -5;
			physicsWorld.burstY = -5;
			for(int i1 = 0; i1 < toBurst.size(); i1++)
				if(toBurst.elementAt(i1) != null)
				{
					physicsWorld.burstX = ((Sprite) toBurst.elementAt(i1)).getPosition().ceilX();
					physicsWorld.burstY = ((Sprite) toBurst.elementAt(i1)).getPosition().ceilY();
					physicsWorld.removeSprite((Sprite) toBurst.elementAt(i1));
					score++;
				}

			toBurst.removeAllElements();
		}
	}

	// Reacts to a dart hitting a sprite, depending on the sprite's kind
	private void handleCollision(Sprite sprite, Sprite hitter)
	{
		// Kinds are chosen by the shape's mass. Mass-2 bursts chain recursively to single-point
		// sprites strictly inside a square of chainRadius around the hit, e.g. x from 71 to 129
		// around 100. The toBurst.contains check stops a sprite from being visited twice.
		switch(sprite.getShape().getMass())
		{
		case 2:
			if(!sprite.getCollidable())
			{
				int centerX = sprite.getPosition().ceilX();
				int centerY = sprite.getPosition().ceilY();
				toBurst.addElement(sprite);
				Sprite nearby[] = physicsWorld.getSprites();
				for(int n = 0; n < nearby.length; n++)
					if(nearby[n] != null && nearby[n].getPosition().ceilX() > centerX - chainRadius && nearby[n].getPosition().ceilX() < centerX + chainRadius && nearby[n].getPosition().ceilY() > centerY - chainRadius && nearby[n].getPosition().ceilY() < centerY + chainRadius && nearby[n] != hitter && nearby[n].getTransformedPoints().length == 1 && !toBurst.contains(nearby[n]))
						handleCollision(nearby[n], hitter);

			}
			break;

		case 3:
			if(!sprite.getCollidable())
			{
				toBurst.addElement(sprite);
				System.out.println("three darts");
				threeDarts = true;
			}
			break;

		// Grants one extra dart with no collidable check; the sprite leaves at the end of this
		// same checkCollisions call.
		case 4:
			dartsLeft++;
			toBurst.addElement(sprite);
			break;

		case 5:
			bonusDart = true;
			toBurst.addElement(sprite);
			break;

		case 6:
			// Queues every nearby single-point sprite within chainRadius + 20, i.e. within 50 px
			// on each axis by default, but leaves the mass-6 sprite itself in place.
			int centerX6 = sprite.getPosition().ceilX();
			int centerY6 = sprite.getPosition().ceilY();
			Sprite nearby6[] = physicsWorld.getSprites();
			for(int n = 0; n < nearby6.length; n++)
				if(nearby6[n] != null && nearby6[n].getPosition().ceilX() > centerX6 - (chainRadius + 20) && nearby6[n].getPosition().ceilX() < centerX6 + (chainRadius + 20) && nearby6[n].getPosition().ceilY() > centerY6 - (chainRadius + 20) && nearby6[n].getPosition().ceilY() < centerY6 + (chainRadius + 20) && nearby6[n] != hitter && nearby6[n].getTransformedPoints().length == 1 && !toBurst.contains(nearby6[n]))
					toBurst.addElement(nearby6[n]);

			physicsWorld.movable = true;
			break;

		case 7:
			break;

		case 8:
			// Bursts itself and wakes neighbours within the wider square, giving their shapes
			// restitution 80. A hitter other than the active dart, such as a mass-9 sprite, is
			// removed.
			int centerX8 = sprite.getPosition().ceilX();
			int centerY8 = sprite.getPosition().ceilY();
			toBurst.addElement(sprite);
			Sprite nearby8[] = physicsWorld.getSprites();
			for(int n = 0; n < nearby8.length; n++)
				if(nearby8[n] != null && nearby8[n].getPosition().ceilX() > centerX8 - (chainRadius + 20) && nearby8[n].getPosition().ceilX() < centerX8 + (chainRadius + 20) && nearby8[n].getPosition().ceilY() > centerY8 - (chainRadius + 20) && nearby8[n].getPosition().ceilY() < centerY8 + (chainRadius + 20) && nearby8[n] != hitter && nearby8[n].getTransformedPoints().length == 1)
				{
					nearby8[n].activate(true);
					nearby8[n].getShape().resetRestitution(80);
				}

			if(hitter != activeDart)
				physicsWorld.removeSprite(hitter);
			break;

		case 9:
			// Only the first hit counts: afterwards the sprite is active and collidable, so later
			// hits fall through. The point is scored here directly, not via toBurst.
			if(!sprite.getActive() && !sprite.getCollidable())
			{
				sprite.setCollidable(true);
				sprite.activate(true);
				sprite.setFlag(1);
				timerRunning = true;
				score++;
			}
			break;

		default:
			if(!sprite.getCollidable())
				toBurst.addElement(sprite);
			break;
		}
	}

	private void updateAfterStep()
	{
		if(activeDart != null && activeDart.getMovable())
		{
			// Shifts the history one slot toward the end and puts the dart's current position at
			// index 0.
			for(int i = touchValueX.length - 1; i > 0; i--)
			{
				touchValueX[i] = touchValueX[i - 1];
				touchYValue[i] = touchYValue[i - 1];
			}

			touchValueX[0] = activeDart.getPosition().ceilX();
			touchYValue[0] = activeDart.getPosition().ceilY();
			// a dart that stops moving for several frames is taken away
			if(touchValueX[0] == touchValueX[touchValueX.length - 1] && touchYValue[0] == touchYValue[touchYValue.length - 1])
			{
				// Seven consecutive matching ticks are needed: the counter climbs 0 to 6 on the
				// first six, and the seventh finds 6 > 5.
				if(ticksSinceDartAdded > 5)
				{
					removeDart();
					System.out.println("removed");
					ticksSinceDartAdded = 0;
				} else
				{
					ticksSinceDartAdded++;
				}
			} else
			{
				ticksSinceDartAdded = 0;
			}
		}
		// Leaving the sides, or falling into the bottom 30 px, ends the dart; other sprites there
		// are removed below.
		if(activeDart != null && (activeDart.getPosition().ceilX() < 0 || activeDart.getPosition().ceilX() > GameScreen.screenWidth || activeDart.getPosition().ceilY() > GameScreen.screenHeight - 30))
			removeDart();
		Sprite asprite[] = physicsWorld.getSprites();
		// Stays true only if no single-point sprite other than the dart is left.
		boolean flag = true;
		if(asprite != null)
		{
			for(int j = 0; j < asprite.length; j++)
			{
				if(asprite[j] != null && asprite[j].getPosition().ceilY() > GameScreen.screenHeight - 30)
					physicsWorld.removeSprite(asprite[j]);
				if(asprite[j] != null && asprite[j].getTransformedPoints().length == 1 && asprite[j] != activeDart)
					flag = false;
			}

		}
		// The turn ends the level when targets run out or darts do. Out of darts below the target
		// leads to state 5. Any other ending advances, even below the target if every target was
		// cleared with darts left, unless this was level 30, which leads to state 4.
		if(removeDart && (flag || dartsLeft <= 0))
		{
			saveProgress();
			if(dartsLeft <= 0 && score < ByteTables.targetScores[levelNumber - 1])
			{
				setState((byte)5);
				BackgroundMusic.getInstance().stop();
				BackgroundMusic.getInstance().playAsync(2);
			} else
			{
				if(levelNumber < 30)
				{
					levelNumber++;
					setState((byte)7);
					dartsLeft = ByteTables.dartCounts[levelNumber - 1];
				} else
				{
					setState((byte)4);
				}
				BackgroundMusic.getInstance().stop();
				BackgroundMusic.getInstance().playAsync(1);
			}
			removeDart = false;
		} else
		if(removeDart && activeDart == null)
		{
			resetDarts();
			removeDart = false;
		}
	}

	/**
	 * Ending a dart also resets gravity to (0, 100), undoing the sideways pull set for a bonus
	 * dart.
	 */
	private void removeDart()
	{
		physicsWorld.removeSprite(activeDart);
		activeDart = null;
		removeDart = true;
		physicsWorld.setGravity(FixedVector.fromInts(0, 100));
		System.out.println("Dart Removed");
	}
}
