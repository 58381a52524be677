import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

//***************************************************************************
// The jobs of play, stepped frame by frame through Engine.Process on a level-1 game whose field
// is emptied, with no enemy about and the player ready at (60, 60), facing up.
public class PlayTest
{
	Engine E;

	@Before public void Empty() throws Exception
	{
		E = Phone.Engine();
		E.RestartLevel(); E.IsMenu = false;
		E.Field = new int[26][26];
		E.Enemies[0].Visible = false;
		E.Player.X = 60; E.Player.Y = 60; E.Player.Spawn = 0; E.Player.Shield = 0;
		Phone.Played.setLength(0);
	}

	void Frames(int N) { for (int I=0; I<N; I++) E.Process(); }

	void Hold(int Action, int N) { E.Pressed = E.getKeyCode(Action); Frames(N); E.Pressed = 0; }

	void At(int X, int Y) { E.Player.X = X; E.Player.Y = Y; E.Player.Side = 0; E.IceSteps = 0; }

	// Enemy I, past its spawn and still, at (X, Y).
	Engine.TEnemy Enemy(int I, int X, int Y, int Type)
	{
		Engine.TEnemy T = E.Enemies[I];
		T.X = X; T.Y = Y; T.ttype = Type; T.Spawn = 0; T.Side = 2; T.Visible = true; T.Blink = false;
		E.Freeze = 1000;
		return T;
	}

