/**
 * The player's bar, its two side shots, a falling bonus ball and the falling hazards.
 */
public class Paddle
{
  /**
   * render overwrites this with the width of the frame it draws, so moveBar's limits follow the
   * current bar size.
   */
  public int paddleWidth = 30; // szerokość paletki
  public int paddleX; // pozycja x paletki
  public int paddleY;
  public int anchorInset = 5;
  public int bottomMargin = 12; // margins for paddle at level
  /**
   * Step per moveBar call; setMode(7) doubles stepSize and setMode(0) restores it.
   */
  public static int baseStep = 3; // wartosc predkosci paletki

  private int stepSize; // predkosc przesuwania paletki

  public int mode; //tryb paletki
  /**
   * Size level from 0 to 2, moved by setMode; effects 3 and 4 read it to pick the next size mode.
   */
  private int speedLevel;
  public boolean armed; //Bool - start: false
  public boolean clueShown;
  private boolean boosted; //Bool - start: false
  private boolean anchorsSet; //Bool - start: false
  private boolean movingRight; //Bool - start: false
  private boolean movingLeft; //Bool - start: false
  /**
   * Set by setMode and cleared by render once currentAnim finishes.
   */
  private boolean transitioning; //Bool - start: false
  public Ball[] balls; //tablica obiektów balls.[i]
  public int ballCount; //ilosc kulek
  /**
   * Non-null while a side shot flies; only launchBalls fills these, always with leftBall and
   * rightBall.
   */
  private Ball leftSlot, rightSlot;

  public Board board;

  public HeroGame game;
  
  public Ball bonusBall;
  private Hazard[] hazards; // tablica obiektów hazards[i]  
  private int hazardCount; //ilosc elementów

  private Frame currentFrame; // aktualna grafika paletki

  public Anim exitAnim;
  private Anim flamesAnim;
  private Anim flamesTwoAnim;
  private Anim gilzLeftAnim;
  private Anim gilzRightAnim;
  private Anim currentAnim;
  private Anim turboAnim;
  private Anim deturboAnim;
  private Anim biggerAnim;
  private Anim debiggerAnim;
  private Anim smallAnim;
  private Anim desmallAnim;
  private Anim armedAnim;
  private Anim dearmedAnim;
  private Anim clueAnim;

  private Frame dearmedFrame;
  private Frame activeFrame;
  private Frame turboFrame;
  private Frame deturboFrame;
  private Frame desmallFrame;
  private Frame biggerFrame;
  private Frame debiggerFrame;

  private int leftBarX;
  private int leftBarY;
  private int rightBarX;
  private int rightBarY;

  public Paddle( HeroGame game )
  {
    // Shift binds looser than minus, so this is (screenWidth - paddleWidth) / 2.
    paddleX = GameCanvas.screenWidth - paddleWidth >> 1;
    paddleY = GameCanvas.screenHeight - anchorInset - bottomMargin;
    stepSize = baseStep;
    mode = 0;
    speedLevel = 1;
    boosted = false;
    ballCount = 0;
    armed = false;
    clueShown = false;
    hazardCount = 3;
    transitioning = false;
    movingRight = false;
    movingLeft = false;
    leftSlot = null;
    rightSlot = null;
    anchorsSet = false;

    this.game = game;

    hazards = new Hazard[ hazardCount ];
    for ( int i = 0; i < hazardCount; i++ )
      hazards[i] = new Hazard();

    leftBall = new Ball( 1 );
    leftBall.speed = 5;
    rightBall = new Ball( 1 );
    rightBall.speed = 5;

    // The falling ball moves straight down: dy 16 at speed 3 is 48 sixteenths, three pixels per
    // step.
    bonusBall = new Ball( 2 );
    bonusBall.speed = 3;
    bonusBall.dy = 16;
    bonusBall.dx = 0;

 }

  /**
   * Advances both side shots and frees each slot whose shot reached the floor or hit a tile.
   */
  public void updateBalls()
  {
    leftSlot = settleBall( leftSlot, leftBall );
    rightSlot = settleBall( rightSlot, rightBall );
  }

