/*
 * Runs a grid-based shooter on a MIDP GameCanvas. The player moves a unit two cells wide and
 * defends a base at the bottom centre against up to four enemies at a time. A level ends once all
 * twenty of its enemies have been spawned and none remains. run loads every image and sound
 * through Initialize, then loops at Rate milliseconds per frame. Each frame it calls ProcessMenu
 * and DrawMenu while IsMenu is set, or Process and Draw otherwise, and then flushes the buffer.
 * The key callbacks only record raw codes in Pressed and Fired for the loop to read, and all state
 * is shared through fields: the Field cell grid, fixed pools of units, bullets and explosions, and
 * counters, with Level, Lifes and Rank kept in a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//***************************************************************************
public class Engine extends GameCanvas implements Runnable
{
	/**
	 * Highest column index, not a count: Field has FieldX+1 = 26 columns of BrickSize pixels, and
	 * the player and each enemy cover a 2 by 2 block of cells.
	 */
	static int FieldX = 25;
	/**
	 * Highest row index, so 26 rows; PosToIndex clamps both axes with FieldX, which works only
	 * because the two values are equal.
	 */
	static int FieldY = 25;
	static int MaxEnemies = 3;
	static int MaxBullets = 3;
	/**
	 * Two player bullet slots, 0 and 1; slot 1 is used only from rank 2 on.
	 */
	static int MaxPBullets = 1;
	
	/**
	 * Set by Terminate; run tests it once per frame and leaves its loop.
	 */
	boolean Terminated;
	/**
	 * Target milliseconds per frame from SetSpeed; run sleeps away whatever part of it a frame did
	 * not use.
	 */
	int Rate;
	int Key;

	
//---------------------------------------------------------------------------
	class TEnemy
	{
		public int X;
		public int Y;
		/**
		 * Direction 0 up, 1 right, 2 down, 3 left, the same coding bullets and the player use; it
		 * also picks the image within each group of four.
		 */
		public int Side;
		/**
		 * Kind 0 to 6. In Process kind 1 moves faster, and the bullet in a kind 2 enemy's slot
		 * flies 5 pixels a frame instead of 3. PBCollision lowers kinds 4 to 6 by one per hit
		 * instead of removing them, so a kind 6 enemy needs four hits.
		 */
		public int ttype;
		public boolean Visible;
		/**
		 * Set when Random(14) gives 12 or 13, one spawn in seven; shooting this enemy places a
		 * bonus, and an armor hit clears the flag.
		 */
		public boolean Blink;
		/**
		 * Frames left before this enemy may fire; it counts down only on frames where the enemy is
		 * allowed to move.
		 */
		public int SDelay;
		/**
		 * Spawn animation frames left, starting at 24; while nonzero the enemy neither moves nor
		 * fires, and GetEnemyFrom skips it, so it cannot be hit or block anyone.
		 */
		public int Spawn;
	}

//---------------------------------------------------------------------------
	class TBonus
	{
		/**
		 * Bonus kind 0 to 5, chosen by Random2(6) and applied in Process.
		 */
		public int TType;
		public int X;
		public int Y;
		/**
		 * Frames the picked-up image, BonusImages[6], stays on screen; set to 25 on pickup.
		 */
		public int Wait;
		public boolean Visible;
	}

//---------------------------------------------------------------------------
	class TPlayer
	{
		public int X;
		public int Y;
		public int Side;
		public int Lifes;
		/**
		 * Upgrade level 0 to 3. From rank 1 player bullets move 5 pixels a frame instead of 3,
		 * from rank 2 two can be in flight, and at rank 3 they clear brick in one hit and also
		 * remove cells of value 2. An unshielded hit lowers it by one.
		 */
		public int Rank;
		/**
		 * Frames of invulnerability left, decremented once per active frame; 100 after spawning,
		 * 1000 from bonus 3.
		 */
		public int Shield;
		/**
		 * Frames until the next shot is allowed; set to 3 on each shot.
		 */
		public int ShootDelay;
		/**
		 * Spawn animation frames left; until it reaches 0 the player can neither move, fire nor
		 * take damage.
		 */
		public int Spawn;
	}

//---------------------------------------------------------------------------
	class TBullet
	{
		public int X;
		public int Y;
		/**
		 * Direction of travel, coded as in TEnemy.Side; it decides which edge Process probes for
		 * collisions.
		 */
		public int Side;
		public boolean Visible;
	}

//---------------------------------------------------------------------------
	class TExpl
	{
		public int X;
		public int Y;
		/**
		 * Image 0 to 2, advanced on frames where Counter is a multiple of 5; the step after image
		 * 2 hides the explosion and resets Frame to 0.
		 */
		public int Frame;
		public boolean Visible;
	}
	
//===========================================================================
	int[][] Field = new int[FieldX+1][FieldY+1];
	/**
	 * Enemy pool; a slot is free while Visible is false, and LoadMap hides every slot at level
	 * start.
	 */
	TEnemy[] Enemies = new TEnemy[MaxEnemies+1];
	/**
	 * For cell values 1, 2, 3 and 9 the image index is the value minus one; value 4 uses index 3
	 * in a later pass, value 5 alternates between 4 and 5, and indices 6 and 7 are the base alive
	 * and destroyed.
	 */
	Image[] Bricks = new Image[9];
	/**
	 * Frame counter, incremented on every Process call even while paused; spawning, blinking and
	 * animation all work modulo it.
	 */
	int Counter;
	/**
	 * Enemy bullet pool; Process fires Bullets[I] only for Enemies[I], so each enemy has at most
	 * one shot in flight.
	 */
	TBullet[] Bullets = new TBullet[MaxBullets+1];
	Image BulletImage;
	TBullet[] PlayerBullets = new TBullet[MaxPBullets+1];
	/**
	 * Indices 0 to 5 match the bonus kinds; 6 is the image shown while Bonus.Wait runs.
	 */
	Image[] BonusImages = new Image[7];
	TBonus Bonus;
        TPlayer Player;
	/**
	 * Rank 0 images per Side; the Images2 arrays hold the frame drawn when the coordinate along
	 * the facing axis is odd, and Player1 to Player3 hold ranks 1 to 3.
	 */
	Image[] PlayerImages = new Image[4];
	Image[] PlayerImages2 = new Image[4];
	Image[] Player1Images = new Image[4];
	Image[] Player1Images2 = new Image[4];
	Image[] Player2Images = new Image[4];
	Image[] Player2Images2 = new Image[4];
	Image[] Player3Images = new Image[4];
	Image[] Player3Images2 = new Image[4];
	/**
	 * Small explosions where bullets stop; FreeExpl falls back to slot 0 when all six are busy,
	 * overwriting that one.
	 */
	TExpl[] Expls = new TExpl[6];
	/**
	 * Large explosions for destroyed units and the base, with the same slot 0 fallback in
	 * FreeBigExpl.
	 */
	TExpl[] BigExpl = new TExpl[6];
	Image[] ExplImages = new Image[3];
	Image[] BigExplImages = new Image[3];
	Image[] Shield = new Image[2];
	Image[] SpawnImages = new Image[4];
	/**
	 * Indexed as a kind group (0, 16, 32, 48, 64 or 72), plus 8 for the blink image, plus 4 for
	 * the second movement frame, plus Side; Initialize fills indices 0 to 79.
	 */
	Image[] EnemyImages = new Image[96];
	Image PlayerIco;
	Image EnemyIco;
	Image LevelIco;
	Image GameOverImg;
	Image PauseImg;
	/**
	 * Offset 0 to 9 that Random2 adds and then advances.
	 */
	int Rnd;
        /**
         * Spawn point for the next enemy: 0 left, 1 middle, 2 right, cycling.
         */
        int NextSpawn;
	/**
	 * Frames left of the armored base wall from bonus 2; near the end SetBase switches the wall
	 * between brick and value 2.
	 */
	int Barrickade;
	/**
	 * Frames left during which enemies neither move nor fire, from bonus 5.
	 */
	int Freeze;
	/**
	 * Cleared once any bullet reaches a cell of value 7; this ends the game just as Lifes reaching
	 * -1 does.
	 */
	boolean Base;
	/**
	 * Spare lives; -1 means game over, and the player is moved and drawn only at 0 or more.
	 */
	int Lifes;
	/**
	 * Enemies still to spawn this level; EnemySpawn lowers it, so destroying enemies leaves it
	 * unchanged.
	 */
	int EnemyCount;
	int Level;
	/**
	 * Frames of sliding left after the player moves onto ice cells (value 3); while nonzero,
	 * direction keys turn the player without moving it.
	 */
	int IceSteps;
	/**
	 * Pixels the game over image has risen; when it reaches the field height, Process returns to
	 * the menu.
	 */
	int GameOverTop;
	boolean IsPaused;
	boolean IsMenu;
	/**
	 * Menu cursor: 0 new game, 1 continue, 2 exit.
	 */
	int MenuIndex;
	Image Splash;
	Image[] MenuItems = new Image[3];
	boolean TMPBLN;
	boolean Sound;
	/**
	 * Vertical pixel offset that centres the field; every field draw adds it to Y, while game
	 * logic works in field coordinates without it.
	 */
	int sY;
	/**
	 * Cell size in pixels, from the height of Brick.png; every pixel-to-cell conversion divides by
	 * it.
	 */
	int BrickSize;
//---------------------------------------------------------------------------
	 public Random randomizer = new java.util.Random();
//---------------------------------------------------------------------------
	public Thread thrd = null;
	public int GetWidth;
	public int GetHeight;
	/**
	 * Raw code of the held movement key, 0 if none; Process and ProcessMenu convert it to a game
	 * action.
	 */
	public int Pressed = 0;
	/**
	 * Raw code of the held fire key, 0 if none; keyPressed accepts only one at a time.
	 */
	public int Fired = 0;
	public static String[] SoundFiles =
	{
		"Armor", "BAll", "BExpl", "BLife", "BonusArmor",
		"BonusExpl", "Brick", "Dead", "Enemy",
		"Fire", "Level", "Wall"
	};
	/**
	 * One SoundBlaster per name, at the same index as in SoundFiles.
	 */
	public SoundBlaster[] Sounds = new SoundBlaster[SoundFiles.length];
	public Display disp;
	public Graphics Canvas;
	public Midlet midlet;
	
//===========================================================================
	void PlaySND(String Snd)
	{
		// Linear search by name: an unknown name plays nothing, and nothing plays while Sound is
		// false.
		if (Sound) for (int I=0; I<SoundFiles.length; I++) if (SoundFiles[I].equals(Snd)) Sounds[I].start();
	}
	
//===========================================================================
	public Engine()
	{
		// false leaves key events delivered to keyPressed and keyReleased, which hold all input
		// state.
		super(false);
		setFullScreenMode(true);
		// Read after switching to full screen; all layout uses these two cached values.
		GetWidth = getWidth();
		GetHeight = getHeight();
	}
	
//===========================================================================
	byte[] StrToData(String Str)
	{
		byte[] Result;
		int I;
		
		// Turns each digit character into its numeric byte, so "1" gives {1}; Save and Load use it
		// for default records.
		Result = new byte[Str.length()];
		for (I=0; (I<Str.length()); I++) Result[I] = (byte)(Str.charAt(I)-'0');
		return Result;
	}
	
