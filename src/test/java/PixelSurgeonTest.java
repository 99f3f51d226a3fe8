/*
 * Exercises the PixelSurgeon sketch under JUnit by setting its Processing input fields and calling
 * its callbacks directly. Sketch builds a sketch on an offscreen JAVA2D renderer, Play starts a
 * game, Click and Key fake input, and draw or Tick advance frames. Results are read back from
 * pixels through get and from the level's cells grid, indexed as cells[x][y]. Timed behaviour is
 * steered by sleeping past intervals or by rewriting stored times such as lastRecordedTime,
 * timeSpawnStarted and timeStarted. Only the first test opens a real window, through main.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;

public class PixelSurgeonTest
{
  // A sketch drawing into its JAVA2D renderer, built by Init as setup does, without its window.
  static PixelSurgeon Sketch()
  {
    PixelSurgeon s = new PixelSurgeon();
    // The renderer is 800 by 800, the window size the menu test checks, and beginDraw opens it for
    // drawing before Init or any draw call uses it.
    s.g = new PGraphicsJava2D();
    s.g.setParent(s);
    s.g.setPrimary(false);
    s.g.setSize(800, 800);
    s.g.beginDraw();
    s.Init();
    return s;
  }

  // Presses START for one frame, then lets the button go.
  static PixelSurgeon Play()
  {
    PixelSurgeon s = Sketch();
    // (400, 380) lies on the START button, whose red the menu test finds within x 340 to 460 and y
    // 370 to 405.
    Click(s, 400, 380, PApplet.LEFT);
    s.draw();
    s.mousePressed = false;
    return s;
  }

  /**
   * Sets the position, button and pressed flag but calls no mouse callback, so the press takes
   * effect only when draw or player.Update reads these fields.
   */
  static void Click(PixelSurgeon _s, int _x, int _y, int _button)
  {
    _s.mouseX = _x;
    _s.mouseY = _y;
    _s.mouseButton = _button;
    _s.mousePressed = true;
  }

  static void Key(PixelSurgeon _s, char _key, int _keyCode, boolean _pressed)
  {
    // key and keyCode are set before the callback runs, so it sees them; arrow keys pass CODED as
    // key and the arrow in keyCode.
    _s.key = _key;
    _s.keyCode = _keyCode;
    if (_pressed)
    {
      _s.keyPressed();
    } else
    {
      _s.keyReleased();
    }
  }

  // Waits past the 50 ms interval, so the next frame runs one generation and redraws the level.
  static void Tick(PixelSurgeon _s) throws InterruptedException
  {
    Thread.sleep(60);
    _s.draw();
  }

  /**
   * The rectangle is half open, so (400, 200, 404, 400) covers a strip 4 pixels wide and 200 tall;
   * colours must match exactly, alpha included.
   */
  static int CountColor(PApplet _s, int _color, int _x0, int _y0, int _x1, int _y1)
  {
    int count = 0;
    for (int x = _x0; x < _x1; x++)
    {
      for (int y = _y0; y < _y1; y++)
      {
        if (_s.get(x, y) == _color)
        {
          count++;
        }
      }
    }
    return count;
  }

  static int CountCells(PixelSurgeon _s, int _status)
  {
    int count = 0;
    for (int[] column : _s.level.cells)
    {
      for (int status : column)
      {
        if (status == _status)
        {
          count++;
        }
      }
    }
    return count;
  }

  @Test
  void MainOpensTheWindowOnTheStartMenu() throws Exception
  {
    PixelSurgeon.main(new String[0]);
    PixelSurgeon s = null;
    // main runs the sketch on its own thread, so this polls every 50 ms, up to 200 times, until a
    // PixelSurgeon sits in a frame's content pane and has drawn three frames.
    for (int i = 0; i < 200 && (s == null || s.frameCount < 3); i++)
    {
      Thread.sleep(50);
      for (Frame frame : Frame.getFrames())
      {
        for (Component c : ((JFrame) frame).getContentPane().getComponents())
        {
          if (c instanceof PixelSurgeon)
          {
            s = (PixelSurgeon) c;
          }
        }
      }
    }
    assertNotNull(s);
    // Stopping the loop and waiting lets the pixel reads below see a settled image rather than one
    // mid-redraw.
    s.noLoop();
    Thread.sleep(200);
    assertTrue(s.frame.isVisible());
    assertEquals(800, s.width);
    assertEquals(800, s.height);
    assertTrue(s.pause);
    assertEquals(0xFFFFFFFF, s.get(10, 10));
    // title, explanation, START, controls, then credits and references in grey
    assertTrue(CountColor(s, 0xFF000000, 200, 150, 600, 210) > 200);
    assertTrue(CountColor(s, 0xFF000000, 200, 265, 600, 320) > 50);
    assertTrue(CountColor(s, 0xFFC80000, 340, 370, 460, 405) > 50);
    assertTrue(CountColor(s, 0xFF000000, 250, 465, 550, 580) > 50);
    assertTrue(CountColor(s, 0xFF646464, 130, 665, 670, 770) > 50);
    s.frame.dispose();
  }

  @Test
  void StartBeginsPlayAndDrawsLevelPlayerAndHud()
  {
    PixelSurgeon s = Sketch();
    s.draw();
    assertTrue(s.pause);
    // Kept to show that START replaces the menu's level with a new one.
    PixelSurgeon.Level menuLevel = s.level;
    Click(s, 400, 380, PApplet.LEFT);
    s.draw();
    assertFalse(s.pause);
    assertNotSame(menuLevel, s.level);
    s.mousePressed = false;
    s.draw();
    // vein red at image x 200 to 240 shows at screen x 40 to 80 under the starting scroll
    assertEquals(0xFFFF057B, s.get(60, 300));
    // The player's screen position (400, 400) is cell (140, 210) at cellSize 4, since 560 + (-160)
    // = 400 and 840 + (-440) = 400.
    assertEquals(0xFF23FE12, s.get(401, 401));
    // White HUD text at the top left and the top right.
    assertTrue(CountColor(s, 0xFFFFFFFF, 24, 10, 200, 60) > 20);
    assertTrue(CountColor(s, 0xFFFFFFFF, 650, 10, 776, 60) > 20);
  }

  @Test
  void ArrowsMoveThePlayerAndScrollWithinTheImage()
  {
    PixelSurgeon s = Play();
    Key(s, (char) PApplet.CODED, PApplet.RIGHT, true);
    s.draw();
    // One frame with RIGHT held moves the player from 400 to 412.
    assertEquals(412.0f, s.player.position.x);
    for (int i = 0; i < 100; i++)
    {
      s.draw();
    }
    // the scroll stops at the image's right edge, then the player walks to the window's edge
    assertEquals(-400.0f, s.level.scroll.x);
    assertEquals(792.0f, s.player.position.x);
    Key(s, (char) PApplet.CODED, PApplet.RIGHT, false);
    Key(s, (char) PApplet.CODED, PApplet.UP, true);
    for (int i = 0; i < 100; i++)
    {
      s.draw();
    }
    assertEquals(0.0f, s.level.scroll.y);
    assertEquals(0.0f, s.player.position.y);
    Key(s, (char) PApplet.CODED, PApplet.UP, false);
    // DOWN is pressed and released before any frame, so the next frame sees no arrow held and
    // nothing moves.
    Key(s, (char) PApplet.CODED, PApplet.DOWN, true);
    Key(s, (char) PApplet.CODED, PApplet.DOWN, false);
    s.draw();
    assertEquals(0.0f, s.player.position.y);
    assertEquals(792.0f, s.player.position.x);
  }

  @Test
  void LeftButtonShootsBulletsThatHealBadCells()
  {
    PixelSurgeon s = Play();
    // the player stands on cell (140, 210); bad cells wait five cells to its right
    for (int y = 209; y <= 211; y++)
    {
      // A column three cells tall across rows 209 to 211, so the bullet's row 210 meets it.
      s.level.cells[146][y] = s.cellStatusBad;
    }
    // The elapsed time since this value is negative, so no generation runs and the planted cells
    // stay as placed.
    s.lastRecordedTime = Integer.MAX_VALUE;
    // (600, 400) is level with the player at (400, 400), so the bullet travels right along row
    // 210.
    Click(s, 600, 400, PApplet.LEFT);
    s.draw();
    s.mousePressed = false;
    assertEquals(1, s.player.bullets.size());
    PixelSurgeon.Bullet bullet = s.player.bullets.get(0);
    for (int i = 0; i < 4; i++)
    {
      s.draw();
    }
    assertTrue(bullet.IsAlive());
    // Four frames after the firing frame the bullet is at 144, one cell per frame, and it marks
    // its cell while the cell behind it returns to dead.
    assertEquals(144, bullet.x);
    assertEquals(s.cellStatusBullet, s.level.cells[144][210]);
    assertEquals(s.cellStatusDead, s.level.cells[143][210]);
    // The next step reaches the bad column; the bullet dies and no bad cell is left anywhere in
    // the grid.
    s.draw();
    assertFalse(bullet.IsAlive());
    assertEquals(0, CountCells(s, s.cellStatusBad));
  }

  @Test
  void BulletRegeneratesNextToOrgansOrExpiresAfterTwoSeconds() throws InterruptedException
  {
    PixelSurgeon s = Play();
    s.lastRecordedTime = Integer.MAX_VALUE;
    // straight up, toward the lung whose bottom row is cell row 179
    Click(s, 400, 0, PApplet.LEFT);
    s.draw();
    s.mousePressed = false;
    PixelSurgeon.Bullet bullet = s.player.bullets.get(0);
    // Row 210 is 30 rows below the lung, so 40 frames are enough.
    for (int i = 0; i < 40 && bullet.IsAlive(); i++)
    {
      s.draw();
    }
    assertFalse(bullet.IsAlive());
    // The bullet leaves a plus of lung at (140, 180): that cell and its left, right and lower
    // neighbours, while the diagonal (139, 181) stays dead.
    assertEquals(s.cellStatusLung, s.level.cells[140][180]);
    assertEquals(s.cellStatusLung, s.level.cells[139][180]);
    assertEquals(s.cellStatusLung, s.level.cells[141][180]);
    assertEquals(s.cellStatusLung, s.level.cells[140][181]);
    assertEquals(s.cellStatusDead, s.level.cells[139][181]);
    // straight down, through dead cells only
    Thread.sleep(40);
    Click(s, 400, 800, PApplet.LEFT);
    // Update fires without a draw, so the bullet has not moved yet, and assertSame shows the dead
    // bullet object is reused for the new shot.
    s.player.Update();
    s.mousePressed = false;
    assertSame(bullet, s.player.bullets.get(0));
    for (int i = 0; i < 3; i++)
    {
      s.draw();
    }
    assertTrue(bullet.IsAlive());
    // Three frames carry it from row 210 to row 213.
    assertEquals(s.cellStatusBullet, s.level.cells[140][213]);
    // Backdating the start by 2001 ms puts the bullet's age past two seconds, so the next frame
    // expires it.
    bullet.timeStarted = s.millis() - 2001;
    s.draw();
    assertFalse(bullet.IsAlive());
    // left, off the grid's left edge, where it dies and leaves the last cell as it was
    s.level.scroll.x = 0;
    // With scroll 0, x 8 is cell 2 at cellSize 4, so three frames take the bullet to cell 1, to
    // cell 0 and then past the edge.
    s.player.position.x = 8;
    Thread.sleep(40);
    Click(s, 0, 400, PApplet.LEFT);
    s.player.Update();
    s.mousePressed = false;
    assertTrue(bullet.IsAlive());
    for (int i = 0; i < 3; i++)
    {
      s.draw();
    }
    assertFalse(bullet.IsAlive());
    assertEquals(s.cellStatusDead, s.level.cells[0][210]);
  }

  @Test
  void HoldingRightButtonDrawsTheLazerUntilReleased() throws InterruptedException
  {
    PixelSurgeon s = Play();
    // Each column is cloned, since cloning only the outer array would share columns with the live
    // grid and hide any change.
    int[][] before = new int[s.level.cells.length][];
    for (int x = 0; x < before.length; x++)
    {
      before[x] = s.level.cells[x].clone();
    }
    Click(s, 400, 200, PApplet.RIGHT);
    s.draw();
    // Tick lets a level redraw run, so the beam shows in the pixels.
    Tick(s);
    assertFalse(s.level.lastLazerCells.isEmpty());
    for (PixelSurgeon.Cell c : s.level.lastLazerCells)
    {
      assertEquals(s.cellStatusBullet, s.level.cells[c.x][c.y]);
    }
    // the beam runs up the column of cell 140, screen x 400, into the lung
    assertTrue(CountColor(s, 0xFF48D24F, 400, 200, 404, 400) > 20);
    // lastLazerCells keeps the status each beam cell had, lung among them, while the grid shows
    // bullet there.
    assertTrue(s.level.lastLazerCells.stream().anyMatch(c -> c.status == s.cellStatusLung));
    assertEquals(0, s.player.bullets.size());
    s.mousePressed = false;
    // Releasing the right button puts back every cell the beam covered, so the grid matches the
    // snapshot.
    s.mouseReleased();
    assertArrayEquals(before, s.level.cells);
    Tick(s);
    assertEquals(0, CountColor(s, 0xFF48D24F, 400, 200, 404, 400));
  }

  @Test
  void BadCellsEvolveByGameOfLifeEveryFiftyMilliseconds() throws InterruptedException
  {
    PixelSurgeon s = Play();
    // a blinker in dead cells, and three bad cells under the lung's bottom row
    for (int x = 120; x <= 122; x++)
    {
      s.level.cells[x][230] = s.cellStatusBad;
    }
    for (int x = 149; x <= 151; x++)
    {
      s.level.cells[x][180] = s.cellStatusBad;
    }
    Tick(s);
    assertEquals(s.cellStatusBad, s.level.cells[121][229]);
    assertEquals(s.cellStatusBad, s.level.cells[121][231]);
    assertEquals(s.cellStatusDead, s.level.cells[120][230]);
    assertEquals(s.cellStatusDead, s.level.cells[122][230]);
    // exactly three bad neighbours turn the lung cell and the dead cell bad; two leave the lung
    assertEquals(s.cellStatusBad, s.level.cells[150][179]);
    assertEquals(s.cellStatusBad, s.level.cells[150][181]);
    assertEquals(s.cellStatusLung, s.level.cells[149][179]);
    // With the interval reset, the next frame runs no generation; had one run, the blinker would
    // turn back and (120, 230) would be bad.
    s.lastRecordedTime = s.millis();
    s.draw();
    assertEquals(s.cellStatusDead, s.level.cells[120][230]);
  }

  @Test
  void WavesSpawnBadCellsEveryTenSecondsAndShowInTheHud()
  {
    PixelSurgeon s = Play();
    // A fixed seed makes the random spawns repeatable.
    s.randomSeed(1);
    s.draw();
    assertEquals(0, s.waves);
    for (int i = 1; i <= 30; i++)
    {
      // Backdating the spawn start by 10001 ms makes each frame start a new wave, so 30 frames
      // give 30 waves.
      s.level.timeSpawnStarted = s.millis() - 10001;
      s.draw();
      assertEquals(i, s.waves);
    }
    int bad = CountCells(s, s.cellStatusBad);
    assertTrue(bad > 0);
    // cellCountBad holds 16 for each bad cell in the grid.
    assertEquals(bad, s.cellCountBad / 16);
    assertTrue(CountColor(s, 0xFFFFFFFF, 650, 10, 776, 60) > 20);
    // a pattern spawns only its grey cells: the glider's five, not its 3 by 3 image
    PixelSurgeon t = Play();
    t.level.automataObject = new String[] {"glider.png"};
    t.level.SpawnObject(120, 230);
    assertEquals(5, CountCells(t, t.cellStatusBad));
    assertEquals(t.cellStatusDead, t.level.cells[120][230]);
  }

  @Test
  void GameOverBelowATenthOfVeinRedAndRestart() throws InterruptedException
  {
    PixelSurgeon s = Play();
    // the vein is cells x 50 to 59, y 130 to 229: keep 15 of its 100 rows, then 9
    for (int y = 145; y < 230; y++)
    {
      for (int x = 50; x < 60; x++)
      {
        s.level.cells[x][y] = s.cellStatusDead;
      }
    }
    // 15 of 100 rows leaves 150 of 1000 vein cells, 15 percent, which is above a tenth.
    Tick(s);
    assertFalse(s.gameOver);
    // Clearing rows 139 to 144 leaves rows 130 to 138, 90 cells or 9 percent, below a tenth.
    for (int y = 139; y < 145; y++)
    {
      for (int x = 50; x < 60; x++)
      {
        s.level.cells[x][y] = s.cellStatusDead;
      }
    }
    Tick(s);
    assertTrue(s.gameOver);
    assertTrue(s.pause);
    assertTrue(CountColor(s, 0xFF000000, 250, 350, 550, 410) > 200);
    assertTrue(CountColor(s, 0xFFC80000, 310, 450, 490, 485) > 50);
    // (400, 460) is on the restart button, whose red spans x 310 to 490 and y 450 to 485.
    Click(s, 400, 460, PApplet.LEFT);
    s.draw();
    assertFalse(s.gameOver);
    assertFalse(s.pause);
    // The restart rebuilds the whole vein, 10 columns by 100 rows.
    assertEquals(1000, CountCells(s, s.cellStatusVeinRed));
  }

  @Test
  void KeysSpawnRestartAndSwitchCellSize()
  {
    PixelSurgeon s = Play();
    s.randomSeed(3);
    // These keys act on release, so each is sent with pressed set to false.
    Key(s, 'o', 0, false);
    assertTrue(CountCells(s, s.cellStatusBad) > 0);
    Key(s, 'r', 0, false);
    assertTrue(s.pause);
    assertEquals(0, CountCells(s, s.cellStatusBad));
    Key(s, '+', 0, false);
    s.draw();
    assertFalse(s.pause);
    // At cellSize 8 the 1200-pixel image gives 150 columns, and the 40 by 400 pixel vein gives 5
    // times 50, or 250 cells, matching cellTotalVital.
    assertEquals(8, s.cellSize);
    assertEquals(150, s.level.cells.length);
    assertEquals(250, s.cellTotalVital);
    Key(s, '-', 0, false);
    s.draw();
    assertFalse(s.pause);
    assertEquals(4, s.cellSize);
    // Back at cellSize 4, 1200 / 4 gives 300 columns.
    assertEquals(300, s.level.cells.length);
  }

  @Test
  void BadGreyInTheLevelImageBuildsBadCells()
  {
    PixelSurgeon s = Sketch();
    for (int y = 0; y < 4; y++)
    {
      for (int x = 0; x < 4; x++)
      {
        // The image rows are 1200 pixels wide, so this paints the 4 by 4 block that is exactly
        // cell (0, 0) at cellSize 4.
        s.level.imageData.pixels[y * 1200 + x] = 0xFFCCCCCC;
      }
    }
    s.level.BuildGrid();
    assertEquals(s.cellStatusBad, s.level.cells[0][0]);
    assertEquals(1, CountCells(s, s.cellStatusBad));
  }

  @Test
  void AutofireStopsWhenTheLeftButtonIsReleased() throws InterruptedException
  {
    PixelSurgeon s = Play();
    Click(s, 600, 400, PApplet.LEFT);
    s.player.Update();
    assertEquals(1, s.player.bullets.size());
    // Processing keeps mouseButton at LEFT after the release, until the mouse moves
    s.mousePressed = false;
    s.mouseReleased();
    Thread.sleep(40);
    // Released, the next Update fires nothing even after the 40 ms gap.
    s.player.Update();
    assertEquals(1, s.player.bullets.size());
    s.mousePressed = true;
    // Pressing again with the same button fires a second bullet.
    s.player.Update();
    assertEquals(2, s.player.bullets.size());
  }
}