	// Fires once from the player and runs until the bullet is spent.
	void Fire()
	{
		E.Fired = E.getKeyCode(Canvas.FIRE); Frames(1); E.Fired = 0;
		for (int I=0; I<60 && E.PlayerBullets[0].Visible; I++) Frames(1);
	}

//===========================================================================
	@Test public void Drive()
	{
		int[] Steps = {Canvas.UP, 60, 59, Canvas.RIGHT, 61, 60, Canvas.DOWN, 60, 61, Canvas.LEFT, 59, 60};
		for (int I=0; I<Steps.length; I += 3) {
			Hold(Steps[I], 1);
			assertEquals(Steps[I+1], E.Player.X); assertEquals(Steps[I+2], E.Player.Y);
		}
		Hold(Canvas.LEFT, 5);
		assertEquals(54, E.Player.X);
	}

//===========================================================================
	@Test public void WhatBlocksATank()
	{
		// Brick, iron, water, base and cracked brick block; empty, ice and grass don't.
		int[] Moves = {1, 0, 2, 0, 5, 0, 7, 0, 9, 0, 0, 1, 3, 1, 4, 1};
		for (int I=0; I<Moves.length; I += 2) {
			At(60, 60); E.Field[11][9] = Moves[I];
			Hold(Canvas.UP, 1);
			assertEquals("cell " + Moves[I], 60-Moves[I+1], E.Player.Y);
		}
		E.Field[11][9] = 0;
		// The field's edge blocks: X, Y, key and the side it faces.
		int[] Edges = {0, 0, Canvas.UP, 0, 0, 0, Canvas.LEFT, 3, 145, 144, Canvas.RIGHT, 1, 145, 144, Canvas.DOWN, 2};
		for (int I=0; I<Edges.length; I += 4) {
			At(Edges[I], Edges[I+1]); E.Player.Side = Edges[I+3];
			Hold(Edges[I+2], 3);
			assertEquals(Edges[I], E.Player.X); assertEquals(Edges[I+1], E.Player.Y);
		}
		At(60, 60); Enemy(1, 60, 42, 0);
		Hold(Canvas.UP, 10);
		assertEquals(53, E.Player.Y);
	}

//===========================================================================
	@Test public void IceSlide()
	{
		for (int Y=0; Y<10; Y++) E.Field[10][Y] = E.Field[11][Y] = 3;
		Hold(Canvas.UP, 4);
		assertEquals(56, E.Player.Y); assertEquals(24, E.IceSteps);
		Frames(10);
		assertEquals(46, E.Player.Y);
		// Grass lets the tank through and never slides.
		for (int Y=0; Y<10; Y++) E.Field[10][Y] = E.Field[11][Y] = 4;
		At(60, 60);
		Hold(Canvas.UP, 4); Frames(10);
		assertEquals(56, E.Player.Y); assertEquals(0, E.IceSteps);
	}

//===========================================================================
	@Test public void Shoot()
	{
		// Below rank 2 one bullet flies at a time.
		E.Fired = E.getKeyCode(Canvas.FIRE);
		Frames(1);
		assertTrue(E.PlayerBullets[0].Visible); assertEquals("Fire ", Phone.Played.toString());
		Frames(8);
		assertFalse(E.PlayerBullets[1].Visible); assertEquals("Fire ", Phone.Played.toString());
		// From rank 2 two fly, at least 3 frames apart.
		E.PlayerBullets[0].Visible = false; E.Player.Rank = 2; E.Player.ShootDelay = 0;
		Frames(3);
		assertTrue(E.PlayerBullets[0].Visible); assertFalse(E.PlayerBullets[1].Visible);
		Frames(1);
		assertTrue(E.PlayerBullets[1].Visible);
	}

//===========================================================================
	@Test public void BulletsAgainstWalls()
	{
		// A brick cracks, then clears, and leaves a small explosion.
		E.Field[10][5] = 1;
		Fire();
		assertEquals(9, E.Field[10][5]); assertTrue(E.Expls[0].Visible);
		Fire();
		assertEquals(0, E.Field[10][5]);
		// Iron stops a bullet; at rank 3 iron and brick clear in one hit.
		E.Field[10][5] = 2;
		Fire();
		assertEquals(2, E.Field[10][5]);
		E.Player.Rank = 3;
		Fire();
		assertEquals(0, E.Field[10][5]);
		E.Field[10][5] = 1;
		Fire();
		assertEquals(0, E.Field[10][5]);
		// A hit on the base ends the game.
		E.Field[10][5] = 7;
		Fire();
		assertFalse(E.Base);
	}

//===========================================================================
	@Test public void PlayerBulletCancelsEnemyBullet()
	{
		Engine.TBullet B = E.Bullets[1];
		B.X = 65; B.Y = 20; B.Side = 2; B.Visible = true;
		Fire();
		assertFalse(B.Visible);
		assertEquals(60, E.Player.Y); assertEquals(2, E.Lifes);
	}

//===========================================================================
	@Test public void Enemies()
	{
		// One at level start, then one every 100 frames at the right, left and centre spawns
		// while a slot is free.
		E.RestartLevel();
		assertEquals(72, E.Enemies[0].X); assertEquals(19, E.EnemyCount);
		E.Counter = 0;
		int[] Spawns = {144, 0, 72};
		for (int I=0; I<3; I++) {
			Frames(100);
			assertTrue(E.Enemies[I+1].Visible); assertEquals(Spawns[I], E.Enemies[I+1].X); assertEquals(0, E.Enemies[I+1].Y);
		}
		Frames(100);
		assertEquals(16, E.EnemyCount);
		// 20 a level: hidden as they come, the twentieth is the last.
		int Came = 0;
		for (int I=0; I<20*100 && E.Level==1; I++) {
			Frames(1);
			for (int X=0; X<=3; X++) if (E.Enemies[X].Visible && E.Level==1) { E.Enemies[X].Visible = false; Came += 1; }
		}
		assertEquals(20, Came);
	}

//===========================================================================
	@Test public void EnemiesDriveTurnAndFire()
	{
		Engine.TEnemy T = Enemy(1, 60, 60, 0);
		E.Freeze = 0; E.Counter = 0; E.Player.X = 0; E.Player.Y = 0;
		Frames(3);
		assertEquals(62, T.Y); assertEquals(2, T.Side);
		assertTrue(E.Bullets[1].Visible); assertEquals(2, E.Bullets[1].Side);
		E.Field[10][13] = 1;
		Frames(20);
		assertEquals(66, T.Y); assertTrue(T.Side==1 | T.Side==3);
	}

//===========================================================================
	@Test public void EnemyBullets()
	{
		// An enemy bullet cracks a brick, clears it, then destroys the base.
		E.Field[10][20] = 1; E.Field[10][22] = 7;
		Engine.TBullet B = E.Bullets[1];
		int[] After = {9, 0, 0};
		for (int I=0; I<3; I++) {
			B.X = 65; B.Y = 100; B.Side = 2; B.Visible = true;
			Frames(10);
			assertEquals(After[I], E.Field[10][20]);
		}
		assertFalse(E.Base);
		// It costs an unshielded player a life and a rank; a shield stops it.
		E.Base = true; E.Player.Rank = 2; E.Player.Shield = 100;
		for (int I=0; I<2; I++) {
			At(60, 60); B.X = 65; B.Y = 40; B.Side = 2; B.Visible = true;
			Frames(8);
			assertFalse(B.Visible);
			E.Player.Shield = 0;
		}
		assertEquals(1, E.Lifes); assertEquals(1, E.Player.Rank); assertEquals(144, E.Player.Y);
	}

//===========================================================================
	@Test public void HitEnemies()
	{
		// Types 0-3 die in one hit (-1), armoured 4-6 step down a type each hit.
		int[] Hits = {3, -1, 4, 3};
		for (int I=0; I<Hits.length; I += 2) {
			Engine.TEnemy T = Enemy(1, 60, 30, Hits[I]);
			Fire();
			assertEquals(Hits[I+1]!=-1, T.Visible);
			if (T.Visible) assertEquals(Hits[I+1], T.ttype);
		}
		assertEquals("Fire Enemy Fire Armor ", Phone.Played.toString());
		// A bonus carrier drops a bonus when hit, once.
		Phone.Played.setLength(0);
		Engine.TEnemy T = Enemy(1, 60, 30, 6);
		T.Blink = true;
		Fire();
		assertTrue(E.Bonus.Visible); assertFalse(T.Blink);
		E.Bonus.Visible = false;
		Fire();
		assertFalse(E.Bonus.Visible);
		T.Blink = true; T.ttype = 0;
		Fire();
		assertTrue(E.Bonus.Visible);
		assertEquals("Fire BonusArmor Fire Armor Fire BonusExpl ", Phone.Played.toString());
	}

//===========================================================================
	void Pick(int Type)
	{
		E.Bonus.X = 60; E.Bonus.Y = 60; E.Bonus.TType = Type; E.Bonus.Visible = true;
		Frames(1);
		assertFalse(E.Bonus.Visible);
	}

//===========================================================================
	@Test public void Bonuses()
	{
		Enemy(1, 0, 0, 0); Enemy(2, 30, 0, 6); Enemy(3, 90, 0, 0).Spawn = 10;
		E.Freeze = 0;
		Pick(0);
		assertEquals(1, E.Player.Rank);
		// Every big explosion slot is still busy when the bomb goes off.
		for (int X=0; X<=5; X++) E.BigExpl[X].Visible = true;
		Pick(1);
		assertFalse(E.Enemies[1].Visible); assertFalse(E.Enemies[2].Visible); assertTrue(E.Enemies[3].Visible);
		Pick(2);
		assertEquals(1000, E.Barrickade); assertEquals(2, E.Field[11][25]); assertEquals(2, E.Field[13][23]);
		Pick(3);
		assertEquals(999, E.Player.Shield);
		Pick(4);
		assertEquals(3, E.Lifes);
		Pick(5);
		assertEquals(500, E.Freeze);
		assertEquals("BAll BExpl BAll BAll BLife BAll ", Phone.Played.toString());
		// Rank stops at 3, lives at 9.
		E.Player.Rank = 3; E.Lifes = 9;
		Pick(0); Pick(4);
		assertEquals(3, E.Player.Rank); assertEquals(9, E.Lifes);
	}

//===========================================================================
	@Test public void BonusesWearOff()
	{
		// No enemy comes, and one that never ends spawning keeps the level going.
		E.EnemyCount = 0; Enemy(3, 0, 0, 0).Spawn = 5000;
		// Base iron blinks every 25 frames in its last 150, then turns to brick.
		Pick(2);
		Frames(876);
		assertEquals(1, E.Field[11][25]);
		Frames(25);
		assertEquals(2, E.Field[11][25]);
		Frames(99);
		assertEquals(0, E.Barrickade); assertEquals(1, E.Field[11][25]);
		// Enemies stand frozen for 500 frames.
		Engine.TEnemy T = Enemy(1, 60, 0, 1);
		Pick(5);
		Frames(498);
		assertEquals(0, T.Y);
		Frames(2);
		assertTrue(T.Y>0);
	}

//===========================================================================
	@Test public void NextLevel() throws Exception
	{
		E.Player.Rank = 2; E.EnemyCount = 0; E.Counter = 99;
		Frames(1);
		assertEquals(2, E.Level); assertEquals(2, E.Player.Rank); assertEquals(2, MidletTest.Record(1));
		assertEquals(7, E.Field[12][24]); assertEquals(19, E.EnemyCount);
		// Not while an enemy lives.
		E.EnemyCount = 0; E.Counter = 99;
		Frames(1);
		assertEquals(2, E.Level);
		// After 99 comes 1.
		E.Level = 99; E.Enemies[0].Visible = false; E.Counter = 99;
		Frames(1);
		assertEquals(1, E.Level);
	}

//===========================================================================
	@Test public void Maps()
	{
		int[][][] Maps = new int[36][][];
		for (int L=1; L<=35; L++) {
			E.Level = L; E.LoadMap();
			Maps[L] = new int[26][];
			for (int X=0; X<26; X++) Maps[L][X] = (int[])E.Field[X].clone();
			assertEquals("Level " + L, 7, E.Field[13][25]);
			for (int X=11; X<=14; X++) assertEquals("Level " + L, 1, E.Field[X][23]);
			assertEquals(1, E.Field[11][24]); assertEquals(1, E.Field[14][25]);
			for (int X=0; X<26; X += 12) assertEquals(0, E.Field[X][0] + E.Field[X+1][1]);
		}
		// Levels past 35 reuse the 35 maps.
		int[] Reuse = {36, 1, 70, 35, 71, 1};
		for (int I=0; I<Reuse.length; I += 2) {
			E.Level = Reuse[I]; E.LoadMap();
			assertTrue(java.util.Arrays.deepEquals(Maps[Reuse[I+1]], E.Field));
		}
	}

//===========================================================================
	@Test public void GameOver() throws Exception
	{
		// Lives run out: the Game Over image rises over the field, then the menu comes back.
		E.Level = 13; E.Lifes = -1; E.Player.Rank = 2;
		Frames(156);
		assertEquals(156, E.GameOverTop); assertFalse(E.IsMenu);
		Frames(1);
		assertTrue(E.IsMenu); assertEquals(1, E.MenuIndex);
		assertEquals(10, E.Level); assertEquals(2, E.Lifes); assertEquals(0, E.Player.Rank);
		assertEquals(10, MidletTest.Record(1)); assertEquals(2, MidletTest.Record(2)); assertEquals(0, MidletTest.Record(3));
		// The base falls: below 5 the level falls back to 1.
		E.LoadMap(); E.IsMenu = false; E.Level = 3; E.Base = false;
		Frames(157);
		assertTrue(E.IsMenu); assertEquals(1, E.Level);
	}

//===========================================================================
	@Test public void Sound() throws Exception
	{
		Engine S = Phone.Load(new Engine());
		for (int I=0; I<12; I++) assertNotNull(Engine.SoundFiles[I], S.Sounds[I].player);
		S.Sound = false;
		S.PlaySND("Enemy");
		S.Sound = true;
		S.PlaySND("Fire");
		Thread.sleep(300);
		for (int I=0; I<12; I++) assertEquals(Engine.SoundFiles[I], I==9, S.Sounds[I].player.getMediaTime()>0);
	}

//===========================================================================
	@Test public void Screen()
	{
		E.Field[2][2] = 1; E.Field[20][15] = 4;
		Enemy(1, 90, 90, 0); Enemy(2, 120, 90, 0);
		E.Bullets[1].X = 30; E.Bullets[1].Y = 120; E.Bullets[1].Visible = true;
		E.Expls[0].X = 0; E.Expls[0].Y = 130; E.Expls[0].Visible = true;
		E.Bonus.X = 130; E.Bonus.Y = 130; E.Bonus.TType = 4; E.Bonus.Visible = true;
		E.Counter = 0; E.EnemyCount = 20;
		Image I = Image.createImage(E.GetWidth, E.GetHeight);
		E.Canvas = I.getGraphics();
		E.Draw();
		// Field (empty, brick, base), player, enemy, grass over an enemy, bullet, explosion, bonus,
		// then the stats column: enemies left, lives and level icons.
		int[] Pixels = {3, 3, 0x000000, 14, 14, 0xB25020, 75, 147, 0xE6C800, 65, 65, 0xF0DC3C, 95, 95, 0xAAAAAA,
			122, 92, 0x28A028, 31, 121, 0xFFFFFF, 5, 135, 0xFFC800, 135, 135, 0x00FF00,
			159, 11, 0x3C3C3C, 159, 87, 0xF0DC3C, 159, 101, 0xFFFFFF};
		int[] P = new int[1];
		for (int X=0; X<Pixels.length; X += 3) {
			I.getRGB(P, 0, 1, Pixels[X], E.sY+Pixels[X+1], 1, 1);
			assertEquals("pixel " + X/3, Pixels[X+2], P[0] & 0xFFFFFF);
		}
		// The Exit and Pause labels, in black below the field.
		int[] Black = new int[2], Row = new int[E.GetWidth];
		for (int Y=E.GetHeight-12; Y<E.GetHeight; Y++) {
			I.getRGB(Row, 0, E.GetWidth, 0, Y, E.GetWidth, 1);
			for (int X=0; X<E.GetWidth; X++) if ((Row[X] & 0xFFFFFF)==0) Black[X*2/E.GetWidth] += 1;
		}
		assertTrue(Black[0]>0 && Black[1]>0);
	}
}