//===========================================================================
	byte[] IntToData(int I)
	{
		byte[] Result = new byte[1];
		
		// Keeps only the low 8 bits, so values must lie in -128 to 127. Lifes of -1 is stored as
		// byte -1, and Level never exceeds 99.
		Result[0] = (byte)I;
		return Result;
	}
	
//===========================================================================
	void Save()
	{
		RecordStore rs = null;
		
		try
		{
			// Records 1 to 3 hold Level, Lifes and Player.Rank, one byte each.
			rs = RecordStore.openRecordStore("settings", true);
			// Record IDs in a new store start at 1, so a next ID below 2, 3 or 4 means record 1, 2
			// or 3 is still missing. It is added with the default 1, 2 or 0 so that setRecord
			// below has a record to replace.
			if (rs.getNextRecordID()<2) rs.addRecord(StrToData("1"), 0, 1);
			if (rs.getNextRecordID()<3) rs.addRecord(StrToData("2"), 0, 1);
			if (rs.getNextRecordID()<4) rs.addRecord(StrToData("0"), 0, 1);
			rs.setRecord(1, IntToData(Level), 0, 1);
			rs.setRecord(2, IntToData(Lifes), 0, 1);
			rs.setRecord(3, IntToData(Player.Rank), 0, 1);
			rs.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			// Errors are printed and otherwise ignored, and the game carries on unsaved.
			ex.printStackTrace();
		}
		rs = null;
	}
	
//===========================================================================
	boolean FirstTime()
	{
		RecordStore rs = null;
		boolean Result;

		try
		{
			// Opening without create fails when no store exists yet; any RecordStoreException, the
			// not-found case included, counts as a first run, and Initialize then preselects New
			// Game.
			rs = RecordStore.openRecordStore("settings", false);
			rs.closeRecordStore();
                        Result = false;
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
			Result = true;
		}
		return Result;
	}
	
//===========================================================================
	void Load()
	{
		RecordStore rs = null;
			
		try
		{
			// Creates the store and its default records if needed, so a first Load yields Level 1,
			// Lifes 2 and Rank 0.
			rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNextRecordID()<2) rs.addRecord(StrToData("1"), 0, 1);
			if (rs.getNextRecordID()<3) rs.addRecord(StrToData("2"), 0, 1);
			if (rs.getNextRecordID()<4) rs.addRecord(StrToData("0"), 0, 1);
			// The byte is sign-extended into the int, so a saved Lifes of -1 comes back as -1; a
			// failure leaves all three fields as they were.
			Level = (rs.getRecord(1))[0];
			Lifes = (rs.getRecord(2))[0];
			Player.Rank = (rs.getRecord(3))[0];
			rs.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		}
		rs = null;
	}
	
//===========================================================================
	boolean LiveEnemy()
	{
		boolean Result;
		int X;
		
		// True as soon as any slot, spawning or not, is visible.
		Result = false;
		for (X=0; (X<=MaxEnemies); X += 1)
		if (Enemies[X].Visible) { Result = true; break; }
		return Result;
	}
	
//===========================================================================
	String IntToStr(int X)
	{
		StringBuffer S = new StringBuffer();
		
		S.append(X);
		return S.toString();
	}
	
//===========================================================================
	String IntToStrP(int X)
	{
		StringBuffer S = new StringBuffer();
		
		// Pads to two digits for level file names: 7 becomes "07", while 100 and above stay
		// unpadded.
		if (X<10) S.append("0");
		S.append(X);
		return S.toString();
	}
	
//===========================================================================
	boolean IsNotBlock(int X)
	{
		// Cell values that stop movement: 1 brick and 9 cracked brick, 2 the cell drawn with
		// Iron.png, 5 the animated water cell, 7 the base or a unit as reported by GetBrickNo, and
		// -1 outside the field. Empty 0, ice 3 and grass 4 are passable.
		return ((X!=1) && (X!=2) && (X!=5) && (X!=7) && (X!=9) && (X!=-1));
	}
	
//===========================================================================
	boolean IsNotBlocks(int X, int Y)
	{
		return (IsNotBlock(X) && IsNotBlock(Y));
	}
	
//===========================================================================
	int PosToIndex(int Pos)
	{
		int X;

		// Clamps to the field in pixels, then rounds to the nearest cell instead of truncating.
		if (Pos<0) Pos = 0;
		else if (Pos>FieldX*BrickSize) Pos = FieldX*BrickSize;

		// Remainder within the cell. With BrickSize 6, position 14 leaves 2 and rounds down to 12,
		// cell 2, while 15 leaves 3, which is not below 3, and rounds up to 18, cell 3.
		X = (Pos-(Pos/BrickSize)*BrickSize);
		if (X<BrickSize/2) Pos -= X; else Pos += (BrickSize - X);
		return Pos/BrickSize;
	}

//===========================================================================
	int GetEnemyFrom(int X, int Y, int From)
	{
		int Result, XX;

		// -1 when no other visible, fully spawned enemy covers cell (X, Y); From excludes the
		// asking enemy so it does not block itself.
		Result = -1;
		for (XX = 0; XX<=MaxEnemies; XX += 1) if(XX!=From)
		if (Enemies[XX].Visible && (Enemies[XX].Spawn == 0)) {
			// An enemy covers the 2 by 2 cells from its rounded top-left cell; the
			// non-short-circuit | runs all four tests, and the lowest matching slot wins.
			if (
				(X==PosToIndex(Enemies[XX].X) && Y==PosToIndex(Enemies[XX].Y)) |
				(X==PosToIndex(Enemies[XX].X)+1 && Y==PosToIndex(Enemies[XX].Y)) |
				(X==PosToIndex(Enemies[XX].X) && Y==PosToIndex(Enemies[XX].Y)+1) |
				(X==PosToIndex(Enemies[XX].X)+1 && Y==PosToIndex(Enemies[XX].Y)+1)
			) {
				Result = XX;
				break;
			}
		}
		return Result;
	}
	
//===========================================================================
	int mod(int X, int Y)
	{
		// Remainder with truncating division, the same as Java's %: mod(-7, 3) is -7 - (-2)*3 =
		// -1, so negative inputs give negative results.
		return X - (X / Y)*Y;
	}
	
//===========================================================================
	int GetEnemy(int X, int Y)
	{
		return GetEnemyFrom(X, Y, -1);
	}
	
//===========================================================================
	boolean EnemyExists(int X, int Y)
	{
		return GetEnemy(X,Y) != -1;
	}
	
//===========================================================================
	void PlayerSpawn()
	{
		// Start position is cell 8 of row 24, left of the base. After the 24-frame spawn animation
		// the player has 100 frames of shield. Rank is kept, so upgrades last across levels and
		// a hit costs only the rank BCollision takes off.
		Player.X = (FieldX/2 - 4)*BrickSize; Player.Y = (FieldY-1)*BrickSize;
	        Player.Side = 0; Player.Shield = 100; Player.Spawn = 24;
	}
		
//===========================================================================
	int FreeEnemy()
	{
		int Result, X;
		
		// Returns slot 0 when every slot is taken, so Process checks EnemySlots before spawning.
		Result = 0;
		for (X = 0; X<=MaxEnemies; X += 1)
		if (!Enemies[X].Visible) { Result = X; break; }
		return Result;
	}
	
//===========================================================================
	boolean EnemySlots()
	{
		boolean Result;
		int X;

		Result = false;
		for (X=0; X<=MaxEnemies; X += 1)
		if (!Enemies[X].Visible) { Result = true; break; }
		return Result;
	}
	
//===========================================================================
	int Random(int X) {
		// Result in 0 to X-1: the remainder of a random int keeps its sign, so a negative one is
		// negated.
		int I = mod(randomizer.nextInt(), X);
		if (I<0) I=-I;
		return I;
	}
	
//===========================================================================
	int Random2(int X) {
		// Shifts Random(X) by the cycling offset Rnd and wraps: Random(6)=4 with Rnd=3 gives (4+3)
		// mod 6 = 1, and Rnd becomes 4. After 9, Rnd returns to 0.
		int Result = mod(Random(X)+Rnd, X); Rnd += 1; if (Rnd>9) Rnd=0;
		return Result;
	}
	
//===========================================================================
	void EnemySpawn(int Pos)
	{
		// Spawn point 0 is column 0, 1 is the middle column 12, and 2 or any other value is column
		// 24.
		if (Pos==0) Pos = 0; else
		if (Pos==1) Pos = FieldX/2 * BrickSize; else
			Pos = (FieldX-1)*BrickSize;

		// No free-slot check is made here; FreeEnemy yields slot 0 when all are busy, so callers
		// make sure a slot is free.
		int X = FreeEnemy();
		Enemies[X].X = Pos; Enemies[X].Y = 0; Enemies[X].Side = 2;
		// Random(4)==3, one case in four, gives an armored kind 3 to 6; otherwise the kind is 0 to
		// 2.
		if (Random(4)==3) Enemies[X].ttype = 3+Random(4); else Enemies[X].ttype = Random(3);
		Enemies[X].SDelay = 10;
		// Spawning a bonus carrier hides any bonus still on the field.
		if (Random(14)>=12) {
			Enemies[X].Blink = true;
			Bonus.Visible = false;
		} else Enemies[X].Blink = false;
		Enemies[X].Spawn = 24; Enemies[X].Visible = true;
		// The level's remaining count drops at spawn, not when an enemy is destroyed.
		EnemyCount -= 1;
	}
	
//===========================================================================
	void Terminate()
	{
		Terminated = true;
	}
	
//===========================================================================
	void SetColor(int R, int G, int B)
	{
		Canvas.setColor(R, G, B);
	}
	
//===========================================================================
	void FillRect(int X, int Y, int W, int H)
	{
		Canvas.fillRect(X, Y, W, H);
	}
	
//===========================================================================
	void Clear()
	{
		// Grey over the whole screen, then the black playfield, (FieldX+1)*BrickSize pixels
		// square, at x 0 and y sY.
		SetColor(128, 128, 128); FillRect(0, 0, GetWidth, GetHeight);
		SetColor(0, 0, 0); FillRect(0, sY, (FieldX+1)*BrickSize, (FieldY+1)*BrickSize);
	}
	
//===========================================================================
	void SetBrick(int X, int Y, int brick)
	{
		// Map coordinates are 2 by 2 cell blocks: block (X, Y) sets cells 2X to 2X+1 by 2Y to
		// 2Y+1.
		Field[X*2][Y*2] = brick;
		Field[X*2+1][Y*2] = brick;
		Field[X*2][Y*2+1] = brick;
		Field[X*2+1][Y*2+1] = brick;
	}

//===========================================================================
	int FreeExpl()
	{
		int Result, X;

		// Returns slot 0 when all six are in use, so a new explosion replaces that one.
		Result = 0;
		for (X=0; (X<=5); X += 1)
		if (!Expls[X].Visible) { Result = X; break; }
		return Result;
	}
	
