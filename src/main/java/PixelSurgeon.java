/*
 * A Processing sketch for a game in which the player moves a square over a scrolling body image
 * and fires bullets that clear bad cells and regrow dead ones, while bad cells spread under
 * Conway's Game of Life rules. Level turns an image into an int grid of status codes, one code per
 * cellSize block of pixels. AutomataCellular steps that grid on a timer, and Player and its Bullet
 * pool write into it every frame. DrawLevel repaints the grid into an image and recounts cells per
 * type. Init must build Level before AutomataCellular, whose constructor reads level.imageData.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.IntDict;
import processing.data.IntList;

/**
 * The inner classes are non-static, so they read cellSize, screenX, the status constants and the
 * counters straight from this instance, and changing those fields changes their behaviour at once.
 */
public class PixelSurgeon extends PApplet
{
  /**
   * Window size in pixels passed to size(); Player, Hud and the scroll limits all measure against
   * these two fields.
   */
  int screenX = 800;
  int screenY = 800;
  /**
   * Player declares its own scrollOffset field, and that one is the margin Player.Move uses.
   */
  int scrollOffset =  128;
  /**
   * Level has its own probabilityOfAliveAtStart, and SpawnBad reads that one.
   */
  float probabilityOfAliveAtStart = 15;
  /**
   * Milliseconds between automaton generations; with 50 the grid steps at most about 20 times a
   * second, also limited by the frame rate.
   */
  int interval = 50;
  int lastRecordedTime = 0;
  int waves = 0;
  /**
   * Starts true so the first frames show the title screen; Init sets it back to true on every
   * restart.
   */
  boolean pause = true;
  boolean gameWin = false;
  boolean gameOver = false;
  Input input;
  Player player;
  Level level;
  AutomataCellular automataCellular;
  Hud hud;
  /**
   * Side in screen pixels of one grid cell; the grid is the image size divided by it, so 4 on an
   * 800-pixel-wide image gives 200 columns.
   */
  int cellSize = 4;
  /**
   * Requested cell size set from the keyboard; draw compares it with cellSize and rebuilds
   * everything when they differ.
   */
  int newCellSize = 4;
  /**
   * Arrow and space key states, 1 while held and 0 once released; created by Input and read by
   * Player.Move.
   */
  IntDict keys;

  public void setup()
  {
    size(screenX, screenY);
    noSmooth();
    // Init runs here once before the first draw, so every draw can assume that level, player and
    // hud exist.
    Init();
    Clean();
  }

  public void Clean()
  {
    noStroke();
    background(0);
  }

  /**
   * Each frame clears to black, advances the game unless paused, then draws the HUD last so its
   * text lands over the level image.
   */
  public void draw()
  {
    // clean main loop
    Clean();
    // if not paused
    if (pause == false)
    {
      // update the game
      UpdateGame();
    }
    // update the ui
    UpdateMenu();
    // if configuration changed, start again
    if (newCellSize != cellSize)
    {
      // The change is applied after the HUD, so this frame finishes with the old grid; StartGame
      // leaves pause true, so pause is cleared here to resume play at once at the new size.
      cellSize = newCellSize;
      StartGame();
      pause = false;
    }
  }

  public void UpdateMenu()
  {
    hud.Update();
  }

  public void StartGame()
  {
    Init();
  }

  /**
   * Rebuilds the whole game state in order: Input fills keys before Player reads them, and Level
   * must exist before AutomataCellular sizes its buffer from level.imageData. Counters restart at
   * 1 and waves go back to 0.
   */
  public void Init()
  {
    pause = true;
    gameOver = false;
    gameWin = false;
    ResetCount();
    waves = 0;
    input = new Input();
    player = new Player();
    level = new Level();
    automataCellular = new AutomataCellular();
    hud = new Hud();
  }

  /**
   * Runs the automaton at most once per interval and repaints the grid only then, so cells changed
   * by bullets and the beam between generations show on the next repaint. level.Update draws the
   * last image and moves bullets; then the player draws over it and may fire.
   */
  public void UpdateGame()
  {
    // cellural automata logic
    if (millis() - lastRecordedTime > interval) {
      // iterate through neighbourhood
      automataCellular.iteration(level.cells);
      // Reading the clock after the step keeps generations at least interval ms apart, even when a
      // frame runs long.
      lastRecordedTime = millis();
      // draw it
      level.DrawLevel();
    }
    // draw level, bullets and spawn waves
    level.Update();
    // shoot the level
    player.Update();
    // check if you failed
    CheckGameOver();
    // fire at the group of cells
    if (mousePressed && mouseButton == RIGHT)
    {
      // The right button is checked every frame, so while it is held the beam is removed and
      // redrawn from the player's current position toward the mouse each frame.
      level.FireLazer();
    }
  }

  public void CheckGameOver()
  {
    // Uses counts from the last DrawLevel, so the check can lag the grid. Below 0.1 means fewer
    // than a tenth of the red-vein cells counted at build remain: with 1000 at start, the game
    // ends once 99 or fewer are left.
    if (GetVitalCellRatio() < 0.1f)
    {
      gameOver = true;
      pause = true;
    }
  }

  /**
   * Input gets the release first so held-key state stays right. Then single-key actions run: 'o'
   * spawns bad cells, 'r' restarts, and '+' or '-' request a cell size of 8 or 4 pixels.
   */
  public void keyReleased()
  {
    input.KeyReleased(key, keyCode);
    // DEBUG : spawn bad cells
    if (key == 'o')
    {
      level.SpawnBad();
    }
    // DEBUG : restart game
    if (key == 'r')
    {
      // Init leaves pause true, so the title screen shows until START is clicked.
      StartGame();
    }
    if (key == '+')
    {
      // Only recorded here; draw applies it and restarts the game when the value differs.
      newCellSize = 8;
    }
    if (key == '-')
    {
      newCellSize = 4;
    }
  }

  public void keyPressed()
  {
    input.KeyPressed(key, keyCode);
  }

  /**
   * Fires for either button, so releasing the left button also restores any beam cells; with an
   * empty list CleanLazer changes nothing.
   */
  public void mouseReleased()
  {
    // remove lazer
    level.CleanLazer();
  }

  /**
   * Steps the grid one generation in place, using a snapshot so that each cell's fate depends only
   * on the previous generation.
   */
  class AutomataCellular
  {    
    int cellsBuffer[][];

