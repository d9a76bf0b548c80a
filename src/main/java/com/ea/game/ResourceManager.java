/*
 * Central static toolkit for the game: preallocated pools of vectors, rectangles and int arrays,
 * 16.16 fixed-point math, chunk-archive loading with caches for images, animations, frame tables
 * and sprite sheets, record-store persistence, frame timing, key mapping and single-player sound
 * playback. init must run first to fill the pools and sound tables, and ensureArchiveBuffer and
 * ensureScratchBuffer must run before any chunk or image is loaded. openChunk loads an archive
 * file into the shared archiveBuffer and sets chunkDataOffset and chunkSize, which readChunkBytes,
 * loadImage and buildImage then read straight from that buffer. Every loader sees only the chunk
 * opened last.
 */
package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.TextBuffer;

/**
 * Implements PlayerListener so the one instance created in init can be registered on each player
 * and track end-of-media events; all other members are static.
 */
public class ResourceManager implements PlayerListener
{
	/**
	 * LIFO stack of 25 preallocated 16-int arrays: pop hands out the top array and push must
	 * return it. There is no bounds check, so a 26th pop or an extra push throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] popIntArray() { return intStack[--intStackTop]; }
	public static void pushIntArray( int[] array ) { intStack[intStackTop++] = array; }

	
	public static Vector3 newVector() { return newVectorAt( 0, 0, 0 ); }
	
	/**
	 * Pops the top free vector, so init must have filled the pool. vectorPoolTop counts the free
	 * vectors, and a 21st outstanding vector throws ArrayIndexOutOfBoundsException.
	 */
	public static Vector3 newVectorAt( int x, int y, int z )
	{
		Vector3 v = vectorPool[--vectorPoolTop];
		v.set( x, y, z );
		
		try { throw new Exception( "new vector. stack: " + vectorPoolTop );
    	} catch ( Exception e ) {};
		
		return v;
	}
	
	
	/**
	 * Pushes the vector back as the next one handed out. Freeing the same vector twice would let
	 * two callers share it later.
	 */
	public static void freeVector( Vector3 v )
	{
		vectorPool[vectorPoolTop++] = v;
		
		try { throw new Exception( "delete vector. stack: " + vectorPoolTop );
    	} catch ( Exception e ) {};
	}
	
	
	/**
	 * Also records the vector in vectorList so releaseVectors can free it by count, without the
	 * caller keeping a reference.
	 */
	public static Vector3 newVectorSlot() 
	{ 
		vectorList[vectorListTop] = newVectorAt( 0, 0, 0 ); 
		return vectorList[vectorListTop++]; 
	}
	
	
	public static Vector3 newVectorSlotAt( int x, int y, int z )
	{ 
		vectorList[vectorListTop] = newVectorAt( x, y, z ); 
		return vectorList[vectorListTop++]; 
	}
	
	
	/**
	 * Frees the most recently taken slots in reverse order: after three newVectorSlot calls,
	 * releaseVectors(2) frees the second and third and keeps the first.
	 */
	public static void releaseVectors( int count )
	{ 
		for ( int i=0; i<count; i++ ) 
		{
			freeVector( vectorList[--vectorListTop] ); 
		}
	}

	
	/**
	 * Returns a pooled rectangle with whatever values it last held; use obtainRectAt when fresh
	 * coordinates are needed.
	 */
	public static Rect obtainRect()
	{
		return rectPool[--rectPoolTop];
	}
	
	
	public static Rect obtainRectAt( int x, int y, int width, int height )
	{
		Rect rect = rectPool[--rectPoolTop];
		rect.set( x, y, width, height );
		return rect;
	}
	
	
	public static void releaseRect( Rect rect )
	{
		rectPool[rectPoolTop++] = rect;
	}
	
	
	/**
	 * Must run before any pool, timer or sound call: it creates the listener instance, fills both
	 * object pools, sets the time base for elapsedMillis and allocates the sound tables.
	 */
	public static void init()
	{
		instance = new ResourceManager();
		Runtime.getRuntime();
		
		int i;
		
		for ( i=0; i<VECTOR_POOL_MAX_SIZE; i++ )
		{
			vectorPool[i] = new Vector3();
		}
		
		for ( i=0; i<RECT_POOL_MAX_SIZE; i++ )
		{
			rectPool[i] = new Rect();
		}

		startTime = System.currentTimeMillis();
		
		soundData = new byte[SOUND_SLOTS][];
		soundTypes = new int[SOUND_SLOTS];
		soundState = SND_STATE_STOPPED;
		currentSound = RESOURCE_UNDEFINED;
		loopsRemaining = 0;

		// Every entry starts at -1, meaning no mapping.
		keyMap = new int[128];
		for ( i=0; i<128; i++ )
			keyMap[i] = -1;
	}
	
	
	public static final void closeQuietly( InputStream is ) 
	{
		try 
		{
			if ( is != null )
				is.close();
		} catch ( Exception e ) {}
	}
	
	
	public static final void closeQuietly( OutputStream os ) 
	{
		try 
		{
			if ( os != null )
				os.close();
		} catch ( Exception e ) {}
	}
	                            

	/**
	 * Reverses byte order, so 0x11223344 becomes 0x44332211. The final >>> keeps the top byte from
	 * being sign-extended.
	 */
	public static final int decodeInt( int i )
	{
		return 
			((i & 0xff) << 24) |
		    ((i << 8) & 0xff0000) |
		    ((i >> 8) & 0xff00) |
		    (i >>> 24);
	}
	
	
	/**
	 * Swaps the two bytes: 0x1234 becomes 0x3412.
	 */
	public static final short decodeShort( short i )
	{
		return (short) (((i & 0xff) << 8) | ((i >> 8) & 0xff));
	}