//===========================================================================
	void LoadMap()
	{
		InputStream MapRes = null;
		int X, Y, Byte=0;

		GameOverTop = 0;
		// Only 35 level resources are used; higher levels wrap, so level 36 loads Level01 (mod(35,
		// 35)+1 = 1) and level 70 loads Level35.
		if (Level<=35) MapRes = getClass().getResourceAsStream("/Level" + IntToStrP(Level) + ".txt");
		else MapRes = getClass().getResourceAsStream("/Level" + IntToStrP(mod(Level - 1, 35)+1) + ".txt");
		Barrickade = 0; Freeze = 0;
		// Reads rows 0 to FieldY/2 (13 rows) of FieldX/2+2 = 14 bytes, each byte describing one 2
		// by 2 block, then skips two bytes per row. A byte matching no case leaves the block
		// unchanged, and a failed read keeps the previous byte's value.
		for (Y = 0; Y<=FieldY/2; Y += 1) {
			for (X = 0; X<=FieldX/2+1; X += 1) {
				try { Byte = MapRes.read(); } catch (IOException ex) { ex.printStackTrace(); };
				// '0' clears the block, while '1' and '6' fill it with 1 or 2. '2' to '5' put
				// brick in the right, bottom, left or top half, and '7' to 'A' do the same with
				// value 2. 'B' fills with 5, 'C' with 4 and 'D' with 3.
				if (Byte=='0') SetBrick(X, Y, 0); else
				if (Byte=='1') SetBrick(X, Y, 1); else
				if (Byte=='2') {
					Field[X*2][Y*2] = 0; Field[X*2+1][Y*2] = 1; Field[X*2][Y*2+1] = 0; Field[X*2+1][Y*2+1] = 1;
				} else
				if (Byte=='3') {
					Field[X*2][Y*2] = 0; Field[X*2+1][Y*2] = 0; Field[X*2][Y*2+1] = 1; Field[X*2+1][Y*2+1] = 1;
				} else
				if (Byte=='4') {
					Field[X*2][Y*2] = 1; Field[X*2+1][Y*2] = 0; Field[X*2][Y*2+1] = 1; Field[X*2+1][Y*2+1] = 0;
				} else
				if (Byte=='5') {
					Field[X*2][Y*2] = 1; Field[X*2+1][Y*2] = 1; Field[X*2][Y*2+1] = 0; Field[X*2+1][Y*2+1] = 0;
				} else
				if (Byte=='6') SetBrick(X, Y, 2); else
				if (Byte=='7') {
					Field[X*2][Y*2] = 0; Field[X*2+1][Y*2] = 2; Field[X*2][Y*2+1] = 0; Field[X*2+1][Y*2+1] = 2;
				} else
				if (Byte=='8') {
					Field[X*2][Y*2] = 0; Field[X*2+1][Y*2] = 0; Field[X*2][Y*2+1] = 2; Field[X*2+1][Y*2+1] = 2;
				} else
				if (Byte=='9') {
					Field[X*2][Y*2] = 2; Field[X*2+1][Y*2] = 0; Field[X*2][Y*2+1] = 2; Field[X*2+1][Y*2+1] = 0;
				} else
				if (Byte=='A') {
					Field[X*2][Y*2] = 2; Field[X*2+1][Y*2] = 2; Field[X*2][Y*2+1] = 0; Field[X*2+1][Y*2+1] = 0;
				} else
				if (Byte=='B') SetBrick(X, Y, 5); else
				if (Byte=='C') SetBrick(X, Y, 4); else
				if (Byte=='D') SetBrick(X, Y, 3);
			}
			// skip the line break
			try { Byte = MapRes.read(); Byte = MapRes.read(); } catch (IOException ex) { ex.printStackTrace(); }
		}
		// Closed before the fixed layout below overwrites map content.
		try { MapRes.close(); } catch (IOException ex) { ex.printStackTrace(); }
		MapRes = null;
		// Map content is overridden: the three enemy spawn blocks at columns 0, 12 and 24 of the
		// top rows are cleared, value 7 fills the base cells 12 to 13 by 24 to 25, and the blocks
		// beside and above it, the player's start included, are emptied.
		SetBrick(0, 0, 0);
		SetBrick(FieldX/2, 0, 0);
		SetBrick(FieldX/4, 0, 0);
		SetBrick(FieldX/4, FieldY/2, 7);
		SetBrick(FieldX/4-1, FieldY/2, 0);
		SetBrick(FieldX/4+1, FieldY/2, 0);
		SetBrick(FieldX/4-1, FieldY/2-1, 0);
		SetBrick(FieldX/4+1, FieldY/2-1, 0);
		SetBrick(FieldX/4, FieldY/2-1, 0);
		SetBrick(FieldX/4-2, FieldY/2, 0);
		SetBrick(FieldX/4+2, FieldY/2, 0);
		// Brick ring around the base: columns 11 and 14 for rows 23 to 25, plus cells 12 and 13 of
		// row 23; SetBase rewrites the same eight cells.
		Field[FieldX/2-1][FieldY] = 1; Field[FieldX/2-1][FieldY-1] = 1; Field[FieldX/2-1][FieldY-2] = 1; Field[FieldX/2+2][FieldY] = 1;
		Field[FieldX/2+2][FieldY-1] = 1; Field[FieldX/2+2][FieldY-2] = 1; Field[FieldX/2][FieldY-2] = 1; Field[FieldX/2+1][FieldY-2] = 1;
		Base = true;
		// Hides every enemy, bullet and small explosion from the previous level, while big
		// explosions keep playing.
		for (X=0; X<=MaxEnemies; X += 1) Enemies[X].Visible = false;
		for (X=0; X<=MaxPBullets; X += 1) PlayerBullets[X].Visible = false;
		for (X=0; X<=MaxBullets; X += 1) Bullets[X].Visible = false;
		for (X=0; X<=5; X += 1) Expls[X].Visible = false;
		PlayerSpawn();
		NextSpawn = 1;
		Bonus.Visible = false; Bonus.Wait = 0;
                // Twenty enemies per level; the first appears at once in the middle, leaving 19 to
                // spawn, and the next spawn point is the right one.
                EnemyCount = 20; Base = true;
		EnemySpawn(1); NextSpawn = 2;

	        PlaySND("Level");
	}
	
//===========================================================================
	void RestartLevel()
	{
                // Lives return to two and upgrades are lost, then the current Level is loaded.
                Player.Rank = 0; Lifes = 2;
		LoadMap();
	}

//===========================================================================
	boolean PtInRect(int X1, int Y1, int W1, int H1, int PX, int PY)
	{
		// Inclusive on every side, so a W by H rectangle spans W+1 by H+1 pixels.
		return (PX>=X1) && (PX<=X1+W1) && (PY>=Y1) && (PY<=Y1+H1);
	}

//===========================================================================
	int GetBrick(int X, int Y)
	{
		// Pixel lookup that clamps only past the right and bottom edges; a coordinate from -1 to
		// -(BrickSize-1) divides to 0 and reads column or row 0, and movement code tests
		// Player.X>0 and Player.Y>0 separately.
		if (X/BrickSize>FieldX) X = FieldX*BrickSize; if (Y/BrickSize>FieldY) Y = FieldY*BrickSize;
		return Field[X/BrickSize][Y/BrickSize];
	}

//===========================================================================
	int GetBrickNo(int X, int Y, int I)
	{
		int Result;

		// Cell lookup for enemy movement: outside the field reads -1, and the player's cells or
		// another enemy's cells read 7, so all three block like walls.
		if (X>FieldX | Y>FieldY | X<0 | Y<0) Result = -1;
		else Result = Field[X][Y];
		// The player's footprint here uses truncated cells, unlike the rounded footprint
		// GetEnemyFrom uses for enemies.
		if ((X==Player.X/BrickSize && Y==Player.Y/BrickSize) |
			(X==Player.X/BrickSize+1 && Y==Player.Y/BrickSize) |
			(X==Player.X/BrickSize && Y==Player.Y/BrickSize+1) |
			(X==Player.X/BrickSize+1 && Y==Player.Y/BrickSize+1)) Result = 7;
		if (GetEnemyFrom(X, Y, I)!=-1) Result = 7;
		return Result;
	}

//===========================================================================
	int XtoIndex(int X)
	{
		return X/BrickSize;
	}

//===========================================================================
	int FreeBigExpl()
	{
		int Result, X;

		Result = 0;
		for (X=0; X<=5; X += 1)
		if (!BigExpl[X].Visible) { Result = X; break; }
		return Result;
	}

//===========================================================================
	void BCollision(int X, int Y, int B)
	{
		int T;

		// Enemy bullet probe at pixel (X, Y); a point outside the field counts as value 2, which
		// stops the bullet.
		if (X/BrickSize>FieldX | Y/BrickSize>FieldY | X<0 | Y<0) T = 2;
		else T = (Field[X/BrickSize][Y/BrickSize]);

		// Brick takes two hits, 1 cracking to 9 and 9 clearing to 0. No Visible check is made, so
		// each of a frame's two probes acts on the cell under it.
		if (T==1) {
			Field[X/BrickSize][Y/BrickSize] = 9;
			Bullets[B].Visible = false;
		} else
		if (T==9) {
			Field[X/BrickSize][Y/BrickSize] = 0;
			Bullets[B].Visible = false;
		} else
		if (T==2) {
			Bullets[B].Visible = false;
		} else
		if (T==7) {
			// Only the first hit on the base starts the large explosion, placed one cell up and
			// left of the base image.
			if (Base) {
				T = FreeBigExpl();
                                BigExpl[T].X = FieldX/4*(BrickSize*2)-BrickSize; BigExpl[T].Y = (FieldY-1)*BrickSize-BrickSize;
				BigExpl[T].Frame = 0;
				BigExpl[T].Visible = true;
			}
			PlaySND("Dead");
			Base = false; Bullets[B].Visible = false;
		}

		// Whatever the cell, a probe inside the player's rounded 2 by 2 footprint stops the
		// bullet, even during spawn or shield.
		if ((X/BrickSize==PosToIndex(Player.X) && Y/BrickSize==PosToIndex(Player.Y)) |
			(X/BrickSize==PosToIndex(Player.X)+1 && Y/BrickSize==PosToIndex(Player.Y)) |
			(X/BrickSize==PosToIndex(Player.X) && Y/BrickSize==PosToIndex(Player.Y)+1) |
			(X/BrickSize==PosToIndex(Player.X)+1 && Y/BrickSize==PosToIndex(Player.Y)+1)
                ) {
			Bullets[B].Visible = false;
                        // Damage needs neither spawn nor shield: rank drops by one, a life is lost
                        // and the player restarts at the start cell with a fresh shield; Lifes
                        // reaching -1 ends the game.
                        if (Player.Spawn==0 && Player.Shield==0) {
                                if (Player.Rank>0) Player.Rank -= 1;
                                if (Lifes>=0) {
                                        X = FreeBigExpl();
                                        BigExpl[X].X = Player.X-BrickSize; BigExpl[X].Y = Player.Y-BrickSize;
                                        BigExpl[X].Frame = 0; BigExpl[X].Visible = true;
                                        Lifes -= 1; PlaySND("Dead");
                                        PlayerSpawn();
                                }
                        }
                }
	}