    AutomataCellular()
    {
      // Sized once from the cellSize current at construction; a cellSize change goes through Init,
      // which builds a new instance, so the buffer and grid stay the same size.
      cellsBuffer = new int[level.imageData.width / cellSize][level.imageData.height / cellSize];
    }

    // ########## CELLULAR AUTOMATA METHODS
    public void iteration(int[][] grid) {
      // copy grid to buffer
      for (int x = 0; x< level.imageData.width / cellSize; x++)
      {
        // The copy must finish before any cell is updated; writing into grid while counting would
        // let already-changed cells affect their neighbours within the same generation.
        for (int y = 0; y< level.imageData.height / cellSize; y++)
        {
          cellsBuffer[x][y] = grid[x][y];
        }
      }
      // iterate to compute living cells
      for (int x = 0; x< level.imageData.width / cellSize; x++)
      {
        for (int y = 0; y< level.imageData.height / cellSize; y++)
        {
          // test if should die or not
          int neighbours = 0;
          // count cells alive in neighbourhood without going boundaries
          for (int nx = x - 1; nx <= x + 1; nx++)
          {
            for (int ny = y - 1; ny <= y + 1; ny++)
            {
              // Edges do not wrap: a cell in column 0 has only five in-grid neighbours, and a
              // corner cell three.
              if (nx >= 0 && nx < level.imageData.width / cellSize
                && ny >= 0 && ny <  level.imageData.height / cellSize)
              {
                if (nx != x || ny != y)
                {
                  // Only bad cells count as alive, so the automaton evolves them alone; organ,
                  // dead and bullet cells never count as neighbours.
                  if (cellsBuffer[nx][ny] == cellStatusBad)
                  {
                    neighbours++;
                  }
                }
              }
            }
          }
          // rules of game of life              
          if (cellsBuffer[x][y] == cellStatusBad)
          {
            // Example: a bad cell with one bad neighbour or with four becomes dead; with two or
            // three it stays bad.
            if (neighbours <2 || neighbours > 3)
            {
              grid[x][y] = cellStatusDead;
            }
          } else
          {
            // Any status other than bad lands here, so an organ, dead or bullet cell with exactly
            // three bad neighbours turns bad; otherwise it keeps its type.
            if (neighbours == 3)
            {
              grid[x][y] = cellStatusBad;
            }
          }
        }
      }
    }
  }

  /**
   * Bullets are pooled in Player.bullets: Kill only clears alive, and Shoot calls Start on a dead
   * bullet before it adds a new object.
   */
  class Bullet
  {
    /**
     * Grid cell where this bullet last painted itself, in the same column and row units as
     * Level.cells.
     */
    int x = 0;
    int y = 0;
    /**
     * What that cell held before the bullet painted it, so DrawBullets can put it back before
     * moving on.
     */
    int previousCellStatus = 0;
    boolean alive = true;
    /**
     * Screen-space position; DrawBullets adds the magnitude of the level scroll to turn it into a
     * grid cell.
     */
    PVector position;
    PVector direction;
    /**
     * Pixels moved per frame along the unit direction, about one cell per frame.
     */
    int speed = cellSize;
    float timeStarted = 0.0f;
    /**
     * Lifetime in milliseconds; DrawBullets kills the bullet on the first frame after 2000 ms have
     * passed since Start.
     */
    float timeDelay = 2000.0f;
    ArrayList<Cell> ghosts;
    final int MAX_GHOSTS = 3;

    Bullet(float _x, float _y, float _dirX, float _dirY, int _previousCellStatus)
    {
      Start(_x, _y, _dirX, _dirY, _previousCellStatus);
    }

    /**
     * Resets every per-shot field so a pooled bullet acts like a new one; the direction is
     * normalised so that speed alone sets the step length.
     */
    public void Start(float _x, float _y, float _dirX, float _dirY, int _previousCellStatus)
    {
      alive = true;
      position = new PVector(_x, _y);
      direction = new PVector(_dirX, _dirY);
      direction.normalize();
      timeStarted = millis();
      // The start cell is the screen position divided by cellSize, without the scroll offset.
      x = (int)(_x / cellSize);
      y = (int)(_y / cellSize);
      previousCellStatus = _previousCellStatus;
    }

    public void Kill()
    {
      alive = false;
    }

    public boolean IsAlive()
    {
      return alive;
    }
  }

  /**
   * A grid coordinate plus a status, used as a saved value for restoring beam cells and as an item
   * in neighbour lists; it is never stored in the grid itself.
   */
  class Cell
  {
    int status = 0;
    int x = 0;
    int y = 0;
    int cellColor;
    Cell(int _x, int _y, int _status)
    {
      status = _status;
      x = _x;
      y = _y;
    }
  }


  /**
   * Draws the title or game-over screen while paused and a small text overlay while playing, and
   * starts the game from the START and RESTART buttons.
   */
  class Hud
  {
    PFont fontTitle;
    PFont fontButton;
    PFont fontParagraph;
    String explanation = "You are inside a human body ravaged by sickness.\nDestroy bad cells before they kill vital cells.";
    String controls = "Controls :\nMove with arrows\nAim with mouse\nShoot with clic\nHold mouse button for autofire";
    String credits = "Concept & Code : Alex Moreau\nPixel Anatomy : Sam Moreau";
    String references = "Inspired by Rick Levine's Microsurgeon and Conway's Game of Life";
    PVector anchor;
    final float JAUGE_HEIGHT = 8.0f;
    final float JAUGE_MAX_WIDTH = 256.0f;

    Hud()
    {
      fontTitle = createFont("Cachiyuyo", 64, false);
      fontButton = createFont("Cachiyuyo", 32, false);
      fontParagraph = createFont("Cachiyuyo", 16, false);
      anchor = new PVector(24, 24);
    }

