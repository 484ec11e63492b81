/*
 * Loads a sprite sheet from a text file of named rectangles and a matching image, then draws
 * single rectangles from it. The constructor reads each line as name;X;Y;W;H into the static
 * frames table, clearing earlier entries first. It then builds four sprites over the same image:
 * untransformed, rotated 270 degrees, rotated 90 degrees and mirrored. findFrame turns a name into
 * a Frame, and draw paints one Frame by clipping to its size and shifting the matching sprite. All
 * state is static, so one sheet is loaded at a time, and the constructor must run before draw or
 * findFrame.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FrameSheet
{
  public static Hashtable frames = new Hashtable();
  public static int width;
  public static int height;

  private static final char SEPARATOR = ';';
  public static Graphics graphics;

  public static Sprite plainSprite;
  public static Sprite upSprite;
  public static Sprite downSprite;
  public static Sprite mirrorSprite;

  public FrameSheet(String text) throws IOException
  {
    frames.clear();
    // draw keeps painting to the context captured here, not to whatever GameCanvas holds later.
    graphics = GameCanvas.currentGraphics;

    int[] rect;

    String line;
    String[] fields;

    DataInputStream in = new DataInputStream( GameLib.openResource( text + ".txt" ) );
    if ( in != null )
    {
      try
      {
        // A line with fewer than five fields or a non-numeric field throws out of the loop; the
        // finally block still closes the stream.
        while ( (line = TextIO.readLine( in, false )) != null )
        {
          fields = TextIO.split( line, SEPARATOR );

          rect = new int[4];
          rect[0] = Integer.parseInt( fields[1] ); // X
          rect[1] = Integer.parseInt( fields[2] ); // Y
          rect[2] = Integer.parseInt( fields[3] ); // W
          rect[3] = Integer.parseInt( fields[4] ); // H
          frames.put( fields[0], rect );
        }
      }
      catch ( EOFException e )
      {
        // koniec pliku
      }
      finally
      {
        in.close();
      }
      in = null;

      // Requests a collection after the stream is dropped and before the whole sheet image is
      // allocated.
      System.gc();
      Image img = Image.createImage( text + ".png" );

      plainSprite = new Sprite( img );

      upSprite = new Sprite( img );
      upSprite.setTransform( Sprite.TRANS_ROT270 );

      downSprite = new Sprite( img );
      downSprite.setTransform( Sprite.TRANS_ROT90 );

      mirrorSprite = new Sprite( img );
      mirrorSprite.setTransform( Sprite.TRANS_MIRROR );

      width = plainSprite.getWidth();
      height = plainSprite.getHeight();
    }
  }

  public static final void draw( int x, int y, Frame fr )
  {
    if ( !fr.valid )
      return;

    // The clip limits painting to the frame's size, so only that rectangle of the full sheet
    // shows.
    graphics.setClip( x, y, fr.width, fr.height );

    if ( fr.transform == Sprite.TRANS_NONE )
    {
      // The whole sheet is shifted back by the frame's x and y, so that rectangle lands at (x, y).
      plainSprite.setPosition( x - fr.x, y - fr.y );
      plainSprite.paint( graphics );
    }

    if ( fr.transform == Sprite.TRANS_ROT270 )
    {
      upSprite.setPosition( x - fr.x, y - fr.y );
      upSprite.paint( graphics );
    }

    if ( fr.transform == Sprite.TRANS_ROT90 )
    {
      downSprite.setPosition( x - fr.x, y - fr.y );
      downSprite.paint( graphics );
    }

    if ( fr.transform == Sprite.TRANS_MIRROR )
    {
      mirrorSprite.setPosition( x - fr.x, y - fr.y );
      mirrorSprite.paint( graphics );
    }

    // Restores a full-screen clip so later drawing is not cut to this frame.
    graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
  }

  /**
   * A trailing _up, _dn or _mr picks the rotated or mirrored sprite and is cut off before lookup,
   * e.g. "wall_mr" looks up "wall" with TRANS_MIRROR. An unknown name returns a Frame whose valid
   * flag is not set, and draw skips such a frame.
   */
  public static final Frame findFrame( String name )
  {
    int len = name.length();
    int trans = Sprite.TRANS_NONE;

    if ( name.endsWith( "_up" ) )
    {
      trans = Sprite.TRANS_ROT270;
      len -= 3;
    }

    if ( name.endsWith( "_dn" ) )
    {
      trans = Sprite.TRANS_ROT90;
      len -= 3;
    }

    if ( name.endsWith( "_mr" ) )
    {
      trans = Sprite.TRANS_MIRROR;
      len -= 3;
    }

    Frame fr = new Frame();
    int[] rect = (int[]) frames.get( name.substring( 0, len ) );
    if ( rect != null )
    {
      fr.x = rect[0];
      fr.y = rect[1];
      fr.width = rect[2];
      fr.height = rect[3];

      fr.setTransform( trans );

      fr.valid = true;
    }
    return fr;
  }

}