//===========================================================================
	void PBCollision(int X, int Y, int B)
	{
		int T;

		// Player bullet probe: clamps only past the right and bottom edges, then reads the cell.
		if (X/BrickSize>FieldX) X = FieldX*BrickSize; if (Y/BrickSize>FieldY) Y = FieldY*BrickSize;
		T = (Field[X/BrickSize][Y/BrickSize]);

		if (T==1) {
			// Sounds play only while the bullet is still visible, so the frame's second probe
			// stays silent after the first has stopped it.
			if (Player.Rank==3) Field[X/BrickSize][Y/BrickSize] = 0; else Field[X/BrickSize][Y/BrickSize] = 9;
			if (PlayerBullets[B].Visible) PlaySND("Brick");
			PlayerBullets[B].Visible = false;
		} else
		if (T==9) {
			Field[X/BrickSize][Y/BrickSize] = 0;
			if (PlayerBullets[B].Visible) PlaySND("Brick");
			PlayerBullets[B].Visible = false;
		} else
		if (T==2) {
			// Value 2 stops every player bullet but is removed only at rank 3.
			if (Player.Rank==3) Field[X/BrickSize][Y/BrickSize] = 0;
			if (PlayerBullets[B].Visible) PlaySND("Wall");
			PlayerBullets[B].Visible = false;
		} else
		if (T==7) {
			if (Base) {
				T = FreeBigExpl();
                                BigExpl[T].X = FieldX/4*(BrickSize*2)-BrickSize; BigExpl[T].Y = (FieldY-1)*BrickSize-BrickSize;
				BigExpl[T].Frame = 0;
				BigExpl[T].Visible = true;
			}
			Base = false;
			if (PlayerBullets[B].Visible) PlaySND("Dead");
			PlayerBullets[B].Visible = false;
		}

		// Enemies are checked only when no cell stopped the bullet, at the cell under the probe
		// point.
		if (PlayerBullets[B].Visible) {
			T = GetEnemy(X/BrickSize, Y/BrickSize);
			if (T!=-1) {
				if (Enemies[T].Blink) {
					// A bonus carrier places a bonus of a random kind in a random cell, replacing
					// any bonus already shown.
					Bonus.X = (Random(FieldX))*BrickSize; Bonus.Y = (Random(FieldY))*BrickSize; Bonus.TType = Random2(6);
					Bonus.Visible = true;
				}
				PlayerBullets[B].Visible = false;
				// Kinds 0 to 3 are destroyed; armored kinds drop one kind and lose the carrier
				// flag, so the bonus appears only on the first hit.
				if (Enemies[T].ttype<4) {
					Enemies[T].Visible = false;
					X = FreeBigExpl();
                                        BigExpl[X].X = Enemies[T].X-BrickSize; BigExpl[X].Y = Enemies[T].Y-BrickSize;
					BigExpl[X].Frame = 0;
					BigExpl[X].Visible = true;
					// Counter restarts when the level's last enemy dies, so Process advances the
					// level 100 frames later, when Counter is next a multiple of 100.
					if (!LiveEnemy() && EnemyCount==0) Counter = 0;
					if (Enemies[T].Blink) PlaySND("BonusExpl");
					else PlaySND("Enemy");
				} else {
					Enemies[T].ttype -= 1;
					if (Enemies[T].Blink) PlaySND("BonusArmor");
					else PlaySND("Armor");
					Enemies[T].Blink = false;
				}
			}
		}
	}

//===========================================================================
	void Align(boolean Vert)
	{
		int X;
		
		// Snaps the coordinate across the new direction to the nearest cell edge before a turn:
		// false aligns Y, true aligns X. With BrickSize 6, Y=14 becomes 12 and Y=15 becomes 18.
		if (!Vert) {
			X = mod(Player.Y, BrickSize);
			if (X<BrickSize/2) Player.Y -= X; else Player.Y += BrickSize-X;
		} else {
			X = mod(Player.X, BrickSize);
			if (X<BrickSize/2) Player.X -= X; else Player.X += BrickSize-X;
		}
	}

//===========================================================================
	void AlignEnemy(boolean Vert, int I)
	{
		// Same rounding as Align, applied to enemy slot I.
		int X;
		
		if (!Vert) {
			X = mod(Enemies[I].Y, BrickSize);
			if (X<BrickSize/2) Enemies[I].Y -= X; else Enemies[I].Y += BrickSize - X;
		} else {
			X = mod(Enemies[I].X, BrickSize);
			if (X<BrickSize/2) Enemies[I].X -= X; else Enemies[I].X += BrickSize - X;
		}
	}

//===========================================================================
	boolean IsNotBlocksOrRand(int X, int Y)
	{
		// Roughly one call in 64 reports a free path as blocked, which makes enemies turn at
		// random.
		if (Random2(64)==14) return false; else return IsNotBlocks(X, Y);
	}

//===========================================================================
	void CollideBullets(int X)
	{
		int Y;

		// Cancels player bullet X against any enemy bullet whose top-left corner lies 0 to 3
		// pixels right of or below its own, and both vanish; Process calls this after each
		// single-pixel step.
		for (Y=0; Y<=MaxBullets; Y += 1)
		if (Bullets[Y].Visible)
		if ( (Bullets[Y].X==PlayerBullets[X].X && Bullets[Y].Y==PlayerBullets[X].Y) |
                        (Bullets[Y].X==PlayerBullets[X].X+1 && Bullets[Y].Y==PlayerBullets[X].Y) |
                        (Bullets[Y].X==PlayerBullets[X].X && Bullets[Y].Y==PlayerBullets[X].Y+1) |
                        (Bullets[Y].X==PlayerBullets[X].X+2 && Bullets[Y].Y==PlayerBullets[X].Y) |
                        (Bullets[Y].X==PlayerBullets[X].X && Bullets[Y].Y==PlayerBullets[X].Y+2) |
                        (Bullets[Y].X==PlayerBullets[X].X+3 && Bullets[Y].Y==PlayerBullets[X].Y) |
                        (Bullets[Y].X==PlayerBullets[X].X && Bullets[Y].Y==PlayerBullets[X].Y+3)
                ) {
			Bullets[Y].Visible = false; PlayerBullets[X].Visible = false;
		}
	}

//===========================================================================
	void SetBase(boolean Armor)
	{
		int X;

		// Rewrites the eight wall cells around the base with 2 when Armor is set and with brick
		// otherwise, replacing any damage in them.
		if (Armor) X=2; else X=1;
		Field[FieldX/2-1][FieldY] = X; Field[FieldX/2-1][FieldY-1] = X; Field[FieldX/2-1][FieldY-2] = X; Field[FieldX/2+2][FieldY] = X;
		Field[FieldX/2+2][FieldY-1] = X; Field[FieldX/2+2][FieldY-2] = X; Field[FieldX/2][FieldY-2] = X; Field[FieldX/2+1][FieldY-2] = X;
	}

//===========================================================================
	void SetSpeed()
	{
		StringBuffer S = new StringBuffer();
		InputStream R = null;
		int I;

                // 27 ms stays in effect when Speed.ini is missing, since read on the null stream
                // throws, or when its whole content, trailing line break included, is not a plain
                // integer.
                Rate = 27;
		try {
			R = getClass().getResourceAsStream("/Speed.ini");
			for (I = R.read(); I!=-1; I = R.read()) S.append((char)I);
			R.close();
			R = null;
			Rate = Integer.parseInt(S.toString());
		} catch (Exception ex) { ex.printStackTrace(); };
	}

//===========================================================================
	int GetStringHeight()
	{
		return Canvas.getFont().getHeight();
	}
	
//===========================================================================
	int GetStringWidth(String S)
	{
		int I=0;

		// Sums the per-character widths in the current font.
		for (int X=0; X<S.length(); X += 1) I += Canvas.getFont().charWidth(S.charAt(X));
		return I;
	}

//===========================================================================
	void DrawText(String S, int X, int Y)
	{
		Canvas.drawString(S, X, Y, Graphics.TOP | Graphics.LEFT);
	}

//===========================================================================
	void DrawPercent(int Pers)
	{
		StringBuffer Buf = new StringBuffer ();
		Buf.append(IntToStr(Pers));
		Buf.append("%");

		SetColor(0, 0, 0);
		// Clears a strip just above the bottom edge and writes the centred percentage, then
		// flushes so progress shows during the blocking loads in Initialize.
		FillRect(0, GetHeight-GetStringHeight()-3, GetWidth, GetStringHeight());

		SetColor(255, 255, 255);
		DrawText(Buf.toString(), (GetWidth-GetStringWidth(Buf.toString()))/2, GetHeight-GetStringHeight()-3);

		flushGraphics();
	}