    /**
     * Branches on pause and gameOver every frame: pause with gameOver false is the title screen,
     * and pause with gameOver true is the game-over screen.
     */
    public void Update()
    {
      if (pause)
      {

        // The white background covers the black clear drawn earlier in the frame.
        background(255);
        if (gameOver == false)
        {
          textAlign(CENTER);
          fill(0);
          textFont(fontParagraph);       
          text(explanation, screenX * 0.5f, screenY * 0.35f);    
          text(controls, screenX * 0.5f, screenY * 0.6f);  
          fill(100);
          text(credits, screenX * 0.5f, screenY * 0.85f);
          text(references, screenX * 0.5f, screenY * 0.95f);
          textFont(fontTitle);
          fill(0);
          text("PIXEL SURGEON", screenX * 0.5f, screenY * 0.25f);
          textFont(fontButton);
          fill(200, 0, 0);
          text("START", screenX * 0.5f, screenY * 0.5f);
          // The hit box is 160 by 64 pixels, centred horizontally, with its lower edge on the text
          // baseline; on the 800 window that is x 320 to 480 and y 336 to 400, edges excluded.
          if (mousePressed && TestCollision(mouseX, mouseY, (int)(screenX * 0.5f - 80), (int)(screenY * 0.5f - 64), 160, 64))
          {
            // StartGame replaces this Hud with a new one, but this call still finishes; pause must
            // be cleared after it because Init sets pause true.
            StartGame();
            pause = false;
          }
        } else
        {
          textAlign(CENTER);
          textFont(fontTitle);  
          fill(0);
          text("Game Over", screenX * 0.5f, screenY * 0.5f);
          textFont(fontButton);
          fill(200, 0, 0);
          text("RESTART", screenX * 0.5f, screenY * 0.6f);
          // A 192 by 64 box: on the 800 window, x 304 to 496 and y 416 to 480.
          if (mousePressed && TestCollision(mouseX, mouseY, (int)(screenX * 0.5f - 96), (int)(screenY * 0.6f - 64), 192, 64))
          {
            StartGame();
            pause = false;
            gameOver = false;
          }
        }
      } else
      {      
        textAlign(LEFT);
        fill(255);
        textFont(fontParagraph); 
        text("left clic : heal\nright clic : lazer", anchor.x, anchor.y + 8);
        textAlign(RIGHT);
        fill(255);
        textFont(fontParagraph); 
        // cellCountBad counts pixels, so dividing by cellSize squared gives cells; with cellSize 4
        // and a counter of 1601, it shows 100.
        text("waves : " + waves +"\nbad cells : " + cellCountBad / (cellSize * cellSize), screenX - anchor.x, anchor.y + 8);
      }
    }
  }

  /**
   * Turns key events into the shared keys map; arrow keys come through keyCode and space through
   * key, so both switches run on every event.
   */
  class Input
  {

    Input()
    {
      // Writes the sketch-level map, so each new Input resets all states and every key reads as
      // released after a restart.
      keys = new IntDict();
      keys.set("left", 0);
      keys.set("right", 0);
      keys.set("up", 0);
      keys.set("down", 0);
      keys.set("space", 0);
    }

    public void KeyPressed(char key, int keyCode)
    {
      // Other key codes pass through with no change.
      switch(keyCode)
      {
      case LEFT:
        keys.set("left", 1);
        break;
      case RIGHT:
        keys.set("right", 1);
        break;
      case UP:
        keys.set("up", 1);
        break;
      case DOWN:
        keys.set("down", 1);
        break;
      }
      switch(key)
      {
      case ' ':
        keys.set("space", 1);
        break;
      }
    }

    public void KeyReleased(char key, int keyCode)
    {
      switch(keyCode)
      {
      case LEFT:
        keys.set("left", 0);
        break;
      case RIGHT:
        keys.set("right", 0);
        break;
      case UP:
        keys.set("up", 0);
        break;
      case DOWN:
        keys.set("down", 0);
        break;
      }
      switch(key)
      {
      case ' ':
        keys.set("space", 0);
        break;
      }
    }
  }
  /**
   * Builds Cell samples along a segment, every 0.05 of its length starting at the start point; on
   * a short segment, neighbouring samples can repeat the same cell.
   */
  class Lazer 
  {
    PVector direction = new PVector();
    public ArrayList<Cell> FireCells(int _x0, int _y0, int _x1, int _y1)
    {
      ArrayList<Cell> cells = new ArrayList<Cell>();
      for (float i = 0; i< 1; i+=0.05f)
      {
        int ix = (int)(_x0 + ((_x1 - _x0) * i));
        int iy = (int)(_y0 + ((_y1 - _y0) * i));
        cells.add(new Cell(ix, iy, cellStatusLazer));
      }
      return cells;
    }
  }

  // level and cellural automata methods
  class Level
  {
    /**
     * Status code per cell, indexed [column][row]; the automaton, bullets, beam and spawns all
     * write this array, and DrawLevel turns it back into pixels.
     */
    int[][] cells;
    /**
     * Rendered image of the grid, the same pixel size as imageData; Update draws it every frame,
     * but only DrawLevel changes it.
     */
    PImage level;
    /**
     * Source image; its width and height divided by cellSize set the grid size that every bounds
     * check uses.
     */
    PImage imageData;
    int gridWidth, gridHeight;

    /**
     * Screen offset of the level image, kept by Player.Move between the image's far edge and 0, so
     * it is never positive.
     */
    PVector scroll;
    int probabilityOfAliveAtStart = 25;
    float timeSpawnStarted = 0.0f;
    /**
     * Milliseconds between waves of bad cells; Update compares it against millis() counted from
     * program start.
     */
    float timeSpawnDelay = 10000.0f;
    ArrayList<Cell> lastLazerCells;
    int countMaxBadCells = 20;
    int countMinBadCells = 4;
    boolean spawned = true;
    int timeSpawnDelayAFK = 20000;

    /**
     * The grid must exist before DrawLevel reads it.
     */
    Level()
    {
      imageData = loadImage("data/corps.png");
      BuildGrid();
      DrawLevel();
      // Starts the view part way into the image, at (-160, -440) on the 800 window.
      scroll = new PVector(screenX * -0.2f, screenY * -0.55f);
      lastLazerCells = new ArrayList<Cell>();
    }

