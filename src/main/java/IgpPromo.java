import javax.microedition.lcdui.Graphics;

/**
 * Handles the in-game promo system.
*/


public final class IgpPromo
{
	//-------------------------------------------------------------------------------
	/** Static variables */
	
	//-------------------------------------------------------------------------------
	public static int fontHeight, textWidth;
	public static final String[] urlPrefixes = { "URL-WN", "URL-BS", "URL" };
	public static String templateUrl;
	public static boolean templateMode;
	public static int blinkCount;
	public static boolean scrollLeft, scrollRight;
	public static int highlightColor;
	
	public static String pendingUrl = null;
	
	public static boolean hasPromos;
	public static int state, selectedId, selectedIndex;
	public static int loadStep, loadStepCount;
	public static int activeCount;
	public static int[] activeIds;
	public static Sprite[] images;
	public static Sprite font;
	public static String[] strings;
	public static String[][] urls;
	public static int[][] iconIds;
	public static int[][] stringIds;
	public static int[] entryCounts;
	public static int categoryThreshold = 3;
	public static int categoryIndex, itemCount, visibleCount;
	public static int scrollOffset, cursor;
	public static String[] entryValues;
	public static int selectedEntry;
	public static boolean hasLink;
	public static byte cornerFlags;
	public static boolean categoryMode;
	public static boolean compactLayout;
	public static int textIndex, boxWidth, boxHeight, boxX, boxY;
	public static String title;
	public static boolean orangeMode;
	public static String operatorUrl;
	
	
	
	/**
	 * Fills a rectangle with a vertical gradient going from color1 to color2 on the upper half
	 * of the screen, and back from color2 to color1 on the lower half.
	 */
	public static final void fillGradient( Graphics graphics, int x, int y, int width, int height, int color1, int color2 )
	{
		// The red shift has no mask, so colors must carry no alpha byte.
		final int red1   = color1 >> 16;
		final int green1 = color1 >> 8 & 0xff;
		final int blue1  = color1 & 0xff;
		final int red2   = color2 >> 16;
		final int green2 = color2 >> 8 & 0xff;
		final int blue2  = color2 & 0xff;
		
		// Clipped to the 208x208 screen; the midpoint 104 used below is half of that.
		if( y + height > 208 )
			height = 208 - y;
		
		if( x + width > 208 )
			width = 208 - x;
		
		final int deltaRed   = red2 - red1;
		final int deltaGreen = green2 - green1;
		final int deltaBlue  = blue2 - blue1;
		
		int red   = red1;
		int green = green1;
		int blue  = blue1;
		
		for( int line = y; line < y + height; line++ )
		{
			int step;
			
			// step follows the absolute screen row, not the offset from y. Rows 0 to 103 go from
			// color1 toward color2, row 104 switches the base to color2, and lower rows use a
			// negative step to fade back. Example with red 0 to 104: row 52 gives 52, and row 156
			// gives 104 - 52 = 52.
			if( line < 104 )
				step = line;
			else if( line == 104 )
			{
				red   = red2;
				green = green2;
				blue  = blue2;
				step  = 0;
			}
			else
				step = 104 - line;
			
			graphics.setColor( red + deltaRed * step / 104, green + deltaGreen * step / 104, blue + deltaBlue * step / 104 );
			graphics.drawLine( x, line, x + width, line );
		}
	}
	
	
	
	/**
	 * Draws a "progress" bar.
	 * 
	 * @param rectY			y coordinate of the top of the bar.
	 * @param rectWidth		width of the bar.
	 * @param progress		length of the inner bar.
	 * @param total			if progress equals total, the bar is completely filled.
	 */
	public static final void drawProgressBar( Graphics graphics, int rectY, int rectWidth, int progress, int total )
	{
		if( progress > total )
			progress = total;
		
		final int rectX = ( 208 - rectWidth ) / 2;
		
		graphics.setColor( 0xffffff );
		graphics.drawRect( rectX, rectY, rectWidth, 6 );
		
		final int pbWidth  = rectWidth - 2 - 2;
		final int pbHeight = 3;
		final int pbStartX = rectX + 1 + 1;
		final int pbStartY = rectY + 1 + 1;
		
		graphics.setColor( 0xff0000 );
		
		// total must be non-zero. The +1 keeps one pixel visible at zero progress. With rectWidth
		// 156, pbWidth is 152, and 7 of 14 fills 77 pixels.
		graphics.fillRect( pbStartX, pbStartY, ( pbWidth * progress ) / total + 1, pbHeight );
	}
	
	
	
