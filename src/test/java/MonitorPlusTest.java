import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.awt.PSurfaceAWT;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

/**
 * The jobs of the sketch, one test each, then the rules they rest on, through the running
 * sketch and a virtual port as the device. Exit ends the sketch, so it runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitorPlusTest
{
  static final int LEFT = Harness.LEFT;
  static final int RIGHT = Harness.RIGHT;
  static final int WHITE = 0xFFFFFFFF;
  static final int GREY = 0xFF808080;
  static final char CODED = (char) PConstants.CODED;

  static Harness h;
  static Proc_MonitorPlus s;

  @BeforeAll
  static void start() throws Exception
  {
    h = Harness.get();
    s = h.sketch;
  }

  // ------------------------------------------------------------------
  // ---- The jobs ----

  @Test
  @Order(1)
  void startShowsTitleAndHomeScreen()
  {
    assertEquals("Version vR2.3", ((PSurfaceAWT.SmoothCanvas) s.getSurface().getNative()).getFrame().getTitle());
    assertEquals(776.0f, h.drawn("Monitor+").x());
    h.drawn("Version vR2.3");
    h.drawn("16/04/2025");
    h.drawn("USB COM port is connected");
  }

  @Test
  @Order(2)
  void comBoxStepsToNextPortAndClosesIt()
  {
    h.reset();
    String[] zPorts = Serial.list();
    String zNext = zPorts[(s.comPnt + 1) % zPorts.length];
    h.click(LEFT, 250, 880);
    assertEquals(zNext, s.comName);
    assertTrue(s.msgCOM.equals(zNext) && s.msgTx.equals("USB Connected") || s.msgCOM.equals("-Error-"));
    h.connect();
    h.drawn(Harness.PORT);

    h.click(RIGHT, 250, 880);
    assertEquals(0, s.comFlag);
    assertEquals("----", s.msgCOM);
    assertEquals("COM Closed", s.msgTx);
    h.drawn("USB COM port is disconnected");
    h.connect();
    assertEquals("USB Connected", s.msgTx);
  }

  @Test
  @Order(3)
  void displayLinesAreStoredAndDrawnInThePanel()
  {
    h.reset();
    h.send("~Clr", "~DrwStr(63,20,Hi)", "~DrwBar(0,50,20,10)", "~ACK", "~Disp", "$Hello");
    h.waitReceived("\t");
    assertEquals(2, s.CmdNum);
    assertEquals("DrwBar(0,50,20,10)", s.Cmd$[1]);
    assertEquals(776.0f, h.drawn("Hi").x());
    Harness.waitFor(() -> h.onSketch(() -> s.get(190, 700)) == WHITE);
    h.drawn("Hello\n");

    h.send("~Goff");
    Harness.waitFor(() -> s.Goff);
    h.click(LEFT, 1480, 40);
    assertEquals(0, s.Mode);
    h.onSketch(() -> s.Goff = false);
  }

  @Test
  @Order(4)
  void panelClicksAreSentAsTouches()
  {
    h.reset();
    h.click(LEFT, 720, 240);
    h.click(RIGHT, 720, 240);
    h.key(KeyEvent.PRESS, CODED, PConstants.SHIFT);
    h.click(LEFT, 720, 240);
    h.key(KeyEvent.RELEASE, CODED, PConstants.SHIFT);
    h.waitReceived("DM4520.DM-.DM45210000.DM-.DS.DM4520.DM-.");

    h.received.setLength(0);
    h.mouse(MouseEvent.PRESS, LEFT, 720, 240, 1);
    Harness.waitFor(() -> h.received.toString().split("DM4520\\.", -1).length > 3);
    h.mouse(MouseEvent.RELEASE, LEFT, 720, 240, 1);
    h.waitReceived("DM-.");
  }

  @Test
  @Order(5)
  void bottomBarControls() throws Exception
  {
    h.reset();
    h.click(LEFT, 1150, 880);
    h.click(RIGHT, 1150, 880);
    h.waitReceived("DD-1.DD1.");

    h.click(LEFT, 1310, 880);
    assertFalse(s.Link);
    h.frames(10);
    h.received.setLength(0);
    Thread.sleep(1200);
    assertEquals("", h.received.toString());
    h.click(LEFT, 1310, 880);
    h.waitReceived("~");

    h.click(LEFT, 1355, 880);
    h.click(LEFT, 1355, 880);
    h.waitReceived("DL1.DL0.");
  }

  @Test
  @Order(6)
  void serialMonitorListsFiltersAndPauses()
  {
    h.reset();
    h.click(LEFT, 700, 880);
    assertFalse(s.DispMon);
    h.send("alpha", "~beta");
    h.drawn("~beta");
    assertEquals(List.of("~beta", "alpha"), h.drawnAt(80, 0, 900, 27).subList(0, 2));
    h.click(LEFT, 700, 400);
    assertEquals(2, s.SerialSize);
    h.click(RIGHT, 700, 400);
    assertEquals(1, s.SerialSize);
    h.type(' ', 32);
    h.send("gamma");
    Harness.waitFor(() -> s.msgRx.equals("gamma"));
    h.type(' ', 32);
    h.send("delta");
    h.drawn("delta");
    assertEquals(2, s.SerialPnt);

    h.click(RIGHT, 700, 880);
    h.send("~epsilon", "zeta");
    h.drawn("zeta");
    assertEquals(0, s.SerialPnt);
    h.click(LEFT, 700, 880);
    assertTrue(s.DispMon);
  }

  @Test
  @Order(7)
  void scopeAsksPollsAndStoresRows()
  {
    h.reset();
    h.click(LEFT, 1480, 40);
    h.waitReceived("GP0.");
    Harness.waitFor(() -> h.received.indexOf("G.", h.received.indexOf("GP0.")) > 0);
    h.send("#Volt,Amp,Temp,Lux");
    h.rows("1.5,-1.5,2,3");
    assertEquals(List.of(1.5f, -1.5f, 2.0f, 3.0f), List.of(s.GraphVal0[0], s.GraphVal1[0], s.GraphVal2[0], s.GraphVal3[0]));
    assertTrue(s.G_Plot0 && s.G_Plot1 && s.G_Plot2 && s.G_Plot3);
    h.drawn("Volt");
    h.drawn("Lux");
    h.send("GP3", "GM7");
    Harness.waitFor(() -> s.GPnn == 3 && s.GPnnMax == 7);

    h.click(LEFT, 1480, 40);
    h.waitReceived("*GE.");
    assertEquals(0, s.Mode);
  }

  @Test
  @Order(8)
  void scopeControls()
  {
    h.reset();
    h.scope();
    h.rows("1,2,3,4", "2,3,4,5");

    h.move(700, 400);
    h.type(' ', 32);
    assertTrue(s.G_Pause);
    h.type(CODED, LEFT);
    assertEquals(-1, s.G_PxOff);
    h.type(CODED, RIGHT);
    assertEquals(0, s.G_PxOff);
    assertTrue(h.drawnAt(220, 70, 80, 1).get(0).endsWith("  @  122"));
    h.type(' ', 32);
    assertFalse(s.G_Pause);

    h.click(LEFT, 1320, 160);
    assertFalse(s.G_Plot0);
    h.click(RIGHT, 1365, 200);
    assertFalse(s.G_Plot1 || s.G_Plot2 || s.G_Plot3);
    h.click(LEFT, 1365, 200);
    assertTrue(s.G_Plot0 && s.G_Plot1 && s.G_Plot2 && s.G_Plot3);
    h.click(LEFT, 1320, 97);
    assertEquals(1, s.G_Mode);
    h.click(LEFT, 1320, 97);
    assertEquals(0, s.G_Mode);

    h.click(LEFT, 1320, 480);
    assertFalse(s.G_Auto);
    h.click(LEFT, 1320, 540);
    assertEquals(List.of(s.G_Scale, -s.G_Scale), List.of(s.GMax, s.GMin));
    float zMax = s.GMax;
    float zSpan = s.GMax - s.GMin;
    h.mouse(MouseEvent.PRESS, LEFT, 180, 83, 1);
    Harness.waitFor(() -> s.GMax > zMax + 2 * zSpan / 20);
    h.mouse(MouseEvent.RELEASE, LEFT, 180, 83, 1);
    h.frames(3);
    float zMid = s.GMin;
    h.click(LEFT, 180, 452);
    assertTrue(s.GMin > zMid);
    float zShifted = s.GMax;
    h.rows("3,4,5,6");
    assertEquals(zShifted, s.GMax);
    float zMin = s.GMin;
    h.click(RIGHT, 180, 820);
    assertTrue(s.GMin < zMin);
    h.move(700, 400);
    float zLow = s.GMin;
    h.wheel(1);
    assertTrue(s.GMin > zLow);
    h.click(LEFT, 1320, 600);
    assertTrue(s.G_Auto);

    h.click(LEFT, 1320, 680);
    assertEquals(520, s.GraphWidth);
    h.click(RIGHT, 1320, 680);
    assertEquals(260, s.GraphWidth);
    int zTime = s.GPtime;
    h.click(LEFT, 1220, 830);
    assertEquals(zTime - 1, s.GPtime);
    h.click(LEFT, 1390, 790);
    Harness.waitFor(() -> s.GraphPnt == 0 && s.GraphVal0[0] == 0.0f);

    h.received.setLength(0);
    h.click(LEFT, 1420, 150);
    h.click(LEFT, 1420, 320);
    h.click(LEFT, 500, 60);
    h.waitReceived("DT0.DT3.GS0.GI1.");
    h.key(KeyEvent.PRESS, CODED, PConstants.SHIFT);
    h.click(RIGHT, 700, 60);
    h.key(KeyEvent.RELEASE, CODED, PConstants.SHIFT);
    h.waitReceived("GS1.GD5.");
    int zSource = s.GPnn;
    h.click(LEFT, 1320, 730);
    assertEquals(zSource + 1, s.GPnn);
  }

  @Test
  @Order(9)
  void scopeCopyPutsTheShownSamplesOnTheClipboard() throws Exception
  {
    h.reset();
    h.scope();
    String[] zRows = new String[80];
    for (int zI = 0;zI < 80;zI++)  zRows[zI] = (zI + 1) + ",-" + (zI + 1);
    h.rows(zRows);
    Harness.setClipboard("");
    h.click(LEFT, 1320, 400);
    String[] zLines = Harness.clipboard().split("\n");
    assertEquals(259, zLines.length);
    assertEquals("1.0,-1.0", zLines[179]);
    assertEquals("80.0,-80.0", zLines[258]);
    h.click(LEFT, 1320, 780);
  }

  @Test
  @Order(10)
  void textListLoadsScrollsCopiesAndClears() throws Exception
  {
    h.reset();
    String[] zLines = new String[32];
    String zAll = "";
    zLines[0] = "<$<$";
    for (int zI = 0;zI < 30;zI++)
    {
      zLines[zI + 1] = "line " + zI;
      zAll += "line " + zI + "\r\n";
    }
    zLines[31] = "$>$>";
    h.send(zLines);
    Harness.waitFor(() -> s.ListPnt == 29 && s.Mode == 0);
    h.click(LEFT, 1480, 40);
    assertEquals(2, s.Mode);
    h.drawn("Lines 0 to 23 of 30");

    h.move(700, 400);
    h.wheel(1);
    assertEquals(1, s.ListStart);
    h.click(LEFT, 1420, 170);
    h.click(LEFT, 1420, 170);
    assertEquals(0, s.ListStart);
    h.click(LEFT, 1420, 730);
    assertEquals(1, s.ListStart);
    h.click(LEFT, 1420, 650);
    assertEquals(29, s.ListStart);
    h.move(700, 400);
    h.wheel(1);
    assertEquals(29, s.ListStart);
    h.drawn("Lines 29 to 29 of 30");

    Harness.setClipboard("");
    h.click(LEFT, 1430, 780);
    assertEquals(zAll, Harness.clipboard());
    h.click(LEFT, 1430, 120);
    assertEquals(-1, s.ListPnt);
    assertEquals(0, s.Mode);

    String[] zMany = new String[5003];
    zMany[0] = "<$<$";
    for (int zI = 0;zI < 5001;zI++)  zMany[zI + 1] = "many " + zI;
    zMany[5002] = "$>$>";
    h.send(zMany);
    Harness.waitFor(() -> s.ListPnt >= 4999 && !s.ListLoad);
    assertEquals("many 4999", s.List$[s.ListPnt]);
    h.click(LEFT, 1480, 40);
    h.drawn("Lines 0 to 23 of 5000");
    h.click(LEFT, 1430, 120);
  }

  @Test
  @Order(11)
  void overlaysShowHelpCoordinatesAndCharacterSet()
  {
    h.reset();
    h.move(700, 880);
    h.drawn("Released: 16/04/2025");
    h.click(LEFT, 10, 10);
    h.move(300, 300);
    h.drawn("X=300");
    h.click(LEFT, 10, 10);
    assertEquals(0, s.mON);
    h.click(LEFT, 1570, 10);
    h.drawn("WX=1570, WY=10");
    h.drawn("DX=127, DY=0");
    h.click(LEFT, 1570, 10);
    assertEquals(0, s.wxyON);

    h.click(RIGHT, 250, 880);
    h.click(LEFT, 1570, 930);
    h.drawn("065 A");
    h.connect();
  }

  // ------------------------------------------------------------------
  // ---- The rules the jobs rest on ----

  @Test
  @Order(20)
  void drawCommandsClipToThePanelAndSkipMissingArguments()
  {
    h.reset();
    h.send("~Clr", "~DrwBar(-3,60,10,10)", "~DrwRec(100,-3,10,10)", "~DrwBar(10,10,20)", "~Disp");
    Harness.waitFor(() -> h.onSketch(() -> s.get(120, 780)) == WHITE);
    List<Integer> zPixels = h.onSketch(() -> List.of(s.get(60, 780), s.get(120, 830), s.get(1230, 96), s.get(1230, 63), s.get(248, 261)));
    assertEquals(List.of(GREY, GREY, WHITE, GREY, GREY), zPixels);
  }

  @Test
  @Order(21)
  void fontSizeIsClamped()
  {
    h.reset();
    h.send("~Clr", "~SetFnt(30)", "~Disp");
    Harness.waitFor(() -> s.FontSize == 264 && s.Yoff == -73);
    h.send("~Clr", "~SetFnt(1)", "~Disp");
    Harness.waitFor(() -> s.FontSize == 55 && s.Yoff == -14);
  }

  @Test
  @Order(22)
  void commandBufferStopsAtItsLastSlot()
  {
    h.reset();
    String[] zCmds = new String[203];
    zCmds[0] = "~Clr";
    for (int zI = 0;zI < 201;zI++)  zCmds[zI + 1] = "~c" + zI;
    zCmds[202] = "$done";
    h.send(zCmds);
    Harness.waitFor(() -> s.Help$.startsWith("done"));
    assertEquals(199, s.CmdNum);
    assertEquals(List.of("c198", "c200"), List.of(s.Cmd$[198], s.Cmd$[199]));
    h.send("~Clr");
  }

  @Test
  @Order(23)
  void serialMonitorRingWrapsAt200()
  {
    h.reset();
    h.click(LEFT, 700, 880);
    String[] zLines = new String[205];
    for (int zI = 0;zI < 205;zI++)  zLines[zI] = "r" + zI;
    h.send(zLines);
    Harness.waitFor(() -> "r204".equals(s.Cmd$[4]));
    assertEquals(4, s.SerialPnt);
    assertEquals("r5", s.Cmd$[5]);
    h.drawn("r204");
    List<String> zShown = h.drawnAt(80, 0, 900, 27).subList(0, 6);
    assertEquals(List.of("r204", "r203", "r202", "r201", "r200", "r199"), zShown);
  }

  @Test
  @Order(24)
  void outputGoes64CharactersATurnAndIsDroppedWithNoPort()
  {
    h.reset();
    String zMsg = "0123456789".repeat(15);
    int zLeft = h.onSketch(() ->
    {
      s.usbBuff = "";
      s.usbPortWrite(zMsg);
      s.usbPortOp();
      return s.usbBuff.length();
    });
    assertEquals(86, zLeft);
    h.waitReceived(zMsg);

    h.click(RIGHT, 250, 880);
    assertEquals("", h.onSketch(() ->
    {
      s.usbBuff = "G.";
      s.usbPortWrite("DD1.");
      return s.usbBuff;
    }));
    h.connect();
  }

  @Test
  @Order(25)
  void scopeRowCountsOnlyWhenRepeatedAndNumeric()
  {
    h.reset();
    h.scope();
    h.send("5,5", "7,x", "7,x");
    h.rows("6,6");
    assertEquals(6.0f, s.GraphVal0[0]);
    h.frames(5);
    assertEquals(1, s.GraphPnt);
  }

  @Test
  @Order(26)
  void dataTableEndsWithTheNewestSample()
  {
    h.reset();
    h.scope();
    String[] zRows = new String[10];
    for (int zI = 0;zI < 10;zI++)  zRows[zI] = (zI + 1) + ".5,-" + (zI + 1) + ".5";
    h.rows(zRows);
    h.click(LEFT, 1320, 97);
    List<String> zTable = h.drawnAt(428, 100, 900, 49);
    assertEquals(List.of("9.5", "10.5"), zTable.subList(47, 49));
    h.click(LEFT, 1320, 97);
  }

  @Test
  @Order(27)
  void axisAbove999HasNoDecimals()
  {
    h.reset();
    h.scope();
    h.rows("1500,-1500");
    assertEquals("1500", h.drawnAt(204, 80, 90, 1).get(0));
  }

  @Test
  @Order(28)
  void scrollingBackAtFullWidthWrapsTheRing()
  {
    h.reset();
    h.scope();
    h.rows("1,2");
    h.click(LEFT, 1320, 680);
    h.type(' ', 32);
    for (int zI = 0;zI < 3;zI++)  h.type(CODED, LEFT);
    h.frames(5);
    assertEquals(-3, s.G_PxOff);
    h.type(' ', 32);
    h.click(RIGHT, 1320, 680);
    assertEquals(260, s.GraphWidth);
  }

  // ------------------------------------------------------------------

  @Test
  @Order(99)
  void escapeSendsXXBeforeTheProgramEnds()
  {
    h.reset();
    s.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, (char) 27, 27, false));
    h.waitReceived("XX.");
    Harness.waitFor(() -> h.exited);
  }
}
