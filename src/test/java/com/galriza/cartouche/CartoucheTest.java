/*
 * Runs the game as a player would and checks what each action changes. start launches
 * Cartouche.main on a daemon thread and waits until a new frame shows its menu. The helpers turn
 * drawing-area positions into mouse events that are handled on the AWT event thread. Results are
 * read back from public fields, or through reflection from private ones such as sqrGrid, score and
 * gameTimer. laid and lay install a known board and a predictable dealer, so runs, scores and
 * dealt tiles can be traced exactly.
 */
package com.galriza.cartouche;

import static org.junit.Assert.*;

import com.galriza.util.Coord;
import com.galriza.util.OggPlayer;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//-----------------------------------------------------------------------------
// The game's jobs, driven as a player would: Cartouche.main on its own thread,
// mouse events dispatched to its frame, what changed read back.
//-----------------------------------------------------------------------------
public class CartoucheTest {
	/**
	 * The settings and score file in the working directory; the game reads it at start and the
	 * tests read it back through initLines.
	 */
	private static final File INIT = new File("cartouche.init");
	private Cartouche game;

	@Before
	public void noInitFile() {
		// Deleted before each test, so settings and scores come only from what the test writes
		// with writeInit.
		INIT.delete();
	}

	@After
	public void retire() {
		// Runs after each test and again at the start of start(). Frames are never disposed, so an
		// old game stays in Frame.getFrames.
		if (game != null) {
			game.gameMode = Cartouche.MODE_UNDEF;  // its loop only idles from now on
			game.stopMusic();
		}
	}

