import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet class of the game.
*/


public class GloftENTR extends MIDlet
{
	/** The MIDlet object */
	public static GloftENTR midlet = null;
	
	/** The game canvas */
	public static GameCanvas canvas = null;
	
	
	public final void startApp()
	{
		// The first start creates the canvas and records this MIDlet; a restart after pauseApp
		// reuses the canvas and replays showNotify. The canvas is set again only when it is not
		// current: a host may answer setCurrent of the current canvas with a late hideNotify.
		if( canvas == null )
		{
			midlet = this;
			
			// The display exists before the canvas, whose constructor starts the frame thread that
			// asks for it too; two threads asking at once could each make one.
			Display.getDisplay( this );
			canvas = new GameCanvas();
			Display.getDisplay( this ).setCurrent( canvas );
		}
		else
		{
			if( Display.getDisplay( this ).getCurrent() != canvas )
				Display.getDisplay( this ).setCurrent( canvas );
			canvas.showNotify();
		}
	}
	
	
	
	public final void pauseApp()
	{
		if( canvas != null )
			canvas.hideNotify();
	}
	
	
	
	public final void destroyApp( boolean unconditional )
	{
		// A promo link is opened only at exit; any failure is ignored so notifyDestroyed still
		// runs.
		if( IgpPromo.pendingUrl != null )
		{
			try
			{
				midlet.platformRequest( IgpPromo.pendingUrl );
			}
			catch( Exception e )
			{
			}
		}
		
		notifyDestroyed();
		
		canvas = null;
		midlet = null;
	}
}