  /**
   * Maps the ball centre to a grid cell; only in-range cells with state above zero count, and they
   * get the hit.
   */
  public boolean hitTile( Ball ball )
  {
    int col = board.columnAt( ball.x ); // kolumna x
    int row = board.rowAt( ball.y ); // rząd y

    if ( row >= 0 && row <= Board.rows - 1 && col >= 0 && col <= Board.columns - 1 && board.cells[row][col].state > 0 )
    {
      board.cells[row][col].hit( ball );
      return true;
    }
    return false;
  }

  /**
   * Puts the shot just above the bottom margin at paddleX + xOrigin; dx 0 makes it fly straight
   * along dy.
   */
  private void placeBall( Ball slot, int xOrigin )
  {
    slot.dx = 0;
    slot.setPosition( paddleX + xOrigin, GameCanvas.screenHeight - bottomMargin - ( slot.halfSize << 1 ) );
    slot.setActive( true );
  }

  private Ball leftBall, rightBall;

  /**
   * slot is null or the same object as childBall, so the flags set here act on the shot itself.
   * checkFloor moves it, and reaching the floor deactivates it and sets settled, which is cleared
   * here as the slot is freed. A tile hit hides and stops the shot instead.
   */
  private Ball settleBall( Ball slot, Ball childBall )
  {
    if ( slot != null )
    {
      slot.checkFloor();

      if ( slot.settled )
      {
        childBall.settled = false;
        slot = null;
      }

      else if ( hitTile( slot ) )
      {
        childBall.inUse = false;
        childBall.active = false;
        slot = null;
      }
    }
    return slot;
  }

  public void launchBalls()
  {
    // Fires only when both slots are free and the armed animation has finished after armed
    // was set.
    if ( leftSlot != null || rightSlot != null )
      return;
    if ( !armed || !armedAnim.finished )
      return;

    HeroGame.sound.requestSound( HeroGame.soundIntro, 1 );

    leftSlot = leftBall;
    // Example: a dearmed frame 20 wide puts the left shot at paddleX - 6 and the right one at
    // paddleX + 6.
    placeBall( leftSlot, 4 - ( dearmedFrame.width >> 1 ) );
    rightSlot = rightBall;

    placeBall( rightSlot, ( dearmedFrame.width >> 1 ) - 4 );
  }

  /**
   * Runs once; it can run again only after render sees gilzLeftAnim finished and clears
   * anchorsSet.
   */
  public void initAnchors()
  {
    if ( anchorsSet )
      return;

    anchorsSet = true;
    leftBarX = paddleX - ( dearmedFrame.width >> 1 ) - 6; // pozycja belki lewej
    leftBarY = paddleY;
    rightBarX = paddleX + ( dearmedFrame.width >> 1 ) - 6; // pozycja belki prawej
    rightBarY = paddleY;

    gilzLeftAnim.finished = false;
    gilzLeftAnim.restart(); //start - 0 animacji [f]rame
    gilzRightAnim.finished = false;
    gilzRightAnim.restart(); //start - 0 animacji [f]rame
  }

  /**
   * Uses the first idle hazard (state 0); when all three are busy, the request is dropped.
   */
  public void spawnEffect( int what, int x, int y )
  {
    for ( int i = 0; i < hazardCount; i++ )
    {
      if ( hazards[i].state == 0 )
      {
       hazards[i].reset( what, x, y );
        break;
      }
    }
  }