	/**
	 * Draws the string at the given position with the promo font given string index.
	 * 
	 * @param index			index of the string within the string table array.
	 * @param x				x coordinate of the reference pixel of the String.
	 * @param y				y coordinate of the reference pixel of the String.
	 */
	public static final void drawTextIndex( int index, Graphics graphics, int x, int y, int anchor )
	{
		drawText( strings[index], graphics, x, y, anchor );
	}
	
	
	
	/**
	 * Draws the given string at the given position with the promo font.
	 * 
	 * @param string		the string to draw.
	 * @param x				x coordinate of the reference pixel of the String.
	 * @param y				y coordinate of the reference pixel of the String.
	 */
	public static final void drawText( String string, Graphics graphics, int x, int y, int anchor )
	{
		final int lineSpacing = font.lineSpacing;
		// Spacing is forced to 2 for promo text and then restored, so other users of the font keep
		// theirs.
		font.lineSpacing = 2;
		
		font.drawTextAt( string, x, y, anchor );
		
		font.lineSpacing = lineSpacing;
	}
	
	
	
	public static final int getFontHeight()
	{
		return font.getGlyphHeight( 0 );
	}
	
	
	
	/**
	 * Updates the promo font height and text width values.
	 * 
	 * @param index			index of the string within the string table array.
	 */
	public static final void measureLabelAt( int index )
	{
		measureLabel( strings[index] );
	}
	
	
	
	/**
	 * Updates the promo font height and text width values.
	 * 
	 * @param string		the string to process.
	 */
	public static final void measureLabel( String string )
	{
		// Results go to the static textWidth and fontHeight, which callers read right after.
		textWidth  = font.getTextWidth( string );
		fontHeight = Sprite.lineHeight;
	}
	
	
	
	/**
	 * Loads the promo menu application properties.
	 */
	public static final void initPromos()
	{
		// Read URLs from application properties
		loadAppProperties();
		
		loadStepCount = 14;
	}
	
	
	
	/**
	 * Tells if a property value is usable. Flag 1 rejects null or empty values,
	 * flag 2 rejects "DEL", flag 4 rejects "NO" and "0".
	 */
	public static final boolean isValidValue( String string, int flags )
	{
		// A null value is usable only when flag 1 is clear. Other values are trimmed and compared
		// case-insensitively, so flags 7 rejects " no ", "del" and "0".
		if( string == null )
		{
			if( ( flags & 1 ) == 0 )
				return true;
			else
				return false;
		}
		
		boolean invalid = false;
		
		string = string.trim();
		
		if( ( ( flags & 1 ) != 0 && string.length() == 0 ) ||	// Empty value
			( ( flags & 2 ) != 0 && string.toUpperCase().compareTo( "DEL" ) == 0 ) ||
			( ( flags & 4 ) != 0 && ( string.toUpperCase().compareTo( "NO" ) == 0 ||
									  string.toUpperCase().compareTo( "0" ) == 0 ) ) )
			invalid = true;
		
		return ( !invalid );
	}
	
	
	
	/**
	 * Extracts a promo link from the given string and its template.
	 * 
	 * @param data			list of "key=value;" pairs.
	 * @param paramKey	key to search for in the data.
	 * @param template		template where to plug the promo link.
	 * @return				the complete promo link.
	 */
	private static String extractParam( String data, String paramKey, String template )
	{
		String param = "";
		
		try
		{
			if( template == null ||
				data == null ||
				paramKey == null )
				return param;
			
			// Matches the first "key=" anywhere in data; the value runs to the next ';' or to the
			// end.
			int start   = data.indexOf( paramKey + "=" );
			template    = template.trim();
			
			if( start >= 0 )
			{
				start += paramKey.length() + 1;
				
				int end = data.indexOf( ";", start );
				
				if( end < 0 )
					end = data.length();
				
				param = data.substring( start, end );
				param = param.trim().toUpperCase();
				
				// Empty, "0" and "NO" give "". "DEL" is returned as is, and an empty template
				// returns the bare uppercased value. Otherwise the first "XXXX" in the template is
				// replaced, so value "ab" with template "pXXXXq" gives "pABq".
				if( param.length() == 0 ||
					param.compareTo( "0" )   == 0 ||
					param.compareTo( "NO" )  == 0 )
					param = "";
				else if( param.compareTo( "DEL" ) != 0 &&
						 template.length() > 0 )
				{
					final String key   = "XXXX";
					final int    index = template.indexOf( key );
					// A template without "XXXX" makes substring throw, and the catch returns "".
					final String postfix = template.substring( index + key.length() );
					
					param = template.substring( 0, index ) + param + postfix;
				}
			}
		}
		catch( Exception e )
		{
			param = "";
		}
		
		return param;
	}
	
	
	