    /**
     * Maps each source pixel to a status by exact color and stores it in the cell its pixel falls
     * in. Every pixel of a cellSize block writes the same cell, so the last one in row-major
     * order, the block's bottom-right pixel, decides it. Counts are taken per pixel, and
     * CheckoutCount turns them into baselines.
     */
    public void BuildGrid()
    {
      // create cells from png
      imageData.loadPixels();
      gridWidth = imageData.width / cellSize;
      gridHeight = imageData.height / cellSize;
      cells = new int[gridWidth][gridHeight];
      level = createImage(imageData.width, imageData.height, RGB);
      level.loadPixels();
      int pixelCount = imageData.pixels.length;
      ResetCount();
      for (int i = 0; i< pixelCount; i++)
      {
        int x = (i % imageData.width) / cellSize;
        // Row index divided by cellSize. Example with a width of 800 and cellSize 4: i = 8005 is
        // pixel (5, 10), so cell (1, 2).
        int y = (i / imageData.width) / cellSize;
        int type = GetTypeByColor(imageData.pixels[i]);
        cells[x][y] = type;
        CountCell(type);        
      }
      // The totals are set only here, so later ratios compare against the grid as first built.
      CheckoutCount();
    }

    /**
     * Draws the last rendered image and moves bullets; every 10 seconds it also adds a wave of bad
     * cells and repaints.
     */
    public void Update()
    {
      image(level, scroll.x, scroll.y);
      // bullets
      DrawBullets();
      // spawn bad cells
      if (timeSpawnStarted + timeSpawnDelay < millis())
      {
        // timeSpawnStarted starts at 0 in every new Level, so after a restart more than 10 s into
        // the run, the first wave comes on the first frame.
        SpawnBad();
        DrawLevel();
        timeSpawnStarted = millis();
        waves++;
      }
    }

    // spawn addon
    String[] automataObject = {"glider.png", "puffer0.png", "puffer2.png", "spaceship_heavy.png", "spaceship_light.png", "spaceship_middle.png"};

    /**
     * Stamps a randomly chosen pattern image onto the grid with its top-left at the given cell;
     * the image file is loaded again on every call.
     */
    public void SpawnObject(int _minx, int _miny)
    {
      // get random shape
      String objectName = automataObject[(int)random(automataObject.length)];
      PImage pattern = loadImage("data/" +  objectName);
      pattern.loadPixels();
      int pixelCount = pattern.pixels.length;
      for (int i = 0; i< pixelCount; i++)
      {
        // One pattern pixel per grid cell, so the pattern shows cellSize times larger; parts off
        // the grid are clipped, and only its bad-grey pixels spawn.
        int x = _minx + (i % pattern.width);
        int y = _miny + i / pattern.width;
        if (IsPositionValid(x, y) && GetTypeByColor(pattern.pixels[i]) == cellStatusBad)
        {
          cells[x][y] = cellStatusBad;
        }
      }
      println("spawn " + objectName);
    }

    public void SpawnBad()
    {
      // spawn at a position
      int minx = (int)((random(screenX) + abs(scroll.x)) / cellSize);
      // A random screen point plus the scroll's magnitude is a point in image pixels, and dividing
      // gives the cell. Example: scroll.x -160 and random 300 give column (300 + 160) / 4 = 115.
      int miny = (int)((random(screenY) + abs(scroll.y)) / cellSize);
      if (random(100) < 50)
      {
        SpawnObject(minx, miny);
      } else
      {    
        // The square's side is 10 to 19 cells and may overrun the grid; IsPositionValid drops
        // cells outside it.
        int width = 10 + (int)(random(10));
        int height = width;
        int maxx = minx + width;
        int maxy = miny + height;
        for (int x = minx; x< maxx; x++)
        {
          for (int y = miny; y< maxy; y++)
          {
            if (IsPositionValid(x, y))
            {
              // Each cell in the square turns bad with about a 25 percent chance; cells left alone
              // keep their type.
              if (random(100) <= probabilityOfAliveAtStart)
              {
                cells[x][y] = cellStatusBad;
              }
            }
          }
        }
      }
    }


    /**
     * Moves each live bullet one step and erases it from its old cell. In its new cell it then
     * heals bad neighbours, regrows a dead cell, stops on another bullet or beam cell, or paints
     * itself. Dead bullets stay in the list for reuse.
     */
    public void DrawBullets()
    {
      // move bullets and apply their effect on cells
      for (int i = 0; i< player.bullets.size (); i++)
      {
        // physics
        Bullet bullet = player.bullets.get(i);
        if (bullet.IsAlive() == true)
        {
          bullet.position.x += bullet.direction.x * bullet.speed;
          bullet.position.y += bullet.direction.y * bullet.speed;
          // re-write cell
          if (IsPositionValid(bullet.x, bullet.y))
          {
            // Restoring writes the saved status back even if the automaton changed that cell
            // since, so a cell that turned bad under a bullet reverts.
            cells[bullet.x][bullet.y] = bullet.previousCellStatus;
          }
          // compute cell position
          int posXi = (int)(bullet.position.x + abs(scroll.x)) / cellSize;
          // Adding the scroll's magnitude converts screen pixels to image pixels, so scrolling
          // shifts bullets relative to the body.
          int posYi = (int)(bullet.position.y + abs(scroll.y)) / cellSize;
          if (IsPositionValid(posXi, posYi))
          {            
            bullet.x = posXi;
            bullet.y = posYi;
            // Saved before painting so the next frame can undo this frame's write.
            bullet.previousCellStatus = cells[posXi][posYi];

            // kill bullet if out of grid or too much time passed
            if (posXi >= 0 && posXi < gridWidth
             && posYi >= 0 && posYi <  gridHeight
              && !(bullet.timeStarted + bullet.timeDelay < millis()))
            {  
              // The grid bounds were just checked, so at this point only the lifetime test can end
              // the bullet.
              int statusCell = cells[posXi][posYi];

              // Only the eight surrounding cells are checked, not the cell the bullet is in.
              ArrayList<Cell> cellsToHeal = GetNeighbours(posXi, posYi, cellStatusBad);
              int availableBadCells = cellsToHeal.size();
              if (availableBadCells > 0)
              {
                // heal neighbouring bad cells
                bullet.Kill();
                for (int b = 0; b< availableBadCells; b++)
                {
                  Cell c = cellsToHeal.get(b);
                  // Every bad neighbour goes dead at once, up to eight per hit; the bullet is not
                  // painted because it has died.
                  cells[c.x][c.y] = cellStatusDead;
                }
              } else
              {
                // if cell is dead, regenerate it
                if (statusCell == cellStatusBullet) 
                {
                  // Hitting a cell already marked as bullet, whether another bullet or a beam
                  // cell, ends this bullet without painting.
                  bullet.Kill();
                } else if (statusCell == cellStatusDead) 
                {

                  // count neighbours that are vital and set health to them!
                  int healthyNeighbours = HowManyVitalNeighbours(posXi, posYi);
                  // regenerate it and kill bullet
                  if (healthyNeighbours > 0)
                  {
                    // Reached only when no neighbour is bad and at least one is vital, so the
                    // chosen type is a body type. Example: neighbours skin, bone, skin in scan
                    // order give skin.
                    int averageType = GetAverageNeighbour(posXi, posYi);
                    bullet.Kill();
                    // boost neighbours with the same type
                    SetNeighbours(posXi, posYi, averageType);
                    // spawn regenerated
                    cells[posXi][posYi] = averageType;
                  } else
                  {
                    // spawn bullet
                    cells[posXi][posYi] = cellStatusBullet;
                  }
                } else
                {
                  // spawn bullet
                  cells[posXi][posYi] = cellStatusBullet;
                }
              }
            } else
            {
              // kill bullet
              bullet.Kill();
            }
          } else
          {
            // kill bullet out of grid
            bullet.Kill();
          }
        }
      }
    } 