  /**
   * Each hazard reports an effect code when it hits the paddle. Codes are ignored while a mode
   * animation plays. Returns the lives, raised by one for each effect 7.
   */
  public int processEvents( int lives, int maxBalls )
  {
    for ( int i = 0; i < hazardCount; i++ )
    {
      // collide gets the bar's left edge, its top and its width.
      int effect = hazards[i].collide( paddleX - ( currentFrame.width >> 1 ), paddleY, currentFrame.width );

      if ( effect <= 0 || transitioning )
        continue;

      switch ( effect )
      {
      case 2:
        if ( !clueAnim.finished )
        {
          clueAnim.restart();
          clueShown = true;
        }
        break;
      case 3:
        // Effect 3 shrinks one level: level 1 goes to mode 1 and level 2 to mode 4; level 0 does
        // nothing.
        switch ( speedLevel )
        {
        case 1:
          setMode( 1 );
          break;
        case 2:
          setMode( 4 );
          break;
        }
        break;
      // Effect 4 grows one level: level 0 goes to mode 2 and level 1 to mode 3; level 2 does
      // nothing.
      case 4:
        switch ( speedLevel )
        {
        case 0:
          setMode( 2 );
          break;
        case 1:
          setMode( 3 );
          break;
        }
        break;
      case 1:
        setMode( 5 );
        armed = true;
        break;
      case 5:
        // The loop ends at the first ball that is not alive, so only the leading run of alive
        // balls speeds up.
        for ( int j = 0; j < maxBalls && balls[j].alive; j++ )
          balls[j].speed++;
        break;
      case 10:
        // Also ends at the first ball already at baseSpeed.
        for ( int j = 0; j < maxBalls && balls[j].alive && balls[j].speed > Ball.baseSpeed; j++ )
          balls[j].speed--;
        break;
      case 11:
      {
        game.sortBalls();

        // Copies each alive ball among the first count entries into free (not inUse) entries from
        // index count upward, one pixel right, with dx one lower and dy one higher. Example: two
        // alive balls and maxBalls 6, with entries 2 and 3 free, fill those two. count is fixed
        // first, so new copies are not copied again.
        int count = ballCount; //ilosc kulek
        int trg = count;

        for ( int src = 0; src < count; src++ )
        {

          if ( !balls[src].alive )
            continue;

          while ( trg < maxBalls && balls[trg].inUse )
            trg++;
          // trg is not advanced after use; the while loop skips the entry next time because inUse
          // is now true.
          if ( trg < maxBalls )
          { 
            balls[trg].setPosition( balls[src].x + 1, balls[src].y );
            balls[trg].active = balls[src].active;
            balls[trg].halfSize = balls[src].halfSize;
            balls[trg].dx = balls[src].dx - 1;
            balls[trg].dy = balls[src].dy + 1;
            balls[trg].speed = balls[src].speed;
            balls[trg].alive = true;
            balls[trg].inUse = true;
            ballCount++;
          }
        }
      }
        break;

      case 9:
        // shrink, grow, ignite and extinguish keep each ball in its own plain or fire group.
        for ( int j = 0; j < maxBalls; j++ )
          balls[j].shrink();
        break;

      case 8:
        for ( int j = 0; j < maxBalls; j++ )
          balls[j].grow();
        break;

      case 6:
        for ( int j = 0; j < maxBalls; j++ )
          balls[j].ignite();
        break;

      case 7:
        lives++;
        break;

      case 12:
        setMode( 7 );

        break;
      }
    }

    return lives;
  }

  /**
   * Limits come from the level grid: the bar moves only while its half-width edge is inside. The
   * direction flags are read and cleared by render to show the flames.
   */
  public boolean moveBar( boolean right )
  {
    boolean moved = false; //wartosci startowo sprawdzajace false

    if ( right )
    {
      if ( paddleX + paddleWidth/2 < GameLib.game.level.gridLeft + GameLib.game.level.gridWidth ) // X belki + W belki/2 <
      {
       paddleX += stepSize;
        moved = true;
      }
     movingRight = true;
    }
    else
    {
      if ( paddleX - paddleWidth/2 > GameLib.game.level.gridLeft )
      {
        paddleX -= stepSize;
        moved = true;
      }
      movingLeft = true;
    }
    return moved;
  }