	/**
	 * Both bounds are inclusive and min is tested first, so if min > max the result is min.
	 */
	public static final int clamp( int value, int min, int max )
	{
		if ( value <= min )
			return min;
		else if ( value >= max )
			return max;
		else
			return value;
	}

	
	public static final int toInt( int i )
	{
		return floorToInt( i );
	}
	
	
	/**
	 * The arithmetic shift floors rather than truncates: -1.5 (-98304) >> 16 gives -2.
	 */
	public static final int floorToInt( int i )
	{
		if ( i >= 0 )
			return i >> FIXED_POINT_BITS;
		else
			return i >> FIXED_POINT_BITS;     // the arithmetic shift floors negative values too
	}

	
	/**
	 * 3 becomes 196608. Inputs outside about ±32767 overflow.
	 */
	public static final int intToFixed( int i )
	{
		return i << FIXED_POINT_BITS;
	}
	
	
	/**
	 * The product is taken in 64 bits before shifting back: 2.0 (131072) × 1.5 (98304) =
	 * 12884901888, which >> 16 gives 196608 (3.0).
	 */
	public static final int fixedMultiply( int x, int y )
	{
		long n = (long)x * (long)y;
		return (int)(n >> FIXED_POINT_BITS);
	}
	
	
	/**
	 * The dividend is widened and pre-shifted to keep 16 fractional bits: 3.0 / 2.0 = (196608 <<
	 * 16) / 131072 = 98304 (1.5). A zero divisor throws ArithmeticException.
	 */
	public static final int fixedDivide( int n, int d )
	{
		return (int)(((long)n << FIXED_POINT_BITS) / (long)d);
	}
	
	
	/**
	 * Six fixed Newton steps, no convergence test. For n = 4.0 (262144) the start is 163840 (2.5),
	 * and the first step gives (163840 + 104857) >> 1 = 134348, about 2.05.
	 */
	public static final int fixedRoot( int n )
	{
		// Newton's method, starting from (n + 1) / 2
		int x = (n + (1 << FIXED_POINT_BITS)) >> 1;
		
		x = (( x + fixedDivide( n, x )  ) >> 1);
		x = (( x + fixedDivide( n, x ) ) >> 1);  
		x = (( x + fixedDivide( n, x ) ) >> 1);  
		x = (( x + fixedDivide( n, x ) ) >> 1);
		x = (( x + fixedDivide( n, x ) ) >> 1);
		x = (( x + fixedDivide( n, x ) ) >> 1);
	
		return x;
	}
	
	
	/**
	 * 4.0 (262144) gives 16384 (0.25).
	 */
	public static final int fixedReciprocal( int i )
	{
		return fixedDivide( (1<<FIXED_POINT_BITS), i );
	}
	
	
	/**
	 * x is in fixed-point radians. Example: -PI/2 wraps to 308831, which is at least
	 * THREE_PI_OVER_2, so x becomes 102944 with sign -1, giving -sin(PI/2).
	 */
	public static final int fixedSin( int x )
	{
		int sign = 1;
		
		// wrap x so it's in the range 0... 2PI
		while ( x < 0 )
			x += PI_2;
		while ( x >= PI_2 )
			x -= PI_2;
		// fold x into the range 0... PI/2
		if ( x >= PI_OVER_2 && x < PI )
			x = PI - x;
		// On [PI, 3PI/2), sin(x) = -sin(x - PI).
		if ( x >= PI && x < THREE_PI_OVER_2 ) {
			x -= PI;
			sign = -1;
		}
		// On [3PI/2, 2PI), sin(x) = -sin(2PI - x).
		if ( x >= THREE_PI_OVER_2 ) {
			x = PI_2 - x;
			sign = -1;
		}
	
		// for x values from 0 to PI/2, sin(x) ~= x - x^3/3! + x^5/5! - x^7/7!
		int x2 = fixedMultiply( x, x ); // x^2
		// Evaluates the series in Horner form on x², multiplying by x at the end.
		int sx;
		sx = fixedMultiply( -13, x2 );  // -1/5040
		sx = sx + 546;                  // 1/120
		sx = fixedMultiply( sx, x2 );
		sx = sx - 10923;                // 1/6
		sx = fixedMultiply( sx, x2 );
		sx = sx + (1<<FIXED_POINT_BITS);
		
		return sign * fixedMultiply( sx, x );
	}
	
	
	public static final int fixedCos( int x )
	{
		return fixedSin( x + PI_OVER_2 );
	}
	
	/**
	 * Appends the floored integer part, then, if any fraction bits are set, the separator and the
	 * fraction scaled to decimalPlaces digits. 1.5 (98304) with 2 places gives 1, the separator,
	 * then (32768 × 100) >> 16 = 50.
	 */
	public static TextBuffer formatNumber( int fixed, int decimalPlaces, TextBuffer separator, TextBuffer workspace )
	{
		workspace.append( floorToInt( fixed ) );
		
		// A whole number such as 2.0 appends no separator at all.
		if ((fixed & 0xffff) > 0) 
		{ 
			workspace.append( separator );
			
			int remainder = fixed & 0xffff;
			int places = decimalPlaces;
			int scaleMultiplier;
			
			if ( places == 0 )
				scaleMultiplier = 1;
			else 
			{
				scaleMultiplier = 1;
				for ( int i=0; i<places; i++ )
					scaleMultiplier *= 10;
			}
			
			workspace.append( (remainder * scaleMultiplier) >> FIXED_POINT_BITS );
		}
		
		return workspace;
	}
	
	
	/**
	 * Each term is a fixed-point product: (1,0,0)·(2,0,0) gives 131072 (2.0).
	 */
	public static int dotProduct( Vector3 v0, Vector3 v1 )
	{
		return 
			fixedMultiply( v0.x, v1.x ) + 
			fixedMultiply( v0.y, v1.y ) +
			fixedMultiply( v0.z, v1.z );
	}
	