    // cells from grid to image
    public void DrawLevel()
    {
      // Repaints every pixel from its cell and recounts in the same pass, so the counters match
      // the image, with each cell counted once per pixel it covers.
      level.loadPixels();
      int pixelCount = level.pixels.length;

      ResetCount();
      for (int i = 0; i< pixelCount; i++)
      {
        // compute position from index
        int x = (i % imageData.width) /  cellSize;
        int y = (i / imageData.width) / cellSize;
        level.pixels[i] = GetColorByType(cells[x][y]);
        CountCell(cells[x][y]);
      }
      // updatePixels pushes the edited array into the image so the next image() call shows it.
      level.updatePixels();
    }


    /**
     * Puts back the statuses the beam overwrote, in the order saved, then drops the list so a
     * second call changes nothing.
     */
    public void CleanLazer()
    {
      for (int i = 0; i< lastLazerCells.size(); i++)
      {
        Cell c = lastLazerCells.get(i);
        cells[c.x][c.y] = c.status;
      }
      lastLazerCells = new ArrayList<Cell>();
    }

    /**
     * Redraws the beam from the player's cell to the mouse's cell as bullet-status cells, saving
     * each overwritten status so CleanLazer can undo it.
     */
    public void FireLazer()
    {
      // Clearing first restores last frame's beam, so only the current beam is in the grid and the
      // saved statuses are the underlying ones.
      CleanLazer();    
      // Subtracting scroll equals adding its magnitude, as DrawBullets does, since scroll is never
      // positive.
      int x0 = (int)((player.position.x - scroll.x) / cellSize);
      int y0 = (int)((player.position.y - scroll.y) / cellSize);
      int x1 = (int)((mouseX - scroll.x) / cellSize);
      int y1 = (int)((mouseY - scroll.y) / cellSize);
      for (float i = 0; i< 1; i+=0.05f)
      {
        int ix = (int)(x0 + ((x1 - x0) * i));
        int iy = (int)(y0 + ((y1 - y0) * i));
        if (IsPositionValid(ix, iy))
        {
          // Skipping cells already marked as bullet stops a repeated sample from saving the beam's
          // own status over the underlying one; a live bullet's cell is also left alone.
          if (cells[ix][iy] != cellStatusBullet) 
          {
            lastLazerCells.add(new Cell(ix, iy, cells[ix][iy]));
            cells[ix][iy] =  cellStatusBullet;
          }
        }
      }
    }

    /**
     * True when the cell lies inside the grid set by imageData and the current cellSize; each grid
     * write in Level is guarded by it.
     */
    public boolean IsPositionValid(int _x, int _y)
    {
      if (_x >= 0 && _x < imageData.width  / cellSize&& _y >= 0 && _y < imageData.height  / cellSize)
      {
        return true;
      } else
      {
        return false;
      }
    }

    /**
     * The same test, against given pixel dimensions instead of imageData.
     */
    public boolean IsPositionValid(int _x, int _y, int _width, int _height)
    {
      if (_x >= 0 && _x < _width  / cellSize && _y >= 0 && _y < _height  / cellSize)
      {
        return true;
      } else
      {
        return false;
      }
    }

    /**
     * Counts the eight surrounding in-grid cells that hold the given status; the centre cell is
     * never counted.
     */
    public int HowManyNeighbours(int _x, int _y, int statusToCheck)
    {
      int neighbours = 0;
      for (int x = _x - 1; x<= _x + 1; x++)
      {
        for (int y = _y - 1; y<= _y + 1; y++)
        {
          if (IsPositionValid(x, y))
          {
            // not  cell itself
            if (!(x== _x && y == _y))
            {
              if (cells[x][y] == statusToCheck)
              {
                neighbours++;
              }
            }
          }
        }
      }
      return neighbours;
    }

    /**
     * Like HowManyNeighbours, but returns each match as a Cell, column by column, starting at the
     * top-left neighbour.
     */
    public ArrayList<Cell> GetNeighbours(int _x, int _y, int statusToCheck)
    {
      ArrayList<Cell> neighbours = new ArrayList<Cell>();
      for (int x = _x - 1; x<= _x + 1; x++)
      {
        for (int y = _y - 1; y<= _y + 1; y++)
        {
          if (IsPositionValid(x, y))
          {
            // not  cell itself
            if (!(x== _x && y == _y))
            {
              if (cells[x][y] == statusToCheck)
              {
                neighbours.add(new Cell(x, y, statusToCheck));
              }
            }
          }
        }
      }
      return neighbours;
    }

    /**
     * Counts surrounding cells that are not dead, bullet or bad; DrawBullets allows regrowth only
     * when this is non-zero.
     */
    public int HowManyVitalNeighbours(int _x, int _y)
    {
      int neighbours = 0;
      for (int x = _x - 1; x<= _x + 1; x++)
      {
        for (int y = _y - 1; y<= _y + 1; y++)
        {
          if (IsPositionValid(x, y))
          {
            // not  cell itself
            if (!(x== _x && y == _y))
            {
              int status = cells[x][y];
              if (status != cellStatusDead 
                && status != cellStatusBullet
                && status != cellStatusBad )
              {
                neighbours++;
              }
            }
          }
        }
      }
      return neighbours;
    }

