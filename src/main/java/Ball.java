/**
 * States 0-2 draw a single frame and states 3-5 an animated set. State n+3 is the paired set of
 * state n, which ignite and extinguish rely on.
 */
public class Ball
{
  /**
   * True while the ball moves on its own; bounceOff clears it when the ball sticks, after which
   * the ball rides with the paddle at offsetX.
   */
  public boolean active;
  public boolean inUse;
  /**
   * setActive always sets this to the opposite of its argument, so it turns true whenever the ball
   * is deactivated.
   */
  public boolean settled;
  public boolean alive;

  /**
   * Multiplier on dx and dy in updatePosition; bounceOff raises it over time.
   */
  public int speed;
  public int dx, dy; // kierunek

  public int x, y; // polozenie
  public int halfSize; // promien do kolizji
  public int state; // stan kuli

  private Frame currentFrame; //aktualna grafika kuli
  private Frame smallFrame;
  private Frame normalFrame;
  private Frame bigFrame;

  private Anim activeSet;
  private Anim smallFireSet;
  private Anim fireSet;
  private Anim bigFireSet;

  /**
   * Shared by all balls; spawnAt resets speed to it, and the slow-down effect in Paddle stops at
   * it.
   */
  public static int baseSpeed = 2; //predkosc standard bazowa

  private int offsetX; // dystans x kuli od paletki
  /**
   * Positions are kept in sixteenths of a pixel; x and y are these values shifted right by four.
   */
  public int fixedX; // x*16
  public int fixedY; // y*16

  public int frameCounter; // licznik klatek do przyspieszenia

  public int margin;

  public int floor;

  public int kind = 0; // typ kuli

  /**
   * The ball starts centred near the bottom of the screen, aiming up with dy -15. t picks the
   * graphics: type 0 gets three sizes and a matching fire animation for each, and types 1 and 2
   * get a single image.
   */
  public Ball( int t )
  {
    state = 1; // domyslna wielkosc bazowa
    halfSize = 3;
    y = GameCanvas.screenHeight - 5 - 10 - ( halfSize << 1 );
    x = GameCanvas.screenWidth >> 1;
    fixedY = y << 4;
    fixedX = x << 4;
    dx = 2;
    dy = -15;
    speed = baseSpeed;
    frameCounter = 0;
    active = false;
    settled = false;
    alive = false;
    inUse = false;
    offsetX = 2;
    kind = t;

    switch ( t )
    {
    case 0:
      smallFrame = HeroGame.ballSmallImage;
      normalFrame = HeroGame.ball1Image;
      bigFrame = HeroGame.ballBigImage;
      currentFrame = normalFrame;
      smallFireSet = new Anim();
      fireSet = new Anim();
      bigFireSet = new Anim();
      smallFireSet.frames = HeroGame.fireBallSmall.frames;
      fireSet.frames = HeroGame.fireBall.frames;
      bigFireSet.frames = HeroGame.fireBallBig.frames;
      activeSet = fireSet;
      break;
    case 1:
      currentFrame = HeroGame.bulletImage;
      break;
    case 2:
      currentFrame = HeroGame.bombImage;
      break;
    default:
      break;
    }

    // Only types 0, 1 and 2 assign currentFrame, so other types reach this line with no frame.
    halfSize = currentFrame.width >> 1;
  }

  /**
   * Steps one size up inside the same group (0-2 plain, 3-5 fire) and stops at 2 or 5, so growing
   * never moves a ball between the groups.
   */
  public void grow()
  {
    if ( state == 2 || state == 5 )
      return;
    state++;
    setState( state );
  }

  public void draw()
  {
    if ( !inUse )
      return; //wychodzi z procedury bez wykonywania żadnych poleceń
    if ( state < 3 )
      currentFrame.draw( x - halfSize, y - halfSize );
    else
      activeSet.draw( x - halfSize, y - halfSize );
  }

  public void ignite()
  {
    switch ( state )
    {
    case 0:
      setState( 3 );
      break;
    case 1:
      setState( 4 );
      break;
    case 2:
      setState( 5 );
      break;
    default:
      break;
    }
  }

  public void setActive( boolean active )
  {
    this.active = active; //wczytuje z active do this.active

    inUse = active;
    alive = active;
    settled = !active;

  }