	/**
	 * Milliseconds since init, narrowed to int.
	 */
	public static int elapsedMillis()
	{
		return (int)(System.currentTimeMillis() - startTime);
	}


	/**
	 * Negative draws are negated before the modulo: r = -7 with range 5 gives 2. range must not be
	 * zero.
	 */
	public static int nextRandom( int range )
	{
		int r = random.nextInt();
		if ( r < 0 )
			return ((-r) % range);
		else
			return r % range;
	}
	

	public static void seedRandom( int seed )
	{
		random.setSeed( seed );
	}
	

	public static void gcTwice()
	{
		System.gc();
		System.gc();
	}

	
	public static void freeResources() {		
		System.gc();
	}
	
	
	/**
	 * Drops every cached image, animation, frame table and sprite sheet by replacing the tables;
	 * later loads read the archive again.
	 */
	public static void clearCache()
	{
		animationCache = null;
		frameTableCache = null;
		frameSetCache = null;
		imageCache = null;
		
		System.gc();
		System.gc();
		System.gc();
		
		System.gc();
		
		animationCache = new Hashtable();
		frameTableCache = new Hashtable();
		frameSetCache = new Hashtable();
		imageCache = new Hashtable();
	}
	
	
	public static SpriteSheet getFrameSet( int imageChunk, int paletteChunk, int framesChunk, boolean cache )
	{
		return createFrameSet( imageChunk, paletteChunk, framesChunk, cache );
	}
	
	
	/**
	 * Always loads the sheet image first, so a cache hit on the frame data still goes through
	 * loadImage. Returns null when the image is missing, framesChunk is negative or readFrames
	 * fails.
	 */
	private static SpriteSheet createFrameSet( int imageChunk, int paletteChunk, int framesChunk, boolean cache )
	{
		Integer hash = null;
		SpriteSheet frameSet = null;
		Image spriteMap = loadImage( imageChunk, paletteChunk, cache );
		if ( spriteMap == null )
			return null;
		
		if ( cache )
		{
			// The key combines palette and frame chunks: palette 3 with frames 515 gives (3 << 16)
			// | 515 = 197123.
			hash = new Integer( (paletteChunk << 16) | framesChunk );
			frameSet = (SpriteSheet)frameSetCache.get( hash );
		}
		
		if ( frameSet == null && spriteMap != null )
		{
			if ( framesChunk < 0 ) 
				return null;
			
			DataInputStream  dis = openChunk( framesChunk );
			
			if ( dis != null ) 
			{
				try 
				{
					frameSet = new SpriteSheet();
					
					if ( !frameSet.readFrames( dis ) )
			    		return null;
					
					frameSet.image = spriteMap;
					
					if ( cache )
						frameSetCache.put( hash, frameSet );
				} 
				finally 
				{
					closeQuietly( dis );
				}
				
				return frameSet;
			}
		}
		
		return frameSet;
	}
	
	
	/**
	 * Caches by chunk index whatever the second flag is. When no stream comes back, an unloaded
	 * Animation is returned without being cached.
	 */
	public static Animation getAnimation( int chunkIndex, boolean tracked )
	{		
		if ( chunkIndex < 0 ) 
			return null;
		
		Animation animation = null;
		DataInputStream dis = null;
		
		Integer hashKey = new Integer( chunkIndex );
		animation = (Animation)animationCache.get( hashKey );
		
		if ( animation == null ) 
		{
			animation = new Animation();
			dis = openChunk( chunkIndex );
			
			try 
			{
				if ( dis != null ) 
				{
					animation.load( dis );
					animationCache.put( hashKey, animation );
					return animation;
				}
			} 
			finally 
			{
				closeQuietly( dis );
			}
		}
		
		return animation;
	}
	
	
	/**
	 * With cache false it reads and parses the chunk on every call. A failed load returns null and
	 * caches nothing.
	 */
	public static FrameTable getFrameTable( int chunkIndex, boolean cache) 
	{		
		if ( chunkIndex < 0 ) 
			return null;
		
		Integer hashKey = null;
		FrameTable frameTable = null;
		
		if ( cache ) 
		{
			hashKey = new Integer( chunkIndex );
			frameTable = (FrameTable)frameTableCache.get( hashKey );
		}
		
		if ( frameTable == null) 
		{
			DataInputStream dis = openChunk( chunkIndex );
			
			try 
			{
				if ( dis == null)
					return null;
				
				frameTable = new FrameTable();
				
				if ( !frameTable.load( dis ) )
					return null;
				
				if ( cache) 
					frameTableCache.put( hashKey, frameTable );
		    } 
			finally 
			{
				closeQuietly( dis );
		    }
			
		    return frameTable;
		}
		
		return frameTable;
	}
	
	
	/**
	 * Must run before the first openChunk. Reallocating resets loadedFile so the next openChunk
	 * reads its file into the new buffer.
	 */
	public static void ensureArchiveBuffer( int length )
	{
		if ( archiveBuffer == null || ARCHIVE_BUFFER_LENGTH != archiveBuffer.length )
		{
			archiveBuffer = new byte[ARCHIVE_BUFFER_LENGTH];
			loadedFile = -1;
		}
	}
	
	
	/**
	 * Must run before buildImage, which assembles each PNG in this buffer.
	 */
	public static void ensureScratchBuffer( int length )
	{
		if ( scratchBuffer == null || SCRATCH_BUFFER_LENGTH != scratchBuffer.length) 
		{
			scratchBuffer = new byte[SCRATCH_BUFFER_LENGTH];
		}
	}
	
	
	/**
	 * Loads the archive file holding the chunk into the archive buffer (if not already loaded)
	 * and returns a stream positioned at the chunk's data. Sets chunkDataOffset and chunkSize.
	 */
	public static DataInputStream openChunk( int chunkIndex ) 
	{
		try
		{
			InputStream is = null;
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;

			// The high bits pick the archive file and the low 8 bits the table entry: chunk 515 is
			// entry 3 of file 2.
			int file = chunkIndex >> 8;
			try 
			{
				// Only one archive file is held at a time, so opening a chunk from another file
				// overwrites the data behind every earlier stream and offset.
				if ( file != loadedFile ) 
				{
					String filename = "/" + file + ".v";
					try 
					{
						is = filename.getClass().getResourceAsStream( filename );
						// a stream may return fewer bytes than asked for: read until the buffer is full or the file ends
						for ( int n = 0, r; n < archiveBuffer.length && (r = is.read( archiveBuffer, n, archiveBuffer.length - n )) > 0; n += r );
					} 
					finally 
					{
						closeQuietly( is );
					}
					
					loadedFile = file;
				}
				
				// The stream starts at byte 0 because table offsets count from the start of the
				// file.
				bais = new ByteArrayInputStream( archiveBuffer );
				dis = new DataInputStream( bais );
				
				// 24 byte archive header
				dis.readInt();
				dis.readInt();
				dis.readInt();
				dis.readInt();
				dis.readInt();
				dis.readInt();
				
				// 16 bytes per table entry
				int toSkip = (chunkIndex & 0xff) * ( 16 );
				// Entry 3 skips 3 × 16 = 48 bytes past the 24-byte header.
				if (toSkip > 0) 
				{
					dis.skipBytes( toSkip );
				}
				
				// chunkDataOffset is absolute within archiveBuffer, which lets callers slice the
				// buffer directly.
				chunkDataOffset =   dis.readInt();
				chunkSize =  dis.readInt();
				dis.readInt();
				dis.readInt();
				
				// After the entry the stream sits at 24 + 16 × (entry + 1); this skip moves it to
				// the data. For entry 3 at offset 200, that is 200 - 88 = 112 bytes.
				toSkip = ( chunkDataOffset - 24 - 16*((chunkIndex & 0xff) + 1) );
				if ( toSkip > 0)
					dis.skipBytes( toSkip );
			} 
			finally 
			{
				// Closing a ByteArrayInputStream has no effect, so the returned stream can still
				// be read.
				closeQuietly( bais );
			}
			
			return dis;
		}
		catch ( Throwable t )
		{
			// Passes any failure on unchanged, checked exceptions included, without declaring
			// them.
			throw rethrow( t );
		}
	}	
	
	
	/**
	 * Copies exactly chunkSize bytes. One read on the in-memory stream fills the array unless the
	 * buffer ends first.
	 */
	public static byte[] readChunkBytes( int chunkIndex )
	{
		try
		{
			DataInputStream dis = null;
			byte[] bytes = null;
			
			try 
			{
				dis = openChunk( chunkIndex );
				bytes = new byte[ chunkSize ];
				dis.read( bytes );
			} 
			finally 
			{
				closeQuietly( dis );
			}
			
			return bytes;
		}
		catch ( Throwable t )
		{
			throw rethrow( t );
		}
	}
	
	
	/**
	 * This chunk holds a complete image file, decoded straight from the archive buffer; its cache
	 * key is the bare chunk index.
	 */
	public static Image loadImage( int chunkIndex, boolean cache ) 
	{
		System.gc();
		System.gc();
		
		Integer hash = null;
		Image image = null;
		
		if ( cache )
		{
			hash = new Integer( chunkIndex );
			image = (Image)imageCache.get( hash );
		}
		
		if ( image == null )
		{
			// Called only to set chunkDataOffset and chunkSize for the slice below.
			openChunk( chunkIndex );
			
			if ( (image = Image.createImage( archiveBuffer, chunkDataOffset, chunkSize )) != null && cache )
				imageCache.put( hash, image );
		}
		
		return image;
	}
	
	
	public static Image getFrameImage( int imageChunk, int paletteChunk, boolean cache ) 
	{
		return loadImage( imageChunk, paletteChunk, cache );
	}
	
	
	/**
	 * Cache key example: palette 3 with image 515 gives (3 << 16) | 515 = 197123.
	 */
	private static Image loadImage( int imageChunk, int paletteChunk, boolean cache ) 
	{
		System.gc();
		System.gc();
		
		Image image = null;
		
		Integer hash = new Integer( (paletteChunk << 16) | imageChunk );
		
		if ( cache ) {
			image = (Image)imageCache.get( hash );
		}
		
		if ( image == null ) {
			
			try {
				image = buildImage( imageChunk, paletteChunk );
			} finally {
				closeQuietly( (InputStream) null );
				closeQuietly( (InputStream) null );
				closeQuietly( (InputStream) null );
			}
			
			if ( image != null && cache ) 
				imageCache.put( hash, image );
		}
		
		return image;
	}
	
