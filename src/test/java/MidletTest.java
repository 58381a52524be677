/*
 * Drives the game's Midlet end to end in the headless emulator: Phone.Start restarts it
 * (optionally with an emptied record store) and waits for its menu, and Phone.Action and Phone.Key
 * press and release keys with short sleeps so the engine's own thread reacts. Each test then reads
 * engine fields, rendered pixels or the "settings" record store to check startup, menu movement,
 * new game, continue, exit, save-and-leave and pause.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

//***************************************************************************
// The jobs that run through the Midlet as the host starts it: start, menu, records, exit, pause.
public class MidletTest
{
	/**
	 * Returns only the first byte of record Id. The store is opened without create, so it throws
	 * if nothing was saved yet. The tests show record 1 holding the level and record 2 the lives.
	 */
	static int Record(int Id) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("settings", false);
		int Result = rs.getRecord(Id)[0];
		rs.closeRecordStore();
		return Result;
	}

//===========================================================================
	@Test public void Start() throws Exception
	{
		Midlet M = Phone.Start(true);
		Engine E = M.Eng;
		M.startApp();
		assertSame(E, M.Eng);
		int Images = 0;
		// Reflection counts every non-null Image field plus every non-null element of each Image[]
		// field on the engine.
		for (java.lang.reflect.Field F : Engine.class.getDeclaredFields()) {
			if (F.getType()==Image.class && F.get(E)!=null) Images += 1;
			if (F.getType()==Image[].class) for (Object I : (Object[])F.get(E)) if (I!=null) Images += 1;
		}
		assertEquals(150, Images);
		assertEquals(27, E.Rate);
		// Without Speed.ini the frame period stays 27.
		java.io.File Speed = new java.io.File(Engine.class.getResource("/Speed.ini").toURI()), Away = new java.io.File(Speed.getPath() + ".away");
		// Speed.ini is moved aside so SetSpeed runs without it, and the finally block puts it back
		// for later tests.
		Speed.renameTo(Away);
		try { E.Rate = 0; E.SetSpeed(); } finally { Away.renameTo(Speed); }
		assertEquals(27, E.Rate);
		assertTrue(E.IsMenu);
		// The screen shows the menu: paint renders the buffer, Splash at the top.
		Image I = Image.createImage(E.GetWidth, E.GetHeight);
		E.paint(I.getGraphics());
		int[] P = new int[1];
		// Samples one pixel at the horizontal centre, row 50, where the splash is drawn.
		I.getRGB(P, 0, 1, E.GetWidth/2, 50, 1, 1);
		assertEquals(0x005AA0, P[0] & 0xFFFFFF);
		Phone.Action(E, Canvas.FIRE);
		int Counter = E.Counter; long Time = System.currentTimeMillis();
		Thread.sleep(1000);
		// Frames counted times the frame period, over elapsed milliseconds; for example 37 frames
		// × 27 / 1000 ms ≈ 1.0, and the 0.6–1.2 band absorbs thread timing jitter.
		double Ratio = (E.Counter-Counter)*E.Rate/(double)(System.currentTimeMillis()-Time);
		assertTrue("frames per Rate " + Ratio, Ratio>0.6 && Ratio<1.2);
	}

//===========================================================================
	@Test public void Menu() throws Exception
	{
		Engine E = Phone.Start(true).Eng;
		assertEquals(0, E.MenuIndex);
		// Pairs of key and expected index: DOWN wraps from 2 to 0, UP wraps from 0 to 2, so three
		// entries cycle.
		int[] Moves = {Canvas.DOWN, 1, Canvas.DOWN, 2, Canvas.DOWN, 0, Canvas.UP, 2, Canvas.UP, 1};
		for (int I=0; I<Moves.length; I += 2) {
			Phone.Action(E, Moves[I]);
			assertEquals(Moves[I+1], E.MenuIndex);
		}
		// Without a wipe the restart reloads the saved index.
		E.Save();
		assertEquals(1, Phone.Start(false).Eng.MenuIndex);
	}