//===========================================================================
	Image LoadImage(String S)
	{
		Image I = null;
		try { 
			// createImage throws IOException when the resource cannot be read; the error is
			// printed and null returned.
			I = Image.createImage(S);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return I;
	}

//===========================================================================
	int GetImageHeight(Image I)
	{
		return I.getHeight();
	}

//===========================================================================
	int GetImageWidth(Image I)
	{
		return I.getWidth();
	}

//===========================================================================
	Image ImageFromImage(Image I, int X, int Y, int W, int H)
	{
		return Image.createImage(I, X, Y, W, H, 0);
	}

//===========================================================================
	void Initialize()
	{
	        // Pools are filled first, because LoadMap, Process and Draw expect every slot to be
	        // non-null.
	        for (int X=0; X<=MaxEnemies; X++) Enemies[X] = new TEnemy();
		for (int X=0; X<=MaxBullets; X++) Bullets[X] = new TBullet();
		for (int X=0; X<=MaxPBullets; X++) PlayerBullets[X] = new TBullet();
		Bonus = new TBonus();
	        Player = new TPlayer();
		for (int X=0; X<=5; X++) Expls[X] = new TExpl();
		for (int X=0; X<=5; X++) BigExpl[X] = new TExpl();
	        
		Image TIMAGE = null;

                Sound = true;
		DrawPercent(0);
				
		// Continue is preselected when a saved store already exists, New Game otherwise.
		if (FirstTime()) MenuIndex=0; else MenuIndex = 1;
		IsMenu = true; SetSpeed(); Level = 1;

		DrawPercent(1); Bricks[0] = LoadImage("/Brick.png");
                // Cell size, field size and the field's vertical offset all follow from this
                // height.
                BrickSize = GetImageHeight(Bricks[0]);
                // Centres the (FieldY+1)*BrickSize field vertically; negative when the screen is
                // shorter than the field.
                sY = (GetHeight - (FieldY+1)*BrickSize)/2;
		DrawPercent(2); Bricks[1] = LoadImage("/Iron.png");
		DrawPercent(3); Bricks[2] = LoadImage("/Ice.png");
		DrawPercent(4); Bricks[3] = LoadImage("/Grass.png");
		DrawPercent(5); TIMAGE = LoadImage("/Water.png");
		// Water.png holds two cell-sized frames side by side; Draw alternates them every 15
		// frames.
		DrawPercent(6); Bricks[4] = ImageFromImage(TIMAGE, 0, 0, BrickSize, BrickSize);
		DrawPercent(7); Bricks[5] = ImageFromImage(TIMAGE, BrickSize, 0, BrickSize, BrickSize);
		DrawPercent(8); Bricks[6] = LoadImage("/Base.png");
		DrawPercent(9); Bricks[7] = LoadImage("/BaseDead.png");
		DrawPercent(10); Bricks[8] = LoadImage("/BrickCrack.png");
		DrawPercent(11); BulletImage = LoadImage("/Bullet.png");
		DrawPercent(12); Splash = LoadImage("/Splash.png");
		DrawPercent(13); PauseImg = LoadImage("/Pause.png");
		DrawPercent(14); GameOverImg = LoadImage("/GameOver.png");
		DrawPercent(15); MenuItems[0] = LoadImage("/MNewGame.png");
		DrawPercent(16); MenuItems[1] = LoadImage("/MContinue.png");
		DrawPercent(17); MenuItems[2] = LoadImage("/MExit.png");
		DrawPercent(18); for (int X=0; X<=1; X++) Shield[X] = LoadImage("/Shield" + IntToStr(X) + ".png");
		DrawPercent(19); for (int X=0; X<=3; X++) SpawnImages[X] = LoadImage("/Spawn" + IntToStr(X) + ".png");
		DrawPercent(23); for (int X=0; X<=3; X++) PlayerImages[X] = LoadImage("/Player" + IntToStr(X) + ".png");
		DrawPercent(26); for (int X=0; X<=3; X++) PlayerImages2[X] = LoadImage("/PlayerM" + IntToStr(X) + ".png");
		DrawPercent(29); for (int X=0; X<=3; X++) Player1Images[X] = LoadImage("/Player1" + IntToStr(X) + ".png");
		DrawPercent(33); for (int X=0; X<=3; X++) Player1Images2[X] = LoadImage("/Player1M" + IntToStr(X) + ".png");
		DrawPercent(37); for (int X=0; X<=3; X++) Player2Images[X] = LoadImage("/Player2" + IntToStr(X) + ".png");
		DrawPercent(42); for (int X=0; X<=3; X++) Player2Images2[X] = LoadImage("/Player2M" + IntToStr(X) + ".png");
		DrawPercent(45); for (int X=0; X<=3; X++) Player3Images[X] = LoadImage("/Player3" + IntToStr(X) + ".png");
		DrawPercent(50); for (int X=0; X<=3; X++) Player3Images2[X] = LoadImage("/Player3M" + IntToStr(X) + ".png");
		// Each kind takes 16 images: four directions at offset 0, the second movement frame at 4,
		// the blink images at 8 and their second frame at 12, matching the offsets Draw adds.
		DrawPercent(53); for (int X=0; X<=3; X++) EnemyImages[X] = LoadImage("/EnemyNN" + IntToStr(X) + ".png");
		DrawPercent(57); for (int X=0; X<=3; X++) EnemyImages[4+X] = LoadImage("/EnemyNNM" + IntToStr(X) + ".png");
		DrawPercent(60); for (int X=0; X<=3; X++) EnemyImages[8+X] = LoadImage("/EnemyNR" + IntToStr(X) + ".png");
		DrawPercent(63); for (int X=0; X<=3; X++) EnemyImages[12+X] = LoadImage("/EnemyNRM" + IntToStr(X) + ".png");
		DrawPercent(67); for (int X=0; X<=3; X++) EnemyImages[16+X] = LoadImage("/EnemyFN" + IntToStr(X) + ".png");
		DrawPercent(69); for (int X=0; X<=3; X++) EnemyImages[20+X] = LoadImage("/EnemyFNM" + IntToStr(X) + ".png");
		DrawPercent(71); for (int X=0; X<=3; X++) EnemyImages[24+X] = LoadImage("/EnemyFR" + IntToStr(X) + ".png");
		DrawPercent(74); for (int X=0; X<=3; X++) EnemyImages[28+X] = LoadImage("/EnemyFRM" + IntToStr(X) + ".png");
		DrawPercent(77); for (int X=0; X<=3; X++) EnemyImages[32+X] = LoadImage("/EnemyMN" + IntToStr(X) + ".png");
		DrawPercent(80); for (int X=0; X<=3; X++) EnemyImages[36+X] = LoadImage("/EnemyMNM" + IntToStr(X) + ".png");
		DrawPercent(81); for (int X=0; X<=3; X++) EnemyImages[40+X] = LoadImage("/EnemyMR" + IntToStr(X) + ".png");
		DrawPercent(82); for (int X=0; X<=3; X++) EnemyImages[44+X] = LoadImage("/EnemyMRM" + IntToStr(X) + ".png");
		DrawPercent(83); for (int X=0; X<=3; X++) EnemyImages[48+X] = LoadImage("/EnemyHN" + IntToStr(X) + ".png");
		DrawPercent(84); for (int X=0; X<=3; X++) EnemyImages[52+X] = LoadImage("/EnemyHNM" + IntToStr(X) + ".png");
		DrawPercent(85); for (int X=0; X<=3; X++) EnemyImages[56+X] = LoadImage("/EnemyHR" + IntToStr(X) + ".png");
		DrawPercent(86); for (int X=0; X<=3; X++) EnemyImages[60+X] = LoadImage("/EnemyHRM" + IntToStr(X) + ".png");
		DrawPercent(87); for (int X=0; X<=3; X++) EnemyImages[64+X] = LoadImage("/EnemyHON" + IntToStr(X) + ".png");
		DrawPercent(88); for (int X=0; X<=3; X++) EnemyImages[68+X] = LoadImage("/EnemyHONM" + IntToStr(X) + ".png");
		DrawPercent(89); for (int X=0; X<=3; X++) EnemyImages[72+X] = LoadImage("/EnemyHGN" + IntToStr(X) + ".png");
		DrawPercent(90); for (int X=0; X<=3; X++) EnemyImages[76+X] = LoadImage("/EnemyHGNM" + IntToStr(X) + ".png");
		DrawPercent(91); for (int X=0; X<=5; X++) BonusImages[X] = LoadImage("/Bonus" + IntToStr(X) + ".png");
		DrawPercent(94); BonusImages[6] = LoadImage("/B_Got.png");
		for (int X=0; X<=2; X++) ExplImages[X] = LoadImage("/Expl" + IntToStr(X) + ".png");
		DrawPercent(96); for (int X=0; X<=2; X++) BigExplImages[X] = LoadImage("/BigExpl" + IntToStr(X) + ".png");
		// Created in SoundFiles order so PlaySND can find them by index.
		for (int X=0; X<SoundFiles.length; X++) Sounds[X] = new SoundBlaster(SoundFiles[X]);
		DrawPercent(98); EnemyIco = LoadImage("/I_Enemy.png"); PlayerIco = LoadImage("/I_Player.png"); LevelIco = LoadImage("/I_Level.png");
		DrawPercent(100);
		
		Counter = 0;
	}
	
//===========================================================================
	void Process()
	{
		// One game frame; KEY starts as the raw code from Pressed and is converted to a game
		// action further down.
		int X, Y, KEY = Pressed;
		int I1;
                int SPD;
		
		// Only while the game is running: raw code -6 saves and returns to the menu with Continue
		// selected, and -7 toggles pause. Clearing Pressed makes a held key act once.
		if (Lifes>-1 && Base)
		{
			if (KEY==-6)
			{
				MenuIndex = 1; Save(); IsMenu = true; IsPaused = false; KEY = 0; Pressed = 0;
			} else
			if (KEY==-7)
			{
				IsPaused = !IsPaused; KEY = 0; Pressed = 0;
			}
		}
		// Counter keeps advancing while paused, so the pause image still blinks.
		Counter += 1;
		
		if (IsPaused) {}
		else
		{
			// The raw code becomes a game action for the checks below.
			if (Pressed!=0) KEY = getGameAction(KEY) ;
			else KEY = 0;
			if (Barrickade>0) Barrickade -= 1;
			if (Freeze>0) Freeze -= 1;
			// Every 100th frame with a free slot, the next enemy spawns; once none are left to
			// spawn, none are alive and the game is still on, the next level is saved and loaded
			// instead, wrapping from 99 to 1.
			if (mod(Counter, 100)==0 && EnemySlots())
			{
				if (EnemyCount>0)
				{
					EnemySpawn(NextSpawn);
					NextSpawn += 1; if (NextSpawn==3) NextSpawn=0;
				} else if (!LiveEnemy() && Base && Lifes>-1)
				{
					Level += 1; if (Level>99) Level = 1;
					Save(); LoadMap();
				}
			}

			// Base armor blinks shortly before it runs out
			if (Barrickade>0 && Barrickade<150)
				{
					// Blinks in 25-frame halves over the last 150 frames. Barrickade is
					// decremented before this test, so the last value seen is 1, mod 1 is below
					// 25, and the wall ends as brick.
					if (mod(Barrickade, 50)<25) SetBase(false);
					else SetBase(true);
				}

			// Pickup when any player corner (offsets 0 and 11) lies inside the 11-pixel bonus
			// square; | binds tighter than &&, so Visible guards all four tests.
			if (Bonus.Visible &&
                                (PtInRect(Bonus.X, Bonus.Y, 11, 11, Player.X, Player.Y)) |
                                (PtInRect(Bonus.X, Bonus.Y, 11, 11, Player.X+11, Player.Y)) |
                                (PtInRect(Bonus.X, Bonus.Y, 11, 11, Player.X, Player.Y+11)) |
                                (PtInRect(Bonus.X, Bonus.Y, 11, 11, Player.X+11, Player.Y+11))
                                ) {
				// Kind 0 raises rank up to 3, 1 destroys every fully spawned enemy without
				// touching EnemyCount, 2 armors the base wall for 1000 frames, 3 shields for 1000
				// frames, 4 adds a life up to 9, and 5 freezes enemies for 500 frames.
				if (Bonus.TType==0) {
                                        if (Player.Rank<3) Player.Rank += 1;
					PlaySND("BAll");
                                } else
				if (Bonus.TType==1) {
					for (X=0; X<=MaxEnemies; X += 1)
					if (Enemies[X].Visible && Enemies[X].Spawn==0)
					{
						I1 = FreeBigExpl();
                                                BigExpl[I1].X = Enemies[X].X-BrickSize; BigExpl[I1].Y = Enemies[X].Y-BrickSize;
						Enemies[X].Visible = false;
						BigExpl[I1].Frame = 0;
						BigExpl[I1].Visible = true;
					}
					PlaySND("BExpl");
				} else
				if (Bonus.TType==4) {
					if (Lifes<9) Lifes += 1; PlaySND("BLife");
				} else
				if (Bonus.TType==3) {
					Player.Shield = 1000; PlaySND("BAll");
				} else
				if (Bonus.TType==2) {
					Barrickade = 1000; SetBase(true); PlaySND("BAll");
                                } else
                                if (Bonus.TType==5) {
                                        Freeze = 500; PlaySND("BAll");
                                }
				// Pickup hides the bonus and shows the collected image for 25 frames.
				Bonus.Visible = false; Bonus.Wait = 25;
			}
			if (Bonus.Wait>0) Bonus.Wait -= 1;

			for (X=0; X<=MaxBullets; X += 1) if (Bullets[X].Visible) {
				SPD = 3;
				// Bullet X belongs to enemy slot X, so its speed follows the kind now in that
				// slot: kind 2 gives 5 pixels a frame.
				if (Enemies[X].ttype==2) SPD = 5;
				// After each move, two probes sit on the leading edge, 2 pixels apart across the
				// bullet.
				if (Bullets[X].Side==0) {
					Bullets[X].Y -= SPD;
					BCollision(Bullets[X].X, Bullets[X].Y, X);
					BCollision(Bullets[X].X+2, Bullets[X].Y, X);
				} else
				if (Bullets[X].Side==1) {
					Bullets[X].X += SPD;
					BCollision(Bullets[X].X+2, Bullets[X].Y, X);
					BCollision(Bullets[X].X+2, Bullets[X].Y+2, X);
				} else
				if (Bullets[X].Side==2) {
					Bullets[X].Y += SPD;
					BCollision(Bullets[X].X, Bullets[X].Y+2, X);
					BCollision(Bullets[X].X+2, Bullets[X].Y+2, X);
				} else {
					Bullets[X].X -= SPD;
					BCollision(Bullets[X].X, Bullets[X].Y, X);
					BCollision(Bullets[X].X, Bullets[X].Y+2, X);
				}
				// Leaving the field also hides the bullet.
				if (Bullets[X].X<0 | Bullets[X].X+2>(FieldX+1)*BrickSize | Bullets[X].Y<0 | Bullets[X].Y>(FieldY+1)*BrickSize)
				{
					Bullets[X].Visible = false;
				}
				if (!Bullets[X].Visible)
				{
					// Any bullet hidden in this frame, whether by a cell, the player or the edge,
					// leaves a small explosion.
					Y = FreeExpl();
                                        Expls[Y].X = Bullets[X].X-BrickSize+1; Expls[Y].Y = Bullets[X].Y-BrickSize+1;
					Expls[Y].Visible = true;
				}
			}

			// Player bullets step one pixel at a time, 3 steps at rank 0 and 5 above, testing
			// enemy bullets after each step; cells are probed only at the final position.
			if (Player.Rank==0) SPD = 3; else SPD = 5;
			for (X=0; X<=MaxPBullets; X += 1) if (PlayerBullets[X].Visible) {
				if (PlayerBullets[X].Side==0) {
					for (I1=1; I1<=SPD; I1 += 1) {
						PlayerBullets[X].Y -= 1;
						CollideBullets(X);
					}
					PBCollision(PlayerBullets[X].X, PlayerBullets[X].Y, X);
					PBCollision(PlayerBullets[X].X+2, PlayerBullets[X].Y, X);
				} else
				if (PlayerBullets[X].Side==1) {
					for (I1=1; I1<=SPD; I1 += 1) {
						PlayerBullets[X].X += 1;
						CollideBullets(X);
					}
					PBCollision(PlayerBullets[X].X+2, PlayerBullets[X].Y, X);
					PBCollision(PlayerBullets[X].X+2, PlayerBullets[X].Y+2, X);
				} else
				if (PlayerBullets[X].Side==2) {
					for (I1=1; I1<=SPD; I1 += 1) {
						PlayerBullets[X].Y += 1;
						CollideBullets(X);
					}
					PBCollision(PlayerBullets[X].X, PlayerBullets[X].Y+2, X);
					PBCollision(PlayerBullets[X].X+2, PlayerBullets[X].Y+2, X);
				} else {
					for (Y=1; Y<=SPD; Y += 1) {
						PlayerBullets[X].X -= 1;
						CollideBullets(X);
					}
					PBCollision(PlayerBullets[X].X, PlayerBullets[X].Y, X);
					PBCollision(PlayerBullets[X].X, PlayerBullets[X].Y+2, X);
				}
				// Leaving the field plays the wall sound.
				if (PlayerBullets[X].X<0 | PlayerBullets[X].X+2>(FieldX+1)*BrickSize | PlayerBullets[X].Y<0 | PlayerBullets[X].Y>(FieldY+1)*BrickSize)
				{
					PlayerBullets[X].Visible = false;
					PlaySND("Wall");
				}
				if (!PlayerBullets[X].Visible)
				{
					Y = FreeExpl();
                                        Expls[Y].X = PlayerBullets[X].X-BrickSize+1; Expls[Y].Y = PlayerBullets[X].Y-BrickSize+1;
					Expls[Y].Visible = true;
				}
			}

			// Enemies still spawning only count down, even while frozen; the others move and fire
			// unless Freeze is on.
			for (I1=0; I1<=MaxEnemies; I1 += 1) {
				if (Enemies[I1].Visible) {
					if (Enemies[I1].Spawn==0) {
						if (Freeze==0)
							if (mod(Counter, 3)!=2 | Enemies[I1].ttype==1) {
							SPD = 1;
							if (Enemies[I1].ttype==1 && mod(Counter, 3)==2) SPD = 2;
							if (Enemies[I1].Side==0) {
								// The upward probe reads the two cells of row Y/BrickSize by
								// truncated division, so an aligned enemy first moves one pixel
								// into the row above, which is then tested; going past the top
								// edge forces a block.
								X = GetBrickNo(Enemies[I1].X/BrickSize, Enemies[I1].Y/BrickSize, I1);
								Y = GetBrickNo(Enemies[I1].X/BrickSize+1, Enemies[I1].Y/BrickSize, I1);
								if (Enemies[I1].Y-SPD<0) X=-1;
								// When blocked, the enemy stays put and turns only on frames where
								// Counter is a multiple of 10: a vertical mover picks 1 or 3 after
								// aligning Y, a horizontal one picks 0 or 2 after aligning X.
								if (IsNotBlocksOrRand(X, Y)) Enemies[I1].Y -= SPD; else {
									if (mod(Counter, 10)==0) {
										Y=Random2(2)*2+1;
										AlignEnemy(false, I1);
										Enemies[I1].Side = Y;
									}
								}
							} else
							if (Enemies[I1].Side==1) {
								// Right and down probe the cells two columns or rows ahead; past
								// the field GetBrickNo returns -1, which blocks.
								X = GetBrickNo(Enemies[I1].X/BrickSize+2, Enemies[I1].Y/BrickSize, I1);
								Y = GetBrickNo(Enemies[I1].X/BrickSize+2, Enemies[I1].Y/BrickSize+1, I1);
								if (IsNotBlocksOrRand(X, Y)) {
									Enemies[I1].X += SPD;
								} else {
									if (mod(Counter, 10)==0) {
										Y=Random2(2)*2;
										AlignEnemy(true, I1);
										Enemies[I1].Side = Y;
									}
								}
							} else
							if (Enemies[I1].Side==2) {
								X = GetBrickNo(Enemies[I1].X/BrickSize, Enemies[I1].Y/BrickSize+2, I1);
								Y = GetBrickNo(Enemies[I1].X/BrickSize+1, Enemies[I1].Y/BrickSize+2, I1);
								if (IsNotBlocksOrRand(X, Y)) {
									Enemies[I1].Y += SPD;
								} else {
									if (mod(Counter, 10)==0) {
										Y=Random2(2)*2+1;
										AlignEnemy(false, I1);
										Enemies[I1].Side = Y;
									}
								}
							} else {
								X = GetBrickNo(Enemies[I1].X/BrickSize, Enemies[I1].Y/BrickSize, I1);
								Y = GetBrickNo(Enemies[I1].X/BrickSize, Enemies[I1].Y/BrickSize+1, I1);
								if (Enemies[I1].X-SPD<0) X=-1;
								if (IsNotBlocksOrRand(X, Y)) Enemies[I1].X -= SPD; else {
									if (mod(Counter, 10)==0) {
										Y = Random2(2)*2;
										AlignEnemy(true, I1);
										Enemies[I1].Side = Y;
									}
								}
							}
							// Fires once SDelay has run out and the enemy's own bullet is gone,
							// then waits 50 moving frames; the bullet starts near the enemy's
							// centre, moved half a cell toward its facing side.
							if (Enemies[I1].SDelay>0) Enemies[I1].SDelay -= 1; else
							if (!Bullets[I1].Visible) {
								Enemies[I1].SDelay = 50;
								Bullets[I1].Side = Enemies[I1].Side;
								Bullets[I1].X = Enemies[I1].X+BrickSize-1; Bullets[I1].Y = Enemies[I1].Y+BrickSize-1;
								if (Enemies[I1].Side==0) Bullets[I1].Y -= BrickSize/2; else
								if (Enemies[I1].Side==1) Bullets[I1].X += BrickSize/2; else
								if (Enemies[I1].Side==2) Bullets[I1].Y += BrickSize/2; else
									Bullets[I1].X -= BrickSize/2;
								Bullets[I1].Visible = true;
							}
						}
					} else Enemies[I1].Spawn -= 1;
				}
			}

			// Player
			if (Lifes>=0 && Base)
			{
				if (Player.Spawn==0)
				{
					// Shield and ShootDelay count down only while the player is active.
					if (Player.Shield>0) Player.Shield -= 1;
					if (Fired!=0) {
						// Holding fire allows a shot every 3 frames. Below rank 2 only slot 0 is
						// used; from rank 2 the first free of slots 0 and 1 is taken, and X=2
						// means both are busy.
						if (Player.ShootDelay<=0) {
							Player.ShootDelay = 3;
							if (Player.Rank<2) {
								if (!PlayerBullets[0].Visible) {
	                                                                PlayerBullets[0].Side = Player.Side;
	                                                                PlayerBullets[0].X = Player.X+BrickSize-1; PlayerBullets[0].Y = Player.Y+BrickSize-1;
									PlayerBullets[0].Visible = true;
									PlaySND("Fire");
								}
							} else {
								if (!PlayerBullets[0].Visible) X = 0;
								else if (!PlayerBullets[1].Visible) X = 1;
								else X = 2;
								if (X!=2) {
	                                                                PlayerBullets[X].Side = Player.Side;
	                                                                PlayerBullets[X].X = Player.X+BrickSize-1; PlayerBullets[X].Y = Player.Y+BrickSize-1;
									PlayerBullets[X].Visible = true;
									PlaySND("Fire");
								}
							}
						}
					}
					// Sliding on ice
					if (IceSteps>0) {
						// The slide moves one pixel a frame in the facing direction while the path
						// is free and the cells under the player are still ice, and it stops at
						// once when they are not; IceSteps counts down either way.
						if (Player.Side==0) {
							X = GetBrick(Player.X, Player.Y-1);
							Y = GetBrick(Player.X+11, Player.Y-1);
							if (Player.Y>0 && IsNotBlocks(X, Y)) {
								if (Field[PosToIndex(Player.X)][PosToIndex(Player.Y)]==3 && Field[PosToIndex(Player.X)+1][PosToIndex(Player.Y)]==3)
								Player.Y -= 1;
								else IceSteps = 0;
							}
						} else 
						if (Player.Side==1) {
							X = GetBrick(Player.X+11+1, Player.Y);
							Y = GetBrick(Player.X+11+1, Player.Y+11);
							if (Player.X+11<(FieldX+1)*BrickSize && IsNotBlocks(X, Y)) {
								if (GetBrick(Player.X+8, Player.Y)==3 && GetBrick(Player.X+8, Player.Y+8)==3) Player.X += 1;
								else IceSteps = 0;
							}
						} else
						if (Player.Side==2) {
							X = GetBrick(Player.X, Player.Y+11+1);
							Y = GetBrick(Player.X+11, Player.Y+11+1);
							if (IsNotBlocks(X, Y)) {
								if (GetBrick(Player.X, Player.Y+8)==3 && GetBrick(Player.X+8, Player.Y+8)==3) Player.Y += 1;
								else IceSteps = 0;
							}
						} else {
							X = GetBrick(Player.X-1, Player.Y);
							Y = GetBrick(Player.X-1, Player.Y+11);
							if (Player.X>0 && IsNotBlocks(X, Y)) {
								if (GetBrick(Player.X, Player.Y)==3 && GetBrick(Player.X, Player.Y+8)==3) Player.X -= 1;
								else IceSteps = 0;
							}
						}
						if (IceSteps!=0) IceSteps -= 1;
					}
					// UP, DOWN, LEFT and RIGHT are GameCanvas game actions, matching the converted
					// KEY.
					if (KEY==UP) {
						// Turning snaps the position across the new direction to the grid, so the
						// two-cell body fits between cells.
						if (Player.Side!=0) { Align(true); Player.Side = 0; }
						X = GetBrick(Player.X, Player.Y-1);
						Y = GetBrick(Player.X+11, Player.Y-1);
						// Moves one pixel when both cells above the top corners are passable, no
						// enemy covers the player's top cells and the top edge is not reached; the
						// step is skipped while sliding.
						if (IsNotBlocks(X, Y) && !EnemyExists(Player.X/BrickSize, Player.Y/BrickSize)
							&& !EnemyExists(Player.X/BrickSize+1, Player.Y/BrickSize) && Player.Y>0) {
							if (IceSteps==0) Player.Y -= 1;
							// Finishing on a rounded top row of ice in both cells starts a
							// 24-frame slide.
							if (Field[PosToIndex(Player.X)][PosToIndex(Player.Y)]==3 && Field[PosToIndex(Player.X)+1][PosToIndex(Player.Y)]==3 && IceSteps==0) IceSteps = 24;
						}
					}
					if (KEY==DOWN) {
						if (Player.Side!=2) { Align(true); Player.Side = 2; }
						X = GetBrick(Player.X, Player.Y+11+1);
						Y = GetBrick(Player.X+11, Player.Y+11+1);
						if (IsNotBlocks(X, Y) && !EnemyExists(Player.X/BrickSize, Player.Y/BrickSize+2)
							&& !EnemyExists(Player.X/BrickSize+1, Player.Y/BrickSize+2) && Player.Y+11<(FieldY+1)*BrickSize-1) {
							if (IceSteps==0) Player.Y += 1;
							if (Field[PosToIndex(Player.X)][PosToIndex(Player.Y)+1]==3 && Field[PosToIndex(Player.X)+1][PosToIndex(Player.Y)+1]==3 && IceSteps==0) IceSteps = 24;
						}

					}
					if (KEY==LEFT) {
						if (Player.Side!=3) { Align(false); Player.Side = 3; }
						X = GetBrick(Player.X-1, Player.Y);
						Y = GetBrick(Player.X-1, Player.Y+11);
						if (IsNotBlocks(X, Y) && !EnemyExists(Player.X/BrickSize, Player.Y/BrickSize)
							&& !EnemyExists(Player.X/BrickSize, Player.Y/BrickSize+1) && Player.X>0) {
							if (IceSteps==0) Player.X -= 1;
							if (Field[PosToIndex(Player.X)][PosToIndex(Player.Y)]==3 && Field[PosToIndex(Player.X)][PosToIndex(Player.Y)+1]==3 && IceSteps==0) IceSteps = 24;
						}
					}
					if (KEY==RIGHT) {
						if (Player.Side!=1) { Align(false); Player.Side = 1; }
						X = GetBrick(Player.X+11+1, Player.Y);
						Y = GetBrick(Player.X+11+1, Player.Y+11);
						if (IsNotBlocks(X, Y) && !EnemyExists(Player.X/BrickSize+2, Player.Y/BrickSize)
							&& !EnemyExists(Player.X/BrickSize+2, Player.Y/BrickSize+1) && Player.X+11<(FieldX+1)*BrickSize) {
							if (IceSteps==0) Player.X += 1;
							if (Field[PosToIndex(Player.X)+1][PosToIndex(Player.Y)]==3 && Field[PosToIndex(Player.X)+1][PosToIndex(Player.Y)+1]==3 && IceSteps==0) IceSteps = 24;
						}
					}
					if (Player.ShootDelay>0) Player.ShootDelay -= 1;
				} else Player.Spawn -= 1;
			}

			// Small and big explosions advance one image per five frames.
			for (X = 0; X<=5; X += 1)
			if (Expls[X].Visible &&
	                        (mod(Counter, 5)==0)
	                ) {
	                        if (Expls[X].Frame==2)
				{
					Expls[X].Visible = false;
					Expls[X].Frame = 0;
				}
				else Expls[X].Frame += 1;
			}

			for (X = 0; X<=5; X += 1)
			if (BigExpl[X].Visible &&
	                        (mod(Counter, 5)==0)
	                ) {
	                        if (BigExpl[X].Frame==2)
				{
					BigExpl[X].Visible = false;
					BigExpl[X].Frame = 0;
				}
				else BigExpl[X].Frame += 1;
			}

			// On game over the image rises one pixel a frame; after it has risen the field height,
			// progress is reset and saved and the menu returns.
			if (Lifes==-1 | !Base) {
				if (GameOverTop<(FieldY+1)*BrickSize) GameOverTop += 1;
				else
				{
					IsMenu = true;
                                        Player.Rank = 0; Lifes = 2;
					// Level falls back to the start of its group of five, at least 1: level 13
					// becomes 10, 5 stays 5 and 4 becomes 1. Load then reads back what Save just
					// wrote.
					Level -= mod(Level, 5); if (Level<1) Level = 1; Save();
					Load();
					MenuIndex = 1; Pressed = 0;
				}
			}
		}
	}
	
//===========================================================================
	void ProcessMenu()
	{
		int key = 0;
		
                // Up and down wrap over the three items; clearing Pressed gives one step per key
                // press.
                if (Pressed!=0) key = getGameAction(Pressed);
                if (key==UP)
                {
			if (MenuIndex>0) MenuIndex -= 1; else MenuIndex = 2; Pressed = 0;
		} else
                if (key==DOWN)
                {
			if (MenuIndex<2) MenuIndex += 1; else MenuIndex = 0; Pressed = 0;
		}
		// Fire picks the item: 0 starts level 1 with two lives, 1 loads the saved Level, Lifes and
		// Rank, and 2 saves and quits. Fired is cleared only on key release.
		if ((Fired!=0))
                {
			Pressed = 0;
			if (MenuIndex==0)
			{
    	                        Lifes = 0;
				Level = 1; Player.Rank = 0;
				RestartLevel();
				IsMenu = false;
			} else if (MenuIndex==1)
			{
				Load();
				LoadMap();
				IsMenu = false;
			} else Quit();
                }
	}
	
//===========================================================================
	void DrawMenu()
	{
		int X, Y, I;

		SetColor(0, 0, 0); FillRect(0, 0, GetWidth, GetHeight);
		// Splash centred in the top half; the items are stacked 14 pixels apart from the screen's
		// middle.
		DrawImage(Splash, (GetWidth-GetImageWidth(Splash))/2, (GetHeight/2-GetImageHeight(Splash))/2);
		SetColor(255, 255, 255);
		Canvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// The items are images, but their left edge comes from centring the width of "NEW GAME" in
		// the bold medium font; the cursor, a rank 0 player image, sits 16 pixels left of the
		// selected item.
		X = (GetWidth-GetStringWidth("NEW GAME"))/2;
		Y = GetHeight/2;
		for (I=0; I<=2; I += 1) DrawImage(MenuItems[I], X, Y+I*14);
		DrawImage(PlayerImages[1], X-16, Y+14*MenuIndex-2);
	}

//===========================================================================
	void DrawImage(Image img, int X, int Y)
	{
		Canvas.drawImage(img, X, Y, Graphics.TOP | Graphics.LEFT);
	}

//===========================================================================
	void Draw()
	{
		int X, Y;
		
		Clear();
		// Bricks
		for (Y=0; Y<=FieldY; Y += 1) for (X=0; X<=FieldX; X += 1) {
			// The terrain pass skips empty, base and grass cells: the base is one image drawn
			// below, grass is drawn after the units so it covers them, and water alternates two
			// images every 15 frames.
			if (!(Field[X][Y]==0 | Field[X][Y]==7 | Field[X][Y]==4))
			if (Field[X][Y]==5)
			{
				if (mod(Counter, 30)<15) DrawImage(Bricks[4], X*BrickSize, sY+Y*BrickSize);
				else DrawImage(Bricks[5], X*BrickSize, sY+Y*BrickSize);
			} else DrawImage(Bricks[Field[X][Y]-1], X*BrickSize, sY+Y*BrickSize);
		}
		// Base
		if (Base) DrawImage(Bricks[6], FieldX/4*(BrickSize*2), sY+(FieldY-1)*BrickSize);
		else DrawImage(Bricks[7], FieldX/4*(BrickSize*2), sY+(FieldY-1)*BrickSize);
		// Bullets
		for (X=0; X<=MaxBullets; X += 1)
		if (Bullets[X].Visible) DrawImage(BulletImage, Bullets[X].X, sY+Bullets[X].Y);
		for (X=0; X<=MaxPBullets; X += 1)
		if (PlayerBullets[X].Visible) DrawImage(BulletImage, PlayerBullets[X].X, sY+PlayerBullets[X].Y);
		// Player
		if (Lifes>=0) {
			if (Player.Spawn==0) {
				// The animation frame follows the parity of the coordinate along the facing axis,
				// so the image changes with each pixel moved.
				if ( (((Player.Side==0) | (Player.Side==2)) && mod(Player.Y, 2)==0) |
					(((Player.Side==1) | (Player.Side==3)) && mod(Player.X, 2)==0)
                                        )
				{
					if (Player.Rank==0) DrawImage(PlayerImages[Player.Side], Player.X+1, sY+Player.Y+1);
                                        else
                                        if (Player.Rank==1) DrawImage(Player1Images[Player.Side], Player.X+1, sY+Player.Y+1);
                                        else
                                        if (Player.Rank==2) DrawImage(Player2Images[Player.Side], Player.X+1, sY+Player.Y+1);
                                        else DrawImage(Player3Images[Player.Side], Player.X+1, sY+Player.Y+1);
				} else {
					if (Player.Rank==0) DrawImage(PlayerImages2[Player.Side], Player.X+1, sY+Player.Y+1);
                                        else
                                        if (Player.Rank==1) DrawImage(Player1Images2[Player.Side], Player.X+1, sY+Player.Y+1);
                                        else
                                        if (Player.Rank==2) DrawImage(Player2Images2[Player.Side], Player.X+1, sY+Player.Y+1);
                                        else DrawImage(Player3Images2[Player.Side], Player.X+1, sY+Player.Y+1);
                                }
				// The shield image alternates every frame.
				if (Player.Shield>0) DrawImage(Shield[mod(Counter, 2)], Player.X, sY+Player.Y);
			} else {
				// Spawn images run forward and back: for Spawn 23 to 20 the index is 0, 1, 2, 3,
				// and for 19 to 16 it is 3, 2, 1, 0.
				if (mod(Player.Spawn, 8)<4) DrawImage(SpawnImages[mod(Player.Spawn, 4)], Player.X, sY+Player.Y);
				else DrawImage(SpawnImages[3-mod(Player.Spawn, 4)], Player.X, sY+Player.Y);
			}
		}
		// Enemies
		for (X=0; X<=MaxEnemies; X += 1) if (Enemies[X].Visible) {
			if (Enemies[X].Spawn==0) {
				// Group per kind: 0, 16, 32 and 48 for kinds 0 to 3; blinking armored enemies use
				// 48, and kinds 4 to 6 otherwise cycle between 48 and the groups 64 and 72 from
				// frame to frame.
				if (Enemies[X].ttype==0) Y = 0; else
					if (Enemies[X].ttype==1) Y = 16; else
					if (Enemies[X].ttype==2) Y = 32; else
					if (Enemies[X].ttype==3) Y = 48; else
					if (Enemies[X].Blink) Y = 48; else
					if (Enemies[X].ttype==4) {
						if (mod(Counter, 3)==0) Y = 48; else
						if (mod(Counter, 3)==1) Y = 64; else Y = 72;
					} else
					if (Enemies[X].ttype==5) {
						if (mod(Counter, 2)==0) Y = 64; else Y = 48;
					} else
					if (Enemies[X].ttype==6) {
						if (mod(Counter, 2)==0) Y = 72; else Y = 48;
					}
				// Blinking adds 8 in 5 of every 10 frames, the second movement frame adds 4 and
				// Side adds 0 to 3; the highest index reached is 72+4+3 = 79, the last image
				// loaded.
				if (Enemies[X].Blink && mod(Counter, 10)<5) Y += 8;
				if ( ( ((Enemies[X].Side==0) | (Enemies[X].Side==2)) && mod(Enemies[X].Y, 2)==0) |
					( ((Enemies[X].Side==1) | (Enemies[X].Side==3)) && mod(Enemies[X].X, 2)==0)
                                        ) Y += 4;
				DrawImage(EnemyImages[Y+Enemies[X].Side], Enemies[X].X, sY+Enemies[X].Y);
			} else {
				if (mod(Enemies[X].Spawn, 8)<4) DrawImage(SpawnImages[mod(Enemies[X].Spawn, 4)], Enemies[X].X, sY+Enemies[X].Y);
				else DrawImage(SpawnImages[3-mod(Enemies[X].Spawn, 4)], Enemies[X].X, sY+Enemies[X].Y);
			}
		}
		// Grass
		for (Y=0; Y<=FieldY; Y += 1) for (X=0; X<=FieldX; X += 1)
		if (Field[X][Y]==4) DrawImage(Bricks[3], X*BrickSize, sY+Y*BrickSize);
		// Small Explosions
		for (X = 0; X<=5; X += 1)
		if (Expls[X].Visible) DrawImage(ExplImages[Expls[X].Frame], Expls[X].X, sY+Expls[X].Y);
		// Big Explosions
		for (X = 0; X<=5; X += 1)
		if (BigExpl[X].Visible) DrawImage(BigExplImages[BigExpl[X].Frame], BigExpl[X].X, sY+BigExpl[X].Y);
		// Bonus
		if (Bonus.Visible) {
			// A bonus shows in 5 of every 10 frames; after pickup the collected image stays while
			// Bonus.Wait runs.
			if (mod(Counter, 10)<5) DrawImage(BonusImages[Bonus.TType], Bonus.X, sY+Bonus.Y);
		} else if (Bonus.Wait>0) DrawImage(BonusImages[6], Bonus.X, sY+Bonus.Y);
		// Stats
		for (X=0; X<=EnemyCount-1; X += 1) DrawImage(EnemyIco, (FieldX+1+mod(X, 2))*BrickSize+2+mod(X, 2)*2, sY+X/2*BrickSize+10+X/2);
		SetColor(0, 0, 0);
		Canvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// Side panel right of the field: enemy icons in two columns at the top, then lives at row
		// 12 and level at rows 14 to 16, rows spaced BrickSize+1 pixels apart.
		DrawImage(PlayerIco, (FieldX+1)*BrickSize+2, sY+12*(BrickSize+1)+2);
                // Lifes of -1 means game over and is shown as 0.
                if (Lifes<0) DrawText("0", (FieldX+1)*BrickSize+2+BrickSize+2, sY+12*(BrickSize+1)+1);
                else DrawText(IntToStr(Lifes), (FieldX+1)*BrickSize+2+BrickSize+2, sY+12*(BrickSize+1)+1);
		DrawImage(LevelIco, (FieldX+1)*BrickSize+2, sY+14*(BrickSize+1)+2);
		// The level number is right-aligned to the panel width.
		DrawText(IntToStr(Level), (FieldX+1)*BrickSize+4+BrickSize*2-GetStringWidth(IntToStr(Level)), sY+16*(BrickSize+1)+2);

		//Game Over/Pause
		if (IsPaused && mod(Counter, 20)<10) DrawImage(PauseImg, ((FieldX+1)*BrickSize-GetImageWidth(PauseImg))/2, sY+((FieldY+1)*BrickSize-GetImageHeight(PauseImg))/2);
		if (Lifes==-1 | !Base)
		{
			// The game over image rises from the field's bottom by GameOverTop pixels and stops
			// once it is vertically centred in the field.
			if (GameOverTop<((FieldY+1)*BrickSize+GetImageHeight(GameOverImg))/2)
				DrawImage(GameOverImg, ((FieldX+1)*BrickSize-GetImageWidth(GameOverImg))/2, sY+(FieldY+1)*BrickSize-GameOverTop);
			else DrawImage(GameOverImg, ((FieldX+1)*BrickSize-GetImageWidth(GameOverImg))/2, sY+(FieldY+1)*BrickSize-((FieldY+1)*BrickSize+GetImageHeight(GameOverImg))/2);
		}
		SetColor(0, 0, 0);
		DrawText("Exit", 0, GetHeight-GetStringHeight());
		DrawText("Pause", GetWidth-GetStringWidth("Pause"), GetHeight-GetStringHeight());
	}
	
//===========================================================================
	public void StartThread() 
	{
		thrd = null;
		// A new thread on each call; run repeats the full resource load every time it starts.
		thrd = new Thread(this);
		thrd.start();
	}
	
//===========================================================================
	public void Start() 
	{
		StartThread();
		// Shows this canvas after the thread has started.
		disp.setCurrent(this);
	}
	
//===========================================================================
	public void Draw(Graphics g) 
	{
		// Draws a frame onto the given Graphics instead of the canvas buffer; Canvas stays pointed
		// at g afterwards.
		Canvas = g;
		Draw();
	}
        
//===========================================================================
        protected void keyPressed(int keyCode)
        {
		// Fire, the star key and the pound key count as fire only while no fire key is
		// held. Every other key, and a second fire key, becomes the movement key, so the player
		// can fire and steer at the same time.
		if ( (((getGameAction(keyCode)==FIRE) | (keyCode==KEY_STAR) | (keyCode==KEY_POUND)) & (Fired==0))
                ) Fired = keyCode;
                else Pressed = keyCode;
	}
	
//===========================================================================
        public void keyReleased(int keyCode)
        {
		// Clears whichever of Fired and Pressed holds the released code; a key pressed in between
		// replaces Pressed, and its own release then clears it.
		if (Fired==keyCode) Fired = 0;
		else if (Pressed==keyCode) Pressed = 0;
	}
	
//===========================================================================
	public void Init(Midlet mdlt)
	{
		midlet = mdlt;
		// Needed before Start, since Start and Quit use disp.
		disp = Display.getDisplay(midlet);
		Start();
	}
	
//===========================================================================
	public void Quit()
	{
		// Saves progress and stops the loop, then releases the screen and ends the MIDlet.
		Save(); Terminate();
		disp.setCurrent(null);
		midlet.notifyDestroyed();
	}
	
//===========================================================================
        public void Sleep(long i)
        {
                try { Thread.sleep(i); }
                catch (InterruptedException ex) { ex.printStackTrace(); }
        }

//===========================================================================
	public void run() 
	{
                // All drawing goes to the GameCanvas buffer and appears on flushGraphics, which
                // repaints through paint.
                Canvas = getGraphics();
		
               	// The logo appears before Initialize loads everything.
               	Terminated = false; SetColor(0, 0, 0); FillRect(0, 0, GetWidth, GetHeight);
		Image LOGO=LoadImage("/LOGO.png");
		DrawImage(LOGO, (GetWidth-GetImageWidth(LOGO))/2, (GetHeight-GetImageHeight(LOGO))/2);
		flushGraphics();
		long RT=System.currentTimeMillis();
                Initialize();
		// Keeps the logo up for at least a second: a 300 ms load is followed by a 700 ms sleep.
		RT=System.currentTimeMillis()-RT;
                if (RT<1000) Sleep(1000-RT);
		// Reveal the menu from the center outwards
		for (RT=0; RT<=GetWidth/4; RT += 1) {
			// A clip strip centred on the screen, 4 pixels wider each step, reaching full width
			// when RT is GetWidth/4.
			Canvas.setClip(GetWidth/2-(int)RT*2, 0, (int)RT*4, GetHeight);
			DrawMenu();
	                flushGraphics();
			Sleep(1);
		};
		// The full clip is restored before the main loop.
		Canvas.setClip(0, 0, GetWidth, GetHeight);
		
		Terminated = false; IsMenu = true;
		// Menu or game, one update and one draw per frame.
		while (!Terminated) {
			RT=System.currentTimeMillis();
			if (IsMenu) {
				ProcessMenu();
				DrawMenu();
			} else {
				Process();
				Draw();
			}
			flushGraphics();
			RT=System.currentTimeMillis()-RT;
			// Fixed pacing: with Rate 27 a 10 ms frame sleeps 17 ms, and a frame longer than Rate
			// starts the next one at once.
			if (RT<Rate) Sleep(Rate-RT);
		}
		thrd = null;
	}

//===========================================================================
	public void paint(Graphics graphics)
	{
		// Delegates to GameCanvas, which paints the off-screen buffer that flushGraphics updates.
		super.paint(graphics);
	}
}
