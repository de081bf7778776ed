/*
 * Runs a timed tile-matching game in a single AWT frame, where each tile is a two-character hex
 * string: the first digit picks an icon row and the second a colour column in the tileset.
 * Swapping two neighbours is kept only if it lines up three or more of the same icon or the same
 * colour. The constructor loads assets, menus and the init file, then enters run(), which never
 * returns and redraws the frame for the current gameMode while the mouse handlers change gameMode
 * and drive moves. A move goes through countMatches, which tags and scores runs, then into
 * updateBoard and cascadeTiles, which call each other until the board settles. Tiles are drawn
 * into bufferCanvas, the whole frame into bufferAlpha, and that reaches the window through the
 * BufferStrategy.
 */
package com.galriza.cartouche;

import com.galriza.util.Coord;
import com.galriza.util.OggPlayer;
import com.galriza.util.WavToolkit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sound.sampled.Clip;

//-----------------------------------------------------------------------------
// Cartouche: tile-matching game
//-----------------------------------------------------------------------------
public class Cartouche extends Frame
	implements WindowListener, MouseListener, MouseMotionListener, FocusListener, Runnable {
//-----------------------------------------------------------------------------
// Vars and Constants
//-----------------------------------------------------------------------------
	// Modes and flags
	public static final int MODE_UNDEF    = -1;
	/**
	 * gameMode values: run() redraws in MENU, PLAYING, TALLY and INITIALS, holds the clock in
	 * PAUSED and ABOUT, and only sleeps in ANIM while playNoMoveAnim draws frames itself.
	 */
	public static final int MODE_MENU     = 0;
	public static final int MODE_PLAYING  = 1;
	public static final int MODE_PAUSED   = 2;
	public static final int MODE_ANIM     = 3;
	public static final int MODE_TALLY    = 4;
	public static final int MODE_INITIALS = 5;
	public static final int MODE_ABOUT    = 6;

	/**
	 * Menu commands as read from menu.dat; mousePressed matches START by prefix and the others
	 * exactly, while a command starting with '*' and a number switches to that menu index instead.
	 */
	public static final String CMD_START = ">";
	public static final String CMD_AUDIO = "+A";
	public static final String CMD_MUSIC = "+M";
	public static final String CMD_SCORE = "SC";
	public static final String CMD_ABOUT = "AB";
	public static final String CMD_QUIT  = "EX";
	public static final String CMD_NULL  = "??";

	/**
	 * Appended by drawMenuItem to the label of any command starting with '+', so a label gains ' :
	 * ON' or ' : OFF'.
	 */
	public static final String MENUFLAG_ON  = "ON";
	public static final String MENUFLAG_OFF = "OFF";
	public static final String MENUFLAG_SEP = " : ";

	/**
	 * A cleared square; its digits parse to icon 0 and colour 0, so plotSqr draws nothing and no
	 * run scan can match it against a real tile, whose digits start at 1.
	 */
	public static final String EMPTY = "00";
	/**
	 * Index 0 is never picked for a tile because generation adds 1 to the random index, so
	 * glyphTypes 10 yields icons '1'..'A' (1..10) and colorTypes 9 yields colours '1'..'9'.
	 */
	public static final String[] GLYPHS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", };
	/**
	 * Sentinel meaning no selection; compared with equals, and also returned by clickGrid for
	 * clicks outside the grid.
	 */
	public static final Coord noSqrSelected = new Coord(-1,-1);

	// Options and constants
	public static final int TILESCALE = 48;
	public static final int FONT_WIDTH = 8;
	public static final int FONT_HEIGHT = 16;
	public static final Color FONT_COLOR = new Color(0,0,0);
	public static final Color SELECT_COLOR = new Color(255,128,64);
	/**
	 * Menu glyph cells are two thirds of a tile, 48 * 2 / 3 = 32 pixels square, used both to cut
	 * glyphs from the font bank and to lay out and hit-test menu lines and the name picker.
	 */
	public static final int MENU_FONT_WIDTH = TILESCALE * 2 / 3;
	public static final int MENU_FONT_HEIGHT = TILESCALE * 2 / 3;
	public static final int MENU_TOP_OFFSET = 80;
	public static final int MENU_LEFT_OFFSET = 80;
	/**
	 * Longest name accepted on the initials screen; at this length the character cells are drawn
	 * dim and clicks on them are ignored.
	 */
	public static final int MAXNAMELENGTH = 6;
	private final String SCOREFILENAME = "http://www.games.example/datfiles/cartouche.scores.txt";
	private URL SCOREFILEURL;
	private final String LOCALSCOREFILE = "cartouche.scores";
	private final String SCORECGIURL   = "http://www.games.example/datfiles/scoresaver.php"; 
	/**
	 * Local file read by loadInitFile and rewritten by saveInitFile: audio flag, music flag, then
	 * up to ten name:score lines.
	 */
	private final String INITFILE      = "cartouche.init";

	// Working variables
	public BufferedImage bufferAlpha;
	/**
	 * bufferAlpha holds the full frame and bufferCanvas only the tile grid. The grid is one pixel
	 * larger than 8 x 48, which leaves room for the selection outline's right and bottom edge on
	 * the last column and row. createImage returns null until the frame is displayable, so the
	 * constructor retries both after pack().
	 */
	public BufferedImage bufferCanvas;
	public Font fntGame;

	private OggPlayer oggTheme;
	private Thread oggThread;

	protected MediaTracker mediaTracker;
	public BufferStrategy bufferStrategy;
	/**
	 * Read on the run() thread and written by the mouse handlers on the AWT event thread.
	 */
	public int gameMode = MODE_UNDEF;

	/**
	 * One Vector of command strings per MENU line in menu.dat, in file order; vcMenuLabels holds
	 * the matching labels at the same indexes.
	 */
	public Vector vcMenus;       // all menus
	public Vector vcMenuLabels; // labels for all menus
	/**
	 * activeMenu indexes vcMenus; menuPointer is the hovered item, or -1 when none, and
	 * mousePressed ignores menu clicks while it is -1.
	 */
	public int activeMenu = 0;
	public int menuPointer = 0;

	/**
	 * Both flags are overwritten by loadInitFile when the init file exists, which happens after
	 * the constructor has set them from the command-line setting.
	 */
	public boolean audioMode = true;
	public boolean musicMode = true;
	public int glyphTypes = 10;     // range 1..A
	public int colorTypes = 9;      // range 1..9

	// Frontend variables for tiles
	private Image imgTileset = null;
	private Image imgBackdrop = null;
	private Image imgPanel = null;
	private Image imgFontBank = null;
	private Image imgFontBankOff = null;
	private Image imgTbltPharoahs = null;
	private Image imgTbltSphinxes = null;
	private Image imgAbout = null;
	private Image imgPause = null;
	private Image imgExitTogs = null;
	private Image imgPauseTogs = null;
	private Image imgMusicTogs = null;
	private Image imgSoundTogs = null;
	/**
	 * Start, middle and end pieces for drawn runs: index 0 at the first cell, 2 at the last, 1 in
	 * between.
	 */
	private Image[] imgCartoucheH = new Image[3];
	private Image[] imgCartoucheV = new Image[3];
	private Clip sndMatch = null;
	private Clip sndDrop  = null;
	private Clip sndError = null;
	private Clip sndOver  = null;

	// Game variables
	private int countX = 8;
	private int countY = 8;
	/**
	 * All grids are indexed [row][column]. tagGrid marks tiles in a counted run until updateBoard
	 * clears them. fallGrid marks cells that received a tile in the current cascade pass, so
	 * drawGrid draws them raised by fallCounter.
	 */
	private String[][] sqrGrid = new String[countY][countX];  // first dimension: y/rows
	private boolean[][] tagGrid = new boolean[countY][countX];  // for matches cycle
	private boolean[][] fallGrid = new boolean[countY][countX];  // for falls cycle

	private int canvasX      = 0;
	private int canvasY      = 0;
	/**
	 * Tile grid size in pixels: 8 * 48 + 1 = 385 each way.
	 */
	private int canvasWidth  = (countX * TILESCALE)+1;
	private int canvasHeight = (countY * TILESCALE)+1;
	/**
	 * Frame client-area size; all layout positions below are relative to its top-left corner,
	 * before window insets are added.
	 */
	private int fullWidth    = 532;
	private int fullHeight   = 490;
	private int tilegridX    =  75;
	private int tilegridY    =  77;
	private int panelAreaX   =  74;
	private int panelAreaY   = 465;
	private int scoreAreaX   = 120;
	private int scoreAreaY   = 468;
	private int scoreWidth   = 231;
	private int scoreHeight  =  16;
	private int timeAreaX    = 409;
	private int timeAreaY    = 468;
	private int timeWidth    =  40;
	private int timeHeight   =  16;
	private int tabletScrX   = 166;
	private int tabletScrY   = 150;
	private int tabletScrSX  = 198;
	private int tabletScrSY  = 235;
	private int pauseTogX    = 302;
	private int pauseTogY    = 468;
	private int musicTogX    = 337;
	private int musicTogY    = 468;
	private int soundTogX    = 372;
	private int soundTogY    = 468;
	private int  exitTogX    =  83;
	private int  exitTogY    = 468;
	private int aboutScrX    =  66;
	private int aboutScrY    =  85;
	private int pauseScrX    =  66;
	private int pauseScrY    =  85;

	/**
	 * Hit boxes for the panel toggles; rebuilt in the constructor once insets are known, because
	 * mousePressed tests them against raw event coordinates.
	 */
	private Rectangle rectExitTog  = new Rectangle(exitTogX,  exitTogY, 16, 16);
	private Rectangle rectPauseTog = new Rectangle(pauseTogX, pauseTogY, 16, 16);
	private Rectangle rectMusicTog = new Rectangle(musicTogX, musicTogY, 16, 16);
	private Rectangle rectSoundTog = new Rectangle(soundTogX, soundTogY, 16, 16);

	/**
	 * Currently selected square as column and row, or noSqrSelected.
	 */
	private Coord selSqr = new Coord(noSqrSelected);  // selected square coordinates

	// timing variables
	private Random rnd;
	/**
	 * Wall-clock deadline of the current game in milliseconds; countMatches extends it by
	 * timeBonus per run and run() pushes it forward while paused.
	 */
	private long gameTimer = System.currentTimeMillis();

	// scoring variables
	private int score = 0;
	/**
	 * Count of long runs found since the last scoring step: a run of 4 adds 1 and a run of 5 or
	 * more adds 10, and each unit is later worth pointsBonus.
	 */
	private int bonuses = 0;
	private int pointsMatch = 5;
	private int pointsBonus = 25;
	private int pointsSuper = 50;
	/**
	 * Value of the next run in a cascade: updateBoard resets it to pointsMatch and raises it by
	 * pointsMatch after each run, so runs score 5, 10, 15 and so on.
	 */
	private int pointsAccum = pointsMatch;
	/**
	 * Milliseconds added to gameTimer for each run counted.
	 */
	private int timeBonus = 3500;
	/**
	 * fallCounter is the current upward pixel offset of falling tiles, stepped down by fallRate
	 * (48 / 6 = 8), so each one-row drop takes six frames.
	 */
	private int fallCounter = TILESCALE;
	private int fallRate    = (TILESCALE / 6);

	// scoring data
	private int[] timedScores = new int[10];
	/**
	 * Timed table kept highest first by saveScore and shown by drawTallyScreen; names and scores
	 * share indexes.
	 */
	private int[] unltdScores = new int[10];
	private String[] timedNames = new String[10];
	private String[] unltdNames = new String[10];
	private String playerName = new String();
	/**
	 * Table slot the last score qualified for, or -1; set by testScore, highlighted by
	 * drawTallyScreen and checked before saveScore.
	 */
	private int scoreNum = -1;

	// misc variables
	private long oldTime = System.currentTimeMillis();
	/**
	 * When false, updateScreen and the cascade animation are skipped, so generateNewBoard can
	 * settle a board without showing it.
	 */
	private boolean drawActive = true;
	/**
	 * Set by mousePressed while it processes a move, so the run() thread does not end the game
	 * mid-cascade.
	 */
	private boolean cascading = false;

//-----------------------------------------------------------------------------
// Frontend / Utility Methods
//-----------------------------------------------------------------------------
	public Cartouche(boolean audioSetting) {
		// Order matters here. Assets and menus load first, then the init file overrides the audio
		// flags. pack() makes the frame displayable so createImage stops returning null, and
		// insets only hold real values after that. run() is entered last and never returns, so
		// this constructor does not return either.
		super("Cartouche");

		addWindowListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addFocusListener(this);

		mediaTracker = new MediaTracker(this);
		rnd = new Random(System.currentTimeMillis());

		bufferAlpha = (BufferedImage)createImage(fullWidth,fullHeight);
		bufferCanvas = (BufferedImage)createImage(canvasWidth,canvasHeight);

		audioMode = audioSetting;
		// Music starts with the same setting as sound effects.
		musicMode = audioMode;

		imgTileset = loadImage("tiles.png");
		for (int h=0; h<3; h++) {
			imgCartoucheH[h] = loadImage("h"+(h+1)+".png");
			imgCartoucheV[h] = loadImage("v"+(h+1)+".png");
		}
		imgBackdrop = loadImage("backdrop.png");
		imgPanel = loadImage("panel.png");
		imgFontBank = loadImage("fontbank.png");
		imgFontBankOff = loadImage("fontbank_off.png");
		imgTbltPharoahs = loadImage("tabletpharoahs.png");
		imgTbltSphinxes = loadImage("tabletsphinxes.png");
		imgAbout = loadImage("about.png");
		imgPause = loadImage("pause.png");
		imgExitTogs  = loadImage("exittogs.png");
		imgPauseTogs = loadImage("pausetogs.png");
		imgMusicTogs = loadImage("musictogs.png");
		imgSoundTogs = loadImage("soundtogs.png");

		try {
			// The game font is required; if it cannot be loaded the program exits.
			fntGame = Font.createFont(Font.TRUETYPE_FONT,getClass().getResourceAsStream("assets/fonts/DCGamer16.ttf")).deriveFont(Font.PLAIN,FONT_HEIGHT);
		} catch (Exception fe) {
			fe.printStackTrace(System.out);
			System.exit(1);
		}

		sndMatch = WavToolkit.getSoundClip(getClipURL("match.wav"));
		sndDrop  = WavToolkit.getSoundClip(getClipURL("drop.wav"));
		sndError = WavToolkit.getSoundClip(getClipURL("errormove.wav"));
		sndOver  = WavToolkit.getSoundClip(getClipURL("breakup.wav"));

		loadMenuData("menu.dat");

		// A malformed address leaves the URL null.
		try { SCOREFILEURL = new URL(SCOREFILENAME); }
		catch (Exception e2) { SCOREFILEURL = null; }

		// Empty names and zero scores fill the tables, so a score must exceed 0 to earn a slot.
		for (int s=0; s<timedScores.length; s++) {
			timedScores[s] = 0;
			timedNames[s] = new String();
		}

		for (int s=0; s<unltdScores.length; s++) {
			unltdScores[s] = 0;
			unltdNames[s] = new String();
		}
		loadInitFile();

		// initialise some components
		pack();

		// ensure bufferAlpha and bufferCanvas are initialised before using them
		while(bufferAlpha==null) {
			bufferAlpha = (BufferedImage)createImage(fullWidth,fullHeight);
			pause(100);
		}
		while (bufferCanvas==null) {
			bufferCanvas = (BufferedImage)createImage(canvasWidth,canvasHeight);
			pause(100);
		}

		// Window size is the client area plus the frame insets, so the 532 x 490 drawing area fits
		// exactly inside the borders.
		initialiseGraphics(
			fullWidth + getInsets().left + getInsets().right,
			fullHeight + getInsets().top + getInsets().bottom
		);
		// Toggle boxes are shifted by the insets because mousePressed compares them with
		// unadjusted event points.
		rectExitTog  = new Rectangle(exitTogX  + getInsets().left,exitTogY  + getInsets().top, 16, 16);
		rectPauseTog = new Rectangle(pauseTogX + getInsets().left,pauseTogY + getInsets().top, 16, 16);
		rectMusicTog = new Rectangle(musicTogX + getInsets().left,musicTogY + getInsets().top, 16, 16);
		rectSoundTog = new Rectangle(soundTogX + getInsets().left,soundTogY + getInsets().top, 16, 16);

		activeMenu = 0;
		// No item is highlighted until the mouse moves over one.
		menuPointer = -1;
		gameMode = MODE_MENU;

		playMusic();
		// and away we go
		run();
	}

	/**
	 * Main loop on the constructor's thread: sleeps 25 ms per pass and redraws once 100 ms have
	 * passed since the last redraw. redrawGameDisplay resets oldTime, which is what limits the
	 * rate.
	 */
	public void run() {
		while ( true ) {
			if ( gameMode == MODE_ANIM ) {
				pause(25); // do nothing
			} else {
				if ( gameMode == MODE_PLAYING || gameMode == MODE_MENU || gameMode == MODE_TALLY || gameMode == MODE_INITIALS ) {
					if ( System.currentTimeMillis() > oldTime + 100 ) {  // redraw only every tenth
						redrawGameDisplay();
					}
					// The game ends once the deadline passes, but not while a move is cascading;
					// time bonuses from countMatches can push the deadline out before this check
					// sees it.
					if (( gameMode == MODE_PLAYING ) && ( System.currentTimeMillis() > gameTimer ) && ( ! cascading )) {
						endCurrentGame();  // tear down board then allow tally
					}
					pause(25);
				} else if ( gameMode == MODE_PAUSED || gameMode == MODE_ABOUT ) {
					if ( System.currentTimeMillis() > oldTime + 100 ) {  // redraw only every tenth
						// Adding the time since the last redraw keeps the remaining time
						// unchanged; for example, 100 ms elapsed adds 100 ms to the deadline, and
						// the redraw then resets oldTime.
						gameTimer += ( System.currentTimeMillis() - oldTime );  // hold the clock while paused
						redrawGameDisplay();
					}
					pause(25);
				} else {
					pause(25);
				}
			}
		}
	}

	public BufferStrategy getBuffers() { return bufferStrategy; }

	/**
	 * Mode is PAUSED during generation so countMatches draws no cartouches and adds no delay.
	 * Score, bonuses and the 60-second deadline are set afterwards, overwriting whatever
	 * generation changed.
	 */
	public void startGame() {
		gameMode = MODE_PAUSED;
		generateNewBoard();

		bonuses = 0;
		score = 0;
		gameTimer = (System.currentTimeMillis() + 60000);  // 60 sec limit
		gameMode = MODE_PLAYING;

		updateGameDisplay();
	}

	/**
	 * Fills the grid with random tiles until validMoveLeft finds at least one swap that makes a
	 * run, then clears any runs already present through updateBoard. drawActive is off throughout
	 * so nothing is shown mid-build, and the score is restored because that clearing awards
	 * points.
	 */
	public void generateNewBoard() {
		int tmpScore = score;
		drawActive = false;

		boolean validMoveAvailable = false;
		while (! validMoveAvailable) {
			for (int y=0; y<countY; y++) {
				for (int x=0; x<countX; x++) {
					sqrGrid[y][x] = GLYPHS[rnd.nextInt(glyphTypes)+1] + GLYPHS[rnd.nextInt(colorTypes)+1];
					tagGrid[y][x] = false;
				}
			}
			validMoveAvailable = validMoveLeft();
		}
		updateBoard(countMatches());
		score = tmpScore;  // reset score (will have been affected by updateboard)

		drawActive = true;
	}

	/**
	 * Draws one tile at grid cell (destX, destY), raised by offset pixels. The icon digit picks
	 * the tileset row and the colour digit the column, so "A3" (icon 10, colour 3) uses source x
	 * 96..144, y 432..480. Empty squares (icon 0) are skipped.
	 */
	public void plotSqr(Graphics g, int destX,int destY, int offset, String sqr) {
		Coord gridTranslate = gridTranslate(destX,destY);
		int icon = Integer.parseInt(sqr.substring(0,1),16);
		int colour = Integer.parseInt(sqr.substring(1,2),16);
		if (icon > 0) {
			g.drawImage(imgTileset, gridTranslate.getX(),
				(gridTranslate.getY()-offset),
				gridTranslate.getX()+TILESCALE, (gridTranslate.getY()-offset)+TILESCALE,
				(colour-1)*TILESCALE,(icon-1)*TILESCALE, colour*TILESCALE,icon*TILESCALE, this);
		}
	}

	/**
	 * Rebuilds the board image first so the redraw that follows copies the current tiles.
	 */
	public void updateGameDisplay() {
		drawGrid();       // draw in grid square
		redrawGameDisplay();
	}

	/**
	 * Playing mode redraws only the data panel because updateScreen then copies bufferCanvas over
	 * bufferAlpha; the other modes repaint the whole frame.
	 */
	public void redrawGameDisplay() {
		if ( gameMode == MODE_PLAYING ) {
			updateDataPanel(bufferAlpha.getGraphics());
		} else if ( gameMode == MODE_PAUSED ) {
			drawPauseScreen(bufferAlpha.getGraphics());
			updateDataPanel(bufferAlpha.getGraphics());
		} else if ( gameMode == MODE_MENU ) {
			drawMenuScreen(bufferAlpha.getGraphics());
		} else if ( gameMode == MODE_TALLY ) {
			drawTallyScreen(bufferAlpha.getGraphics());
		} else if ( gameMode == MODE_INITIALS ) {
			drawInitialsScreen(bufferAlpha.getGraphics());
		} else if ( gameMode == MODE_ABOUT ) {
			drawAboutScreen(bufferAlpha.getGraphics());
		}

		updateScreen();  // must always be last op
		oldTime = System.currentTimeMillis();
	}

	/**
	 * Paints the backdrop into bufferAlpha, then composes the board in bufferCanvas from the
	 * matching 385 x 385 region of the backdrop. Every tile is drawn there, falling ones raised by
	 * fallCounter, plus the selection outline, and the result is copied onto bufferAlpha at the
	 * grid origin.
	 */
	public void drawGrid() {
		Graphics gA = bufferAlpha.getGraphics();
		Graphics gC = bufferCanvas.getGraphics();

		String sqr;

		// plot full scale tilegrid backdrop
		gA.drawImage(imgBackdrop,0,0,this);
		gC.drawImage(imgBackdrop,
			0, 0,
			canvasWidth, canvasHeight,
			tilegridX,tilegridY,
			tilegridX + canvasWidth, tilegridY + canvasHeight,this
		);

		for (int y=0; y<countY; y++) {
			for (int x=0; x<countX; x++) {
				sqr = sqrGrid[y][x];
				plotSqr(gC,x,y,(fallGrid[y][x] ? fallCounter : 0),sqr);
			}
		}
		if (! selSqr.equals(noSqrSelected)) {
			highlightSqr(gC,selSqr.getX(),selSqr.getY());
		}

		// overlay tiles on board
		gA.drawImage(bufferCanvas,tilegridX,tilegridY,this);
	}

	/**
	 * drawRect with width TILESCALE covers 49 pixels, so on the last column and row it uses the
	 * canvas's extra pixel.
	 */
	public void highlightSqr(Graphics g, int destX,int destY) {
		Coord gridTranslate = gridTranslate(destX,destY);
		g.setColor(SELECT_COLOR);
		g.drawRect(gridTranslate.getX(),gridTranslate.getY(),TILESCALE,TILESCALE);
	}

	/**
	 * Grid cell to pixel position within bufferCanvas; for example, (2,3) gives (96,144).
	 */
	public Coord gridTranslate(int x, int y) {
		return new Coord(x*TILESCALE,y*TILESCALE);
	}

	/**
	 * Grid cell to pixel position within the frame, adding the board origin (75,77).
	 */
	public Coord mouseTranslate(int x, int y) {
		int mapX = (x*TILESCALE)+tilegridX;
		int mapY = (y*TILESCALE)+tilegridY;
		return new Coord(mapX,mapY);
	}

	/**
	 * Returns the cell whose 48-pixel box contains the point, or noSqrSelected; the caller must
	 * already have removed the window insets. Rectangle.contains excludes the right and bottom
	 * edges, so the boxes don't overlap and at most one cell matches.
	 */
	private Coord clickGrid(Point aPoint) {
		Coord gridRef = new Coord(noSqrSelected);
		for (int y=0; y<countY; y++) {
			for (int x=0; x<countX; x++) {
				Coord mouseXY = mouseTranslate(x,y);
				Rectangle rectXY = new Rectangle(mouseXY.getX(),mouseXY.getY(),TILESCALE,TILESCALE);
				if (rectXY.contains(aPoint)) {
					gridRef = new Coord(x,y);
				}
			}
		}
		return gridRef;
	}

	/**
	 * For example, (3,4) and (3,5) are adjacent, while diagonal neighbours such as (3,4) and (4,5)
	 * fail both tests.
	 */
	private boolean isAdjacentSqr(Coord sqrA, Coord sqrB) {
		// only want orthogonally-adjacent squares
		if (sqrA.equals(sqrB)) return false;
		int xA = sqrA.getX();
		int yA = sqrA.getY();
		int xB = sqrB.getX();
		int yB = sqrB.getY();
		if ((xA == xB && Math.abs(yA-yB) == 1)
			|| (yA == yB && Math.abs(xA-xB) == 1)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A swap is its own inverse, which validMoveLeft and mousePressed rely on to undo trial swaps.
	 */
	private void swapSquares(Coord sqrA, Coord sqrB) {
		String sqrV = sqrGrid[sqrA.getY()][sqrA.getX()];
		sqrGrid[sqrA.getY()][sqrA.getX()] = sqrGrid[sqrB.getY()][sqrB.getX()];
		sqrGrid[sqrB.getY()][sqrB.getX()] = sqrV;
	}

	/**
	 * Full mode: tags runs, scores them and extends the deadline.
	 */
	private int countMatches() {
		return countMatches(false);
	}  // overloaded method, see below

	/**
	 * From each non-empty cell, counts how far the same icon and, separately, the same colour
	 * continue downward and rightward, the cell itself included; the longer of each pair is the
	 * run length. In test mode it returns 1 at the first run of three or more and changes no
	 * state. Otherwise each run not already fully tagged is counted once, tagged, drawn as a
	 * cartouche during play and added to bonuses, and every counted run adds timeBonus ms to the
	 * deadline.
	 */
	private int countMatches(boolean testOnly) {
		int colour;
		int icon;
		int hTally1 = 1;
		int hTally2 = 1;
		int vTally1 = 1;
		int vTally2 = 1;
		int hMax    = 0;
		int vMax    = 0;
		boolean hDone1 = false;
		boolean hDone2 = false;
		boolean vDone1 = false;
		boolean vDone2 = false;
		boolean lastSqrOK;
		boolean alreadyTagged;
		int matchTally = 0;

		for (int by=0; by<countY; by++) {
			for (int bx=0; bx<countX; bx++) {
				if (! sqrGrid[by][bx].equals(EMPTY)) {  // not dummy
					// availability of tiles
					icon = Integer.parseInt(sqrGrid[by][bx].substring(0,1), 16);
					colour = Integer.parseInt(sqrGrid[by][bx].substring(1,2), 16);
					// acquire downward/rightward tally values:
					hTally1 = 1;
					hTally2 = 1;
					vTally1 = 1;
					vTally2 = 1;
					hDone1 = false;
					hDone2 = false;
					vDone1 = false;
					vDone2 = false;
					// Each scan stops at the grid edge or the first mismatch; an EMPTY square
					// parses to 0 and so always stops it.
					while ((! vDone1) && ((by + vTally1) < countY)) {
						lastSqrOK = (Integer.parseInt(sqrGrid[by + vTally1][bx].substring(0,1),16) == icon);
						if (lastSqrOK) {
							vTally1 += 1;
						} else {
							vDone1 = true;
						}
					}
					while ((! vDone2) && ((by + vTally2) < countY)) {
						lastSqrOK = (Integer.parseInt(sqrGrid[by + vTally2][bx].substring(1,2),16) == colour);
						if (lastSqrOK) {
							vTally2 += 1;
						} else {
							vDone2 = true;
						}
					}
					vMax = (vTally1 > vTally2 ? vTally1 : vTally2);
					// When the icon and colour lengths agree, the run earns extra points: 50 for a
					// run of 3, 500 for 4, 1000 for 5 or more. Lengths are measured from each
					// starting cell, so a four-run also earns the three-run award from its second
					// cell.
					if ((vTally1 == vTally2) && (vTally1 >= 3) && (! testOnly)) {
						// icon and colour runs coincide: multiplier bonus
						score += (vTally1 == 3 ? pointsSuper :
										(vTally1 == 4 ? pointsSuper*10 :
											pointsSuper*20) );
					}
					while ((! hDone1) && ((bx + hTally1) < countX)) {
						lastSqrOK = (Integer.parseInt(sqrGrid[by][bx + hTally1].substring(0,1),16) == icon);
						if (lastSqrOK) {
							hTally1 += 1;
						} else  {
							hDone1 = true;
						}
					}
					while ((! hDone2) && ((bx + hTally2) < countX)) {
						lastSqrOK = (Integer.parseInt(sqrGrid[by][bx + hTally2].substring(1,2),16) == colour);
						if (lastSqrOK) {
							hTally2 += 1;
						} else {
							hDone2 = true;
						}
					}
					hMax = (hTally1 > hTally2 ? hTally1 : hTally2);
					// Test mode returns here, before any scoring or tagging, so the horizontal
					// award below is only reached in full mode.
					if (testOnly && (vMax >= 3 || hMax >= 3)) {
						return 1;  // only need first one
					}
					if ((hTally1 == hTally2 && hTally1 >= 3)) {
						score += pointsSuper;
					}
					// A run whose cells are all tagged already is the tail of a longer run found
					// from an earlier cell. A four-run at rows 0..3 tags all four cells, so the
					// three-run seen from row 1 is then skipped.
					if (vMax >= 3) {
						alreadyTagged = true;
						for (int yt = by; yt<(by+vMax); yt++) {
							if (! tagGrid[yt][bx]) alreadyTagged = false;
						}
						if (! alreadyTagged) {
							matchTally += 1;
							for (int yt = by; yt<(by+vMax); yt++) {
								tagGrid[yt][bx] = true;
							}
							if (gameMode == MODE_PLAYING) {
								drawCartouche(bx,by,vMax,true);
							}
							if (vMax > 3) {
								bonuses += (vMax == 4 ? 1 : 10);  // super: 1, premier: 10
							}
						}
					}
					if (hMax >= 3) {
						alreadyTagged = true;
						for (int xt = bx; xt<(bx+hMax); xt++) {
							if (! tagGrid[by][xt]) alreadyTagged = false;
						}
						if (! alreadyTagged) {
							matchTally += 1;
							for (int xt = bx; xt<(bx+hMax); xt++) {
								tagGrid[by][xt] = true;
							}
							if (gameMode == MODE_PLAYING) {
								drawCartouche(bx,by,hMax,false);
							}
							if (hMax > 3) {
								bonuses += (hMax == 4 ? 1 : 10);  // super: 1, premier: 10
							}
						}
					}
				}  // if (!EMPTY)
			}
		}
		// For example, two runs add 7000 ms to the remaining time.
		if (matchTally > 0) {
			gameTimer = (gameTimer + (timeBonus * matchTally));
		}
		return matchTally;
	}

	/**
	 * Draws the frame pieces over a run of runSize cells starting at (x,y), shows it immediately
	 * and plays the match sound. It then holds the calling thread for 500 ms so the player sees
	 * the run before it clears.
	 */
	private void drawCartouche(int x, int y, int runSize, boolean vert) {
		Coord gridXY = gridTranslate(x,y);
		int xh=x;
		int yh=y;
		if (vert) {
			yh += (runSize-1);
		} else {
			xh += (runSize-1);
		}
		Coord gridWH = gridTranslate(xh,yh);

		Graphics gC = bufferCanvas.getGraphics();
		int iVal;
		for (int s=0; s<runSize; s++) {
			// Piece choice for a run of 4: cells 0, 1, 2 and 3 use pieces 0, 1, 1 and 2.
			iVal = (s == 0 ? 0 : (s == runSize-1 ? 2 : 1));
			if (vert) {
				gC.drawImage(imgCartoucheV[iVal],gridXY.getX(),gridXY.getY()+(s*TILESCALE),this);
			} else {
				gC.drawImage(imgCartoucheH[iVal],gridXY.getX()+(s*TILESCALE),gridXY.getY(),this);
			}
		}

		updateScreen();
		playSound(sndMatch);

		long tCurrent = System.currentTimeMillis();
		long tPause = 500;
		while (System.currentTimeMillis() - tCurrent < tPause) {
			pause(10);
		}
	}

	/**
	 * In play the board canvas is copied onto the frame buffer every time, so cartouches drawn
	 * straight into bufferCanvas appear without a drawGrid call. The frame buffer is then drawn
	 * inside the window insets and the back buffer shown.
	 */
	public void updateScreen() {
		if (drawActive) {
			// invariant: if valid offscreen buffer exists, so must valid onscreen buffer
			if (gameMode == MODE_PLAYING) {
				bufferAlpha.getGraphics().drawImage(bufferCanvas,tilegridX,tilegridY,this);
			} else if (gameMode == MODE_PAUSED) {
				// tiles are not copied over the pause screen
			}
			getBuffers().getDrawGraphics().drawImage(bufferAlpha,getInsets().left,getInsets().top,this);
			getBuffers().show();  // update bufferStrategy
		}
	}

	/**
	 * Sound effects follow audioMode; music is governed separately by musicMode.
	 */
	public void playSound(Clip aClip) {
		if (audioMode) {
			WavToolkit.playSoundClip(aClip);
		}
	}

	public void stopSound(Clip aClip) {
		WavToolkit.stopSoundClip(aClip);
	}

	/**
	 * Does nothing when music is off or a theme player is already playing; otherwise a new looping
	 * player is created and run on its own thread.
	 */
	public void playMusic() {
		if (musicMode) {
			// oggTheme (player container) already exists, and is playing
			// (no need for further init, nothing to do)
			if ((oggTheme != null) && (oggTheme.isPlaying())) {
				return;
			}

			oggTheme = new OggPlayer(getClipURL("theme.ogg"));
			oggTheme.setLooping(true);
			oggTheme.startPlaying();
			oggThread = new Thread(oggTheme);
			oggThread.start();
		}
	}

	/**
	 * Halts the player and drops the thread reference; a later playMusic builds a fresh player.
	 */
	public void stopMusic() {
		if (oggTheme != null) oggTheme.stopPlaying();
		oggThread = null;
	}

	/**
	 * Tries every swap of a cell with the one below and with the one to its right, runs
	 * countMatches in test mode, and swaps back before deciding, so the board is unchanged
	 * whatever the result. The first swap that gives any run returns true; an 8 x 8 board allows
	 * at most 112 trial swaps.
	 */
	private boolean validMoveLeft() {
		int matchTally = 0;

		for (int y1=0; y1<countY; y1++) {
			for (int x1=0; x1<countX; x1++) {
				if (y1 < countY-1) {
					swapSquares(new Coord(x1,y1),new Coord(x1,y1+1));
					matchTally = countMatches(true);  // TRUE => testing only
					swapSquares(new Coord(x1,y1),new Coord(x1,y1+1));
					if (matchTally > 0) {
						return true;
					}
				}
				if (x1 < countX-1) {
					swapSquares(new Coord(x1,y1),new Coord(x1+1,y1));
					matchTally = countMatches(true);  // TRUE => testing only
					swapSquares(new Coord(x1,y1),new Coord(x1+1,y1));
					if (matchTally > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Clears tagged tiles to EMPTY, lets cascadeTiles refill the board, then scores the batch;
	 * three runs give 5 + 10 + 15 = 30 points, plus 25 per pending bonus. It repeats while
	 * countMatches finds new runs. cascadeTiles calls back into updateBoard for the runs it
	 * creates, so chains recurse as well as loop, and each nested call restarts pointsAccum at 5.
	 */
	private void updateBoard(int newMatches) {
		int matchTally = newMatches;
		pointsAccum = pointsMatch;
		while (matchTally > 0) {
			for (int c=0; c<countY; c++) {
				for (int d=0; d<countX; d++) {
					if (tagGrid[c][d]) {  // marked for deletion
						sqrGrid[c][d] = EMPTY;
						tagGrid[c][d] = false;  // unmark tag grid
					}
				}
			}
			cascadeTiles();
			// each further match in a cascade is worth more than the last
			for (int p=0; p<matchTally; p++) {
				score += pointsAccum;
				pointsAccum += pointsMatch;
			}

			if (bonuses > 0) {
				score += (bonuses * pointsBonus);
			}
			// Bonuses are used up here so the next batch starts from zero.
			bonuses = 0;
			updateGameDisplay();
			matchTally = countMatches();
		}
		updateGameDisplay();
	}

	/**
	 * Each pass scans upward from the bottom-right and pulls any tile above an empty square down
	 * one row. Because the row above is visited next, a whole column above a gap drops one row per
	 * pass. Empty top-row squares get new random tiles. Passes repeat until one changes nothing,
	 * each animated with fallCounter when drawing is active, and the settled board is then checked
	 * for new runs.
	 */
	private void cascadeTiles() {
		boolean newTileAdded = true;
		while (newTileAdded) {
			for (int c=0; c<countY; c++) {
				for (int d=0; d<countX; d++) {
					fallGrid[c][d] = false;
				}
			}
			// fallCounter stays 0 when nothing moves, so the animation loop is skipped on the
			// final, unchanged pass.
			fallCounter = 0;
			newTileAdded = false;
			for (int i=countY-1; i>=0; i--) {
				for (int j=countX-1; j>=0; j--) {
					if (sqrGrid[i][j].equals(EMPTY)) {
						if ((i-1 >= 0) && (! sqrGrid[i-1][j].equals(EMPTY))) {
							swapSquares(new Coord(j,i),new Coord(j,i-1));
							newTileAdded = true;
							fallGrid[i][j] = true;
							fallCounter = TILESCALE;
						}
					}
				}
			}
			// add in new tiles up top
			for (int j=0; j<countX; j++) {
				if (sqrGrid[0][j].equals(EMPTY)) {
					sqrGrid[0][j] = GLYPHS[rnd.nextInt(glyphTypes)+1] + GLYPHS[rnd.nextInt(colorTypes)+1];
					newTileAdded = true;
					fallGrid[0][j] = true;
					fallCounter = TILESCALE;
				}
			}
			if (drawActive) {
				// 48 pixels in steps of 8 gives six frames, about 10 ms apart plus drawing time.
				while (fallCounter > 0) {
					updateGameDisplay();
					fallCounter-=fallRate;
					pause(10);
				}
				updateGameDisplay();
			}
		}
		if (drawActive) playSound(sndDrop);
		updateBoard(countMatches());
	}

	/**
	 * Shatters the board outward over 138 frames (c from 0 to 274 in steps of 2), drawing straight
	 * to the window while MODE_ANIM keeps run() from redrawing, then switches to modeNext. The
	 * tile grid itself is left unchanged.
	 */
	public void playNoMoveAnim(int modeNext) {
		gameMode = MODE_ANIM;
		playSound(sndOver);
		for (int c=0; c<=274; c+=2) {
			Graphics bA = bufferAlpha.getGraphics();
			bA.drawImage(imgBackdrop,0,0,this);
			int xSpread = (countX/2);  // units to scatter outwards
			int ySpread = (countY/2);
			for(int y=0; y<countY; y++) {
				int yAdj = (y - ySpread);
				// Row and column offsets x - 4 give -4..3; shifting the non-negative ones up gives
				// -4, -3, -2, -1, 1, 2, 3, 4, so every column moves and the middle two move apart.
				if (yAdj > -1) yAdj += 1;
				for(int x=0; x<countX; x++) {
					int xAdj = (x - xSpread);
					if (xAdj > -1) xAdj += 1;
					Coord mapxy = gridTranslate(x,y);
					int icon   = Integer.parseInt(sqrGrid[y][x].substring(0,1),16);
					int colour = Integer.parseInt(sqrGrid[y][x].substring(1,2),16);
					int foffx = mapxy.getX() + (xAdj*c) + tilegridX;  // float offset
					int foffy = mapxy.getY() + (yAdj*c) + tilegridY;
					bA.drawImage(imgTileset,
						foffx, foffy, foffx+TILESCALE, foffy+TILESCALE,
						(colour-1)*TILESCALE,
						(icon-1)*TILESCALE, colour*TILESCALE, icon*TILESCALE, this
					);
				}
			}
						getBuffers().getDrawGraphics().drawImage(bufferAlpha,getInsets().left,getInsets().top,this);
						getBuffers().show();  // update bufferStrategy
			pause(10);
		}
		gameMode = modeNext;
	}

	/**
	 * Plays the shatter animation into tally mode and restarts music if it is on but not playing.
	 * testScore then switches to the name-entry screen when the score earns a table slot.
	 */
	private void endCurrentGame() {
		playNoMoveAnim(MODE_TALLY);
		playMusic();
		testScore();  // leads to...
	}

	public void drawMenuScreen(Graphics g) {
		g.drawImage(imgBackdrop,0,0,this);
		for (int i=0; i<getMenuItemCount(activeMenu); i++) {
			drawMenuItem(g,i,(i == menuPointer));
		}
	}

	/**
	 * Items sit on alternate lines: item n's top is 80 + (2n+1) * 32, so item 0 is at 112 and item
	 * 1 at 176; mouseMoved hit-tests the same boxes.
	 */
	public void drawMenuItem(Graphics g, int itemNum, boolean active) {
		String itemLabel = getMenuLabel(activeMenu,itemNum);

		// ON/OFF items need concat of toggletxt:
		if (getMenuCommand(activeMenu,itemNum).startsWith("+")) {
			if (getMenuCommand(activeMenu,itemNum).equals(CMD_AUDIO)) {
				if (audioMode) {
					itemLabel += MENUFLAG_SEP + MENUFLAG_ON;
				} else {
					itemLabel += MENUFLAG_SEP + MENUFLAG_OFF;
				}
			} else if (getMenuCommand(activeMenu,itemNum).equals(CMD_MUSIC)) {
				if (musicMode) {
					itemLabel += MENUFLAG_SEP + MENUFLAG_ON;
				} else {
					itemLabel += MENUFLAG_SEP + MENUFLAG_OFF;
				}
			}
		}

		plotTextItem(g,itemLabel,MENU_LEFT_OFFSET,MENU_TOP_OFFSET+(((itemNum*2)+1)*MENU_FONT_HEIGHT),active);
	}

	/**
	 * Cuts one 32-pixel glyph from the font bank, which holds eight glyphs per row; charVal
	 * selects column charVal % 8 and row charVal / 8 - 6. With the +2 added by plotTextItem, 'A'
	 * (65) becomes 67, which is column 3, row 2. Inactive text uses the dim bank.
	 */
	private void plotTextChar(Graphics g, int charVal, int posX,int posY, int yAdj, boolean active) {
		int charX = charVal %  8;
		int charY = charVal /  8;
		charY -= 6;
		g.drawImage((active ? imgFontBank : imgFontBankOff),
			posX, posY+yAdj, posX+MENU_FONT_WIDTH, posY+yAdj+MENU_FONT_HEIGHT,
			charX*MENU_FONT_WIDTH, charY*MENU_FONT_HEIGHT, (charX*MENU_FONT_WIDTH)+MENU_FONT_WIDTH, (charY*MENU_FONT_HEIGHT)+MENU_FONT_HEIGHT, this
		);
	}

	/**
	 * Each character advances 32 pixels; nothing wraps or clips.
	 */
	public void plotTextItem(Graphics g, String txtStr,int xStart, int yStart, boolean active) {
		for (int c=0; c<txtStr.length(); c++) {
			int charToPlot = txtStr.charAt(c);  // see above
			plotTextChar(g,charToPlot+2,xStart+(MENU_FONT_WIDTH*c),yStart,0,active);
		}
	}

	/**
	 * Rows are 22 pixels apart from y 235. Each score is right-aligned by padding it to ten
	 * 8-pixel character widths, and the row at scoreNum is drawn in yellow.
	 */
	public void drawTallyScreen(Graphics g) {
		// clear offscreen screen and draw the score tablet
		g.drawImage(imgBackdrop,0,0,this);
		g.drawImage(imgTbltPharoahs,tabletScrX,tabletScrY,this);
		plotTextItem(g,"HIGH SCORES",91,80,true);
		g.setFont(fntGame);
		g.setColor(Color.white);
		int sLine;
		for (int s=0; s<timedScores.length; s++) {
			String sVal = ""+timedScores[s];
			sLine = tabletScrSY+((s*22));
			if (s == scoreNum) {
				g.setColor(Color.yellow);
			} else {
				g.setColor(Color.white);
			}
			g.drawString(timedNames[s],tabletScrSX,sLine);
			g.drawString(sVal,(tabletScrSX+56+FONT_WIDTH*(10-sVal.length())),sLine);
		}
	}

	/**
	 * Lays out the picker as four rows of ten 32-pixel cells from (96, 244), 36 pixels per row:
	 * digits, A..J, K..T, then U..Z, '.', delete, a blank cell and '>' to finish. mousePressed
	 * decodes clicks with the same origin and spacing, so both must change together.
	 */
	public void drawInitialsScreen(Graphics g) {
		g.drawImage(imgBackdrop,0,0,this);
		plotTextItem(g,"ENTER NAME",96,80,true);
		plotTextItem(g,playerName,96,80+(2*MENU_FONT_HEIGHT),true);

		int charVal;
		charVal = '0';  // from topline downwards
		for (int row=0; row<4; row++) {
			// charVal keeps counting across rows 1..3, so those rows continue the alphabet from
			// 'A'.
			if (row == 1) charVal = 'A';
			for (int col=0; col<10; col++) {
				int xPos = ( 96 + ( col * MENU_FONT_WIDTH ) );
				int yPos = ( ( 80 + ( ( row + 1 ) * ( MENU_FONT_HEIGHT + 4 ) ) ) + ( 4*MENU_FONT_HEIGHT ) );
				if ((row < 3) || (col < 6)) {
					String strPut = (char)charVal+"";
					// Character cells go dim once the name is full; delete is lit only when there
					// is something to delete.
					plotTextItem(g,strPut,xPos,yPos,(playerName.length() < MAXNAMELENGTH));
					charVal += 1;
				} else {
					// (last row, cols 6 to 9)
					if ((row==3) && (col==6)) {
						plotTextItem(g,".",xPos,yPos,(playerName.length() < MAXNAMELENGTH));
					} else if ((row==3) && (col==7)) {
						plotTextItem(g,"<",xPos,yPos,(playerName.length() > 0));
					} else if ((row==3) && (col==8)) {
						// do nothing
					} else if ((row==3) && (col==9)) {
						plotTextItem(g,">",xPos,yPos,true);
					}
				}
			}
		}
	}

	public void drawAboutScreen(Graphics g) {
		g.drawImage(imgBackdrop,0,0,this);
		g.drawImage(imgAbout,aboutScrX,aboutScrY,this);
	}

	public void drawPauseScreen(Graphics g) {
		g.drawImage(imgBackdrop,0,0,this);
		g.drawImage(imgPause,pauseScrX,pauseScrY,this);
	}

	/**
	 * Remaining time as whole minutes and seconds, with minutes padded by a space; 75,300 ms left
	 * gives minutes 1, overspill 300 and seconds 15, shown as ' 1:15'.
	 */
	private String getTimeString(long endTime) {
		// takes future time in MS, returns minutes and seconds (whole)
		long timeValue = endTime - System.currentTimeMillis();
		int minutes = (int) (timeValue / 60000);
		long overspill = ( timeValue - minutes*60000 ) % 1000;
		long seconds   = ( timeValue - (minutes*60000) - overspill ) / 1000;
		return (minutes < 10 ? " " : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}

	/**
	 * Toggle images hold two 16-pixel states side by side. The left half (x 0..16) is drawn when
	 * paused, music on or sound on, and the right half (16..32) otherwise; the exit image always
	 * uses its left half.
	 */
	private void updateDataPanel( Graphics g ) {
		g.drawImage(imgPanel,panelAreaX,panelAreaY,this);

		printScore(g);
		printTime(g);

		g.drawImage(imgExitTogs,exitTogX, exitTogY, exitTogX + 16, exitTogY + 16, 0, 0, 16, 16, this);
		g.drawImage(imgPauseTogs,pauseTogX, pauseTogY, pauseTogX + 16, pauseTogY + 16, gameMode == MODE_PAUSED ? 0 : 16, 0, gameMode == MODE_PAUSED ? 16 : 32, 16, this);
		g.drawImage(imgMusicTogs,musicTogX, musicTogY, musicTogX + 16, musicTogY + 16, musicMode ? 0 : 16, 0, musicMode ? 16 : 32, 16, this);
		g.drawImage(imgSoundTogs,soundTogX, soundTogY, soundTogX + 16, soundTogY + 16, audioMode ? 0 : 16, 0, audioMode ? 16 : 32, 16, this);
	}

	private void printScore( Graphics g ) {
		g.setFont(fntGame);
		g.setColor(FONT_COLOR);
		// The baseline is set FONT_HEIGHT - 1 below the area top so the text sits inside the
		// 16-pixel strip.
		g.drawString("SCORE:" + score, (scoreAreaX), (scoreAreaY + FONT_HEIGHT - 1) );
	}

	private void printTime( Graphics g ) {
		g.setFont(fntGame);
		// The time turns to the highlight colour in the final ten seconds.
		g.setColor(( ( gameTimer - System.currentTimeMillis() > 10001 ) ? FONT_COLOR : SELECT_COLOR));
		g.drawString(
			getTimeString( gameTimer ),
			(timeAreaX),
			(timeAreaY + FONT_HEIGHT-1)
		);
	}

	/**
	 * acnt starts at -2, so the first two lines set the sound and music flags and the next ten
	 * fill the score table as name:score; any further lines are ignored. A missing file leaves the
	 * defaults in place and only prints the stack trace.
	 */
	private void loadInitFile() {
		try {
			// prepare string reader for file contents
			BufferedReader in = new BufferedReader(new FileReader(INITFILE));
			// set up reader vars and get first line
			String line;
			int acnt = -2;  // first two lines hold the audio and music flags
			while ((line = in.readLine()) != null) {
				if ( acnt == -2 ) {
					audioMode = line.startsWith("1");
				} else if ( acnt == -1 ) {
					musicMode = line.startsWith("1");
				} else if ( acnt>-1 && acnt<timedScores.length ) {
					// The name is everything before the first colon, and the score everything
					// after it.
					timedNames[acnt  ] = line.substring(0,line.indexOf(":"));
					timedScores[acnt] = Integer.parseInt(line.substring(line.indexOf(":")+1));
				}
				acnt += 1;
			}
			in.close();
		} catch (FileNotFoundException fs) {
			fs.printStackTrace(System.out);
		} catch (IOException io) {
			io.printStackTrace(System.out);
		}
	}

	/**
	 * Writes the same layout loadInitFile reads, with flags as 1 or 0, so a round trip restores
	 * the settings and the table.
	 */
	private void saveInitFile() {
		StringBuffer dataBuffer = new StringBuffer();

		dataBuffer.append((audioMode ? "1" : "0")+"\n");
		dataBuffer.append((musicMode ? "1" : "0")+"\n");
		for(int c=0; c<timedScores.length; c++) {
			dataBuffer.append(timedNames[c]+":"+timedScores[c]+"\n");
		}
		try {
			// Create file and export data
			FileWriter out = new FileWriter(INITFILE);
			out.write(dataBuffer.toString(),0,dataBuffer.length());
			out.flush();
			out.close();
		} catch (IOException e) {
			// Exception on file creation
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Inserts the score before the first entry it strictly beats, moving lower entries down one
	 * slot so the last one drops off, then saves. For example, with a table of 90, 50, 20, a score
	 * of 60 goes to slot 1 and 50 and 20 move to slots 2 and 3.
	 */
	private void saveScore( String name, int score ) {

		for ( int i=0 ; i<timedScores.length ; i++ ) {
			if ( score > timedScores[i] ) {
				for ( int j=timedScores.length-1 ; j>i ; j-- ) {
					timedScores[j  ] = timedScores[j-1];
					timedNames[j] = timedNames[j-1];
				}
				timedScores[i] = score;
				timedNames[i] = name;
				// Setting i to the length ends the loop after the first insertion.
				i = timedScores.length;
			}
		}
		saveInitFile();
	}

	/**
	 * Finds the first slot the score strictly beats; a tie does not qualify, and neither does 0
	 * against the initial zeros. That slot goes into scoreNum for the name screen and the tally
	 * highlight.
	 */
	private void testScore() {
		scoreNum = -1;
		for ( int i=0 ; i<timedScores.length ; i++ ) {
			if ( score > timedScores[i] ) {
				scoreNum = i;
				i = timedScores.length;
			}
		}
		if ( scoreNum > -1 ) {
			gameMode = MODE_INITIALS;
		} else {
			gameMode = MODE_TALLY;
		}
	}

//-----------------------------------------------------------------------------
// Event Handlers
//-----------------------------------------------------------------------------
public void windowClosing  (WindowEvent e) { dispose(); System.exit(0); }
public void windowClosed   (WindowEvent e) {}
public void windowOpened   (WindowEvent e) {}
public void windowIconified(WindowEvent e) {}
public void windowDeiconified(WindowEvent e) {}
public void windowActivated(WindowEvent e) {}
public void windowDeactivated(WindowEvent e) {}

/**
 * In play, a click on the grid selects or swaps tiles, and a click on a panel toggle pauses,
 * switches music or sound, or ends the game; the board is then settled. The other modes run menu
 * commands, feed the name picker, or return to the menu from the score and about screens.
 */
public void mousePressed (MouseEvent e) {
	if ( gameMode == MODE_PLAYING || gameMode == MODE_PAUSED ) {

		// Insets are removed so the point is in frame-buffer coordinates, like the tile boxes.
		Coord clickedSqr = clickGrid(new Point(e.getPoint().x-getInsets().left,e.getPoint().y-getInsets().top));
		boolean tmpValid = false;
		if (! clickedSqr.equals(noSqrSelected)) {
			if (gameMode == MODE_PAUSED) return;  // no clicking pieces in pause mode!
			// Empty squares can't be selected.
			if (sqrGrid[clickedSqr.getY()][clickedSqr.getX()].equals(EMPTY)) {
				return;
			}
		} else {
			// Toggle boxes already include the insets, so the raw event point is used here.
			if (rectPauseTog.contains(e.getPoint())) {
				if ( gameMode == MODE_PLAYING ) {
					gameMode = MODE_PAUSED;
				} else if ( gameMode == MODE_PAUSED ) {
					gameMode = MODE_PLAYING;
				}
			} else if (rectMusicTog.contains(e.getPoint())) {
				musicMode = ! musicMode;
				if (musicMode) {
					playMusic();
				} else {
					stopMusic();
				}
			} else if (rectSoundTog.contains(e.getPoint())) {
				audioMode = !audioMode;
			} else if (rectExitTog.contains(e.getPoint())) {
				endCurrentGame();
			}
		}

		// Shields the whole move from the run() thread's end-of-time check until it is cleared
		// below.
		cascading = true;
		// With a tile selected, clicking a neighbour tries the swap, which is kept only if test
		// mode finds a run and is otherwise undone with the error sound. Clicking a non-neighbour
		// clears the selection. With nothing selected, the clicked cell (or noSqrSelected) becomes
		// the selection.
		if (! selSqr.equals(noSqrSelected) && selSqr.equals(clickedSqr)) {
			selSqr.setLocation(noSqrSelected);  // deselect square if clicking on same
		} else {
			if (! selSqr.equals(noSqrSelected) && ! clickedSqr.equals(noSqrSelected)) {
				if (isAdjacentSqr(selSqr,clickedSqr)) {
					swapSquares(selSqr,clickedSqr);
					int matchTally = countMatches(true);
					if (matchTally == 0) {
						swapSquares(selSqr,clickedSqr);
						playSound(sndError);
					} else {
						tmpValid = true;
					}
					selSqr.setLocation(noSqrSelected);
				} else {
					selSqr.setLocation(noSqrSelected);
				}
			} else {
				selSqr.setLocation(clickedSqr);  // select square
			}
		}

		updateGameDisplay();

		// The full count tags and scores the runs made by the swap; updateBoard then clears and
		// refills until the board settles.
		int matchTally = countMatches();
		if (matchTally > 0) {
			selSqr.setLocation(noSqrSelected);
			updateBoard(matchTally);
			updateGameDisplay();
		} else if ((matchTally == 0) && (tmpValid)) {
			swapSquares(selSqr,clickedSqr);
			selSqr.setLocation(noSqrSelected);
			updateGameDisplay();
		}
		// If a move leaves no swap that can make a run, the board shatters and is regenerated,
		// with play continuing and the score kept.
		if (((matchTally > 0) || tmpValid) && (! validMoveLeft())) {
			// no possible moves left
			playNoMoveAnim(MODE_PLAYING);
			generateNewBoard();
		}
		cascading = false;

		updateScreen(); // just to get any missed windows screen

	} else if ( gameMode == MODE_MENU ) {
		// menuPointer is -1 when the mouse is not over an item.
		if (menuPointer<0) return;
		String menuCommand = getMenuCommand(activeMenu,menuPointer);
		if (menuCommand.startsWith("*")) {
			// A '*n' command jumps to menu n; for example, '*1' selects the second MENU line of
			// menu.dat.
			activeMenu = Integer.parseInt(menuCommand.substring(1));
			menuPointer = 0;
		} else if (menuCommand.startsWith(CMD_START)) {
			startGame();
		} else if (menuCommand.equals(CMD_QUIT)) {
			System.exit(0);
		} else if (menuCommand.equals(CMD_MUSIC)) {
			musicMode = !musicMode;
			if (musicMode) {
				playMusic();
			} else {
				stopMusic();
			}
			// Toggle changes are written to the init file straight away.
			saveInitFile();
		} else if (menuCommand.equals(CMD_AUDIO)) {
			audioMode = !audioMode;
			saveInitFile();
		} else if (menuCommand.equals(CMD_SCORE)) {
			gameMode = MODE_TALLY;
		} else if (menuCommand.equals(CMD_ABOUT)) {
			gameMode = MODE_ABOUT;
		} else {
			// unrecognised menu command: ignored
		}

	} else if ( gameMode == MODE_INITIALS ) {
				// Click offsets from the picker origin (96, 244) set by drawInitialsScreen; rows
				// are 36 pixels and columns 32.
				int xClick = e.getX() - getInsets().left - 96;
				int yClick = e.getY() - getInsets().top - 244;
				if (xClick > 0 && yClick > 0) {
					int rowClick = yClick/(MENU_FONT_HEIGHT+4);
					int colClick = xClick/MENU_FONT_WIDTH;
					if (colClick >= 0 && colClick <= 9 && rowClick >= 0 && rowClick <= 3) {
						if (rowClick == 0) {
							if (playerName.length() < MAXNAMELENGTH) {
								// Row 0 holds the digits, so the column number itself is appended.
								playerName += colClick;
							}
						} else if (rowClick == 1) {
							if (playerName.length() < MAXNAMELENGTH) {
								playerName += (char)('A'+colClick);
							}
						} else if (rowClick == 2) {
							if (playerName.length() < MAXNAMELENGTH) {
								playerName += (char)('K'+colClick);
							}
						} else if (rowClick == 3) {
							if (colClick <= 5) {
								if (playerName.length() < MAXNAMELENGTH) {
									playerName += (char)('U'+colClick);
								}
							} else if (colClick == 6) {
								if (playerName.length() < MAXNAMELENGTH) {
									playerName += ".";
								}
							} else if (colClick == 7) {
								if (playerName.length() > 0) {
									playerName = playerName.substring(0,playerName.length()-1);
								}
							} else if (colClick == 8) {
							} else if (colClick == 9) {
								// Only a qualifying score is saved; the tally screen then shows
								// it.
								if ( scoreNum > -1 ) {
									saveScore(playerName,score);
								}
								gameMode = MODE_TALLY;
							}
						}
					}
				}
	} else if ( gameMode == MODE_TALLY ) {
		// Any click on the score or about screen returns to the menu.
		gameMode = MODE_MENU;
	} else if ( gameMode == MODE_ABOUT ) {
		gameMode = MODE_MENU;
	}
}

public void mouseClicked (MouseEvent e) {
}

public void mouseReleased(MouseEvent e) {
}

public void mouseEntered (MouseEvent e) {
}

public void mouseExited  (MouseEvent e) {
}

/**
 * Highlights the menu item under the pointer, testing the same boxes drawMenuItem uses. The box
 * width comes from the bare label, so an appended ' : ON' or ' : OFF' lies outside it.
 */
public void mouseMoved(MouseEvent e) {
	if ( gameMode == MODE_MENU ) {
		menuPointer = -1;
		for (int i=0; i<getMenuItemCount(activeMenu); i++) {
			if (new Rectangle(MENU_LEFT_OFFSET,MENU_TOP_OFFSET+(((i*2)+1)*MENU_FONT_HEIGHT),getMenuLabel(activeMenu,i).length()*MENU_FONT_WIDTH,MENU_FONT_HEIGHT).contains(e.getX()-getInsets().left, e.getY()-getInsets().top)) {
				menuPointer = i;
			}
		}
		updateScreen();
	}
}

/**
 * Dragging updates the menu highlight just like a plain move.
 */
public void mouseDragged(MouseEvent e) {
	mouseMoved(e);
}

/**
 * Repaints from the existing buffers so the window is restored after regaining focus; this is
 * skipped before the buffer strategy exists.
 */
public void focusGained(FocusEvent e) {
	requestFocus();
	if (getBuffers() != null) {
		updateScreen();
	}
}

public void focusLost(FocusEvent e) {
}

  // redraw the current buffers to the screen
  public void refreshScreen() {
    updateScreen();
  }

  /**
   * Shows the centred window at the given size and creates a two-buffer strategy, polling every
   * 500 ms until it is available, since updateScreen needs it.
   */
  public void initialiseGraphics(int screenWidth, int screenHeight) {
    setFocusable(true);
    setSize(screenWidth, screenHeight);
    setLocationRelativeTo(null);
    setVisible(true);
    createBufferStrategy(2);
    bufferStrategy = getBufferStrategy();

    // wait until the buffer strategy is available
    while (bufferStrategy == null) {
      bufferStrategy = getBufferStrategy();
      pause(500);
    }
  }

  /**
   * An interruption just ends the sleep early.
   */
  public void pause(long duration) {
    try { Thread.sleep(duration); }
    catch (InterruptedException e) {}
  }

  // Utility functions

  public Image loadImage(Class source, String locationFilename) {
    // Images are looked up under assets/images relative to the given class's package. A missing
    // resource returns null, and MediaTracker blocks until a found image has fully loaded.
    URL urlLocation = source.getResource("assets/images/"+locationFilename);
    Image img = null;
    if (urlLocation != null) {
      img = Toolkit.getDefaultToolkit().getImage(urlLocation);
      mediaTracker.addImage(img, 1);
      try { mediaTracker.waitForID(1); }
      catch (InterruptedException e) {
        System.err.println("Error loading image "+urlLocation.toString()+" - "+e.getMessage());
        img = null;
      }
    }
    return img;
  }

  public Image loadImage(String locationFilename) {
    return loadImage(this.getClass(), locationFilename);
  }

  /**
   * Returns null when the audio resource is absent.
   */
  public URL getClipURL(String locationFilename) {
    return this.getClass().getResource("assets/audio/"+locationFilename);
  }

  /**
   * Builds the menu tables from a resource under assets/data. Lines starting with '*' are skipped,
   * and a MENU line gives, after its first ':', comma-separated 'command|label' pairs; all other
   * lines are ignored. For example, 'MENU:>|PLAY,EX|QUIT' yields commands '>' and 'EX' with labels
   * 'PLAY' and 'QUIT'. Menus are numbered by the order of their MENU lines.
   */
  public void loadMenuData(String locationFilename) {
    vcMenus = new Vector();
    vcMenuLabels = new Vector();
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("assets/data/"+locationFilename)));
      String line;

      do {
        line = in.readLine();
        if (line == null) break;
        if (line.startsWith("*")) {
          // do nothing
        } else {
          if (line.startsWith("MENU")) {
            // snapshot each menu structure
            String menuLine = line.substring(line.indexOf(":")+1);

            Vector vInner = new Vector();
            Vector vLabels = new Vector();
            String elem;
            StringTokenizer st = new StringTokenizer(menuLine,",",false);
            while(st.hasMoreTokens()) {
              elem = (String)st.nextElement();
              String elemNorm = elem.substring(0,elem.indexOf("|"));
              String labelNorm = elem.substring(elem.indexOf("|")+1);
              vInner.add(elemNorm);
              vLabels.add(labelNorm);
            }

            vcMenus.add(vInner);
            vcMenuLabels.add(vLabels);
          }
        }
      } while (line != null);

      in.close();
    } catch (IOException io) { io.printStackTrace(System.out); }
  }

  /**
   * Indexes past the end of a menu give CMD_NULL, which mousePressed ignores.
   */
  public String getMenuCommand(int level,int selection) {
    if (selection < getMenuItemCount(level) ) {
      return (String) ( (Vector) vcMenus.elementAt(level)).elementAt(selection);
    } else {
      return CMD_NULL;
    }
  }

  public int getMenuItemCount(int level) {
     return ((Vector) vcMenus.elementAt(level)).size();
  }

  /**
   * Out-of-range labels read as '???'.
   */
  public String getMenuLabel(int level,int selection) {
    if (selection < getMenuItemCount(level) ) {
      return (String) ( (Vector) vcMenuLabels.elementAt(level)).elementAt(selection);
    } else {
      return "???";
    }
  }

  /**
   * '-n' as the first argument turns sound and music off unless the init file sets them later;
   * constructing the game starts it and never returns.
   */
  public static void main(String[] args) {

    boolean audio = true;
    if (args.length > 0 && args[0].equals("-n")) audio = false;

    Cartouche game = new Cartouche(audio);
  }

}