	/**
	 * Reads the URL of a promotional ad.
	 * 
	 * @param index			index of the URL.
	 * @param propName		name of the promo ad.
	 * @param flags			validity flags of the value (see isValidValue).
	 * @param defaultKey	application property holding the template game links.
	 * @param template		template where to plug the promo link.
	 */
	private static void loadEntryUrl( int index, String propName, int flags, String defaultKey, String template )
	{
		try
		{
			if( templateMode )	// Template game
			{
				entryValues[index] = extractParam( GloftENTR.midlet.getAppProperty( defaultKey ), propName, template );
			}
			else if( defaultKey == "IGP-DEMOS" )	// Demo
				entryValues[index] = GloftENTR.midlet.getAppProperty( "URL-DEMO-" + propName );
			else	// Promos
				entryValues[index] = GloftENTR.midlet.getAppProperty( "URL-" + propName );
			
			// Position in activeIds sets the menu order. "NO" or "0" pass when flag 4 is clear;
			// such entries stay active but with an empty link.
			if( isValidValue( entryValues[index], flags ) )
			{
				activeIds[activeCount++] = index;
				
				if( entryValues[index].toUpperCase().compareTo( "NO" ) == 0 ||
					entryValues[index].toUpperCase().compareTo( "0" ) == 0 )
					entryValues[index] = "";
			}
		}
		catch( Exception e )
		{
		}
	}
	
	
	
	/**
	 * Reads the links of a category; the last one is the link of the category itself.
	 */
	private static void loadCategory( int id, String[] ids, int entryId, int entryIdsCount, int textPos, String defaultKey )
	{
		final String prefix = urlPrefixes[id];
		
		// Sized for every id but filled from the front; entryCounts records how many are used.
		urls[id]     = new String[entryIdsCount];
		iconIds[id]   = new int[entryIdsCount];
		stringIds[id] = new int[entryIdsCount];
		
		// The arrays are allocated before the orangeMode return. entryCounts then stays 0 and the
		// category is never made active.
		int counter  = 0;
		
		// In Orange mode, categories are not read
		if( orangeMode )
			return;
		
		String properties = defaultKey;
		String template   = "";
		
		if( templateMode )
		{
			try
			{
				properties = GloftENTR.midlet.getAppProperty( defaultKey );
				
				if( id != 2 )	// Not operator category
					template   = templateUrl;
				else if( operatorUrl.length() > 0 )
					template   = operatorUrl + "&ctg=XXXX";
			}
			catch( Exception e )
			{
			}
		}
		
		for( int i = 0; i < ids.length; i++ )
		{
			try
			{
				String url = "";
				
				// Last item of the category
				if( i == entryIdsCount - 1 )
				{
					// The last id is the category's own link. It comes from the property named by
					// the prefix, from IGP-CATEGORIES in template mode, or from operatorUrl for
					// category 2.
					if( id <= 1 )
					{
						if( !templateMode )
							url = GloftENTR.midlet.getAppProperty( urlPrefixes[id] );
						else if( operatorUrl.length() > 0 )
							url = extractParam( GloftENTR.midlet.getAppProperty( "IGP-CATEGORIES" ), ids[i], operatorUrl + "&ctg=XXXX" );
					}
					else	// Operator
						url = operatorUrl;
				}
				else	// Normal item
				{
					if( templateMode )	// Template game
					{
						url = extractParam( properties, ids[i], template );
					}
					else	// Standard game
					{
						url = GloftENTR.midlet.getAppProperty( prefix + "-" + ids[i] );
					}
				}
				
				if( isValidValue( url, 7 ) )
				{
					urls[id][counter] = url;
					
					// iconIds offsets 0, 5 and 18 pick the icon cell in images[0]; stringIds holds
					// the string index textPos + i. Example: category 1 with i = 2 gives icon 7
					// and string 19.
					if( id == 0 )
						iconIds  [id][counter] = i + 0;
					else
					if( id == 1 )
						iconIds  [id][counter] = i + 5;
					else
					if( id == 2 )
						iconIds  [id][counter] = i + 18;
					
					stringIds[id][counter++] = textPos + i;
				}
			}
			catch( Exception e )
			{
			}
		}
		
		// A category becomes active under entryId 5, 6 or 7 only when at least one of its links is
		// valid.
		if( counter > 0 )
		{
			activeIds[activeCount++] = entryId;
			entryCounts[id] = counter;
		}
	}
	
	
	