	/**
	 * Rebuilds a PNG from the image chunk in the scratch buffer. If a palette chunk is given,
	 * its data is inserted after the header and the frame's own PLTE chunk is skipped.
	 */
	private static final Image buildImage( int imageChunk, int paletteChunk ) {
		int paletteLength = 0;
		// The palette is copied out first because opening the image chunk may load another file
		// over archiveBuffer. paletteBuffer holds 1024 bytes.
		if (paletteChunk > -1) {
			openChunk( paletteChunk );
			System.arraycopy( archiveBuffer, chunkDataOffset, paletteBuffer, 0, chunkSize );
			paletteLength = chunkSize;
		}
		
		openChunk( imageChunk );
		// PNG signature and IHDR chunk
		System.arraycopy( archiveBuffer, chunkDataOffset, scratchBuffer, 0, 33 );
		int archiveOffset = chunkDataOffset + 33;
		int scratchBufferOffset = 33;
		
		if (paletteChunk > -1) {
			System.arraycopy( paletteBuffer, 0, scratchBuffer, 33, paletteLength );
			scratchBufferOffset = paletteLength + 33;
		}

		 // Walks the remaining records as length, type, data and CRC, each integer big-endian.
		 while ( archiveOffset < chunkDataOffset + chunkSize ) {
			int len = readIntBE( archiveBuffer, archiveOffset );
			archiveOffset += 4;
			
			int chunkID = readIntBE( archiveBuffer, archiveOffset );
			archiveOffset += 4;
		
			if ( chunkID == 1347179589 /* PLTE as an int */ && paletteChunk > -1) {
			 	archiveOffset += len + 4; // data + CRC
			 	continue;
			}
			
			// Copies the record unchanged, CRC included, so the rebuilt file keeps valid
			// checksums.
			scratchBufferOffset = writeIntBE( len, scratchBuffer, scratchBufferOffset );
			scratchBufferOffset = writeIntBE( chunkID, scratchBuffer, scratchBufferOffset );
			
			if ( len > 0 ) {
				System.arraycopy( archiveBuffer, archiveOffset, scratchBuffer, scratchBufferOffset, len );
				archiveOffset += len;
				scratchBufferOffset += len;
			}
			
			int readCRC = readIntBE(archiveBuffer, archiveOffset);
			scratchBufferOffset = writeIntBE( readCRC, scratchBuffer, scratchBufferOffset );
			archiveOffset += 4;
			
			// Nothing after IEND is copied.
			if ( chunkID == 1229278788 /* IEND as an int */) {
				break;
			}
		}
		return Image.createImage(scratchBuffer, 0, scratchBufferOffset);
	}
	
	
	/**
	 * Big-endian: bytes 00 00 01 02 give 258.
	 */
	private static int readIntBE( byte[] arr, int offset ) {
		int value = 0;
	
		for ( int i=0; i<4; i++ ) {
			value |= arr[offset + i] & 0xff;
			if ( i < 3 ) value <<= 8;
		}
	
		return value;
	}
	
	
	/**
	 * Shifting left by i bytes and then right by 24 brings byte i, counted from the top, into the
	 * low 8 bits: 0x12345678 is written as 12 34 56 78.
	 */
	private static int writeIntBE( int value, byte[] arr, int offset ) {
		for ( int i=0; i<4; i++ ) {
			arr[offset + i] = (byte)(value << (i * 8) >> 24);
		}
	
		return offset + 4; // New offset
	}
	
