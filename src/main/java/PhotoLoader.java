/*
 * Finds JPEG photos on the file system and extracts the Exif thumbnail from a chosen one.
 * listPhotos opens the photo directory and a memory-card directory and lets collectJpegs walk them
 * recursively into URL and name pairs. loadThumbnail reads a whole file into memory and passes a
 * stream over it to parseJpeg, which hands the APP1 segment to parseExif. Results travel back
 * through the static fields thumbOffset, thumbSize and thumbData.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PhotoLoader {

	/**
	 *
	 * nacita obrazky z directory s koncovkou jpg
	 *
	 * @param fc
	 * @param list
	 */
	public final static void collectJpegs( FileConnection fc, Vector list ) {

		try {

			for ( Enumeration en = fc.list(); en.hasMoreElements() ; ) {
				String file = (String) en.nextElement();

				// podadresar - prehladaj rekurzivne
				if ( file.indexOf('/') != -1 || file.indexOf('\\') != -1 ) {

					try {
						// Directory names from FileConnection.list end with a separator, so
						// appending one to this URL opens the subdirectory; a failure there skips
						// only that subdirectory.
						FileConnection fc2 = (FileConnection) Connector.open( fc.getURL() + file, Connector.READ );
						GameController.resetProgress();
						GameController.progress = 10;
						collectJpegs( fc2, list );
						fc2.close();
					} catch ( Exception e ) {
					}

					continue;

				}

				boolean addFile = file.indexOf( ".jpg" ) != -1 || file.indexOf( ".JPG" ) != -1;
				if ( addFile ) {

					// Each photo adds two elements, URL then bare name, so index 2k holds a URL
					// and 2k+1 holds its name.
					list.addElement( fc.getURL() + file );
					list.addElement( file );

				}

			}



		} catch ( Exception e ) {
		}

	}

	public static int thumbOffset; // exif tag
    public static int thumbSize; // exif tag

    public static byte[] thumbData;

	public static final int readInt32(DataInputStream dis) throws Exception {

		int result = dis.readInt();
		// Reads little-endian: bytes 01 02 03 04 arrive from readInt as 0x01020304 and are
		// returned as 0x04030201.
		result = (result & 0xff) << 24
				| ((result >> 8) & 0xff) << 16
				| ((result >> 16) & 0xff) << 8
				| (result >> 24) & 0xff;

		return result;

    }

	public static final int readInt16(DataInputStream dis) throws Exception {

		int result = dis.readShort();
		result = (result & 0xff) << 8
				| (result >> 8) & 0xff;

		return result;

    }

	public static final void parseExif(DataInputStream dis) throws Exception{

		int num_entries, dwOffset;
		Vector visited = new Vector();

		while ( true ) {

			// Get IFD entry count.
			num_entries=readInt16(dis);

			for( int i = 0 ; i < num_entries ; i++ ) {

				int id = readInt16(dis);
				int format = readInt16(dis);

				int components = readInt32(dis);
				int data = readInt32(dis);

				switch( id ) {
				// offset in JPEG of the thumbnail
					case 0x0201: 
						System.out.println( "THUMB OFFSET : " + data );
						thumbOffset = data;
					break;
				// length in bytes of the thumbnail
					case 0x0202:
						System.out.println( "THUMB SIZE: " + data );
						thumbSize = data;
					break;
				}

			}

	        // offset dalsej sekcie v exif
			dwOffset = readInt32(dis);

			// A zero link ends the chain of directories, and a link seen before would loop
			// forever, so either one stops the walk.
			if ( dwOffset == 0 || visited.contains( new Integer( dwOffset ) ) ) {
				break;
			}
			visited.addElement( new Integer( dwOffset ) );

			// Offsets are counted from the mark parseJpeg set at the TIFF header, so a reset
			// followed by a skip lands on the next directory.
			dis.reset(); 
			
			dis.skip( dwOffset );
		}

		// we arrived to Exif list end

		dis.reset();
		if ( thumbOffset < 0 ) {
			throw new EOFException();
		}
		dis.skip( thumbOffset );
		if ( thumbSize < 0 || thumbSize > dis.available() ) {
			throw new EOFException();
		}
		thumbData = new byte[thumbSize];
		dis.readFully( thumbData );



	}

	public static final void parseJpeg( DataInputStream dis ) throws Exception{

		// Cleared per file, so a file without thumbnail tags does not reuse the previous file's.
		thumbOffset = thumbSize = -1;
		thumbData = null;

		// preskoc SOI znacku
		dis.readShort();

		// Each segment starts with 0xFF and a marker byte; any other byte, including -1 at end of
		// stream, ends the walk.
		while( dis.read() == 0xFF ) {
			int sign = dis.read();
			int len = dis.readUnsignedShort();

			switch ( sign ) {
				case 0xE1:
					// preskoc hlavicku Exif

					dis.skip( 6 );

					// Marks the TIFF header so parseExif can reset to it; resetting back this far
					// works because the stream wraps a byte array.
					dis.mark( Integer.MAX_VALUE );

					dis.readShort();
					
					dis.skip( 2 );

					readInt32(dis);

					parseExif( dis );

                break;
				default:
					// The length counts its own two bytes, which were already read.
					dis.skip(len - 2 );
                break;
			}

		}

		dis.close();

	}

	

	public final static byte[] loadThumbnail( String file ) {

		FileConnection fc = null;
		DataInputStream dis = null;

		try {

			fc = (FileConnection) Connector.open( file, Connector.READ );

			byte[] data = new byte[ (int) fc.fileSize() ];
			GameController.resetProgress();
			GameController.showLoading();
			
			Thread.sleep( 20 );

			dis = fc.openDataInputStream();
			dis.readFully( data );
			dis.close();

			dis = new DataInputStream( new ByteArrayInputStream(data) );
			parseJpeg( dis );

			// Null when no thumbnail was read; clearing the static means no bytes stay held after
			// the return.
			byte[] ret = thumbData;
			thumbData = null;

			return ret;

		}catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			// Closes the connection, then the file's stream if reading it failed.
			try {
				fc.close();
				dis.close();
			} catch ( Exception e ) {
			}
		}

		return null;
	}

	public final static String[] listPhotos() {

        String url = null;
		Vector vect = new Vector();
        FileConnection fc = null;

		try {
			
			if ( ( url = System.getProperty( "fileconn.dir.photos" ) ) == null )
				url = "file:///c:/pictures/";
			else
				url += GameScreen.photoSubfolder;

			fc = (FileConnection) Connector.open( url, Connector.READ );
			if ( fc.isDirectory() ) {
				collectJpegs( fc, vect );
			}

			fc.close();

			try {

				// adresar pre SD kartu
				fc = (FileConnection) Connector.open( "file:///e:/DCIM/100MSDCF/", Connector.READ );
				if ( fc.isDirectory() ) {
					collectJpegs( fc, vect );
				}

			} catch ( Exception e ) {
			}

			fc.close();

        } catch( Exception e ) {

			try {
				fc.close();
			} catch ( Exception e2 ) {
			}
			
			e.printStackTrace();
			
			// Null, not an empty array, means the main photo directory could not be opened.
			return null;
        }
		
		String[] list = new String[ vect.size() ];
		for ( int i = 0;i < list.length ;i++ ) {
			list[i] = (String) vect.elementAt(i);
        }
		
		return list;

    }
}