//===========================================================================
	@Test public void NewGame() throws Exception
	{
		Engine E = Phone.Start(true).Eng;
		// Set beforehand to show that starting a new game resets them.
		E.Level = 7; E.Lifes = 5;
		Phone.Action(E, Canvas.FIRE);
		assertFalse(E.IsMenu);
		assertEquals(1, E.Level); assertEquals(2, E.Lifes); assertEquals(0, E.Player.Rank);
		// Level01 has iron at block (6, 3); the base and its brick ring stand at the bottom.
		assertEquals(2, E.Field[12][6]);
		assertEquals(7, E.Field[12][25]); assertEquals(1, E.Field[11][25]); assertEquals(1, E.Field[13][23]);
		assertEquals(48, E.Player.X); assertEquals(144, E.Player.Y);
		assertTrue(E.Enemies[0].Visible);
		assertEquals(72, E.Enemies[0].X); assertEquals(0, E.Enemies[0].Y);
	}

//===========================================================================
	@Test public void Continue() throws Exception
	{
		// Nothing saved yet: level 1 with 2 lives.
		Engine E = Phone.Start(true).Eng;
		// DOWN selects index 1, the entry that continues from saved data.
		Phone.Action(E, Canvas.DOWN);
		Phone.Action(E, Canvas.FIRE);
		assertFalse(E.IsMenu);
		assertEquals(1, E.Level); assertEquals(2, E.Lifes); assertEquals(0, E.Player.Rank);
		E.Level = 7; E.Lifes = 4; E.Player.Rank = 2; E.Save();
		E = Phone.Start(false).Eng;
		Phone.Action(E, Canvas.FIRE);
		assertEquals(7, E.Level); assertEquals(4, E.Lifes); assertEquals(2, E.Player.Rank);
	}

//===========================================================================
	@Test public void Exit() throws Exception
	{
		Midlet M = Phone.Start(true);
		Engine E = M.Eng;
		E.Level = 5;
		// UP from index 0 wraps to the last entry, which exits.
		Phone.Action(E, Canvas.UP);
		Phone.Action(E, Canvas.FIRE);
		assertTrue(E.Terminated);
		// After exiting, the emulator no longer reports M as the current MIDlet.
		assertNotSame(M, MIDletBridge.getCurrentMIDlet());
		assertEquals(5, Record(1));
		// The host's destroyApp saves as well.
		M = Phone.Start(true);
		M.Eng.Level = 9; M.Eng.Lifes = 3;
		M.destroyApp(true);
		assertEquals(9, Record(1)); assertEquals(3, Record(2));
	}

//===========================================================================
	@Test public void SaveAndLeave() throws Exception
	{
		Engine E = Phone.Start(true).Eng;
		Phone.Action(E, Canvas.FIRE);
		E.Level = 3;
		// During play this key code returns to the menu at index 1 and saves the level first.
		Phone.Key(E, -6);
		assertTrue(E.IsMenu);
		assertEquals(1, E.MenuIndex);
		assertEquals(3, Record(1));
	}

//===========================================================================
	@Test public void Pause() throws Exception
	{
		Midlet M = Phone.Start(true);
		Engine E = M.Eng;
		Phone.Action(E, Canvas.FIRE);
		// Key -7 toggles pause; the second press below resumes.
		Phone.Key(E, -7);
		assertTrue(E.IsPaused);
		int Spawn = E.Enemies[0].Spawn, Counter = E.Counter;
		Thread.sleep(300);
		// While paused, enemy spawning stands still but the frame counter keeps running.
		assertEquals(Spawn, E.Enemies[0].Spawn);
		assertTrue(E.Counter>Counter);
		Phone.Key(E, -7);
		assertFalse(E.IsPaused);
		// The host's pauseApp pauses the engine as the key does.
		M.pauseApp();
		assertTrue(E.IsPaused);
	}
}