	/**
	 * Reads record 1 of the given record store.
	 * @return the record data, or null if the store could not be read
	 */
	public static byte[] readRecord( String storeName, int record ) {
		// Any RecordStoreException, a missing store included, leaves the result null.
		RecordStore rs = null;
		byte[] bytes = null;
		
		try {
			rs = RecordStore.openRecordStore( storeName, false );
	
			bytes = rs.getRecord( 1 ); 
		} catch ( RecordStoreException r) { } 
		finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch ( RecordStoreException _r ) {}
			
		}
		return bytes;
	}


	/**
	 * Writes the data as record 1 of the given record store, creating it if needed.
	 * @return the id of the written record, or -1 on failure
	 */
	public static int writeRecord( String storeName, int recordId, byte[] data ) {
		
		int ret_val = -1;
		RecordStore rs = null;
		try {
			boolean create = true;
			rs = RecordStore.openRecordStore( storeName, create );
			try {
				// On a newly created store record 1 does not exist yet, so setRecord throws and
				// addRecord creates it, returning the new record's id.
				rs.setRecord(1, data, 0, data.length); 
				ret_val = 1;
			}  catch (InvalidRecordIDException idre) { 
				ret_val = rs.addRecord(data, 0, data.length); 
			}      
		} catch (RecordStoreException r)  {
		} 
		finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch ( RecordStoreException _r ) {}		
		}

		return ret_val;
	}
	
	
	/**
	 * Returns whether the record store exists.
	 * @param storeName filename
	 */
	public static boolean recordExists( String storeName ) {
		// print out all record stores
		String records[] = RecordStore.listRecordStores();
		// Prints every existing store name to standard output.
		for ( int i=0; records != null && i<records.length; i++) {
			System.out.println( "Record[" + i + "] = " + records[i] );
		}
		
		boolean exists = false;
		RecordStore rs = null;
		try {
			{
				// Opening without create throws when the store is absent, which leaves exists
				// false.
				rs = RecordStore.openRecordStore( storeName, false );
				exists = true;
			}
		} catch (RecordStoreException _r ) { }
		finally {
			try {
				if ( rs != null ) rs.closeRecordStore();
			} catch ( RecordStoreException _r ) { }
		}
		
		return exists;
	}
	
	/**
	 * Failures, a missing store included, are ignored.
	 */
	public static void deleteRecord( String storeName ) { 
		try {
			RecordStore.deleteRecordStore( storeName );
		} catch ( RecordStoreException rse ) { }
	}
	
	public static int getAnimTime() {
		return totalTime;
	}
	
	/**
	 * Adds the time since the last call to totalTime, capped at 200 ms, so a 500 ms stall adds
	 * only 200. A zero or negative delta adds nothing and leaves lastTime unchanged.
	 */
	public static void updateFrameTime() {
		int currentTime = elapsedMillis();
		int delta = currentTime - lastTime;
		
		frameDelta = 0;
		if ( delta > 0 ) {
			frameDelta = delta;
			lastTime = currentTime;
		}
		
		if ( frameDelta > 200 ) 
			frameDelta = 200;
		
		totalTime = totalTime + frameDelta;
	}	
	
	/**
	 * Returns the mapped key in the upper 16 bits and the input mask index in the lower 16 bits.
	 */
	static int mapKey(int keyCode) {
		int key = 0;
		int index = 0;
		
		try 
		{
			// getGameAction throws IllegalArgumentException for an invalid key code; the catch
			// keeps key and index at 0.
			int gameAction = GameCanvas.canvas.getGameAction(keyCode);
			switch ( gameAction ) 
			{
				case Canvas.UP:
					key = 15;
					index = 2;
					break;
				case Canvas.LEFT:
					key = 13;
					index = 4;
					break;
				case Canvas.RIGHT:
					key = 14;
					index = 5;
					break;
				case Canvas.DOWN:
					key = 16;
					index = 3;
					break;
				case Canvas.FIRE:
					key = 30;
					index = 1;
					break;
			}
		} 
		catch( IllegalArgumentException x ) 
		{
		}
		
		// number and soft keys override the game action
		switch (keyCode) {
			case Canvas.KEY_POUND:
				key = 12;
				index = 11;
				break;
			case Canvas.KEY_STAR:
				key = 11;
				index = 10;
				break;
			case Canvas.KEY_NUM0:
				key = 1;
				index = 12;
				break;
			case Canvas.KEY_NUM1:
				key = 2;
				index = 6;
				break;
			case Canvas.KEY_NUM2:
				key = 3;
				index = 2;
				break;
			case Canvas.KEY_NUM3:
				key = 4;
				index = 7;
				break;
			case Canvas.KEY_NUM4:
				key = 5;
				index = 4;
				break;
			case Canvas.KEY_NUM5:
				key = 6;
				index = 1;
				break;
			case Canvas.KEY_NUM6:
				key = 7;
				index = 5;
				break;
			case Canvas.KEY_NUM7:
				key = 8;
				index = 8;
				break;
			case Canvas.KEY_NUM8:
				key = 9;
				index = 3;
				break;
			case Canvas.KEY_NUM9:
				key = 10;
				index = 9;
				break;
			default:
				// Other key codes keep the game-action result, or 0 if there was none.
				if ( keyCode == -21 || keyCode == -6 ) {
					key = 17;
					index = 15;
				} else if ( keyCode == -22 || keyCode == -7 ) {
					key = 18;
					index = 16;
				} else if ( keyCode == -8 ) {
					key = 21;
					index = 13;
				} else if ( keyCode == -20 ) {
					key = 20;
					index = 14;
				}
				break;
		}
	
		// Packs the result: KEY_NUM5 gives (6 << 16) | 1 = 393217.
		key = (key << 16) | index;
	
		return key;
	}
	
	/**
	 * Clears the bit, then sets it if asked: 0b1010 with bit 1 and false gives 0b1000.
	 */
	public static int setBit( int value, int bit, boolean state ) {
		value = (value &~(1 << bit) );
		value = value | (state ? (1 << bit) : 0);
		return value;
	}
	
	public static short setShortBit( short value, int bit, boolean state) {
		value = (short)(value &~(1 << bit) );
		value = (short)(value | (state ? (1 << bit) : 0));
		return value;
	}
	
	public static boolean testBit( int value, int bit) {
		return ( (value & (1 << bit )) != 0 );
	}
	public static boolean testShortBit( short value, int bit) {
		return ( (value & (1 << bit )) != 0 );
	}
	
	/**
	 * Each pass cuts the string to length - 3 and appends "...", so the width drops one character
	 * per pass: "ABCDEFG" becomes "ABCD..." and then "ABC...". Once length is under 3 the loop
	 * only counts down to 0.
	 */
	public static void truncateText( TextBuffer text, int maxWidth, TextLayer layer ) {
		int length = text.length();
		while ( layer.measureText( text ) > maxWidth && length > 0) 
		{
			if ( length >= 3 )
			{
				text.setLength( length - 3 );
				text.append( "..." );
			}
			length--;
		}
	}
	
	public static boolean isSoundEnabled() {
		return soundEnabled;
	}
	/**
	 * Each end of media uses up one pending repeat. With loopsRemaining 2 the events go 2→1, 1→0,
	 * then stopped. A count of -1 never reaches 0, so the state stays playing.
	 */
	public void playerUpdate( Player player, String event, Object eventData ) {
		if (event == PlayerListener.END_OF_MEDIA) {
			if (loopsRemaining == 0)
				soundState = SND_STATE_STOPPED;
			else if (loopsRemaining > 0)
				loopsRemaining--;
		}
	}
	public static boolean isPlaying( int soundResourceID ) {
		if ((soundState == SND_STATE_PLAYING)
			&& (soundResourceID == currentSound) ) 
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	/**
	 * Loads only into an empty slot with an index in range. A filled slot stays as it is until
	 * releaseSounds clears it. Type 0 selects the first mimeTypes entry.
	 */
	public static boolean loadSound( int chunk, int id, int fileExtension) {
		if (id >= 0 && id < SOUND_SLOTS && soundData[id] == null ) {
			try {
				// readChunkBytes may throw an undeclared IOException
				if ( false )
					throw (IOException) null;
				soundData[id] = readChunkBytes( chunk );
				soundTypes[id] = 0;
				return true;
			} catch (IOException ioe) {
				return false;
			}
		}
		return false;
	}
	
	
	public static void playSound( int sound_id, int loop_count ) {
		// Sound stays off until setSoundEnabled(true), since soundEnabled starts false.
		if ( !soundEnabled || sound_id == RESOURCE_UNDEFINED )	return;
		
		if ( (soundData[sound_id] == null) ) 
			return;
		
		// A different sound replaces the player; the same sound takes the else branch and is
		// rewound and restarted.
		if ( currentSound != sound_id )
		{
			currentSound = RESOURCE_UNDEFINED;
			soundState = SND_STATE_STOPPED;

			if ( ((sound_id != currentSound) ) && soundState == SND_STATE_STOPPED ) {
				try {
					// Only one player exists, so the old one is closed before a new one is built.
					if ( player != null ) { 
						player.close();
						player = null; 
					}
				} 
				catch ( Exception e ) {}
				
				ByteArrayInputStream stream = null;
				
				try {
					stream = new ByteArrayInputStream( soundData[sound_id] );
					
					player = Manager.createPlayer( stream, mimeTypes[soundTypes[sound_id] ] );
					
					// Needs the instance made by init to receive end-of-media events.
					player.addPlayerListener( instance );
					
					// Realizing first lets the volume control be fetched before playback.
					player.realize();
					
					VolumeControl vc = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl" );
					if (vc != null)
						vc.setLevel( 100 );
					
					currentSound = sound_id;
				} 
				catch ( Exception e ) 
				{
					currentSound = RESOURCE_UNDEFINED;
					soundState = SND_STATE_STOPPED;
					
					if (player != null) {
						player.close(); 
						player = null;
					}
				} 
				finally 
				{
					closeQuietly( stream );
				}
			}
		}
		else
		{
			try 
			{
				player.stop();
			} 
			catch ( Exception e) {}

			
			try
			{
				// If rewinding to 0 fails, it tries 1 microsecond instead.
				player.setMediaTime( 0 );
			} catch ( Exception e ) {
				try 
				{
					player.setMediaTime( 1 );
				} 
				catch ( Exception _e ) {}
			}
		}
		
		try 
		{
			// loopsRemaining keeps the repeat count, while the player gets the total play count: 0
			// plays once and 2 plays three times. -1 is passed through unchanged.
			loopsRemaining = loop_count;
			
			if ( loop_count != -1)
			{
				loop_count++;
			}
			
			player.setLoopCount( loop_count );
			
			player.start();
			soundState = SND_STATE_PLAYING;
		} catch (Exception e) {
			currentSound = RESOURCE_UNDEFINED;
			soundState = SND_STATE_STOPPED;
			
			if (player != null) {
				player.close(); 
				player = null;
			}
		}
	}
	

	public static void stopAllSound() {
		stopPlayer();
	}
	
	public static void stopSoundIfCurrent( int soundId )
	{
		if ( currentSound == soundId )
			stopPlayer();
	}
	
	/**
	 * Stops without closing, so the player stays ready. The state is cleared only if a player
	 * exists and stop succeeds.
	 */
	public static void stopPlayer()
	{
		try {
			if (player != null) {
				player.stop();
				currentSound = RESOURCE_UNDEFINED;
				soundState = SND_STATE_STOPPED;

			}
		} catch (Exception e) {}
	}
	
	/**
	 * Closes the player and empties every sound slot, so loadSound can fill them again.
	 */
	public static void releaseSounds() {
		try {
			if (player != null) {
				player.close();
			}
		} catch (Exception e) {
			
		} finally {
			currentSound = RESOURCE_UNDEFINED;
			soundState = SND_STATE_STOPPED;
			player = null;
		} 
		
		for (int i=0; i < SOUND_SLOTS; i++) {
			soundData[i] = null;
		}
	}
	
	public static void setSoundEnabled( boolean enabled ) {
		if (!enabled)
			stopPlayer();
		soundEnabled = enabled;
	}
	
	public static boolean isSoundActive() { 
		return soundEnabled; 
	}
	
	/**
	 * Returns a chunk index: teams 0–14 map to file 9 entries 0–14, teams 15–29 to file 10 entries
	 * 0–14, and teams from 30 to file 10 entries 15 and on. Team 16 gives 2561.
	 */
	public static int getTeamImageId(int team) {
		int result;
		if ( team < 15 )
			result = team + 2304;
		else if (team < 30 )
			result = 2560 + (team - 15);
		else
			result = 2575 + (team - 30);
		return result;
	}
	
	/**
	 * Each character minus '0' is used as a frame index, and x moves on by that frame's width. For
	 * "42", frame 4 is drawn, then frame 2 beside it.
	 */
	public static void drawNumber( ClipPainter painter, SpriteSheet font, TextBuffer text, 						
										int targetX, int targetY )
	{
		if ( text == null )
			return;
		
		int length = text.length();
		for (int i =0; i < length; i++ ){
			int digit = text.charAt( i ) - '0';
			
			font.draw( painter, digit, targetX, targetY );
	        targetX += font.frameWidth( digit );
		}
	}
	
	/**
	 * Copies at most maxLength characters. When text is cut and append_dot is set, the last kept
	 * character becomes '.': "Hello" with 3 gives "He.".
	 */
	public static void copyText( TextBuffer src,
										TextBuffer dest, int maxLength, boolean append_dot )  
	{
	    dest.setLength( 0);
	    
	    dest.setLength( src.length() > maxLength ? maxLength : src.length() );
	    
	    
		for (int i = 0; i < dest.length() && i < maxLength  ; i++) {
			dest.setCharAt(i, src.charAt(i));
		}
		
		if (src.length() > maxLength && append_dot )  {
			dest.setCharAt( maxLength - 1,  '.' );
		}
	}
	
	/**
	 * Values under 10 get a leading zero: 7 gives "07".
	 */
	public static void appendPadded( int value, TextBuffer buffer ) {
        if ( value < 10 )
            buffer.append( "0" );
        buffer.append( value );
    }
	
	/**
	 * T is inferred as an unchecked type at the call site, so checked exceptions pass through
	 * undeclared. The RuntimeException return type lets callers write throw rethrow(t).
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

	private static final int VECTOR_POOL_MAX_SIZE = 20;
	private static final int RECT_POOL_MAX_SIZE = 10;
	private static final int INT_STACK_MAX_SIZE = 25;
	
	/**
	 * Fixed-point values carry 16 fraction bits, so 1.0 is 65536.
	 */
	private static final int FIXED_POINT_BITS = 16;
	/**
	 * The angle constants are in the same 16.16 format and serve as wrap and fold limits in
	 * fixedSin.
	 */
	private static final int PI_OVER_2 = 102944;
	private static final int PI = 205887;
	private static final int THREE_PI_OVER_2 = 308831;
	private static final int PI_2 = 411775;
	
	/**
	 * openChunk reads at most this many bytes of an archive file.
	 */
	private static final int ARCHIVE_BUFFER_LENGTH = 15700;
	private static final int SCRATCH_BUFFER_LENGTH = 10240;
	
	private static final int SOUND_SLOTS = 52;
	private static final int SND_STATE_STOPPED = 0;
	private static final int SND_STATE_PLAYING = 1;
	private static final int RESOURCE_UNDEFINED = -1;
	
	private static ResourceManager instance = null;
	
	private static Vector3 [] vectorPool = new Vector3[VECTOR_POOL_MAX_SIZE];
	/**
	 * Records the vectors taken through newVectorSlot, in order, for releaseVectors.
	 */
	private static Vector3 [] vectorList = new Vector3[VECTOR_POOL_MAX_SIZE];
	private static Rect [] rectPool = new Rect[RECT_POOL_MAX_SIZE];
	private static int[][] intStack = new int[INT_STACK_MAX_SIZE][16];
	
	/**
	 * Both pool tops start full, so taking an item decrements them; the list top starts empty.
	 */
	private static int vectorPoolTop = VECTOR_POOL_MAX_SIZE;
	private static int vectorListTop = 0;
	private static int rectPoolTop = RECT_POOL_MAX_SIZE;
	private static int intStackTop = INT_STACK_MAX_SIZE;
	
	private static long startTime;
	private static Random random = new Random( System.currentTimeMillis() );
	
	private static Hashtable imageCache = new Hashtable();
	private static Hashtable animationCache = new Hashtable();
	private static Hashtable frameTableCache = new Hashtable();
	private static Hashtable frameSetCache = new Hashtable();
	
	// Buffers to hold content data for reading
	private static byte[] archiveBuffer = null;
	private static byte[] scratchBuffer = null;
	/**
	 * Set by every openChunk; valid only until the next one.
	 */
	private static int chunkDataOffset = 0;
	private static byte paletteBuffer[] = new byte[1024];
	/**
	 * -1 means no archive file is in archiveBuffer.
	 */
	private static int loadedFile = -1;
	private static int chunkSize = 0;
	
	private static int totalTime = 0; // total time elapsed from beginning of game
	private static int frameDelta = 0; // time between frames
	private static int lastTime;
	
	static int[] keyMap = new int[128];
	
	/**
	 * Indexed by soundTypes when a player is created.
	 */
	private static final String[] mimeTypes = { 
	    "audio/midi", 
	    "audio/x-wav", 
	    "audio/mpeg",
	    "audio/vnd.qcelp",
	    "audio/amr",
	    "",
	    "",
	};
	private static boolean soundEnabled;
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static Player player;
	/**
	 * SND_STATE_PLAYING only between a successful start and a stop or the last end of media.
	 */
	static private int soundState;
	static private int currentSound;	
	static private int loopsRemaining;
	
	
	// Loads the logos of the given teams into the image cache.
	public static void preloadImages( int[] teams )
	{
		// Each team's image is loaded by chunk index into the image cache.
		if ( teams == null )
			return;
		
		for ( int i = 0; i < teams.length; i++ )
			loadImage( getTeamImageId( teams[i] ), true );
	}
}
