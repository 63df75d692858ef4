import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class BitmapFont {

	private static int[] systemFontHeight = new int[GameScreen.fonts.length];
	private static int[] systemLineHeight = new int[GameScreen.fonts.length];

	private static Sprite[][] glyphs = new Sprite[3][]; // znaky
	private static char[][] charTable = new char[3][]; // znaky pre zvyraznenie

	private static int[] glyphSpacing = new int[3]; // medzera medzi znakmi
	
	public static int[] spaceWidth = new int[3]; // sirka medzery, toto nemusi sediet
	public static int[] fontHeight = new int[3]; // vyska znaku bez paticky
	public static int[] lineHeight = new int[3]; // vyska riadku textu

	

	static {

		for( int i = 0; i < GameScreen.fonts.length; i++ ) {
			// Each font owns four consecutive ints in fontMetrics: y, h, a second height and
			// the baseline.
			int indx = i << 2;
			// indx + 0 : y
			// indx + 1 : h
			// indx + 3 : baseline
			int top         = GameScreen.fontMetrics[indx+0];
			int height      = GameScreen.fontMetrics[indx+1];
			int height2     = GameScreen.fontMetrics[indx+2];
			int baseline    = GameScreen.fontMetrics[indx+3];

			// prvy y pre bitmapu ( vrchna cast )
			systemFontHeight[i] = top - baseline + height;

			// vyska pre bitmapu ( vrchna cast )
			systemLineHeight[i] = top - baseline + height - height2 + 1;

		}

	}

	public static final void loadFont( int index ) {

		// Kind 0 selects a bitmap font that is loaded once; any other kind copies metrics from a
		// system font and returns.
		if ( GameScreen.fontKinds[index] == 0 ) {
			if ( glyphs[index] != null )
				return;
		} else {
			int f = GameScreen.fontStyles[ (index << 1) + 0 ];
			fontHeight[index] = systemFontHeight[f];
			lineHeight[index] = systemLineHeight[f];
			spaceWidth[index] = GameScreen.fonts[f].charWidth('W');
			return;
		}

		try {

			byte[] bytes = GameController.loadData( GameScreen.fontData[(index<<1)+1] );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream(bytes) );

			// medzera medzi znakmi
			glyphSpacing[index] = dis.readByte();
			// sirka medzery medzi slovami
			spaceWidth[index] = dis.readByte();

			// vyska textu bez spodku
			fontHeight[index] = dis.readByte();

			// medzera pod textom ( spodok )
			int underline = dis.readByte();
			// Line height is the glyph height plus the gap below it, so 7 and 2 give 9.
			lineHeight[index] = fontHeight[index] + underline;

			// velkost tabulky znakov
			int charCnt = dis.readByte();

			// mapa znakov ( znak -> index )
			String mapping = dis.readUTF();
			charTable[index] = mapping.toCharArray();

			byte[] widths = new byte[charCnt];
			// Holds two shorts per glyph, x then y, so glyph i uses the entries at 2i and 2i+1.
			short[] offsets = new short[ charCnt*2 ];

			// nacitaj dlzky znakov
			for ( int i = 0 ; i < charCnt ; i++ ) {
				widths[i] = dis.readByte();
			}

			// nacitaj pociatocne pozicie znakov
			for ( int i = 0 ; i < charCnt*2 ; i++ ) {
				offsets[i] = dis.readShort();
			}

			byte[] indexData = GameController.loadData( GameScreen.fontData[(index<<1)+0] );
			int alphaId = GameScreen.fontAlpha[(index<<1)+1];

			Sprite sprite = null;
			// A value of -1 means the font has no separate alpha data.
			if ( alphaId == -1 ) {
				sprite = new Sprite( indexData );
			} else {
				byte[] alphaData = GameController.loadData( alphaId );
				indexData = GameController.combineData( indexData, alphaData );
				sprite = new Sprite( indexData );
			}

			Sprite[] fnt = new Sprite[charCnt];

			for ( int i = 0 ; i < fnt.length ; i++ ) {

				int w = widths[i];
				int x = offsets[ (i<<1)+0 ];
				int y = offsets[ (i<<1)+1 ];

				// Every glyph is a window into the shared sheet with the font's full height.
				fnt[i] = new Sprite( sprite, x, y, w, fontHeight[index] );

			}

			// Assigned only after every glyph is built, so a failed load leaves the entry null and
			// a later call tries again.
			glyphs[index] = fnt;

			// uvolni...
			dis.close();

		} catch ( Exception e ) {
		}


	}

	private static int indexOfChar( int idx, char ch ) {

		// When bitmapFontsEnabled is off, no character is ever found.
		if ( !GameScreen.bitmapFontsEnabled )
			return -1;

		// hladaj index a znaku v tabulke
		for( int i = 0 ; i < charTable[idx].length ; i++ ) {
			if ( ch == charTable[idx][i] ) {
				return i;
			}
		}

		return -1; // znak sa nenasiel

	}

	public final static int charWidth( int index, char ch ) {

		if ( GameScreen.fontKinds[index] == -1 )
			return Font.getDefaultFont().charWidth(ch);
	
		if ( !GameScreen.bitmapFontsEnabled || GameScreen.fontKinds[index] != 0 ) {
			Font font = GameScreen.fonts[ GameScreen.fontStyles[(index<<1)+0] ];
			return font.charWidth(ch);
		}

		int idx = indexOfChar( index, ch );
		if ( idx != -1 ) {
			return glyphs[index][idx].width + glyphSpacing[index];
		}

		// Characters missing from the table advance by half the space width.
		return spaceWidth[index] >> 1;

	}

	public final static int stringWidth( int index, String text ) {

		if ( GameScreen.fontKinds[index] == -1 )
			return Font.getDefaultFont().stringWidth(text);
	
		if ( !GameScreen.bitmapFontsEnabled || GameScreen.fontKinds[index] != 0 ) {
			Font font = GameScreen.fonts[ GameScreen.fontStyles[(index<<1)+0] ];
			return font.stringWidth(text);
		}

		char[] chars = text.toCharArray();
		int sum = 0, idx = 0;

		for( int i = 0 ; i < chars.length ; i++ ) {
			char ch = chars[i];
			if ( ch == ' ' ) {
				sum += spaceWidth[index] >> 1;
			} else {
				idx = indexOfChar( index, ch );
				if ( idx != -1 ) {
					sum += glyphs[index][idx].width + glyphSpacing[index];
				} else {
					sum += spaceWidth[index] >> 1;
				}
			}
		}

		// Drops the spacing added after the last glyph. An empty string therefore gives minus the
		// spacing.
		return sum - glyphSpacing[index];
	}

	public final static int substringWidth( int index, String text, int idx1, int idx2 ) {
		return stringWidth( index, text.substring(idx1,idx2) );

	}

	public final static void drawText( int index, Graphics g, String text, int x, int y, int flags ) {

		if ( GameScreen.fontKinds[index] == -1 )
			return;
	

		if ( !GameScreen.bitmapFontsEnabled || GameScreen.fontKinds[index] != 0 ) {

			int tint = GameScreen.fontStyles[(index<<1)+1];
			if ( tint != -1 ) g.setColor( tint );
			int f = GameScreen.fontStyles[(index<<1)+0];

			Font font = GameScreen.fonts[f];

			if ( ( flags & Graphics.HCENTER ) > 0 ) {
				x -= font.stringWidth(text) >> 1;
			} else if ( ( flags & Graphics.RIGHT ) > 0 ) {
				x -= font.stringWidth(text) - 1;
			}

			if ( ( flags & Graphics.BASELINE ) > 0 ) {
				y -= fontHeight[index];
			} else if ( ( flags & Graphics.BOTTOM ) > 0 ) {
				y -= fontHeight[index] + 2;
			}

			if( ( flags & Graphics.VCENTER ) > 0 ) {
				y -= fontHeight[index] >> 1;
			}

			g.setFont(font);
			g.drawString( text, x, y - GameScreen.fontMetrics[(f<<2)+3], Graphics.TOP | Graphics.LEFT );
			return;
			
		}


		if ( glyphs[index] == null )
			return;

		int len = text.length();
		char[] chars = text.toCharArray();

		int idx = 0;


		// compute position
		if ( ( flags & Graphics.HCENTER ) > 0 ) {
			// Measured upper-case because drawing falls back to upper-case glyphs; so is right
			// alignment below.
			x -= stringWidth( index, text.toUpperCase() ) >> 1;
		} else if ( ( flags & Graphics.RIGHT ) > 0 ) {
			x -= stringWidth( index, text.toUpperCase() ) - 1;
		}
		
		if ( ( flags & (Graphics.BASELINE | Graphics.BOTTOM) ) > 0 ) {
			y -= fontHeight[index] - 1;
		} else if ( ( flags & Graphics.VCENTER ) > 0 ) {
			y -= fontHeight[index] >> 1;
		}
		// compute position

		int clipx = g.getClipX();
		int clipy = g.getClipY();

		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();
		

		for( int i = 0 ; i < len ; i++ ) {
			
			char ch = chars[i];
			if ( ch == ' ' ) {
				// medzera
				x += spaceWidth[index] >> 1;
			} else {
				// pismeno

				idx = indexOfChar( index, ch );

				if ( idx == -1 ) {
					// skus velke pismeno

					ch = Character.toUpperCase(ch);
					// Character 191 is changed back to lower case after the upper-case fallback.
					if ( ch == 191 )
						ch = Character.toLowerCase(ch);
					idx = indexOfChar( index, ch );

				}

				if ( idx == -1 ) {
					// priaznak ze taky znak nie je
					x += spaceWidth[index] >> 1;
					continue;
				}

				Sprite sp = glyphs[index][idx];
				// Clips to one glyph cell so that neighbouring glyphs on the sheet do not bleed
				// through; the caller's clip is restored right after.
				g.clipRect( x, y, sp.width, fontHeight[index] );
				sp.drawAt( g, x, y );
				g.setClip( clipx, clipy, clipw, cliph );

				x += sp.width + glyphSpacing[index];

			}

		}


	}
	
	

}