    /**
     * Returns the first status met twice while scanning the eight neighbours column by column,
     * else the first non-dead, non-bullet status found, or 0 if none. Example: skin, bone, skin
     * returns skin at the third; skin, bone, lung returns skin.
     */
    public int GetAverageNeighbour(int _x, int _y)
    {
      int average = 0;
      IntList values = new IntList();
      for (int x = _x - 1; x<= _x + 1; x++)
      {
        for (int y = _y - 1; y<= _y + 1; y++)
        {
          if (IsPositionValid(x, y))
          {
            // not  cell itself
            if (!(x== _x && y == _y))
            {
              int status = cells[x][y];
              if (status != cellStatusDead 
                && status != cellStatusBullet)
              {
                // first repeated type wins, otherwise the first one found
                if (values.hasValue(status))
                {
                  return status;
                } else 
                {
                  values.append(status);
                  // A qualifying status is never dead, so never 0, and average keeps the first
                  // status found.
                  if (average == 0)
                  {
                    average = status;
                  }
                }
              }
            }
          }
        }
      }
      return average;
    }

    /**
     * Sets the four side-adjacent cells, not the diagonals, to the type and skips any outside the
     * grid; a cell on the left edge changes three.
     */
    public void SetNeighbours(int _x, int _y, int toType)
    {
      for (int x = _x - 1; x<= _x + 1; x++)
      {
        if (IsPositionValid(x, _y))
        {
          if (x != _x)
          {
            cells[x][_y] = toType;
          }
        }
      }
      for (int y = _y - 1; y<= _y + 1; y++)
      {
        if (IsPositionValid(_x, y))
        {
          if (y != _y)
          {
            cells[_x][y] = toType;
          }
        }
      }
    }
  }

  /**
   * The player square in screen coordinates: it moves with the keys, scrolls the level near the
   * edges, and fires pooled bullets toward the mouse.
   */
  class Player
  {
    Cell[][] body;
    PVector position;
    /**
     * Pixels per frame, used both for the player's own step and for scrolling the level.
     */
    float speed = 12.0f;
    int bodySize = 2;
    int cellColor;
    // fire stuff
    ArrayList<Bullet> bullets;
    /**
     * Minimum milliseconds between shots while the left button is held; 30 allows at most about 33
     * shots a second.
     */
    float fireRate;
    float lastFiredTime;
    int bulletRadius;
    /**
     * Margin in pixels from each edge, 320 on the 800 window, past which the level scrolls instead
     * of the player moving.
     */
    float scrollOffset = screenX * 0.4f;

    Player()
    {
      cellColor = color(0, 0, 255);
      fireRate = 30.0f;
      lastFiredTime = 0.0f;
      bulletRadius = 2;
      position = new PVector(screenX / 2, screenY / 2);
      bullets = new ArrayList<Bullet>();
    }

    /**
     * Draws before moving, so the square on screen shows where the player stood at the start of
     * the frame.
     */
    public void Update()
    {
      Draw();
      Move();
      // mouse button as gun
      if (millis() - lastFiredTime > fireRate && mousePressed && mouseButton == LEFT)
      {
        Shoot();
        lastFiredTime = millis();
      }
    }

    public void Draw()
    {
      // draw player at position
      fill(0xFF23FE12);
      // A square three cells wide centred on the position's cell; at cellSize 4 it is 12 pixels
      // wide, starting 4 pixels up and left.
      rect(position.x - cellSize, position.y - cellSize, cellSize * 3, cellSize * 3);
    }

    public void Move()
    {
      // When both keys of a pair are held, up wins over down and left wins over right, since each
      // pair is an if/else.
      if (keys.get("up") == 1)
      {
        // Clamps to the window, leaving bodySize cells at the right and bottom; at cellSize 4, y
        // stays within 0 to 792.
        position.y = max(0, min(position.y - speed, screenY - bodySize * cellSize));
      } else if (keys.get("down") == 1)
      {
        position.y = max(0, min(position.y + speed, screenY - bodySize * cellSize));
      }
      if (keys.get("left") == 1)
      {
        position.x = max(0, min(position.x - speed, screenX - bodySize * cellSize));
      } else if (keys.get("right") == 1)
      {
        position.x = max(0, min(position.x + speed, screenX - bodySize * cellSize));
      }

      // level scrolling

      if (position.x < scrollOffset && level.scroll.x < 0.0f)
      {
        // outsite left
        level.scroll.x = min(0, max(level.scroll.x + speed, screenX - level.imageData.width));
        // scroll.x stays between screenX minus the image width and 0; for a 1200-pixel-wide image
        // on the 800 window, that is -400 to 0. Once scroll reaches a limit this branch stops
        // firing, and the player can walk into the margin.
        position.x = scrollOffset;
      } else if (position.x > screenX - scrollOffset
        && level.scroll.x> screenX - level.imageData.width)
      {
        // outside right
        level.scroll.x = min(0, max(level.scroll.x - speed, screenX - level.imageData.width));
        position.x = screenX - scrollOffset;
      }
      if (position.y < scrollOffset && level.scroll.y < 0.0f)
      {  // outsite top
        level.scroll.y = min(0, max(level.scroll.y + speed, screenY - level.imageData.height));
        position.y = scrollOffset;
      } else if (position.y > screenY - scrollOffset
        && level.scroll.y> screenY - level.imageData.height)
      {
        // outside bottom
        level.scroll.y = min(0, max(level.scroll.y - speed, screenY - level.imageData.height));
        position.y = screenY - scrollOffset;
      }
    }

    /**
     * Reuses the first dead bullet in the pool, or else grows the pool; the aim vector runs from
     * the player to the mouse, and Start normalises it.
     */
    public void Shoot()
    {   
      // get player cell position
      int posxi = (int)(position.x / cellSize);
      int posyi = (int)(position.y / cellSize);

      // check if there is a free bullet
      boolean bulletIsReady = false;
      for (int i = 0; i< bullets.size (); i++)
      {
        Bullet bullet = bullets.get(i);
        if (bullet.IsAlive() == false)
        {
          bullet.Start(position.x, position.y, mouseX - position.x, mouseY - position.y, level.cells[posxi][posyi]);
          bulletIsReady = true;
          break;
        }
      }
      if (bulletIsReady == false)
      {
        bullets.add(new Bullet(position.x, position.y, mouseX - position.x, mouseY - position.y, level.cells[posxi][posyi]));
      }
    }