  /**
   * Moves one step, then handles the side margins, the floor limit, the screen bottom and the
   * paddle span [left, right] at paddleY. Returns true only when the ball leaves through the
   * bottom, after deactivating it. An inactive ball just follows the paddle.
   */
  public boolean bounceOff( int paddleX, int paddleY, int left, int right, boolean stick )
  {
    int prevY = y;
    updatePosition();

    if ( active )
    {
      if ( y >= GameCanvas.screenHeight )
      {
        setActive( false );
        return true;
      }

      // Flipping only while moving toward the wall keeps a ball that still overlaps it from
      // flipping back the next step.
      if ( ( x - halfSize <= margin && dx < 0 ) || ( x + halfSize >= GameCanvas.screenWidth - margin && dx > 0 ) )
      {
        dx *= -1;
      }

      if ( y - halfSize < floor && dy < 0 )
      {
        dy *= -1;
      }

      // prevY at or above the paddle line means only a downward crossing counts, not a ball
      // already below it.
      if ( x + halfSize >= left && x - halfSize <= right && y + halfSize >= paddleY && prevY <= paddleY )
      {
        HeroGame.sound.requestSound( HeroGame.soundKick, 1 );

        y = paddleY - halfSize;
        fixedY = y << 4;

        // Example: left 100 and right 130 give halfWidth 15; a ball at x 125 gets dx
        // (125-100-15)>>1 = 5, and speedScale(5) = 15 sets dy to -15. Hits farther from the centre
        // angle more sharply, capped at plus or minus 15.
        int halfWidth = ( right - left ) >> 1;
        dx = ( x - left - halfWidth ) >> 1;

        // A zero dx would send the ball straight up, so it is forced to 1 or -1.
        if ( dx == 0 )
         dx = ( x - left ) < halfWidth ? 1 : -1;
        else if ( dx > 15 )
          dx = 15;
        else if ( dx < -15 )
          dx = -15;

        dy = -speedScale( dx );

        // With stick, the ball stops and keeps its horizontal distance from paddleX for the else
        // branch below.
        if ( stick )
        {
          active = false;
          offsetX = x - paddleX;
        }
      }

      frameCounter++;

      // Speed rises after more than speed*256 active steps, e.g. 513 steps at speed 2, so each
      // rise takes longer.
      if ( frameCounter > ( speed << 8 ) )
      {
        speed++;
        frameCounter = 0;
      }
    }
    else
    {
      setPosition(paddleX + offsetX, paddleY - halfSize);
    }
    return false;
  }

  /**
   * Moves one step and returns true when the ball crosses lineY downward inside [left, right].
   * Falling past the bottom edge deactivates the ball but returns false.
   */
  public boolean checkLanding( int lineY, int left, int right )
  {
    int prevY = y;
    updatePosition();

    if ( x + halfSize >= left && x - halfSize <= right && y + halfSize >= lineY && prevY <= lineY )
    {
      setActive( false );
      return true;
    }

    else if ( y >= GameCanvas.screenHeight - halfSize )
      setActive( false );
    return false;
  }

  /**
   * Moves one step and deactivates the ball once y is at or above floor, i.e. at or below its
   * value.
   */
  public void checkFloor()
  {
    updatePosition();
    if ( y <= floor )
      setActive( false );
  }

  public void extinguish()
  {
    switch ( state )
    {
    case 3:
      setState( 0 );
      break;
    case 4:
      setState( 1 );
      break;
    case 5:
      setState( 2 );
      break;
    default:
      break;
    }
  }

  /**
   * halfSize is half the frame width plus one; fire states take it from the first animation frame
   * and restart the animation.
   */
  public void setState( int state )
  {
    this.state = state;

    switch ( state )
    {
    case 0:
      currentFrame = smallFrame;
      break;
    case 1:
      currentFrame = normalFrame;
      break;
    case 2:
      currentFrame = bigFrame;
      break;
    case 3:
      activeSet = smallFireSet;
      break;
    case 4:
      activeSet = fireSet;
      break;
    case 5:
      activeSet = bigFireSet;
      break;
    default:
      break;
    }

    if ( state < 3 )
    {
      halfSize = ( currentFrame.width >> 1 ) + 1;
    }
    else
    {
      halfSize = ( activeSet.frames[0].width >> 1 ) + 1;
      activeSet.restart();
    }
  }

  public void setPosition( int x, int y )
  {
    this.x = x;
    this.y = y;
    fixedX = x << 4;
    fixedY = y << 4;
  }

  private void updatePosition()
  {
    // Example: dy -15 at speed 2 moves 30 sixteenths, just under two pixels per call.
    fixedX += dx * speed;
    fixedY += dy * speed;

    // Arithmetic shift rounds toward negative infinity, so small negative positions become -1, not
    // 0.
    x = fixedX >> 4;
    y = fixedY >> 4;
  }

  public void shrink()
  {
    if ( state == 0 || state == 3 )
      return;
    state--;
    setState( state );
  }

  /**
   * Places the ball ready to launch: drawn and alive but not active, so bounceOff holds it with
   * the paddle until active is set.
   */
  public void spawnAt( int x, int y )
  {
    setPosition( x, y );
    if ( state < 3 )
      halfSize = ( currentFrame.width >> 1 ) + 1;
    else
      halfSize = ( activeSet.frames[0].width >> 1 ) + 1;
    speed = baseSpeed;
    dx = 1;
    dy = -15;
    inUse = true;
    alive = true;
    active = false;
  }

  /**
   * Gives the vertical speed for a horizontal one, so that up to |dx| 16 the combined speed stays
   * near 16, e.g. dx 15 gives 5 and dx 3 gives 16.
   */
  public int speedScale( int dx )
  {
    switch ( Math.abs( dx ) ) //bezwzgledna wartosc liczby calkowitej
    {
    case 0:
    case 1:
    case 2:
    case 3:
      return 16;
    case 4:
    case 5:
    case 6:
      return 15;
    case 7:
    case 8:
      return 14;
    case 9:
    case 10:
      return 13;
    case 11:
      return 12;
    case 12:
      return 11;
    case 13:
      return 10;
    case 14:
      return 8;

    case 15:
      return 5;
    case 16:
      return 2;

    default:
      return 1;
    }
  }
}