  /**
   * Besides drawing, this advances per-frame state: it ends transitions, clears the anchor flag
   * and moves the falling ball.
   */
  public void render()
  {
    if ( !transitioning )
    {
      currentFrame.draw( paddleX - ( currentFrame.width >> 1 ), paddleY );
      paddleWidth = currentFrame.width; //Ustawienie rozmiaru belki
    }
    else
    {  
      // Modes below 5 show the resize animation in place of the bar; modes 5 and up draw the bar
      // and play the animation below it.
      if ( mode < 5 )
      {
        currentAnim.draw( paddleX - ( currentAnim.frames[currentAnim.frameIndex].width >> 1 ), paddleY );
        paddleWidth = currentAnim.frames[currentAnim.frameIndex].width;
      }
      else
      {
        currentFrame.draw( paddleX - ( currentFrame.width >> 1 ), paddleY );
        paddleWidth = currentFrame.width;
        currentAnim.draw( paddleX - ( currentAnim.frames[currentAnim.frameIndex].width >> 1 ), paddleY + currentFrame.height );
      }

      // Effects stay ignored in processEvents until this turns false.
      transitioning = !currentAnim.finished;
    }

    activeFrame.draw( paddleX - ( activeFrame.width >> 1 ), paddleY + currentFrame.height );

    if ( armed && !transitioning )
      dearmedFrame.draw( paddleX - ( dearmedFrame.width >> 1 ), paddleY );

    if ( boosted )
    {
      if ( movingRight )
      {
        flamesAnim.draw( paddleX - ( deturboFrame.width >> 1 ) - flamesAnim.frames[0].width, paddleY + currentFrame.height + 1 );
        movingRight = false;
      }
      if ( movingLeft )
      {
        flamesTwoAnim.draw( paddleX + ( deturboFrame.width >> 1 ), paddleY + currentFrame.height + 1 );
       movingLeft = false;
      }
    }

    if ( clueShown )
    {
      if ( clueAnim.finished )
         clueAnim.frames[clueAnim.frames.length - 1].draw( paddleX - ( clueAnim.frames[clueAnim.frames.length - 1].width >> 1 ), paddleY - clueAnim.frames[0].height );
      else
        clueAnim.draw( paddleX - ( clueAnim.frames[clueAnim.frameIndex].width >> 1 ), paddleY - clueAnim.frames[0].height );
    }

    if ( leftSlot != null )
      leftSlot.draw();
    if ( rightSlot != null )
      rightSlot.draw();

    if ( anchorsSet )
    {
      if ( gilzLeftAnim.finished )
      {      
        anchorsSet = false;
      }
      else
      {
        gilzLeftAnim.draw( leftBarX, leftBarY );
        gilzRightAnim.draw( rightBarX, rightBarY );
      }
    }

    if ( bonusBall.active ) 
    {
      // The falling ball landing on the lower frame's span costs a life and sets ballCount back to
      // 1.
      if ( bonusBall.checkLanding( paddleY, paddleX - ( activeFrame.width >> 1 ), paddleX + ( activeFrame.width >> 1 ) ) )
      {
        ballCount = 1;
        game.loseLife();
      }      
      bonusBall.draw();
    }

    if ( !exitAnim.finished )
     exitAnim.draw( GameCanvas.screenWidth - exitAnim.frames[exitAnim.frameIndex].width >> 1, 0 );

    for ( int i = 0; i < hazardCount; i++ )
     hazards[i].draw();
  }
  