    /**
     * Returns the index of the first bullet whose level-space position lies strictly within
     * bulletRadius of the point on both axes, or -1. Example: with radius 2 and a bullet at x 100,
     * only x 99 to 101 match.
     */
    public int BulletAt(int _x, int _y)
    {
      for (int i = 0; i< bullets.size (); i++)
      {
        // test all bullets with collisions
        Bullet b = bullets.get(i);
        float bx = b.position.x - level.scroll.x;
        float  by = b.position.y - level.scroll.y;
        if ((_x > PApplet.parseInt(bx - bulletRadius)) && (_x < PApplet.parseInt(bx + bulletRadius)))
        {
          if ((_y > PApplet.parseInt(by - bulletRadius)) && (_y < PApplet.parseInt(by + bulletRadius)))
          {
            return i;
          }
        }
      }
      return -1;
    } 


    /**
     * Removing shifts later bullets down one index, so an index from BulletAt holds only until the
     * next removal.
     */
    public void KillBullet(int _i)
    {
      bullets.remove(_i);
    }
  }

  /**
   * Status codes stored in Level.cells: 0 to 24 come from image colors, and 1000 marks bullet and
   * beam cells. Dead is 0, so it is the default for new int arrays and for unknown colors.
   */
  final int cellStatusDead = 0;
  final int cellStatusBad = 1;
  final int cellStatusHeart = 2;
  final int cellStatusVeinRed = 3;
  final int cellStatusVeinBlue = 4;
  final int cellStatusLung = 5;
  final int cellStatusBone = 6;
  final int cellStatusSkinLight = 7;
  final int cellStatusSkinMedium = 8;
  final int cellStatusSkinDark = 9;
  final int cellStatusTendon = 10;
  final int cellStatusBrain = 11;
  final int cellStatusEye = 12;
  final int cellStatusSkinShadow = 13;
  final int cellStatusOrganYellow = 14;
  final int cellStatusIntestineLight = 15;
  final int cellStatusIntestineMedium = 16;
  final int cellStatusSkinLeg = 17;
  final int cellStatusOrganBrownLight = 18;
  final int cellStatusOrganBrownMedium = 19;
  final int cellStatusOrganBrownDark = 20;
  final int cellStatusOrganBrownVeryLight = 21;
  final int cellStatusOrganBrownFade = 22;
  final int cellStatusOrganBrownAgain = 23;
  final int cellStatusOrganBrownOther = 24;
  final int cellStatusBullet = 1000;
  final int cellStatusLazer = 9000;

  /**
   * Maps an exact ARGB value to a status; any color not listed, including a slightly different
   * shade, gives dead.
   */
  public int GetTypeByColor(int _cellColor)
  {
    int type = 0;
    switch(_cellColor)
    {
    case 0xFF000000 : 
    // Fully transparent pixels count as dead, the same as opaque black.
    case 0x00000000 : 
      type = cellStatusDead;
      break;
    case 0xFFCCCCCC : 
      type = cellStatusBad;
      break;
    case 0xFFFF7C7B : 
      type = cellStatusHeart;
      break;
    case 0xFFFF057B : 
      type = cellStatusVeinRed;
      break;
    case 0xFF7777FF : 
      type = cellStatusVeinBlue;
      break;
    case 0xFFFFC57B : 
      type = cellStatusLung;
      break;
    case 0xFFFFF4BD : 
      type = cellStatusBone;
      break;
    case 0xFFF6CBAC : 
      type = cellStatusSkinLight;
      break;
    case 0xFFE2B698 : 
      type = cellStatusSkinMedium;
      break;
    case 0xFFD09170 : 
      type = cellStatusSkinDark;
      break;
    case 0xFFF8D0CB : 
      type = cellStatusTendon;
      break;
    case 0xFFFEB97B : 
    // Several colors map to brain, but GetColorByType paints brain with a single color, so
    // repainting can change the color of those pixels.
    case 0xFFFEBF7B : 
    case 0xFFFFBD7B : 
    case 0xFFFFC07B : 
      type = cellStatusBrain;
      break;
    case 0xFFFFFFFF : 
      type = cellStatusEye;
      break;
    case 0xFFAD5632 : 
      type = cellStatusSkinShadow;
      break;
    case 0xFFEFD362 : 
      type = cellStatusOrganYellow;
      break;
    case 0xFFECCB86 : 
      type = cellStatusIntestineLight;
      break;
    case 0xFFD8B572 : 
      type = cellStatusIntestineMedium;
      break;
    case 0xFFECD4BB : 
      type = cellStatusSkinLeg;
      break;
    case 0xFFC7653D : 
      type = cellStatusOrganBrownLight;
      break;
    case 0xFFBB5438 : 
      type = cellStatusOrganBrownMedium;
      break;
    case 0xFFA3522E : 
      type = cellStatusOrganBrownDark;
      break;
    case 0xFFCE9773 : 
      type = cellStatusOrganBrownVeryLight;
      break;
    case 0xFFA87B59 : 
      type = cellStatusOrganBrownFade;
      break;
    case 0xFFE7D2C1 : 
      type = cellStatusOrganBrownAgain;
      break;
    case 0xFFB06A49 : 
      type = cellStatusOrganBrownOther;
      break;
    case 0xFF48D24F : 
      type = cellStatusBullet;
      break;
    case 0xFF12BF03 : 
      type = cellStatusLazer;
      break;
    default :    
      break;
    }
    return type;
  }