	// starts the program as main() does and waits for its menu
	private Cartouche start(final String... args) throws Exception {
		retire();
		// Frames that already exist, old games among them; the game is the frame that is not in
		// this list.
		final List<Frame> before = Arrays.asList(Frame.getFrames());
		Thread main = new Thread(() -> Cartouche.main(args));
		// A daemon thread does not keep the JVM alive once the tests finish.
		main.setDaemon(true);
		main.start();
		waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				// Any frame that is new since the list was taken is taken to be the game.
				if (! before.contains(f)) game = (Cartouche)f;
			}
			// showing first: gameMode reads as MODE_MENU (0) before its initialiser runs
			return game != null && ! before.contains(game) && game.isShowing() && game.gameMode == Cartouche.MODE_MENU;
		});
		Thread.sleep(300);  // the theme starts after the menu
		return game;
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Polls every 50 ms and fails with "timed out" once 30 s have passed.
		long end = System.currentTimeMillis() + 30000;
		while (! done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	// a mouse event at x,y of the frame, on the event thread
	private void mouse(int id, int x, int y) throws Exception {
		// invokeAndWait returns only after the handler has run, so the asserts that follow see its
		// effects.
		final MouseEvent e = new MouseEvent(game, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
		EventQueue.invokeAndWait(() -> game.dispatchEvent(e));
	}

	// a press at x,y of the drawing area, inside the window's insets
	private void press(int x, int y) throws Exception {
		// Event coordinates are relative to the whole frame, so the border and title insets are
		// added to reach the drawing area.
		mouse(MouseEvent.MOUSE_PRESSED, x + game.getInsets().left, y + game.getInsets().top);
	}

	private void moveTo(int x, int y) throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, x + game.getInsets().left, y + game.getInsets().top);
	}

	private static int itemY(int item) {
		// Menu items sit on odd text rows: item 0 is at MENU_TOP_OFFSET + 1*MENU_FONT_HEIGHT + 16,
		// and item 2 at MENU_TOP_OFFSET + 5*MENU_FONT_HEIGHT + 16.
		return Cartouche.MENU_TOP_OFFSET + ((item * 2) + 1) * Cartouche.MENU_FONT_HEIGHT + 16;
	}

	private void menu(int item) throws Exception {
		// Hovering first sets menuPointer, and the assert proves the press will land on the
		// intended item.
		moveTo(Cartouche.MENU_LEFT_OFFSET + 8, itemY(item));
		assertEquals(item, game.menuPointer);
		press(Cartouche.MENU_LEFT_OFFSET + 8, itemY(item));
	}

	private void tile(int x, int y) throws Exception {
		// The board's origin is 75,77; the press is 24 pixels in from the tile's corner. For
		// example, tile(2,6) presses at 75 + 2*TILESCALE + 24, 77 + 6*TILESCALE + 24.
		press(75 + (x * Cartouche.TILESCALE) + 24, 77 + (y * Cartouche.TILESCALE) + 24);
	}

	// a key of the name entry, where it is drawn
	private void key(int col, int row) throws Exception {
		// Keys are 32 wide and 36 tall from 96,244, so key(7,3) presses at 336,368.
		press(96 + (col * 32) + 16, 244 + (row * 36) + 16);
	}

	private static Field field(String name) throws Exception {
		// setAccessible lets the test read and write private fields of the game.
		Field f = Cartouche.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Object get(String name) throws Exception {
		return field(name).get(game);
	}

	private void set(String name, Object value) throws Exception {
		field(name).set(game, value);
	}

	private String[][] board() throws Exception {
		String[][] b = (String[][])get("sqrGrid");
		// Rows are cloned, so the result is a snapshot that later moves by the game cannot change.
		String[][] copy = new String[8][];
		for (int y=0; y<8; y++) copy[y] = b[y].clone();
		return copy;
	}

	private static List<String> initLines() throws Exception {
		return Files.readAllLines(INIT.toPath());
	}

	private static void writeInit(String text) throws Exception {
		Files.write(INIT.toPath(), text.getBytes());
	}

	// a board with no run and no move: glyphs 2468A, colours 13579, with the given tiles "x,y,tile"
	private static String[][] laid(String... tiles) {
		String[][] b = new String[8][8];
		for (int y=0; y<8; y++) {
			for (int x=0; x<8; x++) {
				// Each tile is glyph then colour. Along a row the glyph index steps by 1 and the
				// colour index by 1 (mod 5); down a column the glyph steps by 1 and the colour by
				// 2. So adjacent tiles never share either character, and no run or move exists.
				// For example, (0,7) is "69".
				b[y][x] = "" + "2468A".charAt((x + y) % 5) + "13579".charAt((x + (2 * y)) % 5);
			}
		}
		for (String t : tiles) {
			String[] p = t.split(",");
			// The first value is x and the second is y; the board is indexed [y][x].
			b[Integer.parseInt(p[1])][Integer.parseInt(p[0])] = p[2];
		}
		return b;
	}

	// glyph move (2,6)-(2,7) makes a run in row 7; colour move (6,2)-(7,2) one in column 7
	private static final String[] TWO_MOVES = { "0,7,89", "7,0,61", "7,1,81" };

	// deals new tiles 12, 34, 56, 78 (alike no laid-out tile, nor three alike), then at random
	private static class Dealt extends Random {
		private int dealt = 0;
		Dealt() { super(1); }
		/**
		 * The first 16 calls return 0..7 twice, whatever n is. The fixed seed 1 makes later deals
		 * repeatable too.
		 */
		public int nextInt(int n) { return (dealt < 16) ? (dealt++ % 8) : super.nextInt(n); }
	}

	// lays out the board of the game in play, new tiles dealt as above
	private void lay(String[][] b) throws Exception {
		set("sqrGrid", b);
		set("rnd", new Dealt());
	}

	/**
	 * For each character (k=0 glyph, k=1 colour), looks for three alike to the right (x<6) or
	 * downward (y<6).
	 */
	private static boolean hasRun(String[][] b) {
		for (int y=0; y<8; y++) {
			for (int x=0; x<8; x++) {
				for (int k=0; k<2; k++) {
					if (x < 6 && b[y][x].charAt(k) == b[y][x+1].charAt(k) && b[y][x].charAt(k) == b[y][x+2].charAt(k)) return true;
					if (y < 6 && b[y][x].charAt(k) == b[y+1][x].charAt(k) && b[y][x].charAt(k) == b[y+2][x].charAt(k)) return true;
				}
			}
		}
		return false;
	}

	private static boolean hasMove(String[][] b) {
		for (int y=0; y<8; y++) {
			for (int x=0; x<8; x++) {
				for (int d=0; d<2; d++) {
					// d=0 pairs a tile with the one below it and d=1 with the one to its right, so
					// each adjacent pair is tried once.
					int x2 = x + d, y2 = y + 1 - d;
					if (x2 > 7 || y2 > 7) continue;
					String t = b[y][x]; b[y][x] = b[y2][x2]; b[y2][x2] = t;
					boolean run = hasRun(b);
					// Swaps back before returning, so the board passed in is left unchanged.
					b[y2][x2] = b[y][x]; b[y][x] = t;
					if (run) return true;
				}
			}
		}
		return false;
	}

	private boolean isNewTile(int x, int y) throws Exception {
		// Laid-out glyphs come from 2468A, so a first character among 13579 marks a tile dealt by
		// Dealt.
		return "13579".indexOf(board()[y][x].charAt(0)) >= 0;
	}

//-----------------------------------------------------------------------------
// One test a job
//-----------------------------------------------------------------------------
	@Test
	public void startOpensMenuWithThemeAndMinusNIsSilent() throws Exception {
		start();
		assertTrue(game.isShowing());
		assertEquals(Cartouche.MODE_MENU, game.gameMode);
		assertEquals(0, game.activeMenu);
		assertTrue(game.audioMode && game.musicMode);
		assertNotNull("sound clip opened", get("sndMatch"));
		// Gives the theme time to begin before isPlaying is checked.
		Thread.sleep(1000);
		assertTrue("theme plays", ((OggPlayer)get("oggTheme")).isPlaying());

		// "-n" turns both sound and music off, and no theme player is made.
		start("-n");
		assertFalse(game.audioMode);
		assertFalse(game.musicMode);
		assertNull(get("oggTheme"));
	}

	@Test
	public void menusPointOpenAndReturn() throws Exception {
		start();
		moveTo(Cartouche.MENU_LEFT_OFFSET + 8, itemY(2));
		assertEquals(2, game.menuPointer);
		// Off every item the pointer is -1, and a press there leaves the menu as it is.
		moveTo(10, 10);
		assertEquals(-1, game.menuPointer);
		press(10, 10);
		assertEquals(Cartouche.MODE_MENU, game.gameMode);
		assertEquals(0, game.activeMenu);
		menu(1);  // OPTIONS
		assertEquals(1, game.activeMenu);
		menu(2);  // BACK
		assertEquals(0, game.activeMenu);
	}

	@Test
	public void optionsFlipSoundAndMusicAndAreKept() throws Exception {
		start();
		menu(1);
		menu(0);  // SOUND
		assertFalse(game.audioMode);
		menu(1);  // MUSIC
		assertFalse(game.musicMode);
		OggPlayer theme = (OggPlayer)get("oggTheme");
		assertFalse(theme.isPlaying());
		// Each switch is saved at once to the first two lines of the file.
		assertEquals(Arrays.asList("0", "0"), initLines().subList(0, 2));
		menu(1);
		assertTrue(game.musicMode);
		// Turning music back on makes a new player rather than resuming the stopped one.
		assertNotSame(theme, get("oggTheme"));
		assertTrue(((OggPlayer)get("oggTheme")).isPlaying());
		assertEquals(Arrays.asList("0", "1"), initLines().subList(0, 2));

		// A restart picks up the saved flags: sound off, music on.
		start();
		assertFalse(game.audioMode);
		assertTrue(game.musicMode);
	}

	@Test
	public void playDealsAFullPlayableBoardAndAMinute() throws Exception {
		start();
		menu(0);
		assertEquals(Cartouche.MODE_PLAYING, game.gameMode);
		assertEquals(0, get("score"));
		// gameTimer is an absolute deadline in ms; the 5 s margin allows for start-up delay.
		long left = (Long)get("gameTimer") - System.currentTimeMillis();
		assertTrue("" + left, left > 55000 && left <= 60000);
		String[][] b = board();
		for (String[] row : b) {
			for (String sqr : row) assertNotEquals(Cartouche.EMPTY, sqr);
		}
		assertFalse(hasRun(b));
		assertTrue(hasMove(b));
	}

	@Test
	public void movesClearRunsOrAreUndone() throws Exception {
		start();
		menu(0);
		lay(laid(TWO_MOVES));
		String[][] b = board();
		long timer = (Long)get("gameTimer");

		tile(2, 6);
		tile(2, 7);  // row 7: glyph 8 three times
		for (int y=1; y<8; y++) {
			// The run cleared row 7 from columns 0 to 2, so each tile above it fell one row.
			assertEquals("fell in", b[y-1][0], board()[y][0]);
		}
		assertTrue(isNewTile(0, 0) && isNewTile(1, 0) && isNewTile(2, 0));
		// Each run of three adds 5 to the score and pushes the deadline back 3500 ms.
		assertEquals(5, get("score"));
		assertEquals(timer + 3500, get("gameTimer"));

		tile(6, 2);
		tile(7, 2);  // column 7: colour 1 three times
		assertTrue(isNewTile(7, 0) && isNewTile(7, 1) && isNewTile(7, 2));
		// The run filled rows 0 to 2 of column 7, so row 3 below it is untouched.
		assertEquals(b[3][7], board()[3][7]);
		assertEquals(10, get("score"));
		assertEquals(timer + 7000, get("gameTimer"));

		b = board();
		Object none = Cartouche.noSqrSelected;
		tile(3, 5);
		assertEquals(new Coord(3, 5), get("selSqr"));
		tile(3, 6);  // no run: undone
		// A swap that makes no run is reversed, leaving the board exactly as it was.
		assertArrayEquals(b, board());
		assertEquals(none, get("selSqr"));
		tile(3, 5);
		tile(3, 5);  // the same tile again: deselected
		assertEquals(none, get("selSqr"));
		tile(3, 5);
		tile(5, 5);  // not adjacent: only deselected
		assertEquals(none, get("selSqr"));
		assertArrayEquals(b, board());
		assertEquals(10, get("score"));
	}

	@Test
	public void noMoveLeftBreaksUpAndDealsAnew() throws Exception {
		start();
		menu(0);
		lay(laid("0,7,89"));  // its one move leaves none
		String[][] b = board();
		tile(2, 6);
		tile(2, 7);
		assertEquals(Cartouche.MODE_PLAYING, game.gameMode);
		String[][] dealt = board();
		boolean same = true;
		for (int y=0; y<8; y++) {
			// Columns 0 to 2 changed in the fall anyway, so only columns 3 to 7 can show that a
			// fresh board was dealt.
			for (int x=3; x<8; x++) same &= b[y][x].equals(dealt[y][x]);
		}
		assertFalse("a new board", same);
		assertFalse(hasRun(dealt));
		assertTrue(hasMove(dealt));
		assertEquals(5, get("score"));
	}

	@Test
	public void panelTogglesPauseMusicSoundAndExit() throws Exception {
		start();
		menu(0);
		// The panel row is at y 468.
		press(302 + 8, 468 + 8);  // the panel's toggles: pause at 302, music 337, sound 372, exit 83
		assertEquals(Cartouche.MODE_PAUSED, game.gameMode);
		long left = (Long)get("gameTimer") - System.currentTimeMillis();
		Thread.sleep(1500);
		long held = (Long)get("gameTimer") - System.currentTimeMillis();
		// While paused, the deadline moves forward with the clock, so the time left stays within
		// 400 ms over 1.5 s.
		assertTrue(left + " " + held, Math.abs(left - held) < 400);
		press(302 + 8, 468 + 8);
		assertEquals(Cartouche.MODE_PLAYING, game.gameMode);

		press(337 + 8, 468 + 8);
		assertFalse(game.musicMode);
		assertFalse(((OggPlayer)get("oggTheme")).isPlaying());
		press(337 + 8, 468 + 8);
		assertTrue(game.musicMode);
		assertTrue(((OggPlayer)get("oggTheme")).isPlaying());
		press(372 + 8, 468 + 8);
		assertFalse(game.audioMode);

		press(83 + 8, 468 + 8);
		// Exiting with a score of 0 goes straight to the table.
		assertEquals(Cartouche.MODE_TALLY, game.gameMode);
	}

	@Test
	public void timeUpLeadsToNameEntryOrTable() throws Exception {
		start();
		menu(0);
		lay(laid(TWO_MOVES));
		set("gameTimer", System.currentTimeMillis() + 300);
		tile(2, 6);
		// The run's 3500 ms bonus pushes the deadline past the 300 ms that was left.
		tile(2, 7);  // the clock runs out as the run shows: the game goes on with its time bonus
		assertEquals(Cartouche.MODE_PLAYING, game.gameMode);
		set("score", 0);
		set("gameTimer", System.currentTimeMillis());
		waitFor(() -> game.gameMode == Cartouche.MODE_TALLY);
		Thread.sleep(500);
		// A score of 0 stays on the table and skips name entry.
		assertEquals("a score of 0", Cartouche.MODE_TALLY, game.gameMode);

		press(10, 10);
		assertEquals(Cartouche.MODE_MENU, game.gameMode);
		menu(0);
		set("score", 25);
		set("gameTimer", System.currentTimeMillis());
		// A score of 25 with no saved table leads to name entry.
		waitFor(() -> game.gameMode == Cartouche.MODE_INITIALS);
	}

	@Test
	public void nameEntryBuildsNameAndPlacesScore() throws Exception {
		// The sound and music flags, then three table entries.
		writeInit("1\n1\nRA:50\nHORUS:40\nSETH:30\n");
		start();
		menu(0);
		set("score", 35);
		press(83 + 8, 468 + 8);  // exit: the game ends
		assertEquals(Cartouche.MODE_INITIALS, game.gameMode);

		key(7, 3);  // '<' on an empty name
		assertEquals("", get("playerName"));
		// These keys are R, A, 1, '.', R, A in that order, giving "RA1.RA".
		key(7, 2); key(0, 1); key(1, 0); key(6, 3); key(7, 2); key(0, 1); key(1, 0);
		assertEquals("RA1.RA", get("playerName"));
		key(7, 3);
		assertEquals("RA1.R", get("playerName"));
		key(9, 3);  // '>'
		assertEquals(Cartouche.MODE_TALLY, game.gameMode);
		// 35 is placed between 40 and 30, and the table is padded with ":0" up to five rows.
		assertEquals(Arrays.asList("RA:50", "HORUS:40", "RA1.R:35", "SETH:30", ":0"), initLines().subList(2, 7));
		press(10, 10);
		assertEquals(Cartouche.MODE_MENU, game.gameMode);
	}

	@Test
	public void scoresShowTheTableReadAtStart() throws Exception {
		writeInit("1\n1\nRA:50\nHORUS:40\n");
		start();
		menu(2);
		assertEquals(Cartouche.MODE_TALLY, game.gameMode);
		// Entries are kept in the order they were read, so index 1 is the second line of the
		// table.
		assertEquals("HORUS", ((String[])get("timedNames"))[1]);
		assertEquals(40, ((int[])get("timedScores"))[1]);
		press(10, 10);
		assertEquals(Cartouche.MODE_MENU, game.gameMode);
	}

	@Test
	public void aboutShowsAndReturns() throws Exception {
		start();
		menu(3);
		assertEquals(Cartouche.MODE_ABOUT, game.gameMode);
		press(10, 10);
		assertEquals(Cartouche.MODE_MENU, game.gameMode);
	}

//-----------------------------------------------------------------------------
// Scoring rules
//-----------------------------------------------------------------------------
	@Test
	public void runOfFourEarnsBonusAndCascadeRises() throws Exception {
		start();
		menu(0);
		lay(laid("0,7,89", "7,0,61", "7,1,81", "3,7,85"));
		tile(2, 6);
		tile(2, 7);  // row 7: glyph 8 four times
		// A run of four scores 5 plus a bonus of 25.
		assertEquals(5 + 25, get("score"));

		set("score", 0);
		lay(laid("1,7,69", "2,6,85", "7,0,61", "7,1,81"));
		tile(1, 5);
		tile(2, 5);  // a run, then one more as the tiles fall
		// The second run, made as tiles fell, scores 10.
		assertEquals(5 + 10, get("score"));

		set("score", 0);
		lay(laid("0,5,32", "0,6,32", "1,7,32", "7,0,61", "7,1,81"));
		tile(1, 7);
		tile(0, 7);  // column 0: three alike in glyph and colour
		// Three tiles alike in both glyph and colour score 5 plus 50.
		assertEquals(5 + 50, get("score"));
	}
}
