import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * One running sketch for all the tests, as its main() starts it, with a socat virtual port at
 * PORT playing the device. The sketch is an anonymous subclass that only records what it draws
 * with text(), runs test tasks on its own thread before draw(), and keeps the JVM alive on exit.
 */
final class Harness
{
  static final String PORT = "/dev/ttyUSB99";
  static final int LEFT = PApplet.LEFT;
  static final int RIGHT = PApplet.RIGHT;

  record Drawn(String text, float x, float y) {}

  private static Harness instance;

  final StringBuffer received = new StringBuffer();
  final List<Drawn> texts = new ArrayList<>();
  final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  volatile boolean exited = false;
  final Proc_MonitorPlus sketch;
  private final OutputStream device;

  static synchronized Harness get() throws Exception
  {
    if (instance == null)  instance = new Harness();
    return instance;
  }

  private Harness() throws Exception
  {
    Process zSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "STDIO").start();
    Runtime.getRuntime().addShutdownHook(new Thread(zSocat::destroy));
    device = zSocat.getOutputStream();
    InputStream zIn = zSocat.getInputStream();
    Thread zReader = new Thread(() ->
    {
      try
      {
        for (int zB = zIn.read();zB >= 0;zB = zIn.read())  received.append((char) zB);
      }
      catch (Exception e)
      {
      }
    });
    zReader.setDaemon(true);
    zReader.start();
    waitFor(() -> Files.exists(Path.of(PORT)));

    sketch = new Proc_MonitorPlus()
    {
      @Override
      public void draw()
      {
        for (Runnable zTask = tasks.poll();zTask != null;zTask = tasks.poll())  zTask.run();
        super.draw();
      }

      @Override
      public void text(String str, float x, float y)
      {
        synchronized (texts)
        {
          texts.add(new Drawn(str, x, y));
        }
        super.text(str, x, y);
      }

      @Override
      public void exitActual()
      {
        exited = true;
      }
    };
    PApplet.runSketch(new String[] { "Proc_MonitorPlus" }, sketch);
    waitFor(() -> sketch.frameCount > 2);
    connect();
  }

  // ---- Steps through the ports with the COM box, as a user would, to the test's own ----
  void connect()
  {
    for (int zI = 0;zI < 20 && !(PORT.equals(sketch.msgCOM) && sketch.comFlag > 0);zI++)
    {
      click(LEFT, 250, 880);
    }
    assertTrue(PORT.equals(sketch.msgCOM) && sketch.comFlag > 0, "port not reached: " + sketch.msgCOM);
  }

  // ---- Display mode, port open, device quiet, nothing received or drawn yet ----
  void reset()
  {
    onSketch(() -> sketch.TxLamp = 0);
    if (sketch.Mode == 1)  click(LEFT, 1480, 40);
    if (sketch.Mode == 2)  click(RIGHT, 1480, 40);
    if (!sketch.DispMon)  click(LEFT, 700, 880);
    connect();
    if (!sketch.Link)  click(LEFT, 1310, 880);
    received.setLength(0);
    clearTexts();
  }

  // ---- Scope mode with a cleared buffer, after the sketch has asked for data again ----
  void scope()
  {
    if (sketch.Mode != 1)  click(LEFT, 1480, 40);
    waitFor(() -> sketch.Mode == 1 && sketch.G_ReqCnt == 0);
    if (sketch.G_Pause)  click(LEFT, 1320, 780);
    received.setLength(0);
    click(LEFT, 1390, 790);
    waitReceived("GP");
  }

  // ---- Device lines ----
  void send(String... lines)
  {
    try
    {
      for (String zL : lines)  device.write((zL + "\n").getBytes(StandardCharsets.ISO_8859_1));
      device.flush();
    }
    catch (Exception e)
    {
      fail(e);
    }
  }

  // ---- Each scope row twice, then waits until the last one is stored ----
  void rows(String... rows)
  {
    int zTarget = sketch.GraphPnt + rows.length;
    for (String zR : rows)  send(zR, zR);
    waitFor(() -> sketch.GraphPnt == zTarget);
  }

  // ---- The keep-alive "~" and the scope's "G." polls may come between any two messages ----
  void waitReceived(String what)
  {
    waitFor(() ->
    {
      String zGot = received.toString();
      for (String zPoll : new String[] { "~", "G." })
        if (!what.contains(zPoll))  zGot = zGot.replace(zPoll, "");
      return zGot.contains(what);
    });
  }

  // ---- Events go to the sketch's queue and run on its thread, as in use ----
  void mouse(int action, int button, int x, int y, int count)
  {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, count));
  }

  void click(int button, int x, int y)
  {
    mouse(MouseEvent.PRESS, button, x, y, 1);
    mouse(MouseEvent.RELEASE, button, x, y, 1);
    frames(3);
  }

  void move(int x, int y)
  {
    mouse(MouseEvent.MOVE, 0, x, y, 0);
    frames(2);
  }

  void wheel(int count)
  {
    mouse(MouseEvent.WHEEL, 0, sketch.mX, sketch.mY, count);
    frames(2);
  }

  void key(int action, char key, int keyCode)
  {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode, false));
    frames(2);
  }

  void type(char key, int keyCode)
  {
    key(KeyEvent.PRESS, key, keyCode);
    key(KeyEvent.RELEASE, key, keyCode);
  }

  void frames(int count)
  {
    int zEnd = sketch.frameCount + count;
    waitFor(() -> sketch.frameCount >= zEnd);
  }

  // ---- Runs on the sketch's thread between two frames ----
  <T> T onSketch(Callable<T> task)
  {
    FutureTask<T> zTask = new FutureTask<>(task);
    tasks.add(zTask);
    try
    {
      return zTask.get(10, TimeUnit.SECONDS);
    }
    catch (Exception e)
    {
      return fail(e);
    }
  }

  void clearTexts()
  {
    onSketch(() ->
    {
      synchronized (texts)
      {
        texts.clear();
      }
      return null;
    });
  }

  // ---- Waits until the sketch has drawn this text ----
  Drawn drawn(String text)
  {
    Drawn[] zFound = new Drawn[1];
    waitFor(() ->
    {
      synchronized (texts)
      {
        for (Drawn zD : texts)
          if (zD.text().equals(text))  zFound[0] = zD;
      }
      return zFound[0] != null;
    });
    return zFound[0];
  }

  // ---- The last texts drawn at x, between minY and maxY ----
  List<String> drawnAt(float x, float minY, float maxY, int count)
  {
    frames(3);
    return onSketch(() ->
    {
      List<String> zAll = new ArrayList<>();
      synchronized (texts)
      {
        for (Drawn zD : texts)
          if (zD.x() == x && zD.y() > minY && zD.y() < maxY)  zAll.add(zD.text());
      }
      return zAll.subList(zAll.size() - count, zAll.size());
    });
  }

  static void setClipboard(String text)
  {
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
  }

  static String clipboard() throws Exception
  {
    return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }

  static void waitFor(BooleanSupplier condition)
  {
    long zEnd = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > zEnd)  fail("timed out");
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        fail(e);
      }
    }
  }
}
