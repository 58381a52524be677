import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

//***************************************************************************
// The game in MicroEmulator's headless phone, started as the host starts it, with keys given as
// a phone gives them.
class Phone
{
	static boolean Up;
	static StringBuffer Played = new StringBuffer();

//===========================================================================
	// Destroys the running Midlet as the host does, then starts a new one and waits for its menu.
	// Fresh empties the record store in between, as on a first run.
	static Midlet Start(boolean Fresh) throws Exception
	{
		if (!Up) { Up = true; Headless.main(new String[] {"--appclassloader", "system", "Midlet"}); }
		else {
			if (MIDletBridge.getCurrentMIDlet() instanceof Midlet) ((Midlet)MIDletBridge.getCurrentMIDlet()).destroyApp(true);
			if (Fresh) try { RecordStore.deleteRecordStore("settings"); } catch (Exception ex) {}
			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		Midlet M = null;
		for (int I=0; I<200 && (M==null || M.Eng==null || M.Eng.LevelIco==null); I++) {
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() instanceof Midlet) M = (Midlet)MIDletBridge.getCurrentMIDlet();
		}
		// The logo stays a second, then the menu is revealed.
		Thread.sleep(1500);
		return M;
	}

//===========================================================================
	// An engine with no thread, so each Process() call is one frame. Its sounds are recorded in
	// Played instead of played.
	static Engine Engine() throws Exception
	{
		if (!Up) Start(false);
		return Load(new Engine() { void PlaySND(String Snd) { Played.append(Snd).append(' '); } });
	}

//===========================================================================
	// Loads E as its thread would, drawing into an image of the screen's size.
	static Engine Load(Engine E)
	{
		E.Canvas = Image.createImage(E.GetWidth, E.GetHeight).getGraphics();
		E.Initialize();
		E.randomizer = new java.util.Random(1);
		return E;
	}

//===========================================================================
	static void Key(Engine E, int Code) throws Exception
	{
		E.keyPressed(Code); Thread.sleep(100);
		E.keyReleased(Code); Thread.sleep(100);
	}

//===========================================================================
	static void Action(Engine E, int Action) throws Exception
	{
		Key(E, E.getKeyCode(Action));
	}
}