	/**
	 * Reads all URLs from the application properties file.
	 */
	private static void loadAppProperties()
	{
		final String[] entries = { "BBRK", "BUBA", "DOGZ" };
		final String[] demos = { "BRBO" };
		
		activeCount  = 0;
		// Nine slots cover every id: 0-2 promos, 3 operator promo, 4 demo, 5-7 categories, 8
		// operator menu link.
		activeIds    = new int[9];
		entryValues  = new String[9];
		
		final String[][] categories =	{	{	"STTH",
												"MMN",
												"RF07",
												"DEHO",
												"WN"  },
											{	"PSOL",
												"MDPL",
												"ASP3",
												"PSDK",
												"BS"  },
											// Operator
											{	"GOTW",
												"BRAIN",
												"OPERATOR"  }	};
		
		urls        = new String[categories.length][];
		iconIds     = new int   [categories.length][];
		stringIds   = new int   [categories.length][];
		entryCounts = new int   [categories.length];
		
		// Read Orange mode flag
		try
		{
			// A missing or non-numeric property leaves orangeMode false.
			orangeMode  = ( Integer.parseInt( GloftENTR.midlet.getAppProperty( "URL-ORANGE" ) ) == 1 );
		}
		catch( Exception e )
		{
		}
		
		try
		{
			// getAppProperty returns null for an absent property, so trim throws and templateMode
			// stays false. templateMode is true whenever the property exists, even if its value is
			// cleared to "".
			templateUrl  = GloftENTR.midlet.getAppProperty( "URL-TEMPLATE-GAME" ).trim();
			
			if( !isValidValue( templateUrl, 4 ) )
				templateUrl = "";
			
			templateMode = true;
		}
		catch( Exception e )
		{
		}
		
		// Read standard promos
		for( int i = 0; i < 3; i++ )
			loadEntryUrl( i, entries[i], 2, "IGP-PROMOS", templateUrl );
		
		// Read the operator link
		try
		{
			operatorUrl = GloftENTR.midlet.getAppProperty( "URL-OPERATOR" );
			
			if( !isValidValue( operatorUrl, 4 ) )
				operatorUrl = "";
		}
		catch( Exception e )
		{
		}
		
		if( !orangeMode && isValidValue( operatorUrl, 7 ) )
			loadEntryUrl( 3, "PROMO", 7, "IGP-CATEGORIES", operatorUrl + "&ctg=XXXX" );
		
		// Read demos
		if( !orangeMode )
			for( int i = 0; i < demos.length; i++ )
				loadEntryUrl( 4 + i, demos[i], 7, "IGP-DEMOS", templateUrl );
		
		// Read categories
		loadCategory( 0, categories[0], 5, 5, 12, "IGP-WN" );
		loadCategory( 1, categories[1], 6, 5, 17, "IGP-BS" );
		loadCategory( 2, categories[2], 7, 3, 22, "IGP-CATEGORIES" );
		
		if( orangeMode )
		{
			// Read the operator menu link (ninth entry)
			try
			{
				entryValues[8] = GloftENTR.midlet.getAppProperty( "URL-OPERATOR" );
				
				if( isValidValue( entryValues[8], 3 ) )
					activeIds[activeCount++] = 8;
			}
			catch( Exception e )
			{
			}
		}
		
		hasPromos = ( activeCount > 0 );
	}
	
	
	
	/**
	 * Initializes the promotions menu.
	 */
	public static final void beginScreen( String title, int soundTrack )
	{
		GameCanvas.stopTrack();
		
		IgpPromo.title = title;
		
		loadStep      = -1;
		state         = 0;
		selectedIndex = 0;
		// With no active ids this reads 0; handleKey and paint return early in that case.
		selectedId    = activeIds[0];
		scrollOffset  = 0;
		cursor        = 0;
	}
	
	
	