  /**
   * The reverse of GetTypeByColor, used for rendering; unknown codes draw as opaque black.
   */
  public int GetColorByType(int _cellType)
  {
    int c =  0xFF000000;
    switch(_cellType)
    {
    // unknown types draw black
    case cellStatusDead : 
      c = 0xFF000000; // black
      break;
    case cellStatusBad : 
      c = 0xFFCCCCCC; // bad
      break;
    case cellStatusHeart : 
      c = 0xFFFF7C7B;
      break;
    case cellStatusVeinRed : 
      c = 0xFFFF057B;
      break;
    case cellStatusVeinBlue : 
      c = 0xFF7777FF;
      break;
    case cellStatusLung : 
      c = 0xFFFFC57B;
      break;
    case cellStatusBone : 
      c = 0xFFFFF4BD;
      break;
    case cellStatusSkinLight : 
      c = 0xFFF6CBAC;
      break;
    case cellStatusSkinMedium : 
      c = 0xFFE2B698;
      break;
    case cellStatusSkinDark : 
      c = 0xFFD09170;
      break;
    case cellStatusTendon : 
      c = 0xFFF8D0CB;
      break;
    case cellStatusBrain : 
      c = 0xFFFFC07B;
      break;
    case cellStatusEye : 
      c = 0xFFFFFFFF;
      break;
    case cellStatusSkinShadow : 
      c = 0xFFAD5632;
      break;
    case cellStatusOrganYellow : 
      c = 0xFFEFD362;
      break;
    case cellStatusIntestineLight : 
      c = 0xFFECCB86;
      break;
    case cellStatusIntestineMedium : 
      c = 0xFFD8B572;
      break;
    case cellStatusSkinLeg : 
      c = 0xFFECD4BB;
      break;
    case cellStatusOrganBrownLight : 
      c = 0xFFC7653D;
      break;
    case cellStatusOrganBrownMedium : 
      c = 0xFFBB5438;
      break;
    case cellStatusOrganBrownDark : 
      c = 0xFFA3522E;
      break;
    case cellStatusOrganBrownVeryLight : 
      c = 0xFFCE9773;
      break;
    case cellStatusOrganBrownFade : 
      c = 0xFFA87B59;
      break;
    case cellStatusOrganBrownAgain : 
      c = 0xFFE7D2C1;
      break;
    case cellStatusOrganBrownOther : 
      c = 0xFFB06A49;
      break;
    case cellStatusBullet : 
      c = 0xFF48D24F; // bullet
      break;
    case cellStatusLazer : 
      c = 0xFF12BF03; // lazer
      break;
      default : 
      break;
    }
    return c;
  }

  // helper stuff
  public boolean TestCollision(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight)
  {
    // The comparisons are strict, so points on the rectangle's edges do not count as inside.
    if (pointX > rectX && pointX < rectX + rectWidth)
    {
      if (pointY > rectY && pointY < rectY + rectHeight)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * CountCell raises the running counters once per pixel; the cellTotal fields hold baselines in
   * cells, set when the grid is built. All of them start at 1 rather than 0.
   */
  int cellTotalVital = 1;
  int cellCountVital = 1;
  int cellCountBad = 1;
  int cellCountHeart = 1;
  int cellCountLung = 1;
  int cellCountBrain = 1;
  int cellCountSkin = 1;
  int cellTotalHeart = 1;
  int cellTotalBrain = 1;
  int cellTotalSkin = 1;
  int cellTotalLung = 1;

  /**
   * Counts only heart, brain, red vein, lung, bad and the five skin types; vital means red-vein
   * cells alone, and every other status is ignored.
   */
  public void CountCell(int _cellType)
  {
    switch (_cellType)
    {
    case cellStatusHeart: 
      cellCountHeart++;
      break;
    case cellStatusBrain: 
      cellCountBrain++;
      break;
    case cellStatusVeinRed: 
      cellCountVital++;
      break;
    case cellStatusLung: 
      cellCountLung++;
      break;
    case cellStatusBad: 
      cellCountBad++;
      break; 
    case cellStatusSkinLeg: 
    case cellStatusSkinDark: 
    case cellStatusSkinLight: 
    case cellStatusSkinMedium: 
    case cellStatusSkinShadow: 
      cellCountSkin++;
      break;
    }
  }

  /**
   * Restarts the running counters at 1 but leaves the cellTotal baselines untouched.
   */
  public void ResetCount()
  {
    cellCountBad = 1;
    cellCountVital = 1;
    cellCountBrain = 1;
    cellCountSkin = 1;
    cellCountLung = 1;
    cellCountHeart = 1;
  }

  /**
   * Converts pixel counts to cells: at cellSize 4, a counter of 16001 gives a total of 1000.
   */
  public void CheckoutCount()
  {
    cellTotalVital = cellCountVital / (cellSize * cellSize);
    cellTotalBrain = cellCountBrain / (cellSize * cellSize);
    cellTotalSkin = cellCountSkin / (cellSize * cellSize);
    cellTotalLung = cellCountLung / (cellSize * cellSize);
    cellTotalHeart = cellCountHeart / (cellSize * cellSize);
  }


  /**
   * Current cells of each type over its baseline, in the order vital, brain, skin, lung, heart;
   * the integer division runs before the float division, so partial cells are dropped.
   */
  public float[] GetRatioCells()
  {
    float[] ratios = new float[5];
    ratios[0] = (cellCountVital / (cellSize * cellSize)/ PApplet.parseFloat(cellTotalVital));
    ratios[1] = (cellCountBrain / (cellSize * cellSize)/ PApplet.parseFloat(cellTotalBrain));
    ratios[2] = (cellCountSkin / (cellSize * cellSize)/ PApplet.parseFloat(cellTotalSkin));
    ratios[3] = (cellCountLung / (cellSize * cellSize)/ PApplet.parseFloat(cellTotalLung));
    ratios[4] = (cellCountHeart / (cellSize * cellSize)/ PApplet.parseFloat(cellTotalHeart));
    return ratios;
  }

  public float GetVitalCellRatio()
  {
    // Example at cellSize 4: a counter of 1601 gives 100 cells, which over a baseline of 1000
    // yields 0.1.
    return (cellCountVital / (cellSize * cellSize))/ PApplet.parseFloat(cellTotalVital);
  }


  public float GetBadCellRatio()
  {
    // Divides the bad-cell count by the vital counter as it stands, without dividing that counter
    // by cellSize squared.
    return (cellCountBad / (cellSize * cellSize))/ PApplet.parseFloat(cellCountVital);
  }


  /**
   * Starts the sketch by class name through PApplet.main, adding any command-line arguments after
   * it.
   */
  static public void main(String[] passedArgs) 
  {
    String[] appletArgs = new String[] {     
      "PixelSurgeon"
    };
    if (passedArgs != null) 
    {
      PApplet.main(concat(appletArgs, passedArgs));
    } else 
    {
      PApplet.main(appletArgs);
    }
  }
}