  /**
   * Must run before render, reset or processEvents, since it loads every animation and frame they
   * use. Side shots get board.gridTop as floor, so checkFloor stops them there.
   */
  public void setup( Ball[] newBalls, Board gameBoard )
  {
    board = gameBoard;

    flamesAnim = HeroGame.loadMonster( "flames" );
    flamesTwoAnim = HeroGame.loadMonster( "flames2" );
    biggerAnim = HeroGame.loadMonster( "bigger" );
    debiggerAnim = HeroGame.loadMonster( "debigger" );
    armedAnim = HeroGame.loadMonster( "armed" );
    dearmedAnim = HeroGame.loadMonster( "dearmed" );
    turboAnim = HeroGame.loadMonster( "turbo" );
    deturboAnim = HeroGame.loadMonster( "deturbo" );
    smallAnim = HeroGame.loadMonster( "small" );
    desmallAnim = HeroGame.loadMonster( "desmall" );
    clueAnim = HeroGame.loadMonster( "Clue" );
    exitAnim = HeroGame.loadMonster( "exit" );
    exitAnim.finished = true;

    turboFrame = turboAnim.frames[0];
    deturboFrame = deturboAnim.frames[0];
    dearmedFrame = dearmedAnim.frames[0];
    desmallFrame = desmallAnim.frames[0];
    biggerFrame = biggerAnim.frames[0];
    debiggerFrame = debiggerAnim.frames[0];
    currentFrame = biggerFrame; // aktualna klatka paletki 
    activeFrame = turboFrame; // domyslna turbo  
    gilzLeftAnim = HeroGame.loadMonster( "gilzLeft1" );
    gilzRightAnim = HeroGame.loadMonster( "gilzRight1" );
    currentAnim = desmallAnim; //domyslna mała paletka

    balls = newBalls;
    leftBall.floor = board.gridTop;
    rightBall.floor = board.gridTop;
  }

  /**
   * setMode(0) runs before currentFrame.width is read, so the width matches the default bar.
   * balls[0] is set to state 0 before spawnAt, so its size comes from the small frame.
   */
  public void reset()
  {
    armed = false;
    clueShown = false;
    clueAnim.finished = false;
    boosted = false;

    if ( leftSlot != null )
      leftSlot.setActive( false );
    if ( rightSlot != null )
      rightSlot.setActive( false );
    bonusBall.setActive( false );

    for ( int i = 0; i < hazardCount; i++ )
     hazards[i].reset( 0, 0, 0 );

    paddleX = GameCanvas.screenWidth >> 1;
    paddleY = GameCanvas.screenHeight - anchorInset - bottomMargin;
    setMode( 0 );
    paddleWidth = currentFrame.width;

    balls[0].setState( 0 );
    balls[0].spawnAt( paddleX + balls[0].halfSize, paddleY - 1 );
    ballCount = 1; //Spawn jednej nowej kuli
    
  }

  /**
   * Starts a transition, picks the bar frame and animation for the mode, and restarts that
   * animation at the end. Mode 0 ends the transition at once and restores the step size and level
   * 1. Modes 1 to 4 move speedLevel by one step inside 0 to 2.
   */
  private void setMode( int newMode )
  {
    transitioning = true;
   mode = newMode;

    switch ( newMode )
    {
    case 0:
      currentFrame = biggerFrame;
      activeFrame = turboFrame;
      currentAnim.finished = true;
      transitioning = false;
      stepSize = baseStep;
      speedLevel = 1;
      break;

    case 1:
      currentFrame = desmallFrame;
      currentAnim = smallAnim;

      if ( speedLevel > 0 )
        speedLevel--;
      break;

    case 2:
      currentFrame = biggerFrame;
      currentAnim = desmallAnim;

      if ( speedLevel < 1 )
        speedLevel++;

      break;

    case 3:
      currentFrame = debiggerFrame;
      currentAnim = biggerAnim;

      if ( speedLevel < 2 )
        speedLevel++;
      break;

    case 4:
      currentFrame = biggerFrame;
      currentAnim = debiggerAnim;

      if ( speedLevel > 1 )
        speedLevel--;
      break;

    case 5:
      currentAnim = armedAnim;
      break;

    case 6:
      currentAnim = dearmedAnim;
      break;

    case 7:
      boosted = true;
      flamesAnim.restart();
      flamesTwoAnim.restart();
      currentAnim = turboAnim;
      activeFrame = deturboFrame;
      stepSize = baseStep *2;
      break;
    case 8:
      currentAnim = deturboAnim;
      activeFrame = turboFrame;
      break;
    default:
      break;
    }

    currentAnim.restart();
  }
}