	/**
	 * Tells if the given promo ID is a visible/valid entry.
	 * 
	 * @param id		promo ID to test.
	 * @return			true if the promo ID is valid, false otherwise.
	 */
	public static final boolean containsEntry( int id )
	{
		boolean found = false;
		
		for( int i = 0; i < activeCount; i++ )
		{
			if( activeIds[i] == id )
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	
	
	private static void loadStepAt( int step )
	{
		final int entryId = step - 5;
		
		// Steps 6 to 13 are skipped when id step - 5 is not active; step 14 always runs.
		if( entryId > 0 &&
			step < 14 &&
			!containsEntry( entryId ) )
			return;
		
		switch( step )
		{
			// Game sprites are dropped and collected before promo assets load; loadResources steps
			// 1 to 6 bring them back.
			case 0:
				// Free game resources
				GameCanvas.textFont       = null;
				GameCanvas.arrowSprite    = null;
				GameCanvas.backdropSprite = null;
				GameCanvas.hudPanel       = null;
				GameCanvas.cursorSprite   = null;
				GameCanvas.animatedSprite = null;
				GameCanvas.fontMain       = null;
				GameCanvas.effectSprite   = null;
				GameCanvas.iconSet        = null;
				
				System.gc();
				
				images = new Sprite[5];
				
				break;
			
			case 1:
				break;
			
			case 2:
				strings = GameCanvas.loadStrings( "/IGP0" );
				break;
			
			case 3:
				// Load font
				GameCanvas.loadResource( "/IGPres" );
				font = GameCanvas.createTiles( 0, 0, false );
				break;
			
			case 4:
				GameCanvas.loadResource( "/IGPres" );
				images[0] = GameCanvas.createTiles( 1, 0, false );
				break;
			
			case 5:
				GameCanvas.loadResource( "/IGPres" );
				images[1] = GameCanvas.createTiles( 2, 0, false );
			
			case 6:
				GameCanvas.loadResource( "/IGPres" );
				images[2] = GameCanvas.createTiles( 3, 0, false );
			
			case 7:
				GameCanvas.loadResource( "/IGPres" );
				images[3] = GameCanvas.createTiles( 4, 0, false );
				break;
			
			case 10:
			case 11:
				break;
			
			case 13:
				break;
			
			case 14:
				GameCanvas.releaseImages();
				
				GameCanvas.playTrack( 0 );
				
				break;
			
			default:
				break;
		}
	}
	
	
	
	public static final void loadResources( int step )
	{
		GameCanvas.stopTrack();
		
		if( step == 0 )	// Free promo menu memory resources
		{
			for( int i = 0; i < images.length; i++ )
				images[i] = null;
			
			images = null;
			strings    = null;
			
			System.gc();
			
			return;
		}
		else if( step == 1 )
		{
			GameCanvas.loadMenuAssets();
		}
		else if( step == 2 )
		{
			GameCanvas.loadImageResource( "/act", 2 );
			GameCanvas.hudPanel = GameCanvas.createTiles( 2, 0, false );
			GameCanvas.releaseImages();
		}
		else if( step == 3 )
		{
			GameCanvas.animatedSprite = GameCanvas.loadSprite( "/gamebg3", 0 );
		}
		else if( step == 4 )
		{
			GameCanvas.loadImageResource( "/fn", 1 );
			GameCanvas.textFont = GameCanvas.createTiles( 1, 0, false );
			GameCanvas.releaseImages();
		}
		else if( step == 5 )
		{
			GameCanvas.loadDialogAssets();
		}
		else if( step == 6 )
		{
			GameCanvas.iconSet = null;
		}
	}
	
	
	
	/**
	 * Method that pilots the promotions menu.
	 */
	public static final boolean handleKey( int key )
	{
		// A true return means the caller should leave the promo screen.
		if( !hasPromos )
			return true;
		
		switch( state )
		{
			// Load images/sound...
			case 0:
				// loadStep starts at -1 and is post-incremented, so steps 0 to 14 each run once
				// and the menu opens on the sixteenth call. The progress bar clamps the final 15
				// to 14.
				if( loadStep++ >= loadStepCount )
				{
					selectEntry();
					state = 1;
				}
				else
					loadStepAt( loadStep );
				
				break;
			
			// Menu browsing
			case 1:
				switch( key )
				{
					case 7:
					case 16:
						if( activeCount > 1 )
						{
							// Next entry, will loop
							// Post-increment wraps past the last active entry back to 0; the
							// previous-entry branch wraps the other way.
							if( selectedIndex++ == activeCount - 1 )
								selectedIndex = 0;
							
							scrollRight   = true;
							
							scrollOffset = 0;
							cursor       = 0;
							
							selectEntry();
						}
						break;
					
					case 5:
					case 15:
						if( activeCount > 1 )
						{
							// Previous entry, will loop
							if( selectedIndex-- == 0 )
								selectedIndex = activeCount - 1;
							
							scrollLeft = true;
							
							scrollOffset = 0;
							cursor       = 0;
							
							selectEntry();
						}
						break;
					
					case 3:
					case 13:
						// Category menu: scroll up
						if( categoryMode )
						{
							// Keeps cursor inside the visibleCount rows starting at scrollOffset,
							// which paint relies on.
							if( cursor > 0 )
							{
								cursor--;
								
								// Scroll up
								if( cursor - scrollOffset < 0 )
									--scrollOffset;
							}
						}	
						break;
						
					case 9:
					case 14:
						// Category menu: scroll down
						if( categoryMode )
						{
							if( cursor < itemCount - 1 )
							{
								cursor++;
								
								// Scroll down
								if( cursor - scrollOffset >= visibleCount )
									++scrollOffset;
							}
						}
						break;
					
					case 6:
					case 17:
					case 18:
						String url = entryValues[selectedId];
						
						// Categories
						if( categoryMode )
							url = urls[categoryIndex][cursor];
						
						if( url != null &&
							url.length() > 0 )
						{
							// The link is not opened here; it waits in pendingUrl until destroyApp
							// passes it to platformRequest.
							GameCanvas.stopTrack();
							
							// Save the URL + use MIDlet platformRequest at exit!
							pendingUrl = url;
						}
						break;
					
					case 19:	// Exit
						loadStep = 0;
						state = 4;
						break;
				}
				
				break;
				
			// Free resources
			case 4:
				loadResources( loadStep );
				
				// loadResources gets steps 0 to 8: step 0 drops promo assets, steps 1 to 6 reload
				// what loadStepAt step 0 released. True after step 8 tells the caller the promo
				// screen is finished.
				if( ++loadStep == 9 )
					return true;
				
				break;
				
			default:
				break;
		}
		
		// Clears the pending key so one press is handled once; the true returns skip this.
		GameCanvas.pendingAction = -1;
		
		return false;
	}
	
	
	
	/**
	 * Selects the visible entry, updates cornerFlags.
	 */
	public static final void selectEntry()
	{
		selectedId     = activeIds[selectedIndex];
		cornerFlags    = 0;
		selectedEntry  = selectedId;
		cursor         = 0;
		itemCount      = 0;
		scrollOffset   = 0;
		categoryMode   = false;
		// hasLink needs a non-empty value; category 2 forces it true.
		hasLink        = ( entryValues[selectedId] != null );
		hasLink        = ( hasLink && entryValues[selectedId].length() > 0 );
		highlightColor = 0xff0000;
		
		if( selectedId == 5 )
		{
			categoryIndex = 0;
			categoryMode  = true;
		}
		if( selectedId == 6 )
		{
			categoryIndex = 1;
			categoryMode  = true;
		}
		if( selectedId == 7 )
		{
			categoryIndex = 2;
			categoryMode  = true;
			hasLink       = true;
		}
		
		if( categoryMode )
			itemCount = entryCounts[categoryIndex];
		
		// Flag bit 1 draws the bottom-left corner cell; bit 2, always set, draws the bottom-right
		// one.
		if( hasLink ||
			categoryMode )
			cornerFlags = ( byte )( cornerFlags | 1 );
		
		cornerFlags = ( byte )( cornerFlags | 2 );
		
		// Ids 0, 1, 2 and 4 use the compact layout and string 11; the rest use string 10.
		textIndex = 10;
		
		// Compact layout
		compactLayout = ( selectedId < 3 || ( selectedId >= 4 && selectedId < 5 ) );
		
		if( compactLayout )
			textIndex = 11;
		
		// Layout the link box
		layoutBox();
		
		// Special layout in Orange mode
		if( selectedId == 8 && orangeMode )
			boxY = 208 - boxHeight - 75;
	}
	
	
	
	/**
	 * Layouts the link box (button).
	 */
	public static final void layoutBox()
	{
		// Layout the box (button) for the text
		measureLabelAt( textIndex );
		
		// Example: textWidth 60 and fontHeight 10 give a 64x18 box at x 72. Ids from
		// categoryThreshold up move it to y 165, 25 pixels above the bottom.
		boxWidth   = textWidth + 4;
		boxHeight  = fontHeight - 2 + 2 + 8;
		boxX       = 104 - boxWidth / 2;
		boxY       = 104 - boxHeight / 2;	// from the middle
		
		if( selectedId >= categoryThreshold )	// from the bottom
			boxY = 208 - boxHeight - 25;
	}
	
	
	
	/**
	 * Paints the promotions screen.
	 */
	public static final void paint( Graphics graphics )
	{
		graphics.setClip( 0, 0, 208, 208 );
		
		if( !hasPromos )
			return;
		
		switch( state )
		{
			// Loading...
			case 0:
			case 4:
				graphics.setColor( 0x000000 );
				graphics.fillRect( 0, 0, 208, 208 );
				
				// Progress bar
				drawProgressBar( graphics, 104, 156, loadStep, ( state == 0 ? loadStepCount : 8 ) );
				
				graphics.setColor( 0xffffff );
				graphics.drawString( title, 104, 99, Graphics.HCENTER | Graphics.BOTTOM );
				
				break;
				
			// Main menu
			case 1:
				graphics.setClip( 0, 0, 208, 208 );
				
				int color1 = 0x03141c;
				int color2 = 0x0088d7;
				
				if( compactLayout && selectedId >= 4 )
				{
					color1 = 0xffb006;
					color2 = 0xf4f201;
				}
				
				if( selectedId == 3 )
				{
					color1 = 0xffb006;
					color2 = 0xf4f201;
				}
				
				// setColor ignores the top byte, so this is plain red.
				int selectionColor = 0xffff0000;
				
				if( selectedId == 8 && orangeMode )
				{
					color1 = 0x000000;
					color2 = 0x000000;
				}
				
				fillGradient( graphics, 0, 0, 208, 208, color1, color2 );
				
				// Bottom right corner
				if( ( cornerFlags & 2 ) != 0 )
					images[0].drawCellAt( GameCanvas.screenGraphics, 14, 206, 206, 0, 0, 24 );
				
				// Bottom left corner
				if( ( cornerFlags & 1 ) != 0 )
					images[0].drawCellAt( GameCanvas.screenGraphics, 16, 2, 206, 0, 0, 0 );
				
				// Logo + text
				int iconY = 3, textY = 39;
				int anchor = Graphics.TOP | Graphics.HCENTER;
				
				if( selectedId < categoryThreshold )
				{
					iconY  = 5;
					textY  = 104 + images[selectedId + 1].getGlyphHeight( 0 ) / 2 + 2;
					anchor = Graphics.HCENTER | Graphics.VCENTER;
				}
				else if( !categoryMode )
				{
					anchor = Graphics.HCENTER | Graphics.VCENTER;
					textY  = 104;
				}
				
				boolean drawText = true;
				
				if( selectedId == 8 )
				{
					if( orangeMode )
					{
						iconY = 25;
						images[0].drawCellAt( GameCanvas.screenGraphics, 23, 193, 193, 0, 0, 0 );
						drawTextIndex( 9, graphics, 26, 56, Graphics.TOP | Graphics.LEFT );
						
						drawText = false;
					}
					else
					{
						textY  = 39;
						drawTextIndex( 24, graphics, 104, 104, Graphics.HCENTER | Graphics.VCENTER );
					}
				}
				
				if( selectedId == 3 )
					images[0].drawCellAt( GameCanvas.screenGraphics, 21, 104, 104, 0, 0, 0 );
				
				// Categories
				if( categoryMode )
				{
					// The row height is the larger of twice the font height plus 8 and
					// the first icon's height plus 2.
					int rowHeight = Math.max( 2 * ( getFontHeight() + 4 ), images[0].getGlyphHeight( iconIds[categoryIndex][0] ) + 2 );
					
					// Operator category
					if( categoryIndex == 2 )
						rowHeight += 4;
					
					// At most four rows show. Example: rows of 20 give listTop = (208 - 80) / 2 = 64.
					// With four rows, listTop is pushed down by half of textY plus fontHeight.
					visibleCount    = Math.min( itemCount, 4 );
					int listTop          = ( 208 - visibleCount * rowHeight ) / 2 + 0;
					
					// Entry title
					measureLabelAt( selectedEntry );
					
					if( visibleCount > 3 )
						listTop += ( textY + fontHeight ) / 2;
					
					final int arrowLength = 14;
					
					// Previous/next arrows
					if( visibleCount < itemCount )
					{
						// Up
						if( cursor > 0 )
							drawArrow( graphics, 104, listTop - ( arrowLength >> 1 ) - 2, arrowLength, 0xffff, true, false );
						
						// Down
						if( cursor < itemCount - 1 )
							drawArrow( graphics, 104, listTop + visibleCount * rowHeight + ( arrowLength >> 1 ) + 2, arrowLength, 0xffff, true, true );
					}
					
					int startY = listTop;
					
					// Reads rows scrollOffset to scrollOffset + visibleCount - 1, which stay below
					// itemCount under the cursor rules in handleKey.
					for( int i = scrollOffset; i < scrollOffset + visibleCount; i++ )
					{
						final int index = iconIds[categoryIndex][i];
						final int centerY = startY + rowHeight / 2;
						
						images[0].drawCellAt( GameCanvas.screenGraphics, index, 27, centerY, 0, 0, 0 );
						drawTextIndex( stringIds[categoryIndex][i], graphics, 27 + images[0].getGlyphAdvance( index ) + 2, centerY + 0, Graphics.VCENTER | Graphics.LEFT );
						
						startY = centerY + rowHeight / 2;
					}
					
					// Highlight cell
					final int selection = ( cursor - scrollOffset );
					final int x     = 26;
					final int y     = listTop + rowHeight * selection + 1;
					final int width = 160;
					final int height= rowHeight - 2;
					
					graphics.setColor( selectionColor );
					
					graphics.drawRect( x, y, width, height );
				}
				
				if( selectedId >= 0 && selectedId <= 2 )
					images[selectedId + 1].drawCellAt( GameCanvas.screenGraphics, 0, 104, iconY, 0, 0, 0 );
				if( selectedId >= 3 && selectedId <= 7 )
					images[0].drawCellAt( GameCanvas.screenGraphics, 17, 104, iconY, 0, 0, 0 );
				if( selectedId == 8 )
					images[0].drawCellAt( GameCanvas.screenGraphics, 22, 104, iconY, 0, 0, 0 );
				
				if( !( selectedId == 8 && orangeMode ) && drawText )
					drawTextIndex( selectedEntry, graphics, 104, textY + 0, anchor );
				
				if( compactLayout && selectedId >= 4 )
					drawTextIndex( 25, graphics, 133, 110, Graphics.HCENTER | Graphics.VCENTER );
				
				// Blink
				if( ( System.currentTimeMillis() % 1000L ) > 500L )
					drawBox( graphics );
				
				if( activeCount <= 1 )
					break;
				
				// Draw scrolling arrows with effect
				final int scrollXPos = Math.abs( Math.abs( ( int )System.currentTimeMillis() ) / 50 % 14 - 7 ) - 3;
				int previousFrame = 10;
				int nextFrame = 11;
				
				if( scrollLeft )
				{
					previousFrame = 12;
					++blinkCount;
				}
				
				images[0].drawCellAt( GameCanvas.screenGraphics, previousFrame, scrollXPos + 2, 104, 0, 0, 0 );
				
				if( scrollRight )
				{
					nextFrame = 13;
					++blinkCount;
				}
				
				images[0].drawCellAt( GameCanvas.screenGraphics, nextFrame, 206 - scrollXPos, 104, 0, 0, 0 );
				
				// Each frame with a scroll flag adds one, or two with both flags, so the
				// highlighted arrows last about five frames.
				if( blinkCount > 4 )
				{
					scrollLeft  = false;
					scrollRight = false;
					blinkCount  = 0;
				}
				
				break;
				
			default:
				break;
		}
	}
	
	
	
	/**
	 * Draws an arrow.
	 * 
	 * @param x, y		tip of the arrow.
	 * @param length		length of the arrow.
	 * @param color		color of the arrow.
	 * @param vertical	if set to false, the arrow will be horizontal.
	 * @param reversed	if set to true, the direction of the arrow is reversed.
	 */
	public static final void drawArrow( Graphics graphics, int x, int y, int length, int color, boolean vertical, boolean reversed )
	{
		int reversedCoeff;
		
		// Reversed direction
		if( reversed )
			reversedCoeff = -1;
		else
			reversedCoeff = 1;
		
		// Odd lengths keep the tip centered; 14 becomes 13, with a half of 6.
		if( length % 2 == 0 )
			--length;
		
		// Border
		graphics.setColor( 0xffffff );
		
		if( vertical )
			graphics.fillTriangle( x, y, x - ( length >> 1 ), y + reversedCoeff * ( length >> 1 ), x + ( length >> 1 ), y + reversedCoeff * ( length >> 1 ) );
		else
			graphics.fillTriangle( x, y, x - reversedCoeff * ( length >> 1 ), y - ( length >> 1 ), x - reversedCoeff * ( length >> 1 ), y + ( length >> 1 ) );
		
		// Interior
		graphics.setColor( color );
		
		// The interior is inset one pixel at the tip and two at the sides, leaving a white border.
		if( vertical )
			graphics.fillTriangle( x, y + ( reversedCoeff * 1 ), x - ( length >> 1 ) + 2, y + reversedCoeff * ( length >> 1 ) - ( reversedCoeff * 1 ), x + ( length >> 1 ) - 2, y + reversedCoeff * ( length >> 1 ) - ( reversedCoeff * 1 ) );
		else
			graphics.fillTriangle( x - ( reversedCoeff * 1 ), y, x - reversedCoeff * ( length >> 1 ) + ( reversedCoeff * 1 ), y - ( length >> 1 ) + 2, x - reversedCoeff * ( length >> 1 ) + ( reversedCoeff * 1 ), y + ( length >> 1 ) - 2 );
	}
	
	
	
	/**
	 * Draws the confirmation box/button for visiting a promo link.
	 */
	public static final void drawBox( Graphics graphics )
	{
		if( hasLink )
		{
			graphics.setColor( highlightColor );
			// Drawn 10 pixels below boxY, with the text 4 pixels below the box top.
			graphics.fillRect( boxX, boxY + 10, boxWidth, boxHeight );
			
			drawTextIndex( textIndex, graphics, 104, boxY + 10 - 1 + 5, Graphics.TOP | Graphics.HCENTER );
		}
	}
}
