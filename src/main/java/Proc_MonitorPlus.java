/*
 * A Processing sketch that joins a device over a serial port at 115200 baud and shows what it
 * sends on one of three screens. The display screen stores received "~" lines as drawing commands
 * and replays them onto a 128 by 64 grid scaled into the window. The scope screen polls with "G."
 * and plots up to four comma separated value streams kept in ring buffers. The text list screen
 * fills between "<$<$" and "$>$>" markers. serialEvent hands each received line to a handler
 * chosen by Mode, while outgoing text is queued in usbBuff by usbPortWrite and sent in pieces of
 * at most WiFiPW characters by usbPortOp, called from draw(). Almost all state is held in fields
 * shared by draw, the mouse and key handlers and the serial handlers; during a screen switch Mode
 * is -1, so serialEvent handles no lines until the switch is done.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import g4p_controls.GClip;
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.event.MouseEvent;
import processing.serial.Serial;

/**
 * Processing calls setup once, then draw every frame, and calls the mouse, key and serialEvent
 * methods as events arrive; all of them work on the fields declared below.
 */
public class Proc_MonitorPlus extends PApplet {

       /**
        * The port opened by getCOMPort and stopped by closeCOMPort; it is only written through
        * usbPortOp, and usbPortOp only runs while comFlag is above 0.
        */
       Serial   usbPort;

       /**
        * Both strings go into the home screen DrwStr commands built by loadHomeScrn; Version$ also
        * becomes the window title in setup.
        */
       String   Released$ = "16/04/2025";
       String   Version$ = "Version vR2.3";

       PFont    myFont;

       PImage   img;
       PImage   fore;
       PImage   list;
       PImage   plot;

       /**
        * Set by a "~ACK" line; drawCmds sends ACKs after its next replay, but only while Link is
        * on, and then clears the flag.
        */
       boolean  ACK = false;
       String   ACKs = str(parseChar(9));

       int      BB = 255;   // Background colour
       int      BG = 255;
       int      BR = 255;

       /**
        * Channel levels used by every Ink colour; setBrightness recomputes all three from a SetLux
        * command, so the start values stay in force only until the first SetLux arrives.
        */
       int      Bright = 255;
       int      Bright_3 = 85;    // 3rd Brightness
       int      Bright_6 = 42;    // 6th Brightness

       /**
        * 1 while a port is open, 0 otherwise; it gates the mode button, usbPortWrite and
        * usbPortOp, and picks the red or blue COM label.
        */
       int      comFlag = 0;
       int      comListLength = 0;
       String   comName = "";
       /**
        * Index into Serial.list() of the last port tried; it starts at -1 so the first getCOMPort
        * call picks entry 0, and each later call steps on by one.
        */
       int      comPnt = -1;

       /**
        * Toggled by the lock lamp, which also sends DL1. or DL0.; it is cleared again when the
        * TxLamp countdown runs out.
        */
       boolean  DispLock = false;
       /**
        * True shows the replayed drawing commands; false shows the raw serial monitor, which
        * reuses Cmd$ as a ring of received lines.
        */
       boolean  DispMon = true;

       int      drawChars = 0;
       /**
        * Any nonzero value asks draw() to repaint display mode once; draw clears it before
        * painting.
        */
       int      drawFlag = 1;
       boolean  drawSkip = false;

       int      FontSize = 10;

       String   Help$ = "";
       String   HelpLast$ = "";
       /**
        * Counts down once per help-field repaint in drawHelpMsg; while it is above 0, Help_Message
        * leaves a help text sent by the device in place.
        */
       int      HelpOff = 0;

       /**
        * Period in ms of the timing block in draw that runs in display and list modes, which
        * drives TxLamp and TxAuto.
        */
       int      interval = 20;         // Graphics ms
       int      JoyX0 = 237;
       int      JoyX1 = 595;

       int      keyDwn = 0;
       /**
        * True from a SHIFT press until any key is released; it changes trace steps from 1 to 5,
        * prefixes touch messages with "DS." and forces a fresh range in GraphAuto.
        */
       boolean  keySHIFT = false;

       int      LastVal;
       /**
        * While true, draw sends "~" every 25 timing ticks, panel clicks send DM messages and the
        * Tx lamp can show green.
        */
       boolean  Link = false;           // ~ mode
       int      LF = 10;                // Line Feed
       char     Ln = '\n';

       /**
        * mB is the button of the last press; manual range changes and list scrolling read it again
        * on each auto-repeat.
        */
       int      mB;
       /**
        * Set to 25 on press and 0 on release; Help_Message does nothing while it is nonzero.
        */
       int      mDwn = 0;
       /**
        * Crosshair toggle, flipped by a click in the top left 30 by 30 pixel corner.
        */
       int      mON;
       int      mX;
       /**
        * Mouse position at the press that began a slider drag; mouseDragged measures the drag from
        * mYD.
        */
       int      mXD;
       int      mXL;
       int      mY;
       int      mYD;
       int      mYL;

       /**
        * Mode is also set to -1 while a screen switch or home screen rebuild is under way, and
        * serialEvent handles no line in that state.
        */
       int      Mode = 0;               // 0 = Display, 1 = Graph, 2 = Text List

       /**
        * Timer bases for the 20 ms tick, the interval block and the send-rate limit in draw; each
        * is compared against millis().
        */
       int      next20ms = millis();
       int      nextMillis = 0;
       int      nextWiFims = 0;
       /**
        * Result flag of the Extract helpers: false until every comma they need has been found.
        */
       boolean  OK = true;

       String   msgCh = "0";
       /**
        * Counts graph lines in a row that matched neither the previous line nor a GP or GM reply;
        * at 3 the poll period grows.
        */
       int      msgCnt = 0;
       String   msgCOM = "None";
       int      msgPnt = 0;
       String   msgRx = "Rx field";
       /**
        * Previous graph line; a data line is stored only when it equals this one.
        */
       String   msgRxLast = "";
       /**
        * Text shown in the Tx field; it is usually the last message queued, or a status text.
        */
       String   msgTx = "Off";

       /**
        * Countdown in 20 ms ticks; when it drops below 2, draw reloads it with 11 and calls
        * mouseRepeat, which re-runs the action chosen by RepeatTask.
        */
       int      Repeat = 0;
       int      RepeatTask = 0;
       String   repeatTx = "";
       String   Rx$ = "";
       /**
        * Set to 100 by every serial event and 500 after a character set display; the 20 ms tick
        * counts it down and wraps it back to 5.
        */
       int      RxCnt = 0;

       /**
        * SerialEn is flipped by the space bar in serial monitor mode, and lines that arrive while
        * it is false are discarded; SerialFilter drops lines that begin with "~".
        */
       boolean  SerialEn = true;
       boolean  SerialFilter = false;
       /**
        * Ring index of the newest line stored in Cmd$ by the serial monitor; -1 means none yet,
        * and drawSerial then draws nothing.
        */
       int      SerialPnt = -1;
       /**
        * Text size step from 1 to 4 for the serial monitor, changed by left and right clicks on
        * the panel.
        */
       int      SerialSize = 1;
       /**
        * TR, TG and TB are the fill colour used by drawTxtField and drawTxtCtrField; callers set
        * them just before drawing.
        */
       int      TB = 0;
       /**
        * Set by SetAlg through setAlign and read by drawTxt for each DrwStr command.
        */
       int      TextAlign = 2;      // 0=left, 1=right, 2=center
       int      TG = 0;
       int      TR = 0;
       /**
        * Timing ticks left until the next "~" keep-alive; it is reloaded with 25, so a keep-alive
        * goes out about every 500 ms while Link is on.
        */
       int      TxAuto = 0;
       /**
        * Timing ticks before the home screen is reloaded; received "~" lines and list lines reset
        * it to 500, which is 500 x 20 ms, about 10 s of quiet.
        */
       int      TxLamp = 0;
       String   Txt$ = "";
       /**
        * Outgoing text queue; usbPortWrite appends to it, the IncScpP methods append directly, and
        * usbPortOp removes what it sends.
        */
       String   usbBuff = "";
       int      usbLen = 0;
       String   usbMsg = "";
       /**
        * usbPortOp runs at most once every WiFiInt ms and sends at most WiFiPW characters; for
        * example 150 queued characters go out as 64, 64 and 22 over three runs, at least 40 ms
        * apart in total.
        */
       int      WiFiInt = 20;
       int      WiFiPW = 64;
       /**
        * Window size set in settings(); winW also places the top right and bottom right corner hot
        * spots.
        */
       int      winH = 940;
       int      winW = 1580;

       int      Ch_Cnt = 0;
       boolean  ClrFlg = false;
       /**
        * Length of Cmd$, which holds both the display command list and the serial monitor ring.
        */
       int      CmdDepth = 200;
       /**
        * CmdIdx is scratch shared by drawCmds and the Extract helpers, which overwrite it, so
        * drawCmds reads it only before calling them.
        */
       int      CmdIdx = 0;
       String   CmdName$ = "";
       int      CmdNum = 0;
       int      CmdPnt = 0;
       /**
        * Line end used between text list lines copied to the clipboard.
        */
       String   CR = "\r\n";

       String   data = "";
       /**
        * While true, draw replays Cmd$ in display mode; "~Disp", loadHomeScrn and help text
        * changes set it.
        */
       boolean  Disp = false;
       /**
        * True after a panel press has sent a DM message; mouseReleased then sends "DM-." once.
        */
       boolean  DMdwn = false;
       /**
        * Colour chosen by SetCol: 0 black, 1 bright, 2 invert with EXCLUSION, 3 to 9 the coloured
        * and grey mixes in the draw methods.
        */
       int      Ink = 1;    // 0=Black, 1=Brightness, 2=Invert
       /**
        * Stroke weight for device-drawn shapes, set by LinWdh.
        */
       int      LineWdth = 11;

       /**
        * Integer outputs of the Extract helpers, read by drawCmds right after each call.
        */
       int      Var0, Var1, Var2, Var3;

       /**
        * Toggle for the coordinate readout, flipped by a click in the top right 30 pixel corner.
        */
       int      wxyON = 0;

       // ------- Display origin and scaling -------

       int      X00 = 83;
       /**
        * A device coordinate (x, y) maps to window pixel (X00 + XYmult * x, Y00 + XYmult * y); for
        * example x = 127 gives 83 + 1397 = 1480. Yoff is a text baseline shift that setFont
        * recomputes.
        */
       int      Y00 = 96;
       int      XYmult = 11;
       int      Yoff = -14;

       // ------ Command Array ------

       String[] Cmd$ = new String[CmdDepth];

       // ------ GRAPH SECTIONS -----

       int       fps = 0;
       /**
        * fpsSum tracks the average times fpsCnt, and fpsCnt grows to 100, so drawGraphFps shows a
        * smoothed frame rate.
        */
       int       fpsSum = 0;
       int       fpsCnt = 0;
       /**
        * G_Auto means GraphMinMax fits the range to the data; GAdj means manual limits in
        * G_ScaleMax and G_ScaleMin override the symmetric ±G_Scale range.
        */
       boolean   G_Auto = true;
       boolean   GAdj = false;
       /**
        * G_Draw asks draw to repaint the scope once; G_First makes the next stored sample switch
        * on the traces it carries.
        */
       boolean   G_Draw = false;
       boolean   G_First = true;
       String    GFormat;
       /**
        * GMax and GMin are the current vertical range; the numbered pairs hold each trace's own
        * extremes while GraphMinMax combines them.
        */
       float     GMax, GMax0, GMax1, GMax2, GMax3;
       float     GMid;
       float     GMin, GMin0, GMin1, GMin2, GMin3;
       /**
        * 0 draws axis and traces; 1 draws the table of recent values.
        */
       int       G_Mode = 0;
       /**
        * Set by a "~Goff" line; while true the mode button never selects the scope.
        */
       boolean   Goff = false;
       /**
        * G_ON is true while the scope screen is active and is required for wheel range changes;
        * G_Once makes the first scope entry reset the range and request a descriptor.
        */
       boolean   G_ON = false;
       boolean   G_Once = true;
       /**
        * Time of the last poll; draw sends "G." once GPtime ms have passed since it.
        */
       long      GPms = millis();
       /**
        * Runs from -5 upward; every 6 numeric samples in a row it resets and shortens GPtime by 1
        * ms, and NaN samples pull it back down.
        */
       int       GP_NotNaN = 0;
       boolean   G_Pause = false;
       boolean   G_Plot0 = true;
       boolean   G_Plot1 = true;
       boolean   G_Plot2 = true;
       boolean   G_Plot3 = true;
       /**
        * GPnn is the graph number requested with "GP<nn>."; GPnnMax, from a "GM" reply, is where
        * SetGPnn wraps.
        */
       int       GPnn = 0;
       int       GPnnMax = 100;
       /**
        * Loop indices shared by drawGraph and copyGraphData; both overwrite them.
        */
       int       G_Pp, G_Ps;
       /**
        * Poll period in ms, kept between 10 and 52 by serialMode1 and the refresh buttons.
        */
       int       GPtime = 52;
       /**
        * Screen y of the previous and current point of each trace while drawGraph walks the
        * buffer.
        */
       int       G_Py0, G_Py1, G_Py2, G_Py3;
       /**
        * Pixels per sample; SetGraphWidth keeps GraphWidth * G_PxInc at 1040 (65 x 16, 130 x 8,
        * 260 x 4, 520 x 2).
        */
       int       G_PxInc = 4;
       /**
        * Zero or negative shift of the visible window into older samples while paused, kept
        * between -GraphWidth and 0 by the arrow keys.
        */
       int       G_PxOff = 0;
       /**
        * Set during a drawGraph pass; a call that finds it still set skips its pass and clears it.
        */
       boolean   GraphBlock = false;
       int       GraphDepth = 520;
       /**
        * x pixel of the first sample and left edge for the cursor readout.
        */
       int       GraphMargin = 208;
       /**
        * Ring index where the next sample goes.
        */
       int       GraphPnt = 0;        // Rx data pointer
       /**
        * Countdown of scope frames; the descriptor request goes out when it reaches 6, so setting
        * it to 9 sends the request on the third frame and polling starts on the tenth.
        */
       int       G_ReqCnt = 3;
       /**
        * Number of filled samples, capped at GraphDepth; InitGraphDraw sets it to GraphDepth,
        * which makes drawing use the wrap-around path.
        */
       int       GraphRange = 0;
       boolean   GraphSkip = true;
       /**
        * GraphTitle is scratch while a "#" line is split into the four per-trace titles.
        */
       String    GraphTitle = "";
       String    GraphTitle0 = "";
       String    GraphTitle1 = "";
       String    GraphTitle2 = "";
       String    GraphTitle3 = "";
       /**
        * One ring buffer per trace; a sample index is the same in all four.
        */
       float[]   GraphVal0 = new float[GraphDepth];
       float[]   GraphVal1 = new float[GraphDepth];
       float[]   GraphVal2 = new float[GraphDepth];
       float[]   GraphVal3 = new float[GraphDepth];
       /**
        * Number of samples shown across the plot, from the newest backward.
        */
       int       GraphWidth = 260;    // Display points right to left
       /**
        * Half-height of the symmetric manual range stepped by GraphPlus and GraphMinus.
        */
       float     G_Scale = 10.0f;
       float     G_ScaleMax, G_ScaleMin;
       /**
        * Left x of each trace's title and table column, set by getGraphTitlePos.
        */
       int       GTCX0, GTCX1, GTCX2, GTCX3;
       int       G_Vy0, G_Vy1, G_Vy2, G_Vy3;
       /**
        * Screen y of GMin (820) and GMax (79); map() uses them in that order, so larger values
        * plot higher.
        */
       float     G_WinMax = 820.0f;
       float     G_WinMin = 79.0f;
       /**
        * Buffer column and value under the mouse for the paused readout.
        */
       int       GX = 0;
       float     GY = 0.0f;
       /**
        * Number of comma-separated values in the last stored line; it limits which traces
        * GraphMinMax uses.
        */
       int       NumTraces;
       /**
        * t0 is the start time of the current scope repaint, and t1 that of the previous one.
        */
       int       t0, t1; 

       // ------ TEXT SECTION -----

       String    CopyData = "";
       /**
        * Capacity of List$; lines after the first ListDepth are dropped while loading.
        */
       int       ListDepth = 5000;
       /**
        * Index of the last line drawn, for the "Lines a to b of n" caption.
        */
       int       ListEnd = 0;
       /**
        * True between the "<$<$" and "$>$>" markers; serialMode2 stores lines only in this state.
        */
       boolean   ListLoad = false;
       int       ListNum = 0;
       /**
        * Index of the last stored list line; -1 means no list, which keeps the mode button from
        * offering the list.
        */
       int       ListPnt = -1;
       /**
        * True while the slider thumb is being dragged.
        */
       boolean   ListSlider = false;
       /**
        * ListSlideH and ListSlideY are the thumb height and top in pixels, computed by drawList;
        * ListSlideYD is the thumb top at the start of a drag.
        */
       int       ListSlideH = 0;
       int       ListSlideY = 0;
       int       ListSlideYD = 0;
       /**
        * Index of the first line drawn in the list.
        */
       int       ListStart = 0;
       /**
        * Asks draw to repaint the list screen once.
        */
       boolean   T_Draw = false;
       /**
        * Stored text list lines, filled from index 0 up to ListPnt.
        */
       String[]  List$ = new String[ListDepth];

// ------------------------------------------------------------------
// ------------------------ Setup Routine ---------------------------
// ------------------------------------------------------------------

public void setup() 
{
  // Crosshair starts off; Processing runs setup once, before the first draw.
  mON = 0;
  // background(img) needs an image the same size as the window, winW by winH; the other images are
  // drawn over it.
  img = loadImage("Mirror.png");
  fore = loadImage("Foregnd.png");
  list = loadImage("TextList.png");
  plot = loadImage("Plotter.png");
  // ---- Window Title ----
  surface.setTitle(Version$);    
  // Clearing leaves empty strings in every Cmd$ slot, so drawCmds and drawSerial never call
  // methods on a null entry; loadHomeScrn then writes the home screen commands.
  clearArrays();
  clearCmdArray();
  loadHomeScrn();
  delay(100); 
  // The light font is loaded once; textSize calls later only rescale it.
  myFont = createFont("ARIALMTLIGHT.TTF", 24.0f);
  textFont(myFont);
  textSize(15.0f);
  // Opens the first listed port, as comPnt moves from -1 to 0, and rebuilds the home screen with
  // the connected or disconnected line.
  getCOMPort();
  println("Ready!");
  // --- Screen pos ---
  surface.setLocation(170, 10);
}

// ------------------------------------------------------------------
// -------------------------- Draw Loop -----------------------------
// ------------------------------------------------------------------

public void draw () 
{
  // ---- Half speed processing! ----
  if (drawSkip)
  {
    drawSkip = false;
    return;
  } else {
    drawSkip = true;
  }
  
  // Each mode repaints only when its own flag is set; Mode -1, used during switches, paints
  // nothing here.
  if (Mode == 0 )                              
  {
    // ---- DISPLAY MODE ----
    
    if (drawFlag > 0)
    {
      // ---- Flag to update immediately ----
      drawFlag = 0;
      // Display monitor branch: background, replayed commands, then the fore overlay, so command
      // drawing never covers the frame and buttons.
      if (DispMon)
      {
        // ---- Display Monitor Mode ----
        Ink = 1;
        blendMode(BLEND);
        stroke(Bright, Bright, Bright);
        fill(Bright, Bright, Bright);

        background(img);
        if (Disp) drawCmds();
        image(fore, 0, 0);

        drawButtonTxt();
        drawCOMMsg();
        drawHelpMsg();
        drawTxMsg();
        drawTxLamp();
        drawDispLock();

        // The overlays come last so they sit above everything else.
        if (mON > 0)
        {
          drawMouseXY();
        }

        if (wxyON > 0)
        {
          drawWinXY();
        }
      } else {
        // ---- Serial Monitor Mode ----
        background(img);
        // Serial monitor branch: received lines drawn between the background and the overlay.
        drawSerial();
        image(fore, 0, 0);
        
        drawCOMMsg();
        drawHelpMsg();
        drawTxMsg();
        drawTxLamp();

        if (mON > 0)
        {
          drawMouseXY();
        }
          
        if (wxyON > 0)
        {
          drawWinXY();
        }
      }
    }
    
  } else if (Mode == 1)
  {
    // ---- GRAPH MODE -----
    
    if (G_ReqCnt > 0)
    {
      // ---- Waiting for some Rx data ----
      G_ReqCnt--;
      // The descriptor request is sent on the frame the countdown reaches 6; the remaining frames
      // give the device time to answer before polling starts.
      if (G_ReqCnt == 6)
      {
        // ---- Request graph definition - Descriptors ----
        msgTx = "GP" + GPnn + ".";
        // "GP<nn>." asks for graph nn, and InitGraphDraw empties the buffers at the same time, so
        // old samples are not shown under new titles.
        usbPortWrite(msgTx);
        InitGraphDraw();
        GPms = millis();
      }      
    } else if (G_ReqCnt < 1)
    {
      // Polls with "G." every GPtime ms; while paused, no polls go out and the saved buffer is
      // only redrawn.
      if ((millis() - GPms) >= GPtime)
      {
        GPms = millis();
        if (G_Pause == false)
        {
          usbPortWrite("G.");
        } else {
          // ---- Re-draw ----
          G_Draw = true;
        }
      }
    }

    // A scope repaint also runs on every frame while the crosshair is on, so it follows the mouse.
    if ((G_Draw == true) || (mON > 0))
    {
      t0 = millis();
      textSize(15.0f);
      // Title x positions must be set before drawData and drawGraphTitle use them.
      getGraphTitlePos();

      if (G_Mode == 0)        // Display AXIS + Traces
      {
        drawAxis();
        drawGraph();
      } else {
        drawData();   // Display Tabular data
      }
      
      // Title boxes appear only for graph 0, the same case in which Help_Message offers source
      // selection.
      if (GPnn == 0) drawGraphTitleBoxes();
      textSize(15.0f);              // Mouse popup and Graph Title fontsize
      drawGraphTitle();
      drawTraceLamps();
      drawGraphRadButs();
      if (G_Pause)  drawPauseLamp();
      drawGraphFps();
      
      drawButtonTxt();
      drawCOMMsg();
      drawHelpMsg();
      drawTxMsg();
      drawTxLamp();
      
      if (mON > 0)
      {
        drawMouseXY();
      } else if (G_Pause)
      {
        // While paused and without the crosshair, a purple line marks the column whose values
        // drawGraph prints.
        if (G_Mode == 0 && mX >= 208 && mX <= 1267 && mY >= 79 && mY <= 820)
        {
          // ---- Draw purple cursor line across graph ----
          stroke(128.0f, 0.0f, 128.0f);
          line(mX, G_WinMin + 1.0f, mX, G_WinMax - 1.0f);
        }
      }
          
      G_Draw = false;
      // Keeps this repaint's start time so the next drawGraphFps measures the time between
      // repaints.
      t1 = t0;
    }
  } else if (Mode == 2 )                          // Text List?
  {
    // List repaint: background, list panel image at (94, 89), then lines, status fields and
    // crosshair.
    if (T_Draw == true)
    {
      background(img);
      image(list, 94.0f, 89.0f);
      drawButtonTxt();
      drawList();
               
      drawCOMMsg();
      drawHelpMsg();
      drawTxMsg();
      drawTxLamp();
              
      if (mON > 0)
        drawMouseXY();
          
      T_Draw = false;
    }  
  }

  // The timing block runs outside scope mode only; adding interval to nextMillis, rather than
  // setting it to millis(), keeps a fixed schedule, so after a stall, or at start-up when
  // nextMillis is 0, it runs once per frame until it catches up.
  if (Mode != 1)
  {
    // ---- 50Hz periodic interval ----
    if ((millis() - nextMillis) >= interval)
    {
      nextMillis += interval;
      // When the countdown reaches 0 after quiet from the device, the home screen is rebuilt and
      // the lock released.
      if (TxLamp > 0)
      {
        TxLamp--;
        if (TxLamp == 0)
        {
          // ---- Refresh after time-out ----
          loadHomeScrn();
          DispLock = false;
          println("Timout");
        }
      }
      // Keep-alive: every 25 ticks, about 500 ms, "~" is queued while Link is on.
      TxAuto--;
      if (TxAuto < 1)
      {
        TxAuto = 25;
        if (Link)
        {
          usbPortWrite("~");
          msgTx = "~";
        }
      }  
    }
  }

  // The character set is drawn once over the background and stays until the next repaint.
  if (drawChars > 0)       // CharSet
  {
    drawChars = 0;
    background(img);
    drawCharacterSet();
    RxCnt = 500;
  }  
    
  // The send-rate limit: at most one usbPortOp call per WiFiInt ms; with no open port the queue is
  // thrown away.
  if ((millis() - nextWiFims) >= WiFiInt)
  {
    // ---- Periodic WiFi transmit speed limiting ----
    nextWiFims = millis();
    if (comFlag > 0)
    {
      usbPortOp();
    } else {
      usbBuff = "";
    }  
  }

  // A 20 ms tick, also outside scope mode; it also keeps a fixed schedule by adding 20.
  if ((millis() - next20ms) >= 20)
  {
    // ---- 20ms ----
    next20ms += 20;
    RxCnt--;
    if (RxCnt < 1)
      RxCnt = 5;

    // Mouse auto-repeat: a panel press sets Repeat to 25, so the first repeat comes after 24
    // ticks, about 480 ms, and then every 10 ticks, about 200 ms, because it reloads with 11.
    if (Repeat > 0)
    {
      // ---- Reduces the rate of mouseRepeat task ----
      Repeat--;
      if (Repeat < 2)
      {
        Repeat = 11;
        mouseRepeat();
      }
    }
  }
  
  drawSkip = false;
}

// ------------------------------------------------------------------
// ------------------- Key Pressed Event ----------------------------
// ------------------------------------------------------------------

public void keyPressed()
{
  // keyDwn is set here and cleared on release.
  keyDwn = 1;
  // Only SHIFT sets the flag; keyReleased clears it on the release of any key.
  if (keyCode == SHIFT)
  {
    keySHIFT = true;
  }
  
  // In scope mode the space bar toggles pause and returns the view to the newest data.
  if (Mode == 1) 
  { 
    if (key == ' ')
    {
      // ---- key = Spacebar ----
      G_Pause = !G_Pause;
      G_PxOff = 0;
    } else {
      // While paused, arrows move the window one sample at a time between -GraphWidth and 0, and
      // the range is refitted to what is now visible.
      if (G_Pause == true)
      {
        if (keyCode == RIGHT)
        {
          // ---- Arrow Right ----
          if (G_PxOff < 0)
          {
            G_PxOff++;
            GraphMinMax();
            G_Draw = true;
          }
        } else if (keyCode == LEFT)
        {
          // ---- Arrow Left ----
          if (G_PxOff > -GraphWidth)
          {
            G_PxOff--;
            GraphMinMax();
            G_Draw = true;
          }
        } 
      }
    } 
  } else if (DispMon == false)
  {
    // ---- Serial Monitor ----
    if (key == ' ')
    {
      // ---- key = Spacebar ----
      SerialEn = !SerialEn;
    } 
  }    
}

// ------------------------------------------------------------------
// ascii code 10       = linefeed, new line
// ascii code 13, \r   = carriage return
// ascii code 13 + 10  = carriage return + newline

public void keyReleased()
{
  keyDwn = 0;
  keySHIFT = false;
}

// ------------------------------------------------------------------
// ------------- Mouse Dragged - Slider movements -------------------
// ------------------------------------------------------------------

public void mouseDragged()
{
  // The drag updates the stored mouse position so repaints and the crosshair follow it.
  mX = mouseX;
  mY = mouseY;
  if (Mode == 2)          // Text list
  {
    if (ListSlider == true)
    {
      // The thumb top follows the drag: start top plus mouse movement since the press; for example
      // top 250, press at 300 and drag to 340 give top 290.
      ListSlideY = ListSlideYD + mY - mYD;
      ReadListSlider();
    } else {
      T_Draw = true;
    }  
  }   
}

// ------------------------------------------------------------------
// --------------- Mouse moved - refresh screen ---------------------
// ----------------------------- XY ---------------------------------

public void mouseMoved()
{
  // mX and mY are read by all the draw and hit-test methods, not the live mouseX and mouseY.
  mX = mouseX;
  mY = mouseY;
  // With the crosshair on, display mode must repaint to move it; the scope repaints each frame
  // anyway.
  if (mON > 0)
  {
    if (Mode == 0)  drawFlag = 1;     // Fx mode
  }
  // Help text updates on every move and itself requests a repaint when the text changes.
  Help_Message();
  if (Mode == 2)  T_Draw = true;      // Text list
}

// ------------------------------------------------------------------
// --------------- Mouse Pressed - start of mouse activity ----------
// ------------------------------------------------------------------

public void mousePressed()
{
  // Press position and button are stored, since handlers and auto-repeat read them later.
  mX = mouseX;
  mY = mouseY;
  mB = mouseButton;
  // Help updates are held until release.
  mDwn = 25;
  cursor(HAND); 
  // Top corners toggle the crosshair (left) and the coordinate readout (right); switching one off
  // forces a display repaint to remove it.
  if (mY < 30)
  {
    if (mX < 30)
    {
      if (mON < 1)
      {
        mON = 1;
      } else {
        mON = 0;
        drawFlag = 1;
      }  
    }
    if (mX > (winW-30))
    {
      if (wxyON < 1)
      {
        wxyON = 1;
      } else {
        wxyON = 0;
        drawFlag = 1;
      }  
    }
  }

  // The bottom right corner shows the character set, only while no port is open.
  if (mX > (winW - 30))
  {
    if (mY > 910)
    {
      if (comFlag == 0)  drawChars = 1;      // Display CharSet
    }  
  }  

  // The mode button needs an open port; left and right clicks walk the screens in opposite orders.
  // For example, Mode 0 with no list and Goff false goes to 1 on a left click, or to 2 if a list
  // is loaded.
  if (mX >= 1428 && mX <= 1535 && mY >= 20 && mY <= 61)
  {
    // ---- Screen select Oscilloscope, Display, or Text List mode ----

    if (comFlag > 0)
    {
      // The previous mode decides whether graphing must be ended with "*GE.".
      int zModeLast = Mode;
      
      // The mode button only works from display monitor view, not the serial monitor.
      if (DispMon)
      {
       if (mB == LEFT)
        {
          // ---- Left button ----
          if (Mode == 0)
          {
            if (ListPnt >= 0)
            {
              Mode = 2;
            } else if (Goff == false)
            {
              Mode = 1;
            }
          } else if (Mode == 1)
          {
            Mode = 0;
          } else if (Mode == 2)
          {
            if (Goff == false)
            {
              Mode = 1;
            } else {
              Mode = 0;
            }
          }    
        } else {
          // ---- Right button ----
          if (Mode == 0)
          {
            if (Goff == false)  Mode = 1;
          } else if (Mode == 1)
          {
            if (ListPnt >= 0)
            {
              Mode = 2;
            } else {
              Mode = 0;
            }  
          } else if (Mode == 2)
          {
            Mode = 0;
          }    
        }
        
        // Mode stays -1 while the new screen's state is set up, so serialEvent handles none of its
        // branches in between.
        if (Mode == 0)
        {
          Mode = -1;
          TxAuto = 25;
          CmdNum = 0;
          Disp = false;
          drawFlag = 1;
          if (zModeLast == 1) 
          { 
            G_ON = false;
            // Queued output is dropped so that "*GE." is the next thing sent.
            usbBuff = "";
            usbPortWrite("*GE.");         // End graphing
          }    
          Mode = 0;
        } else if (Mode == 1)
        {
          Mode = -1;
          // The first scope entry resets the range to ±1 and sets the countdown to 9, so the
          // descriptor request goes out three frames later.
          if (G_Once)
          {
            // ---- First time only ----
            G_Once = false;
            GraphTitle = "";
            GMax = 1.0f;
            GMin = -1.0f;
            G_ReqCnt = 9;
          }
          G_ON = true;
          G_Draw = true;
          Mode = 1;
        } else if (Mode == 2)
        {
          Mode = -1;
          TxAuto = 25;
          CmdNum = 0;
          Disp = false;
          T_Draw = true;
          if (zModeLast == 1)
          { 
            G_ON = false;
            usbBuff = "";
            usbPortWrite("*GE.");         // End graphing
          }  
          Mode = 2;  
        }
      }  
    }
    // A press on the mode button does nothing else.
    return;
  } else if (Mode == 0)
  {
    // ---- Mode = Display ----
    
    // ---- Display Control Button Code ----
    if (mX >= 44 && mX <= 1536 && mY >= 77 && mY <= 821)
    {
      // Touch panel messages go out only while Link is on.
      if (Link == true)     //  Applies to Touch Panel
      {
        // ---- Transmit ibutton message? ----
          if (DispMon)
          {
            // The window position maps to 0-99 on each axis: mX 79 gives 0 and mX 1486 gives 99;
            // mY 92 gives 0 and mY 805 gives 99.
            int zX = (99 * (mX-79)) / 1407;        // For full dynamic range
            int zY  = (99 * (mY-92)) / 713;
            // ---- Limit to 0-99 ----
            zX = constrain(zX, 0, 99);
            zY = constrain(zY, 0, 99);
            // ---- build message X * 100 + Y ----
            zX = 100 * constrain(zX, 0, 99);
            zY = constrain(zY, 0, 99);
            int z4D = zX + zY;
            
            // The message carries X * 100 + Y; for example X 50 and Y 20 give "DM5020.", and a
            // right click sends "DM50210000." from 5021 with "0000" appended.
            if (mB == LEFT)
            {
              // ---- Left button ----
              msgTx = "DM" + str(z4D) + ".";
            } else {
              // ---- Right button ----
              msgTx = "DM" + str(z4D + 1) + "0000.";
            }
            
            // SHIFT adds a "DS." message in front of the touch message in the same queued string.
            if (keySHIFT)
            {
              msgTx = "DS." + msgTx;
            }
            
            usbPortWrite(msgTx); 
            // Marks a held press so release sends "DM-.", and saves the message for auto-repeat,
            // which first fires about 480 ms later.
            DMdwn = true;
            repeatTx = msgTx;
            Repeat = 25;
          } else {
            // ---- Serial Monitor display size ----
            if (mB == LEFT)
            {
              // Left enlarges and right shrinks the serial monitor text, kept within sizes 1 to 4.
              SerialSize++;
            } else {
              SerialSize--;
            }
            if (SerialSize < 1)
            {
              SerialSize = 1;
            } else if (SerialSize > 4)
            {
              SerialSize = 4;
            }
          }
      }  
    }
  } else if (Mode == 1)
  {
    GraphPressed();
  } else {
    ListPressed();
  }  

  if (Mode == 0)
  {
    // ---- Lower Boxes ----
    if (mY >= 856 && mY <= 905)
    {
      if (mX >= 403 && mX <= 983)
      {
        // ---- Receive data ----
        clearCmdArray();
        // The receive field switches view: from display, left gives the unfiltered monitor and
        // right the monitor that hides "~" lines; in the monitor, right keeps it with filtering on
        // and left returns to display. Cmd$ is emptied each time, so neither view shows the
        // other's entries.
        CmdNum = 0;
        SerialPnt = -1;
        SerialEn = true;
        SerialFilter = false;
        if (DispMon)
        {
          DispMon = false;
          if (mB == RIGHT)
          {
            SerialFilter = true;
          }
        } else {
          if (mB == RIGHT)
          {
            SerialFilter = true;
          } else {
            DispMon = true;
          }  
        }
        drawFlag = 1;
      }

      // The Tx field sends "DD-1." on a left click and "DD1." on a right click.
      if (mX >= 1054 && mX <= 1283)
      {
        // ---- Transmit data control ----
        if (mB == LEFT)
        {
          msgTx = "DD-1.";
        } else {
          msgTx = "DD1.";
        }        
        usbPortWrite(msgTx);
        drawFlag = 1;
      }
    }
  }
    
  // The Link lamp toggles in every mode; turning Link on only sets msgTx to "~", and the timing
  // block sends the keep-alives.
  if (mX >= 1298 && mX <= 1328)
  {
    if (mY >= 856 && mY <= 905)
    {
      // ---- Toggle Lamp ----
      Link = !Link;
      drawFlag = 1;
      if (Link)
      {
        msgTx = "~";
      } else {
        msgTx = "Off";
      }
    }
  }
    
  // ---- Display Lock Lamp Button ----
  if (Mode == 0)             // Display mode
  {
    // The lock lamp sends the state it is about to enter, then flips it.
    if (mX >= 1341 && mX <= 1369 && mY >= 856 && mY <= 904)
    {
      if (DispLock)
      {
        msgTx = "DL0.";
      } else {
        msgTx = "DL1.";
      }  
      usbPortWrite(msgTx);
      DispLock = !DispLock;
      drawFlag = 1;
    }
  }
    
  // Left steps to the next listed port and opens it; right closes the open one.
  if (mX >= 191 && mX <= 328)
  {
    if (mY >= 856 && mY <= 905)
    {
      // ---- Initiate USB COM Port ----
      if (mouseButton == LEFT)
      {
        getCOMPort();
      } else if (mouseButton == RIGHT)
      {  
        closeCOMPort();
      }    
    }
  }
}

// ------------------------------------------------------------------
// ----------------- End of mouse activity --------------------------
// ------------------------------------------------------------------

public void mouseReleased()
{
  mX = mouseX;
  mY = mouseY;

  // Releasing ends any hold: auto-repeat, slider drag and help suppression.
  cursor(ARROW);

  mDwn = 0;
  Repeat = 0;
  RepeatTask = 0;
  ListSlider = false;
  // A touch press is always followed by exactly one "DM-." release message.
  if (DMdwn == true)
  {
    // ---- Button up for Dotmatrix ----
    DMdwn = false;
    msgTx = "DM-.";
    usbPortWrite(msgTx);
  }
  
  // Repaints the current screen so pressed-state drawing and help text are refreshed.
  if (Mode == 0)
  {
    drawFlag = 1;
  } else {
    G_Draw = true;
  }
  
  Help_Message();
}

// ------------------------------------------------------------------
// ------------ Mouse Repeat Events  ---------------------------------
// ------------------------------------------------------------------

public void mouseRepeat()
{
  // Display-mode repeat re-sends the saved touch message while the button stays inside the panel
  // and Link is on.
  if ((Mode == 0) && (mX >= 44) && (mX <= 1536) && (mY >= 77) && (mY <= 821))
  {
    // ---- Control Panel button active ----
    if (Link == true)     //  Applies to Touch Panel
    {
      msgTx = repeatTx;
      usbPortWrite(repeatTx); 
      drawFlag = 1;
    }                  
  } else if (Mode == 1)
  {
    // Scope repeat re-runs the chosen limit change; each case reloads Repeat with 11, overriding
    // the 20 set by the adjust methods, so later repeats come every 200 ms.
    switch(RepeatTask)
    {
      case 1: 
        maxAdjust();
        Repeat = 11;
        break;
      case 2:
        minAdjust();
        Repeat = 11;
        break;
      case 3:
        midAdjust();
        Repeat = 11;
        break;
      default:
        break;
    }
  } else if (Mode == 2)
  {
    // List repeat scrolls one line; reloading Repeat with 5 gives a repeat every 4 ticks, about 80
    // ms, after the first 200 ms delay set by ListPressed.
    switch(RepeatTask)
    {
      case 1: 
        ListSliderUp();
        Repeat = 5;
        break;
      case 2:
        ListSliderDwn();
        Repeat = 5;
        break;
    }
  }
}

// ------------------------------------------------------------------
// ------------------------- mouseWheel -----------------------------
// ------------------------------------------------------------------
// ---- Adjust Graph Manual Max/Min ----

public void mouseWheel(MouseEvent event)
{
  // The wheel shifts the range only on the scope screen, in plot view, with manual scaling.
  if (Mode == 1)
  {
    if (!G_ON) return;

    if (G_Auto) return;

    if (G_Mode > 0) return;

    if (mX >= 209 && mX <= 1267)
    {
      if (mY >= 80 && mY <= 820)
      {
        // ---- Graph Range ----
        float zGinc = (GMax - GMin) / 20.0f; 
        // Each notch shifts both limits by a twentieth of the range; for example GMax 10 and GMin
        // -10 become 11 and -9 on a positive count.
        if (event.getCount() > 0)
        {
          GMax += zGinc;
          GMin += zGinc;
        } else {
          GMax -= zGinc;
          GMin -= zGinc;
        }    
        
        // The shifted limits become the manual limits, so GraphMinMax keeps them.
        G_ScaleMax = GMax;
        G_ScaleMin = GMin;
        GAdj = true;
        G_Draw = true;
      }
    }
  } else if (Mode == 2)
  {
    // Scrolling needs at least 24 lines; it keeps ListStart between 0 and ListPnt.
    if (ListNum < 24) return;       // No scrolling?
    
    if ((mX >= 130) && (mX <= 1390))
    {
      if ((mY >= 148) && (mY <= 752))
      {
        // ---- Position Slider ----
        if (event.getCount() > 0)
        {
          ListStart = ListStart + 1;
          if (ListStart > ListPnt)
          {
            ListStart = ListPnt;
          }  
        } else {
          ListStart = ListStart - 1;
          if (ListStart < 0 )  
          {
            ListStart = 0;
          }  
        }
        T_Draw = true;    
      }
    }
  }
}      

// ------------------------------------------------------------------
// -------------------- serialEvent  -------------------------------
// ------------------------------------------------------------------

public void serialEvent(Serial usbPort)
{
  // getCOMPort sets bufferUntil(LF), so this runs once per received line; the handler is chosen by
  // the current Mode, and Mode -1 reads nothing.
  if (Mode == 0)      
  {
    // ---- Display Mode ----
    serialMode0();
    
  } else if (Mode == 1)   
  {
    // ---- Graphing Mode ----
    serialMode1();
    
  } else if (Mode == 2)
  {
    // ---- Text Mode ----
    serialMode2();
  }    
  // Marks recent receive activity for the 20 ms tick.
  RxCnt = 100;
}

// ------------------------------------------------------------------
// ---------------------- serialMode0  ------------------------------
// ---------------------- Display Mode ------------------------------
// ------------------------------------------------------------------

public void serialMode0()
{
  // Moves the send-rate timer 10 ms into the future, so the next usbPortOp comes at least 30 ms
  // after a line is received.
  nextWiFims = millis() + 10;     // Ensures Tx or Rx Activity
  data = usbPort.readStringUntil(LF);
  msgRx = trim(data);
  // A line that is only whitespace is dropped before any state changes.
  if (msgRx.length() < 1) return;               // empty line

  // In display view, the first character picks the line type: "~" control or command, "$" help
  // text, "<$<$" start of a text list.
  if (DispMon)
  {
    if (data.indexOf("~") == 0)
    {
      // Any "~" line counts as activity and restarts the 10 second home-screen countdown.
      TxLamp = 500;
      // Trimmed so the control words compare without the line end.
      data = trim(data);
      if (data.equals("~Clr"))
      {
        // ---- Clear Display ----
        CmdNum = 0;
        // Clearing only resets the count; old entries stay in Cmd$ but drawCmds stops at CmdNum.
        Disp = false;
      } else if (data.equals("~ACK"))
      {
        ACK = true;                           // Replies to device with ACK
      } else if (data.equals("~Disp"))
      {
        // ---- Display Buffer ----
        Disp = true;
        // Disp triggers a replay; a repaint is requested here only when the crosshair is off.
        if (mON < 1)  drawFlag = 1;
      } else if (data.equals("~Goff"))
      {
        // ---- Lock out Graphs ----
        println("Goff = true");
        // Locks out the scope until the program restarts, as nothing shown clears Goff.
        Goff = true;
      } else {
        // Cmd$ holds at most CmdDepth entries; once CmdNum reaches the last one it stops
        // advancing, so every further command overwrites the last slot instead of running past
        // the array.
        Cmd$[CmdNum] = data.substring(1);
        if (CmdNum < CmdDepth - 1)
        {
          CmdNum++;
        }
      }
    } else if (data.indexOf("$") == 0)
    {
      // The rest of the line is shown as help; HelpOff 10 keeps it for the next 10 help-field
      // repaints.
      Help$ = data.substring(1);
      HelpOff = 10;
      if (mON < 1)
        drawFlag = 1;
    } else if (data.indexOf("<$<$") == 0)
    {
      // ---- Start of text list ----
      Mode = 2;
      // The list loads in Mode 2, starting empty, and serialMode2 switches back when "$>$>"
      // arrives.
      T_Draw = true;
      ListPnt = -1;
      ListLoad = true;
      ListStart = 0;
    }  
  } else {
    // ---- Serial Monitor ----
    if (SerialEn)
    {
      // Unfiltered monitor stores every line; the filtered branch below skips lines that begin
      // with "~".
      if (SerialFilter == false)
      {
        // In serial monitor mode Cmd$ is reused as a CmdDepth-entry ring; SerialPnt is the newest
        // line and wraps from the last entry back to 0.
        SerialPnt++;
        if (SerialPnt >= CmdDepth)
        {
          SerialPnt = 0;
        }  
        Cmd$[SerialPnt] = msgRx;
      } else if (data.indexOf("~") != 0)
      {
        SerialPnt++;
        if (SerialPnt >= CmdDepth)
        {
          SerialPnt = 0;
        }  
        Cmd$[SerialPnt] = msgRx;
      }  
    }
    // The monitor repaints after every line, even one discarded while paused.
    drawFlag = 1;
  }

  data = "";
}

// ------------------------------------------------------------------
// --------------------- serialMode1  -------------------------------
// ---------------------- GRAPH TASK --------------------------------
// ------------------------------------------------------------------

public void serialMode1()
{
  // A null or empty read returns before anything else is touched.
  data = usbPort.readStringUntil(LF);
  
  if (data == null) return;
  
  if (data.length() < 1) return;
  
   // data is emptied right after it is read; only the trimmed copy is used from here on.
   msgRx = trim(data);
   data = "";                // Stops serialEvent fault

  if (msgRx.length() < 1)
  {
    // ---- Empty line? ----
    return;
  } else {
    // Check to see if Rx message is a command
    if (msgRx.substring(0, 1).equals("~"))
    {
      // "~" lines carry no graph data and are ignored in scope mode.
      data = "";          // Stops serialEvent re-triggering
      return;
    }
  }

  // ---- Graph Trace Titles ----
  if (msgRx.substring(0, 1).equals("#"))
  {
    // ---- Title message received ----
    GraphTitle = msgRx.substring(1);
    // A "#" line holds up to four comma-separated titles; the fourth takes everything after the
    // third comma, so "#A,B,C,D,E" gives A, B, C and "D,E". msgRxLast is cleared so no data line
    // can match it.
    msgRx = "";
    msgRxLast = "";
    GraphTitle0 = "";
    GraphTitle1 = "";
    GraphTitle2 = "";
    GraphTitle3 = "";
    int CP = GraphTitle.indexOf(",");
    if (CP >= 0)
    {
      GraphTitle0 = GraphTitle.substring(0, CP);
      GraphTitle = GraphTitle.substring(CP + 1);
      CP = GraphTitle.indexOf(",");
      if (CP >= 0)
      {
        GraphTitle1 = GraphTitle.substring(0, CP);
        GraphTitle = GraphTitle.substring(CP + 1);
        CP = GraphTitle.indexOf(",");
        if (CP >= 0)
        {
          GraphTitle2 = GraphTitle.substring(0, CP);
          GraphTitle3 = GraphTitle.substring(CP + 1);      
        } else {
          GraphTitle2 = GraphTitle;
        }
      } else {
        GraphTitle1 = GraphTitle;
      }  
    } else {
      GraphTitle0 = GraphTitle;
    }
  } else {
    // A data line is stored only when it equals the line before, so each value line must arrive
    // twice; after storing, msgRx is cleared, so a third copy starts a new pair.
    msgCnt++;
    if (msgRx.equals(msgRxLast))
    {
      // Processing's parseFloat gives NaN for a field that is not a number, and v != v is true
      // only for NaN.
      float[] values = parseFloat(split(msgRx, ','));
      NumTraces = values.length;
      boolean zNaN = false;
      if (values[0] != values[0])
        zNaN = true;
      if (NumTraces > 1)
      {
        if (values[1] != values[1])
          zNaN = true;
      }  
      if (NumTraces > 2)
      {
        if (values[2] != values[2])
          zNaN = true;
      }  
      if (NumTraces > 3)
      {
        if (values[3] != values[3])
          zNaN = true;
      }  
          
      // A line is stored only when its first four values are numbers; all present traces go in at
      // the same ring index.
      if (zNaN == false)
      {
        // ---- NOT NaN ----
        GraphVal0[GraphPnt] = values[0];
        if (NumTraces > 1)   GraphVal1[GraphPnt] = values[1];
        if (NumTraces > 2)   GraphVal2[GraphPnt] = values[2];
        if (NumTraces > 3)   GraphVal3[GraphPnt] = values[3];

        // The index wraps at GraphDepth, while GraphRange counts up to GraphDepth and then stays
        // there.
        GraphPnt++;
        if (GraphPnt >= GraphDepth)
          GraphPnt = 0;
        if (GraphRange < GraphDepth)
          GraphRange++;

        // The first sample after a reset switches on every trace it carries.
        if (G_First)
        {
          // ---- First Graph data pair ---
          G_First = false;
          G_Plot0 = true;
          if (NumTraces > 1)   G_Plot1 = true;
          if (NumTraces > 2)   G_Plot2 = true;
          if (NumTraces > 3)   G_Plot3 = true;
        }

        // The range is refitted for every stored sample, then a repaint is requested.
        GraphMinMax();
        G_Draw = true;
        // After 6 numeric samples the poll period drops by 1 ms, down to 10, so polling speeds up
        // while data keeps coming.
        GP_NotNaN++;
        if (GP_NotNaN > 5)
        {
          // ---- Facility to speed up Arduino ----
          GP_NotNaN = 0;
          if (GPtime > 10)
            GPtime -= 1;
        }  
      } else {
        // ---- Found NOT-A-NUMBER ----
          GP_NotNaN -= 1;
          // NaN samples lower the counter but never below -5, so recovery needs at most 11 good
          // samples before the next speed-up.
          if (GP_NotNaN < -5)
          {
            GP_NotNaN = -5;
          }
      }
      msgRx = "";
      msgCnt = 0;
    } else {
      // ---- Different to last message ----
      if (msgRx.startsWith("GP"))
      {
        // "GP" and "GM" replies give the current graph number and the highest one, used by the
        // GPnn label and by SetGPnn.
        GPnn = parseInt(msgRx.substring(2));
        msgRx = "";
        msgCnt = 0;
      } else if (msgRx.startsWith("GM"))
      {
        GPnnMax = parseInt(msgRx.substring(2));
        msgRx = "";
        msgCnt = 0;
      } else {
        // After 3 unmatched lines in a row the poll period grows by 1 ms, up to 52, slowing
        // polling.
        if (msgCnt > 2)
        {
          if (GPtime < 52)
            GPtime++;
          msgRx = "";
          msgCnt = 0;
        }
      }
    }    
    // Keeps this line, or "" after a store, for the duplicate check on the next line.
    msgRxLast = msgRx;
  }
}  


// ------------------------------------------------------------------
// ---------------------- serialMode2  ------------------------------
// ---------------------- Text Mode  --------------------------------
// ------------------------------------------------------------------

public void serialMode2()
{
  // Outside list loading every line is discarded, but each still restarts TxLamp.
  data = usbPort.readStringUntil(LF);
  if (data == null) return;
  if (data.length() < 1) return;

  data = trim(data);
  if (data.length() < 1) return;    // Empty line
  // The list is filled only while loading; "$>$>" returns to display mode without clearing the
  // list, so the mode button can offer it.
  if (ListLoad)
  {
    // ---- Load commands only - text list mode ----
    if (data.indexOf("$>$>") == 0)    
    {
      // ---- All commands received ----
      Mode = 0;
      ListLoad = false;
      ListStart = 0;
    } else {
      // ListPnt is the index of the last stored line; List$ has ListDepth entries, so lines past
      // that are dropped.
      if (ListPnt < ListDepth - 1)
      {
        ListPnt++;
        List$[ListPnt] = data;
      }
      // Keeps the view on the latest 24 lines while loading; for example ListPnt 40 gives
      // ListStart 17, showing lines 17 to 40.
      ListStart = ListPnt - 23;
      if (ListStart < 0)
        ListStart = 0;
      T_Draw = true;
    }  
  } else {  
    data = "";
  }
  // Restarts the home-screen countdown.
  TxLamp = 500;                       // Green when receiving data
}
        
// ------------------------------------------------------------------
// ---------------------- drawBar  ----------------------------------
// ---- ( x0, y0, Width, Height ) ----
// ------------------------------------------------------------------

public void drawBar(int zX, int zY, int zW, int zH)
{
  // The bar is clipped to the 128 by 64 device grid before scaling; for example
  // DrwBar(120,60,20,10) becomes 8 by 4 cells drawn at pixel (1403, 756), size 88 by 44.
  int zX1 = (zX + zW) - 1;        // 127
  int zY1 = (zY + zH) - 1;        //63

  if (zX < 0)
    zX = 0;
  if (zX1 > 127)
    zX1 = 127;
  if (zY < 0)
    zY = 0;
  if (zY1 > 63)
    zY1 = 63;

  zW = (zX1 - zX) + 1;
  zH = (zY1 - zY) + 1;

  zX = X00 + (zX * XYmult);
  zY = Y00 + (zY * XYmult);
  zW = zW * XYmult;
  zH = zH * XYmult;

  // Ink picks stroke and fill; Invert draws with EXCLUSION and restores BLEND afterwards, and Ink
  // values outside 0-9 keep the previous colours.
  if (Ink == 0)
  {
    // ---- Black ----
    stroke(0.0f, 0.0f, 0.0f);
    fill(0.0f, 0.0f, 0.0f);
  } else if (Ink == 1)
  {
    // ---- Bright ----
    stroke(Bright, Bright, Bright);
    fill(Bright, Bright, Bright);
  } else if (Ink == 2)
  {
    // ---- Invert ----
    blendMode(EXCLUSION);        // Invert
  } else if (Ink == 3)
  {
    // ---- Red -----
    stroke(Bright, Bright_6, Bright_6);
    fill(Bright, Bright_6, Bright_6);
  } else if (Ink == 4)
  {
    // ---- Green ----
    stroke(Bright_6, Bright, Bright_6);
    fill(Bright_6, Bright, Bright_6);
  } else if (Ink == 5)
  {
    // ---- Blue ----
    stroke(Bright_6, Bright_6, Bright);
    fill(Bright_6, Bright_6, Bright);
  } else if (Ink == 6)
  {
    // ---- Yellow ----
    stroke(Bright, Bright, Bright_6);
    fill(Bright, Bright, Bright_6);
  } else if (Ink == 7)
  {
    // ---- Cyan ----
    stroke(Bright_6, Bright, Bright);
    fill(Bright_6, Bright, Bright);
  } else if (Ink == 8)
  {
    // ---- Magenta ----
    stroke(Bright, Bright_6, Bright);
    fill(Bright, Bright_6, Bright);
  } else if (Ink == 9)
  {
    // ---- Gray ----
    stroke(Bright_3, Bright_3, Bright_3);
    fill(Bright_3, Bright_3, Bright_3);
  }

  // The stroke is LineWdth pixels wide and centred on the edge, so a wide stroke spreads past the
  // scaled cells.
  strokeWeight(LineWdth);
  rect(zX, zY, zW, zH);
  if (Ink == 2)
  {
    blendMode(BLEND);        // Normal
  }
} 

// ------------------------------------------------------------------
// ---------------------- drawButtonTxt  ----------------------------
// ------------------------------------------------------------------

public void drawButtonTxt()
{
  fill(0.0f, 0.0f, 0.0f);
  textAlign(CENTER);
  textSize(24.0f);
  // The label names the screen a left click moves to.
  if (Mode == 0)
  {
    if (ListPnt < 0)
    {
      text("Scope", 1482.0f, 48.0f);
    } else {
      text("List", 1482.0f, 48.0f);
    }
  } else if (Mode == 1)
  {
    text("Display", 1482.0f, 48.0f);
  } else if (Mode == 2)
  {
    text("Scope", 1482.0f, 48.0f);
  } 
}

// ------------------------------------------------------------------
// ---------------------- drawCharacterSet  -------------------------
// ------------------------------------------------------------------

public void drawCharacterSet()
{
  fill(Bright, Bright, Bright);
  textAlign(LEFT);
  textSize(24.0f);
  // Draws codes 0 to 255 as a zero-padded number and the character, 27 rows a column (y 120 to 796
  // in 26 px steps), columns 120 px apart; for example code 7 shows as "007 " followed by its
  // character.
  String zT$ = "";
  int zX = 60;
  int zY = 120;
  // ====== Draw Character Set ====
  for (int zC = 0;zC < 256;++zC)
  {
    zT$ = "";
    if (zC < 100) 
      zT$ = "0";
    if (zC < 10)
      zT$ = zT$ + "0";
    zT$ = zT$ + str(zC) + " ";
    zT$ = zT$ + parseChar(zC);  
    text(zT$, zX, zY);
    zY = zY + 26;
    if (zY > 800)
    {
      zY = 120;
      zX = zX + 120;
    }  
  }  
}  

// ------------------------------------------------------------------
// ---------------------- drawCircle  -------------------------------
// ---------------------- ( x, y, r ) -------------------------------
// ------------------------------------------------------------------

public void drawCircle(int zX, int zY, int zR)
{
  // Centre is scaled like other device points; circle() takes a diameter, so the radius is
  // multiplied by 2 * XYmult. Circles are not clipped to the grid.
  zX = X00 + (zX * XYmult);
  zY = Y00 + (zY * XYmult);
  zR = zR * (2 * XYmult);
  
  if (Ink == 0)
  {
    // ---- Black ----
    stroke(0.0f, 0.0f, 0.0f);
  } else if (Ink == 1)
  {
    // ---- Bright ----
    stroke(Bright, Bright, Bright);
  } else if (Ink == 2)
  {
    // ---- Invert ----
    blendMode(EXCLUSION);        // Invert
  } else if (Ink == 3)
  {
    // ---- Red -----
    stroke(Bright, Bright_6, Bright_6);
  } else if (Ink == 4)
  {
    // ---- Green ----
    stroke(Bright_6, Bright, Bright_6);
  } else if (Ink == 5)
  {
    // ---- Blue ----
    stroke(Bright_6, Bright_6, Bright);
  } else if (Ink == 6)
  {
    // ---- Yellow ----
    stroke(Bright, Bright, Bright_6);
  } else if (Ink == 7)
  {
    // ---- Cyan ----
    stroke(Bright_6, Bright, Bright);
  } else if (Ink == 8)
  {
    // ---- Magenta ----
    stroke(Bright, Bright_6, Bright);
  } else if (Ink == 9)
  {
    // ---- Gray ----
    stroke(Bright_3, Bright_3, Bright_3);
  }

  noFill();
  strokeWeight(LineWdth);
  circle(zX, zY, zR);
  if (Ink == 2)
  {
    blendMode(BLEND);        // Normal
  }
} 

// ------------------------------------------------------------------
// --------------------------- drawCmds -----------------------------
// drawCmds  ( extract # items from string array )
// ------------------------------------------------------------------

public void drawCmds()
{
  // With a port open, each replay clears Disp, so one "~Disp" gives one replay and later repaints
  // show no commands until Disp is set again.
  if (comFlag > 0)   Disp = false;
  if (CmdNum < 1)  return;
  
  // Commands replay in order from slot 0, so SetCol, SetFnt and similar settings affect only the
  // commands after them.
  CmdPnt = 0;
  while (CmdPnt < CmdNum)
  {
    // The name is the text before "("; a line with no "(", or one starting with it, is skipped.
    CmdIdx = Cmd$[CmdPnt].indexOf("(");
    if (CmdIdx > 0)
    {
      CmdName$ = Cmd$[CmdPnt].substring(0, CmdIdx);

      if (CmdName$.equals("DrwBar") == true)
      {
        Extract4Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        // Shape and text commands draw only when their Extract helper found every comma; others
        // print an error and continue.
        if (OK)  drawBar(Var0, Var1, Var2, Var3);
        else
          println("Error - " + Cmd$[CmdPnt]);
      } else if (CmdName$.equals("DrwCle")  == true)
      {
        Extract3Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        if (OK)  drawCircle(Var0, Var1, Var2);
        else
          println("Error - " + Cmd$[CmdPnt]);
      } else if (CmdName$.equals("DrwLin")  == true)
      {
        Extract4Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        if (OK)  drawLine(Var0, Var1, Var2, Var3);
        else
          println("Error - " + Cmd$[CmdPnt]);
      } else if (CmdName$.equals("DrwRec")  == true)
      {
        Extract4Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        if (OK)  drawRect(Var0, Var1, Var2, Var3);
         else  println("Error - " + Cmd$[CmdPnt]);
      } else if (CmdName$.equals("DrwStr") == true)
      {
        Extract2IntS(Cmd$[CmdPnt].substring(CmdIdx + 1));
        if (OK)   drawTxt(Var0, Var1, Txt$);
        else
          println("Error - " + Cmd$[CmdPnt]);
      } else if (CmdName$.equals("LinWdh") == true)
      {
        // Setting commands take one integer and do not check OK.
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        LineWdth = Var0;
      } else if (CmdName$.equals("SetAlg") == true)
      {
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        setAlign(Var0);
      } else if (CmdName$.equals("SetCol") == true)
      {
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        Ink = Var0;
      } else if (CmdName$.equals("SetFnt") == true)
      {
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        setFont(Var0);
      } else if (CmdName$.equals("SetLux") == true)
      {
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        setBrightness(Var0);
      }
    } else {
      CmdName$ = Cmd$[CmdPnt];
    }  
    
    CmdPnt++;
  }

  // The ACK requested by "~ACK" goes out after the replay, only while Link is on.
  if (Link)
  {
    if (ACK)
    {
      // ---- Transmit ACK - 09H ----
      usbPortWrite(ACKs);
      msgTx = "ACK";
      ACK = false;
    }
  }
}

// ------------------------------------------------------------------
// ---------------------- drawCOMMsg  -------------------------------
// ------------------------------------------------------------------

public void drawCOMMsg()
{
  // COM label red when closed and blue when open; drawHelpMsg, which runs next in draw, keeps
  // these colours.
  if (comFlag < 1)
  {
    TR = 255;
    TG = 000;
    TB = 000;
  } else {
    TR = 000;
    TG = 000;
    TB = 255;
  }  

  textSize(30.0f);
  drawTxtCtrField(msgCOM, 258, 882);
}

// ------------------------------------------------------------------
// ---------------------- DispLock  ----------------------------------
// ------------------------------------------------------------------

public void drawDispLock()
{
  // Shows "1" when locked; when unlocked a white bar is also drawn over part of the lamp.
  String zT$ = "0";
  if (DispLock)     // ON
  {  
    zT$ = "1";
  } else {
    stroke(255.0f, 255.0f, 255.0f);
    strokeWeight(9.0f);
    line(1341.0f, 874.0f, 1350.0f, 874.0f);
    strokeWeight(1.0f);
  }
  textSize(20.0f);
  drawTxtCtrField(zT$, 1355, 888);   // Lower middle
}  

// ------------------------------------------------------------------
// ----------------------  drawHelpMsg  -----------------------------
// ------------------------------------------------------------------
public void drawHelpMsg()
{
  // Each help repaint shortens a device help text's hold time.
  if(HelpOff > 0)
    HelpOff--;
   
  noStroke();
  textAlign(LEFT);
  // The serial monitor shows a fixed label instead of the help text.
  if ((Mode == 0) && (DispMon == false))
    drawTxtField("Serial Monitor Mode", 412, 882);
  else
    drawTxtField(Help$, 412, 882);
}

// ------------------------------------------------------------------
// ----------------------  drawHideScope  ---------------------------
// ------------------------------------------------------------------

public void drawHideScope()
{
    // Paints a pink block over the mode button area.
    noStroke();
    fill(255.0f, 125.0f, 125.0f);
    rect(1438.0f, 29.0f, 87.0f, 25.0f);
} 

// ------------------------------------------------------------------
// -----------------------  drawLine  -------------------------------
// ------------------------------------------------------------------

public void drawLine(int zX0, int zY0, int zX1, int zY1)
{
  // Line colour follows Ink like the other device shapes; endpoints are scaled but not clipped.
  if (Ink == 0)
  {
    // ---- Black ----
    stroke(0.0f, 0.0f, 0.0f);
  } else if (Ink == 1)
  {
    // ---- Bright ----
    stroke(Bright, Bright, Bright);
  } else if (Ink == 2)
  {
    // ---- Invert ----
    blendMode(EXCLUSION);        // Invert
  } else if (Ink == 3)
  {
    // ---- Red -----
    stroke(Bright, Bright_6, Bright_6);
  } else if (Ink == 4)
  {
    // ---- Green ----
    stroke(Bright_6, Bright, Bright_6);
  } else if (Ink == 5)
  {
    // ---- Blue ----
    stroke(Bright_6, Bright_6, Bright);
  } else if (Ink == 6)
  {
    // ---- Yellow ----
    stroke(Bright, Bright, Bright_6);
  } else if (Ink == 7)
  {
    // ---- Cyan ----
    stroke(Bright_6, Bright, Bright);
  } else if (Ink == 8)
  {
    // ---- Magenta ----
    stroke(Bright, Bright_6, Bright);
  } else if (Ink == 9)
  {
    // ---- Gray ----
    stroke(Bright_3, Bright_3, Bright_3);
  }

  strokeWeight(LineWdth);
  noFill();

  zX0 = X00 + (zX0 * XYmult);
  zY0 = Y00 + (zY0 * XYmult);
  zX1 = X00 + (zX1 * XYmult);
  zY1 = Y00 + (zY1 * XYmult);
  
  line(zX0, zY0, zX1, zY1);
  if (Ink == 2)
  {
    blendMode(BLEND);        // Normal
  }
}  

// ------------------------------------------------------------------
// ---------------------- drawLineNow  ------------------------------
// ---------------------- Used by drawGraph  ------------------------
// ------------------------------------------------------------------

public void drawLineNow(int zX0, int zY0, int zX1, int zY1)
{
  // Takes window pixels directly, with no scaling or colour; callers set the stroke.
  line(zX0, zY0, zX1, zY1);
}  

// ------------------------------------------------------------------
// ---------------------- drawList  ---------------------------------
// ------------------------------------------------------------------

public void drawList()     // Text List Mode
{
  // Nothing is drawn until a line has been stored.
  if (ListPnt < 0)  return;

  int zCY = 168;
  int zL = 0;
  // Shows up to 24 lines from ListStart; for example ListPnt 30 and ListStart 20 show 11 lines,
  // ending at ListEnd 30.
  int zRange = (ListPnt + 1) - ListStart;
  if (zRange > 24)  
    zRange = 24;
  ListEnd = (ListStart + zRange) - 1;
    
  int zFnt = 25;
  int zP = ListStart;

  // 25 px text at 25 px spacing starting at y 168.
  textSize(zFnt);
  textAlign(LEFT);
  for (zL = 0;zL < zRange;++zL)
  {
    text(List$[zP], 130.0f, zCY);
    zCY += zFnt;
    zP++;
  }  

  // ListNum is set here and read by scrolling, ReadListSlider and TextListCopy, so it lags until
  // the next list repaint.
  ListNum = ListPnt + 1;
  String zT$ = "Line";
  // The caption uses 0-based line numbers and is plural when more than one line is stored.
  if (ListPnt > 0)
    zT$ += "s";

  zT$ += " " + str(ListStart) + " to " + str(ListEnd) + " of " + str(ListNum);
  text(zT$, 130.0f, 800.0f);

  // The thumb height is 24 * 512 / ListNum, kept between 30 and 521, and its top moves over 190 to
  // 190 + (521 - height); for example 100 lines give height 122 and ListStart 50 gives top 190 +
  // 50 * 399 / 99 = 391.
  if (ListNum > 24)
  {
    // ---- Draw slider bar ----
    ListSlideH = (24 * 512) / ListNum;   // Estimate %
    if (ListSlideH > 521)
      ListSlideH = 521;
    else if (ListSlideH < 30)
      ListSlideH = 30;

    ListSlideY = 190 + (ListStart * (521 - ListSlideH)) / (ListNum - 1);
    stroke(0.0f, 0.0f, 0.0f);
    strokeWeight(2);
    fill(128.0f, 128.0f, 128.0f);
    rect(1397, ListSlideY, 42, ListSlideH);
    
  }

  // ---- Correct button colour ----
  stroke(255.0f, 255.0f, 255.0f);
  // A white block is painted over the lock lamp area at (1336, 855) on the list screen.
  strokeWeight(1);
  fill(255.0f, 255.0f, 255.0f);
  rect(1336, 855, 36, 50);
}

// ------------------------------------------------------------------
// ----------------------  drawMouseXY  -----------------------------
// ------------------------------------------------------------------

public void drawMouseXY()
{
  // Half-transparent red crosshair across the whole window.
  stroke(255.0f, 0.0f, 0.0f, 128.0f);
  strokeWeight(1);
  line(0.0f, mY, winW, mY);
  line(mX, 0.0f, mX, winH);

  int zX = 0;
  int zY = 0;
  // The label moves left of or above the pointer in the right or lower half so it stays on screen.
  if (mX > 790)
  { 
    zX = mX - 64;
  } else {
    zX = mX + 12;
  }  
  if (mY > 470)
  {
    zY = mY - 38;
  } else {
    zY = mY + 8;
  }    

  // ---- Display X, Y coordinate ----
  textSize(15);
  textAlign(LEFT);
  stroke(0, 0, 0);
  fill(255.0f, 255.0f, 255.0f);
  rect(zX, zY, 64, 30);
  fill(0.0f, 0.0f, 0.0f);
  text("X=" + mX, zX+4, zY+14);
  text("Y=" + mY, zX+4, zY+28);
  mXL = mX;
  mYL = mY;
}

// ------------------------------------------------------------------
// ---------------------- drawRect  ---------------------------------
// drawRect  ( x0, y0, width, height )
// ------------------------------------------------------------------

public void drawRect(int zX, int zY, int zW, int zH)
{
  // Same clipping and scaling as drawBar, but only the outline is drawn.
  int zX1 = (zX + zW) - 1;        // 127
  int zY1 = (zY + zH) - 1;        // 63

  if (zX < 0)  zX = 0;
  if (zX1 > 127)  zX1 = 127;
  if (zY < 0)  zY = 0;
  if (zY1 > 63)  zY1 = 63;

  zW = (zX1 - zX) + 1;
  zH = (zY1 - zY) + 1;

  zX = X00 + (zX * XYmult);
  zY = Y00 + (zY * XYmult);
  zW = zW * XYmult;
  zH = zH * XYmult;

  if (Ink == 0)
  {
    // ---- Black ----
    stroke(0.0f, 0.0f, 0.0f);
  } else if (Ink == 1)
  {
    // ---- Bright ----
    stroke(Bright, Bright, Bright);
  } else if (Ink == 2)
  {
    // ---- Invert ----
    blendMode(EXCLUSION);        // Invert
  } else if (Ink == 3)
  {
    // ---- Red -----
    stroke(Bright, Bright_6, Bright_6);
  } else if (Ink == 4)
  {
    // ---- Green ----
    stroke(Bright_6, Bright, Bright_6);
  } else if (Ink == 5)
  {
    // ---- Blue ----
    stroke(Bright_6, Bright_6, Bright);
  } else if (Ink == 6)
  {
    // ---- Yellow ----
    stroke(Bright, Bright, Bright_6);
  } else if (Ink == 7)
  {
    // ---- Cyan ----
    stroke(Bright_6, Bright, Bright);
  } else if (Ink == 8)
  {
    // ---- Magenta ----
    stroke(Bright, Bright_6, Bright);
  } else if (Ink == 9)
  {
    // ---- Gray ----
    stroke(Bright_3, Bright_3, Bright_3);
  }

  strokeWeight(LineWdth);
  noFill();
  rect(zX, zY, zW, zH);
  if (Ink == 2)
  {
    blendMode(BLEND);        // Normal
  }
} 

// ------------------------------------------------------------------
// ----------------------  drawRxMsg  -------------------------------
// ------------------------------------------------------------------

public void drawRxMsg()
{
  // Draws the last received line in the help field position.
  noStroke();
  textAlign(LEFT);
  drawTxtField(msgRx, 412, 882);
}

// ------------------------------------------------------------------
// ---------------------- drawSerial  -------------------------------
// ---------------------- Display Raw serial data  ------------------
// ------------------------------------------------------------------

public void drawSerial()       // Serial monitor
{
  // Nothing received yet, so nothing to show.
  if (SerialPnt < 0)  return;

  fill(180.0f, 180.0f, 255.0f);
  textAlign(LEFT);
  
  int zD = 1;
  int zP = 1;
  int zX = 80;
  int zY = 806;
  int zYi = 1;

  if (SerialSize == 1)
  {
    zD = 27;
    textSize(24.0f);
    zYi = 26;
  } else if (SerialSize == 2)
  {
    zD = 18;
    textSize(36.0f);
    zYi = 39;
  } else if (SerialSize == 3)
  {
    zD = 14;
    textSize(48.0f);
    zYi = 51;
  } else if (SerialSize == 4)
  {
    zD = 11;
    textSize(60.0f);
    zYi = 65;
  }  
  
  // Slots not yet written hold the empty strings from clearCmdArray, so a short history leaves
  // blank rows above it.
  zP = SerialPnt;
  if (zP < 0)  zP = zP + CmdDepth;

  // Draws the newest lines from the bottom upward and wraps the ring index from 0 back to the
  // last entry.
  for (int zPp = 0;zPp < zD;++zPp)
  {
    text(Cmd$[zP], zX, zY);
    zY -= zYi;
    zP--;
    if (zP < 0)  zP = CmdDepth - 1;
  }  
  
}

// ------------------------------------------------------------------
// -------------------- drawTxtCtrField -----------------------------
// ------------------------------------------------------------------

public void drawTxtCtrField(String zM, int zX, int zY)
{
  // Centred text, with the baseline 12 px below y, in the TR, TG, TB colour.
  noStroke();
  textAlign(CENTER);
  fill(TR, TG, TB);
  text(zM, zX, zY + 12);
}

// ------------------------------------------------------------------
// -------------------- drawTxLamp  ---------------------------------
// ------------------------------------------------------------------

public void drawTxLamp()
{
  stroke(0, 0, 0);
  strokeWeight(1);
  // Green only while Link is on and the device has been heard within TxLamp's countdown; red
  // otherwise.
  if ((TxLamp > 0)&&(Link == true))
  {
    fill(50.0f, 255.0f, 50.0f);
  } else {
    fill(255.0f, 50.0f, 50.0f);
  }  
  rect(1298, 858, 30, 47);    // Lower middle left
}

// ------------------------------------------------------------------
// ----------------------  drawTxMsg  -------------------------------
// ------------------------------------------------------------------

public void drawTxMsg()
{
  noStroke();
  textAlign(LEFT);
  drawTxtField(msgTx, 1060, 882);
}

// ------------------------------------------------------------------
// ---------------------- drawTxt  ----------------------------------
// ---------------------- ( x, y, St$ ) -----------------------------
// ------------------------------------------------------------------

public void drawTxt(int zX, int zY, String zT$)
{
  // The text baseline is also moved by the font size and Yoff; for example SetFnt(16) gives
  // FontSize 176 and Yoff -48, so row 0 is drawn at y 96 + 176 - 48 = 224.
  zX = X00 + (zX * XYmult);
  zY = Y00 + FontSize + (zY * XYmult) + Yoff;

  noStroke();
  if (Ink == 0)
  {
    // ---- Black ----
    fill(0.0f, 0.0f, 0.0f);
  } else if (Ink == 1)
  {
    // ---- Bright ----
    fill(Bright, Bright, Bright);
  } else if (Ink == 2)
  {
    // ---- Invert ----
    blendMode(EXCLUSION);        // Invert
  } else if (Ink == 3)
  {
    // ---- Red -----
    fill(Bright, Bright_6, Bright_6);
  } else if (Ink == 4)
  {
    // ---- Green ----
    fill(Bright_6, Bright, Bright_6);
  } else if (Ink == 5)
  {
    // ---- Blue ----
    fill(Bright_6, Bright_6, Bright);
  } else if (Ink == 6)
  {
    // ---- Yellow ----
    fill(Bright, Bright, Bright_6);
  } else if (Ink == 7)
  {
    // ---- Cyan ----
    fill(Bright_6, Bright, Bright);
  } else if (Ink == 8)
  {
    // ---- Magenta ----
    fill(Bright, Bright_6, Bright);
  } else if (Ink == 9)
  {
    // ---- Grey ----
    fill(Bright_3, Bright_3, Bright_3);
  }
  // TextAlign 0 is left, 1 right, and any other value centre.
  if (TextAlign == 0)        // Words start at X
  {  
    textAlign(LEFT);
  } else if (TextAlign == 1)
  {
    textAlign(RIGHT);
  } else {
    textAlign(CENTER);
  }  

  // ---- Replace character 247 with the degrees character ----
  int zIdx = zT$.indexOf(parseChar(247));
  // Each occurrence of character 247 is replaced by character 176 in turn, searching again after
  // each swap, until none is left.
  while (zIdx >= 0)
  {
    if (zIdx == 0)
    {
      zT$ = parseChar(176) + zT$.substring(1);
    } else if (zIdx == (zT$.length() - 1))
    {
      zT$ = zT$.substring(0, zT$.length()-1) + parseChar(176);
    } else {
      zT$ = zT$.substring(0, zIdx) + parseChar(176) + zT$.substring(zIdx + 1);
    }  
    zIdx = zT$.indexOf(parseChar(247));
  }  
  
  text(zT$, zX, zY);
  if (Ink == 2)
  {
    blendMode(BLEND);      // Normal
  }
}  

// ------------------------------------------------------------------
// ---------------------- drawTxtField  ----------------------------
// ------------------------------------------------------------------

public void drawTxtField(String zM, int zX, int zY)
{
  // Left-aligned text 4 px right of and 12 px below the given point, in the TR, TG, TB colour.
  noStroke();
  fill(TR, TG, TB);
  text(zM, zX + 4, zY + 12);
}

// ------------------------------------------------------------------
// --------------------------- drawWinXY ----------------------------
// ------------------------------------------------------------------

public void drawWinXY()       // Mouse Position
{
  // TextAlign is also the alignment drawTxt uses, so it stays 0 for later DrwStr commands until a
  // SetAlg command sets it again.
  TextAlign = 0;       // Left aligned
  TR = 0;
  TG = 0;
  TB = 255;
  textSize(16.0f);

  // ---- Window coordinates ----
  String zT$ = "WX=" + str(mX) + ", WY=" + str(mY);
  // Raw window coordinates first.
  drawTxtField(zT$, 1270, 20);

  // ---- Display position ----
  int zX = (127 * (mX - 79)) / 1407;      // For full dynamic range
  // Device grid position, with the same 79 and 92 origins as the touch mapping; for example mX 782
  // gives 127 * 703 / 1407 = 63.
  if (zX > 127) zX = 127;
  if (zX < 0)   zX = 0;
  
  int   zY  = (63 * (mY - 92)) / 713;
  if (zY > 63)  zY = 63;
  if (zY < 0)   zY = 0;
  
  zT$ = "DX=" + str(zX) + ", DY=" + str(zY);
  drawTxtField(zT$, 1270, 38);

  // ---- Touch Position ----
  zX = (99 * (mX - 79)) / 1407;      // For full dynamic range
  // Touch percentage, the same 0-99 numbers mousePressed puts into DM messages.
  if (zX > 99)
    zX = 99;
  if (zX < 0)
    zX = 0;
  zY  = (99 * (mY - 92)) / 713;
  if (zY > 99)
    zY = 99;
  if (zY < 0)
    zY = 0;
  zT$ = "%X=" + str(zX) + ", %Y=" + str(zY);
  drawTxtField(zT$, 1270, 56);
}

// ------------------------------------------------------------------
// ---------------------- copyGraphData  ----------------------------
// ---- Called from GraphPressed()  ----
// ------------------------------------------------------------------

public void copyGraphData()
{
  // Pausing first stops new samples being requested while the buffer is copied.
  G_Pause = true;

  String zCD = "";
  String zCS = "";
  
  // ---- Has Graph scope got whole buffer? ----
  if (GraphRange < GraphDepth)
  {
    // ---- Yes ----
    G_Pp = 1;              
    // Partial buffer: rows for samples 1 to GraphPnt - 1, each holding the shown traces' values
    // comma-separated and ending with a newline.
    while (G_Pp < GraphPnt)
    {
      boolean zDV = false;
      // zCS is empty before the first value of a row and a comma after it.
      zCS = "";
      if (G_Plot0)
      {
        zCD = zCD + zCS + str(GraphVal0[G_Pp]);
        zDV = true;
        zCS = ",";
      }
      if (G_Plot1)
      {
        zCD = zCD + zCS + str(GraphVal1[G_Pp]);
        zDV = true;
        zCS = ",";
      }
      if (G_Plot2)
      {
        zCD = zCD + zCS + str(GraphVal2[G_Pp]);
        zDV = true;
        zCS = ",";
      }
      if (G_Plot3)
      {
        zCD = zCD + zCS + str(GraphVal3[G_Pp]);
        zDV = true;
        zCS = ",";
      }
      // A row with no shown trace adds no newline, so all traces off gives an empty copy.
      if (zDV == true)
        zCD = zCD + Ln;

      G_Pp++;
    }
  } else {
    // ---- Need to wrap around buffer wrap ----
    // ---- Start where drawGraph starts ----
    G_Ps = (GraphPnt - GraphWidth + 1 + G_PxOff) % GraphDepth;
    // Full buffer: GraphWidth - 1 rows from the same start drawGraph uses; for example GraphPnt
    // 10, width 260 and offset 0 give (10 - 259) % 520 = -249, which becomes 271.
    if (G_Ps < 0)
      G_Ps += GraphDepth;
    G_Pp = 1;
    while (G_Pp < GraphWidth)
    {
      boolean zDV = false;
      zCS = "";
      if (G_Plot0)
      {
        zCD = zCD + zCS + str(GraphVal0[G_Ps]);
        zDV = true;
        zCS = ",";
      }
      if (G_Plot1)
      {
        zCD = zCD + zCS + str(GraphVal1[G_Ps]);
        zDV = true;
        zCS = ",";
      }
      if (G_Plot2)
      {
        zCD = zCD + zCS + str(GraphVal2[G_Ps]);
        zDV = true;
        zCS = ",";
      }
      if (G_Plot3)
      {
        zCD = zCD + zCS + str(GraphVal3[G_Ps]);
        zDV = true;
        zCS = ",";
      }  
      if (zDV == true)
        zCD = zCD + Ln;

      G_Ps++;
      // The start index wraps from the end of the ring back to 0.
      if (G_Ps >= GraphDepth)
        G_Ps = 0;
        
      G_Pp++;
    }
  }
      
  // G4P's GClip puts the text on the system clipboard.
  GClip.copy(zCD);     // Copy to clipboard
}

// ------------------------------------------------------------------
// -------------------- drawAxis  -------------------------------
// ------------------------------------------------------------------

public void drawAxis()        // Display AXIS
{
  // The plot image clears the frame before axes and traces.
  background(plot);   // Faint Graph background
  
  // ---- Graph 0 AXIS ----
  int zPy = (int) map(0.0f, GMin, GMax, G_WinMax, G_WinMin);
  // The zero line is drawn only when 0 falls inside the range; for example GMin -10 and GMax 10
  // put it at y 449.
  if (zPy <= (int) G_WinMax && zPy >= (int) G_WinMin)
  {
    stroke(128.0f, 0.0f, 128.0f);
    line(208.0f, zPy, 1267.0f, zPy);
  }

  // ---- Label Graph MAX, MID, MIN  ----
  fill(0.0f, 0.0f, 0.0f);
  // Labels above 99 show one decimal and above 999 none; otherwise two.
  int dp = 2;
  if (GMax > 999.0f)  dp = 0;
  else if (GMax > 99.0f)  dp = 1;
  textAlign(RIGHT);
  text(nf(GMax, 0, dp), 204, 88);  // GraphMax
  
  // The middle label is the centre of the range, at y 458.
  GMid = GMin + ((GMax - GMin) / 2.0f);
  if (GMid > 999.0f)  dp = 0;
  else if (GMid > 99.0f)  dp = 1;
  text(nf(GMid, 0, dp), 204, 458);  // GraphMid
  
  if (GMin > 999.0f)  dp = 0;
  else if (GMin > 99.0f)  dp = 1;
  text(nf(GMin, 0, dp), 204, 826);  // GraphMin

  textAlign(CENTER);
  // The button names the view it switches to.
  if (G_Mode > 0)
  {
    text("Plot", 1320.0f, 104.0f);
  } else {
    text("Data", 1320.0f, 104.0f);
  }  
  textAlign(CENTER);
  text(GraphWidth, 1320.0f, 685.0f);
  text(GPnn, 1320.0f, 740.0f);
}

// ------------------------------------------------------------------
// -------------------- drawData  -------------------------------
// ------------------------------------------------------------------

public void drawData()        // Display Plot data
{
  // Tabular data mode
  int zListDepth = 49; 
  // The table shows up to 49 rows, 14 px apart, starting just below the grey panel top at y 98.
  int zCY = 98;
  int zN = 0;
  int zP = 0;
  
  // The table view also starts from the plot image.
  background(plot);     // Faint Grey background
  
  textAlign(CENTER);
  fill(0.0f, 0.0f, 0.0f);
  text("Plot", 1320.0f, 104.0f);
  text(GPnn, 1320.0f, 740.0f);
  
  // ---- Draw gray background ----
  fill(242.0f, 242.0f, 242.0f);
  rect(400.0f, zCY, 840.0f, 698.0f);
  zCY += 4;
  
  textAlign(LEFT);
  // ====== Has Graph scope got whole buffer ? ====
  if (GraphRange < GraphDepth)
  {
    // Partial buffer: all received samples when fewer than 49, otherwise the newest 49.
    if (GraphPnt < zListDepth)
    {
      // ---- Display only received data ----
      for (zP = 0; zP < GraphPnt;++zP)
      {
        if (G_Plot0)
        {
          TR = 0;
          TG = 0;
          TB = 0;
          drawTxtField(str(GraphVal0[zP]), GTCX0, zCY);
        }  
        if (G_Plot1)
        {
          TR = 255;
          TG = 0;
          TB = 0;
          drawTxtField(str(GraphVal1[zP]), GTCX1, zCY);
        }  
        if (G_Plot2)
        {
          TR = 0;
          TG = 0;
          TB = 255;
          drawTxtField(str(GraphVal2[zP]), GTCX2, zCY);
        }  
        if (G_Plot3)
        {
          TR = 0;
          TG = 180;
          TB = 0;
          drawTxtField(str(GraphVal3[zP]), GTCX3, zCY);
        }  
        zCY += 14;
      }  
    } else {
      // The newest 49 end just before GraphPnt.
      zP = GraphPnt - zListDepth;
      for (zN = 0;zN < zListDepth;++zN)
      {
        if (G_Plot0)
        {
          TR = 0;
          TG = 0;
          TB = 0;
          drawTxtField(str(GraphVal0[zP]), GTCX0, zCY);
        }  
        if (G_Plot1)
        {
          TR = 255;
          TG = 0;
          TB = 0;
          drawTxtField(str(GraphVal1[zP]), GTCX1, zCY);
        }  
        if (G_Plot2)
        {
          TR = 0;
          TG = 0;
          TB = 255;
          drawTxtField(str(GraphVal2[zP]), GTCX2, zCY);
        }  
        if (G_Plot3)
        {
          TR = 0;
          TG = 180;
          TB = 0;
          drawTxtField(str(GraphVal3[zP]), GTCX3, zCY);
        }  
        zCY += 14;
        zP++;
      }  
    }  
  } else {
    // -- Display whole buffer ----
    zP = GraphPnt - zListDepth;
    // Full buffer: the 49 before GraphPnt, wrapping; for example GraphPnt 10 starts at 481 and
    // runs 481-519, then 0-9.
    if (zP < 0)
      zP = GraphDepth + zP;
    for (zN = 0;zN < zListDepth;++zN)
    {
      if (G_Plot0)
      {
        TR = 0;
        TG = 0;
        TB = 0;
        drawTxtField(str(GraphVal0[zP]), GTCX0, zCY);
      }  
      if (G_Plot1)
      {
        TR = 255;
        TG = 0;
        TB = 0;
        drawTxtField(str(GraphVal1[zP]), GTCX1, zCY);
      }  
      if (G_Plot2)
      {
        TR = 0;
        TG = 0;
        TB = 255;
        drawTxtField(str(GraphVal2[zP]), GTCX2, zCY);
      }  
      if (G_Plot3)
      {
        TR = 0;
        TG = 180;
        TB = 0;
        drawTxtField(str(GraphVal3[zP]), GTCX3, zCY);
      }  
      zCY += 14;
      zP++;
      if (zP >= GraphDepth)
        zP = 0;
    }  
  }    
  // Resets the text colour so later fields draw in black.
  TR = 0;
  TG = 0;
  TB = 0;
}

// ------------------------------------------------------------------
// -------------------- drawGraph  ------------------------------
// -------------------- UP TO 4 GRAPHS --------------------------------
// ------------------------------------------------------------------

public void drawGraph()
{
  // A call that finds the flag still set skips its pass and clears the flag.
  if (GraphBlock == true)
  {
    // ---- Stops following taking over previous pass prematurely!  ----
    GraphBlock = false;
    println("Over-run");
    return;
  }    
  // Both normal exits below clear the flag again.
  GraphBlock = true;

  // Each segment runs from one sample's x to the next, G_PxInc apart, starting at GraphMargin.
  int zPx0 = GraphMargin;
  int zPx1 = zPx0 + G_PxInc;

  // The pass works from copies, because serialMode1 can advance GraphPnt and GraphRange while it
  // runs.
  int zGraphPnt = GraphPnt;
  int zGraphRange = GraphRange;
  
  // A zero range would divide by zero inside map(), so it is widened.
  if (GMin == GMax) 
  {
    GMax += 0.1f;
  }

  // Partial buffer: samples 0 to zGraphPnt - 1 from the left margin; for example 100 samples at 4
  // px reach x 208 + 99 * 4 = 604.
  if (zGraphRange < GraphDepth)
  {
    // ---- Buffer not yet full ----
    // Initialise 1st and 2nd data points
    G_Py0 = (int) map(GraphVal0[0], GMin, GMax, G_WinMax, G_WinMin);
    // Every point is clamped to the plot window, so values outside the range run along its top or
    // bottom edge.
    if (G_Py0 > (int) G_WinMax)  G_Py0 = (int) G_WinMax;
    if (G_Py0 < (int) G_WinMin)  G_Py0 = (int) G_WinMin;
    G_Py1 = (int) map(GraphVal1[0], GMin, GMax, G_WinMax, G_WinMin);
    if (G_Py1 > (int) G_WinMax)  G_Py1 = (int) G_WinMax;
    if (G_Py1 < (int) G_WinMin)  G_Py1 = (int) G_WinMin;
    G_Py2 = (int) map(GraphVal2[0], GMin, GMax, G_WinMax, G_WinMin);
    if (G_Py2 > (int) G_WinMax)  G_Py2 = (int) G_WinMax;
    if (G_Py2 < (int) G_WinMin)  G_Py2 = (int) G_WinMin;
    G_Py3 = (int) map(GraphVal3[0], GMin, GMax, G_WinMax, G_WinMin);
    if (G_Py3 > (int) G_WinMax)  G_Py3 = (int) G_WinMax;
    if (G_Py3 < (int) G_WinMin)  G_Py3 = (int) G_WinMin;
        
    // The first point is already in G_Py, so drawing starts from sample 1.
    G_Pp = 1;                 // Starts from 1 - not zero
    // Each segment ends one pixel past the next point's x, at zPx1 + 1.
    while (G_Pp < zGraphPnt)
    {
      G_Vy0 = (int) map(GraphVal0[G_Pp], GMin, GMax, G_WinMax, G_WinMin);
      if (G_Vy0 > (int) G_WinMax)  G_Vy0 = (int) G_WinMax;
      if (G_Vy0 < (int) G_WinMin)  G_Vy0 = (int) G_WinMin;
      G_Vy1 = (int) map(GraphVal1[G_Pp], GMin, GMax, G_WinMax, G_WinMin);
      if (G_Vy1 > (int) G_WinMax)  G_Vy1 = (int) G_WinMax;
      if (G_Vy1 < (int) G_WinMin)  G_Vy1 = (int) G_WinMin;
      G_Vy2 = (int) map(GraphVal2[G_Pp], GMin, GMax, G_WinMax, G_WinMin);
      if (G_Vy2 > (int) G_WinMax)  G_Vy2 = (int) G_WinMax;
      if (G_Vy2 < (int) G_WinMin)  G_Vy2 = (int) G_WinMin;
      G_Vy3 = (int) map(GraphVal3[G_Pp], GMin, GMax, G_WinMax, G_WinMin);
      if (G_Vy3 > (int) G_WinMax)  G_Vy3 = (int) G_WinMax;
      if (G_Vy3 < (int) G_WinMin)  G_Vy3 = (int) G_WinMin;

      // =========================== GRAPH DRAWING ======================
      // ================================================================
      if (G_Plot0)
      {
        stroke(0);
        drawLineNow(zPx0, G_Py0, zPx1 + 1, G_Vy0);
      }  
      if (G_Plot1)
      {
        stroke(255.0f, 0, 0);      // Red
        drawLineNow(zPx0, G_Py1, zPx1 + 1, G_Vy1);
      }  
      if (G_Plot2)
      {
        stroke(0, 0, 255.0f);      // Blue
        drawLineNow(zPx0, G_Py2, zPx1 + 1, G_Vy2);
      }  
      if (G_Plot3)
      {
        stroke(0, 180.0f, 0);      // Green
        drawLineNow(zPx0, G_Py3, zPx1 + 1, G_Vy3);
      }  
      // =========================== GRAPH OUTPUTS ======================
            
      zPx0 = zPx1;               // Next x-position
      // Advances x and saves the current points as the start of the next segments.
      zPx1 += G_PxInc;

      G_Py0 = G_Vy0;          // Save for next graph position
      G_Py1 = G_Vy1;
      G_Py2 = G_Vy2;
      G_Py3 = G_Vy3;

      G_Pp++;               // Data point #
    }
    
  } else {
      // ---- Scope range >= 520 - Wrap buffer around ----
    
    // ---- Calculate buffer start G_Ps       
    G_Ps = (zGraphPnt - GraphWidth + 1 + G_PxOff) % GraphDepth;
    
    // ====== G_PxOff can take G_Ps over buffer limits ====
    if (G_Ps >= GraphDepth)
    {
      // Full buffer: the window ends at GraphPnt - 1 plus G_PxOff; for example GraphPnt 300, width
      // 260 and offset -10 start at index 31.
      G_Ps = 0;
    } else if (G_Ps < 0)
    {
      G_Ps += GraphDepth;
    }
    
    // ---- Initialise 1st and 2nd data points ----
    G_Py0 = (int) map(GraphVal0[G_Ps], GMin, GMax, G_WinMax, G_WinMin);
    // Starting points for the wrap-around pass, clamped like the partial pass.
    if (G_Py0 > (int) G_WinMax)  G_Py0 = (int) G_WinMax;
    if (G_Py0 < (int) G_WinMin)  G_Py0 = (int) G_WinMin;
    G_Py1 = (int) map(GraphVal1[G_Ps], GMin, GMax, G_WinMax, G_WinMin);
    if (G_Py1 > (int) G_WinMax)  G_Py1 = (int) G_WinMax;
    if (G_Py1 < (int) G_WinMin)  G_Py1 = (int) G_WinMin;
    G_Py2 = (int) map(GraphVal2[G_Ps], GMin, GMax, G_WinMax, G_WinMin);
    if (G_Py2 > (int) G_WinMax)  G_Py2 = (int) G_WinMax;
    if (G_Py2 < (int) G_WinMin)  G_Py2 = (int) G_WinMin;
    G_Py3 = (int) map(GraphVal3[G_Ps], GMin, GMax, G_WinMax, G_WinMin);
    if (G_Py3 > (int) G_WinMax)  G_Py3 = (int) G_WinMax;
    if (G_Py3 < (int) G_WinMin)  G_Py3 = (int) G_WinMin;

    // The same guard as at the top, checked again here.
    if (GMin == GMax) 
    {
      GMax += 0.1f;
      println ("GMin/Max == error");
    }

    // GraphWidth - 1 segments span the plot; for example 259 at 4 px end at x 208 + 1036 = 1244.
    G_Pp = 1;                      // Section is only GraphWidth wide 
    while (G_Pp < GraphWidth)
    {
      // ---- True Wrap-Around scope ----
      if (G_Ps >= GraphDepth)
      {
        // The index wraps at both ends as it walks the ring.
        G_Ps = 0;
      } else if (G_Ps < 0)
      {
        G_Ps += GraphDepth;
      }  
      G_Vy0 = (int) map(GraphVal0[G_Ps], GMin, GMax, G_WinMax, G_WinMin);
      if (G_Vy0 > (int) G_WinMax)
      {
        G_Vy0 = (int) G_WinMax;
      } else if (G_Vy0 < (int) G_WinMin)
      {
        G_Vy0 = (int) G_WinMin;
      }  
      G_Vy1 = (int) map(GraphVal1[G_Ps], GMin, GMax, G_WinMax, G_WinMin);
      if (G_Vy1 > (int) G_WinMax)
      {
        G_Vy1 = (int) G_WinMax;
      } else if (G_Vy1 < (int) G_WinMin)
      {
        G_Vy1 = (int) G_WinMin;
      }
      G_Vy2 = (int) map(GraphVal2[G_Ps], GMin, GMax, G_WinMax, G_WinMin);
      if (G_Vy2 > (int) G_WinMax)
      {
        G_Vy2 = (int) G_WinMax;
      } else if (G_Vy2 < (int) G_WinMin)
      {
        G_Vy2 = (int) G_WinMin;
      }
      G_Vy3 = (int) map(GraphVal3[G_Ps], GMin, GMax, G_WinMax, G_WinMin);
      if (G_Vy3 > (int) G_WinMax)
      {
        G_Vy3 = (int) G_WinMax;
      } else if (G_Vy3 < (int) G_WinMin)
      {
        G_Vy3 = (int) G_WinMin;
      }
      // ======================== GRAPH DRAWING =======================
      // ==============================================================
      if (G_Plot0)
      {
        stroke(0);
        drawLineNow(zPx0, G_Py0, zPx1 + 1, G_Vy0);
      }  
      if (G_Plot1)
      {
        stroke(255.0f, 0, 0);      // Red
        drawLineNow(zPx0, G_Py1, zPx1 + 1, G_Vy1);
      }  
      if (G_Plot2)
      {
        stroke(0, 0, 255.0f);      // Blue
        drawLineNow(zPx0, G_Py2, zPx1 + 1, G_Vy2);
      }  
      if (G_Plot3)
      {
        stroke(0, 180.0f, 0);      // Green
        drawLineNow(zPx0, G_Py3, zPx1 + 1, G_Vy3);
      }  
      // ======================== GRAPH OUTPUTS =======================

      zPx0 = zPx1;               // Next x-position
      zPx1 += G_PxInc;
      G_Py0 = G_Vy0;          // Save for next graph position
      G_Py1 = G_Vy1;
      G_Py2 = G_Vy2;
      G_Py3 = G_Vy3;
      G_Ps++;
      G_Pp++;               // Data point #
    }  
  }  

  // ---- Graph GPause ----
  if (!G_Pause)
  {
    // The value readout exists only while paused.
    GraphBlock = false;
    return;
  }  
  
  // The readout only runs with the mouse inside the plot area.
  if (mX >= GraphMargin && mX <= 1246)
  {
    if (mY >= 79 && mY <= 819)
    {
      // ---- Display Graph Axis values -----
      GX = (mX - GraphMargin - (G_PxInc/2)) / G_PxInc;
      // The column is rounded to the nearest sample, (mX - 208 - G_PxInc / 2) / G_PxInc, so mX 410
      // at 4 px gives column 50; GY is the value at the mouse height, from map() run in reverse.
      GY = map(mY, G_WinMax, G_WinMin, GMin, GMax);
      // Digit counts grow with the size of the value: 3 decimals under 10, 2 under 100, 1 above.
      if (abs(GY) < 10.0f)
      {
        GFormat = nf(GY, 1, 3);
      } else if (abs(GY) < 100.0f)      // Double digit
      {
        GFormat = nf(GY, 2, 2);
      } else if (abs(GY) < 1000.0f)
      {
        GFormat = nf(GY, 3, 1);
      } else {
        GFormat = nf(GY, 3, 1);
      }
      fill(0.0f, 0.0f, 0.0f);

      textAlign(LEFT);
      // The value at the mouse and its column are printed above the plot.
      text(GFormat + "  @  " + GX, 220.0f, 74.0f);
                  
      // Partial buffer: the column is the buffer index, and columns past the received data show
      // "---.--".
      if (zGraphRange < GraphDepth)
      {
        if (G_Plot0)
        {
          if (GX < zGraphRange)
          {
            GY = GraphVal0[GX];
            if (abs(GY) < 10.0f)
            {
              GFormat = nf(GY, 1, 3);
            } else if (abs(GY) < 100.0f)      // Double digit
            {
              GFormat = nf(GY, 2, 2);
            } else if (abs(GY) < 1000.0f)     // Triple
            {
              GFormat = nf(GY, 3, 1);
            } else {
              GFormat = nf(GY, 3, 1);
            }
          } else {
            GFormat = "---.--";
          }  
        } else {
          GFormat = "....";
        }   
        // Trace values are printed under the plot at x 220, 320, 420 and 520 in their trace
        // colours; "...." marks a hidden trace.
        text(GFormat, 220.0f, 838.0f);

        if (G_Plot1)
        {
          if (GX < zGraphRange)
          {
            GY = GraphVal1[GX];
            if (abs(GY) < 10.0f)
            {
              GFormat = nf(GY, 1, 3);
            } else if (abs(GY) < 100.0f)      // Double digit
            {
              GFormat = nf(GY, 2, 2);
            } else if (abs(GY) < 1000.0f)     // Triple
            {
              GFormat = nf(GY, 3, 1);
            } else {
              GFormat = nf(GY, 3, 1);
            }
          } else {
            GFormat = "---.--";
          }
        } else {
          GFormat = "....";
        }    
        fill(255.0f, 0.0f, 0.0f);
        text(GFormat, 320.0f, 838.0f);
        
        if (G_Plot2)
        {
          if (GX < zGraphRange)
          {
            GY = GraphVal2[GX];
            if (abs(GY) < 10.0f)
            {
              GFormat = nf(GY, 1, 3);
            } else if (abs(GY) < 100.0f)      // Double digit
            {
              GFormat = nf(GY, 2, 2);
            } else if (abs(GY) < 1000.0f)     // Triple
            {
              GFormat = nf(GY, 3, 1);
            } else {
              GFormat = nf(GY, 3, 1);
            }
          } else {
            GFormat = "---.--";
          } 
        } else {
          GFormat = "....";
        }    
        fill(0.0f, 0.0f, 255.0f);
        text(GFormat, 420.0f, 838.0f);

        if (G_Plot3)
        {
          if (GX < zGraphRange)
          {
            GY = GraphVal3[GX];
            if (abs(GY) < 10.0f)
            {
              GFormat = nf(GY, 1, 3);
            } else if (abs(GY) < 100.0f)      // Double digit
            {
              GFormat = nf(GY, 2, 2);
            } else if (abs(GY) < 1000.0f)     // Triple
            {
              GFormat = nf(GY, 3, 1);
            } else {
              GFormat = nf(GY, 3, 1);
            }
          } else {
            GFormat = "---.--";
          }
        } else {
          GFormat = "....";
        }    
        fill(0.0f, 180.0f, 0.0f);
        text(GFormat, 520.0f, 838.0f);
          
      } else {

        // ---- Need to take into account buffer wrap-around ----
        G_Ps = (zGraphPnt - GraphWidth + 1 + G_PxOff) % GraphDepth;
        // Full buffer: the column becomes a buffer index by adding the window start and wrapping.
        if (G_Ps > (GraphDepth - 1))
        {
          G_Ps -= GraphDepth;
        } else if (G_Ps < 0)
        {
          G_Ps = GraphDepth + G_Ps;
        }  
        GX = GX + G_Ps;
        if (GX >= GraphDepth)
          GX -= GraphDepth;

        if (G_Plot0)
        {
          GY = GraphVal0[GX];
          if (abs(GY) < 10.0f)
          {
            GFormat = nf(GY, 1, 3);
          } else if (abs(GY) < 100.0f)      // Double digit
          {
            GFormat = nf(GY, 2, 2);
          } else if (abs(GY) < 1000.0f)     // Triple
          {
            GFormat = nf(GY, 3, 1);
          } else {
            GFormat = nf(GY, 3, 1);
          }
        } else {
          GFormat = "....";
        }    
        text(GFormat, 220.0f, 838.0f);

        if (G_Plot1)
        {
          GY = GraphVal1[GX];
          if (abs(GY) < 10.0f)
          {
            GFormat = nf(GY, 1, 3);
          } else if (abs(GY) < 100.0f)      // Double digit
          {
            GFormat = nf(GY, 2, 2);
          } else if (abs(GY) < 1000.0f)     // Triple
          {
            GFormat = nf(GY, 3, 1);
          } else {
            GFormat = nf(GY, 3, 1);
          }
        } else {
          GFormat = "....";
        }    
        fill(255.0f, 0.0f, 0.0f);
        text(GFormat, 320.0f, 838.0f);
        
        if (G_Plot2)
        {
          GY = GraphVal2[GX];
          if (abs(GY) < 10.0f)
          {
            GFormat = nf(GY, 1, 3);
          } else if (abs(GY) < 100.0f)      // Double digit
          {
            GFormat = nf(GY, 2, 2);
          } else if (abs(GY) < 1000.0f)     // Triple
          {
            GFormat = nf(GY, 3, 1);
          } else {
            GFormat = nf(GY, 3, 1);
          }
        } else {
          GFormat = "....";
        }
        fill(0.0f, 0.0f, 255.0f);
        text(GFormat, 420.0f, 838.0f);

        if (G_Plot3)
        {
          GY = GraphVal3[GX];
          if (abs(GY) < 10.0f)
          {
            GFormat = nf(GY, 1, 3);
          } else if (abs(GY) < 100.0f)      // Double digit
          {
            GFormat = nf(GY, 2, 2);
          } else if (abs(GY) < 1000.0f)     // Triple
          {
            GFormat = nf(GY, 3, 1);
          } else {
            GFormat = nf(GY, 3, 1);
          }
        } else {
          GFormat = "....";
        }
        fill(0.0f, 180.0f, 0.0f);
        text(GFormat, 520.0f, 838.0f);
      }
    }
  }
  GraphBlock = false;
}

// ------------------------------------------------------------------
// ----------------------  drawGraphFps  ----------------------------
// ------------------------------------------------------------------

public void drawGraphFps()
{
  if (fpsCnt < 100)
    fpsCnt++;
    
  // ---- Running average of frame rate ----
  fpsSum = fpsSum + ( 1000 / (t0 - t1)) - fps;
  // A running average: each repaint adds 1000 / ms since the last one and subtracts the current
  // average; for example repaints 50 ms apart add 20.
  fps = fpsSum / fpsCnt;

  fill(0.0f, 0.0f, 0.0f);
  textAlign(LEFT);
  // Shown at the bottom next to the refresh-rate field.
  text("Fps: " + str(fps), 1200.0f, 838.0f);
}

// ------------------------------------------------------------------
// ----------------------  drawGraphRadButs  ------------------------
// ------------------------------------------------------------------

public void drawGraphRadButs()
{
  stroke(0.0f, 0.0f, 0.0f);
  // Auto scaling lights one indicator; manual lights the two beside the plus and minus buttons.
  if (G_Auto)
  {
    fill(0.0f, 220.0f, 0.0f);
    circle(1339.0f, 590.0f, 10.0f);
  } else {
    fill(0.0f, 220.0f, 0.0f);
    circle(1339.0f, 458.0f, 10.0f);
    circle(1339.0f, 525.0f, 10.0f);
  }   
}

// ------------------------------------------------------------------
// ----------------------  drawGraphTitle  --------------------------
// ------------------------------------------------------------------

public void drawGraphTitle()
{
  // Each shown trace's title appears in its colour above its column.
  textAlign(LEFT);
  // The colour is reset afterwards so later fields draw in black.
  int zGY = 55;  
  if (G_Plot0)
  {
    TR = 0;
    TG = 0;
    TB = 0;
    drawTxtField(GraphTitle0, GTCX0, zGY);
  }  
  if (G_Plot1)
  {
    TR = 255;
    TG = 0;
    TB = 0;
    drawTxtField(GraphTitle1, GTCX1, zGY);
  }  
  if (G_Plot2)
  {
    TR = 0;
    TG = 0;
    TB = 255;
    drawTxtField(GraphTitle2, GTCX2, zGY);
  }  
  if (G_Plot3)
  {
    TR = 0;
    TG = 180;
    TB = 0;
    drawTxtField(GraphTitle3, GTCX3, zGY);
  }

  TR = 0;
  TG = 0;
  TB = 0;
}

// ------------------------------------------------------------------
// ----------------------  drawGraphTitleBoxes  ---------------------
// ------------------------------------------------------------------

public void drawGraphTitleBoxes()    // Colour boxes
{
  // A sunken look: dark lines along the bottom and right edges, light lines along the top and
  // left.
  stroke(96.0f, 96.0f, 96.0f);
  strokeWeight(4);
  // Top boxed area
  line(420.0f, 76.0f, 1267.0f, 76.0f);  
  line(628.0f, 48.0f, 628.0f, 76.0f);
  line(840.0f, 48.0f, 840.0f, 76.0f);
  line(1051.0f, 48.0f, 1051.0f, 76.0f);
  line(1267.0f, 48.0f, 1267.0f, 76.0f);      // Right hand side
  stroke(200.0f, 200.0f, 200.0f);
  line(420.0f, 48.0f, 1267.0f, 48.0f);
  line(420.0f, 48.0f, 420.0f, 76.0f);      // Left hand side
  line(632.0f, 48.0f, 632.0f, 76.0f);
  line(844.0f, 48.0f, 844.0f, 76.0f);
  line(1055.0f, 48.0f, 1055.0f, 76.0f);
  strokeWeight(1);
}

// ------------------------------------------------------------------
// ----------------------  drawPauseLamp  ---------------------------
// ------------------------------------------------------------------

public void drawPauseLamp()
{
  // A red lamp beside the pause button while paused.
  stroke(0.0f, 0.0f, 0.0f);
  fill(255.0f, 10.0f, 10.0f);
  rect(1301.0f, 767.0f, 11.0f, 20.0f);
}

// ------------------------------------------------------------------
// ----------------------  drawTraceLamps  --------------------------
// ------------------------------------------------------------------

public void drawTraceLamps()
{
  // Lamps of hidden traces are covered with grey.
  stroke(0.0f, 0.0f, 0.0f);
  fill(220.0f, 220.0f, 220.0f);

  // Grey out lamps of traces that are off
  if (!G_Plot0)
    rect(1301, 139, 37, 13);                        // Top
  // Each cover sits on its trace's row in the lamp column.
  if (!G_Plot1)
    rect(1301, 194, 37, 13);                        // Middle
  if (!G_Plot2)
    rect(1301, 250, 37, 13);                        // Lower
  if (!G_Plot3)
    rect(1301, 305, 37, 13);                        // Lower
}

// ------------------------------------------------------------------
// ----------------------  getGraphTitlePos  ------------------------
// ------------------------------------------------------------------

public void getGraphTitlePos()
{
  // The four columns are about 212 px apart, starting at x 424.
  GTCX0 = 424;
  GTCX1 = 424 + 212;
  GTCX2 = 424 + 424;
  GTCX3 = 424 + 635;
}

// ------------------------------------------------------------------
// -------------------- GraphAuto ----------------------------
// ------------------------------------------------------------------

public void GraphAuto()
{
  // Turning auto off keeps the range now on screen, unless limits were already adjusted; SHIFT
  // forces the current range to be taken again.
  if (G_Auto)
  {
    // ---- Turn AUTO OFF ----
    G_Auto = false;
    if (keySHIFT)
      GAdj = false;
    // G_Scale takes the full height, and the manual limits take the current ones.
    if (GAdj == false)
    {
      G_Scale = GMax - GMin;
      G_ScaleMax = GMax;
      G_ScaleMin = GMin;
    }  
    GAdj = true;
  } else {
    // ---- Turn AUTO ON ----
    G_Auto = true;
    // Turning auto on refits the range at once.
    GraphMinMax();
  }
  G_Draw = true;
}

// ------------------------------------------------------------------
// ---------------------- GraphMinMax ------------------------
// ---- Calculate GraphMax and GraphMin ----
// ------------------------------------------------------------------

public void GraphMinMax()
{
  // Auto: the range comes from the visible window; manual: from the stored scale or limits.
  if (G_Auto)
  {
    // Narrower windows scan from the window start forward, wrapping at GraphDepth, using the same
    // start formula as drawGraph and copyGraphData.
    if (GraphWidth != GraphDepth)
    {
      // ---- Determine pointer ----
      int zG_Ps = GraphPnt - GraphWidth + 1 + G_PxOff;
      // The start index is wrapped into 0..GraphDepth - 1.
      if (zG_Ps > (GraphDepth - 1))
      {
        zG_Ps -= GraphDepth;
      } else if (zG_Ps < 0)
      {
        zG_Ps += GraphDepth;
      }
      // Each trace's extremes start at its value at the window start.
      GMax0 = GraphVal0[zG_Ps];
      GMin0 = GraphVal0[zG_Ps];
      GMax1 = GraphVal1[zG_Ps];
      GMin1 = GraphVal1[zG_Ps];
      GMax2 = GraphVal2[zG_Ps];
      GMin2 = GraphVal2[zG_Ps];
      GMax3 = GraphVal3[zG_Ps];
      GMin3 = GraphVal3[zG_Ps];
      // All four traces are scanned here; only the first NumTraces are combined below.
      for (int zG_Pp = 1;zG_Pp < GraphWidth;++zG_Pp)
      {
        GMax0 = max(GMax0, GraphVal0[zG_Ps]);
        GMin0 = min(GMin0, GraphVal0[zG_Ps]);
        GMax1 = max(GMax1, GraphVal1[zG_Ps]);
        GMin1 = min(GMin1, GraphVal1[zG_Ps]);
        GMax2 = max(GMax2, GraphVal2[zG_Ps]);
        GMin2 = min(GMin2, GraphVal2[zG_Ps]);
        GMax3 = max(GMax3, GraphVal3[zG_Ps]);
        GMin3 = min(GMin3, GraphVal3[zG_Ps]);
        zG_Ps++;
        if (zG_Ps >= GraphDepth)
        {
          zG_Ps = 0;
        }  
      }  
    } else    // Full buffer width
    {
      // ---- Quickest way here ----
      GMax0 = max(GraphVal0);
      // At full width the whole arrays are scanned with Processing's array min and max.
      GMin0 = min(GraphVal0);
      if (NumTraces > 1)
      {
          GMax1 = max(GraphVal1);
          GMin1 = min(GraphVal1);
      }
      if (NumTraces > 2)
      {
          GMax2 = max(GraphVal2);
          GMin2 = min(GraphVal2);
      }
      if (NumTraces > 3)
      {
          GMax3 = max(GraphVal3);
          GMin3 = min(GraphVal3);
      }
    }  

    // Only traces present in the last line affect the range.
    if (NumTraces == 1)
    {
      GMax = GMax0;
      GMin = GMin0;
    }  
    
    if (NumTraces >= 2)
    {
      GMax = max(GMax0, GMax1);
      GMin = min(GMin0, GMin1);
    }
    
    if (NumTraces >= 3)
    {
      GMax = max(GMax, GMax2);
      GMin = min(GMin, GMin2);
    }

    if (NumTraces == 4)
    {
      GMax = max(GMax, GMax3);
      GMin = min(GMin, GMin3);
    }    

    // Flat data gets a visible range: ±0.1 around zero, otherwise 0.1 above the value.
    if (GMax == GMin) 
    {
      // For example all values 0 give -0.1 to 0.1, and all values 5 give 5 to 5.1.
      if (GMin == 0)
      {
        GMin = -0.1f;
        GMax = 0.1f;
      } else {
        GMax += 0.1f;
      } 
    }  
  } else {
    // Manual with no adjustment is symmetric ±G_Scale; otherwise the stored limits are used.
    if (GAdj == false)      // Auto sets G_ScaleMax
    {
      GMax = G_Scale;
      GMin = -G_Scale;
    } else {
      GMax = G_ScaleMax;
      GMin = G_ScaleMin;
    }  
  }

  // Traces not present in the last line are switched off.
  if (NumTraces <2)  G_Plot1 = false;
  if (NumTraces <3)  G_Plot2 = false;
  if (NumTraces <4)  G_Plot3 = false;
}

// ------------------------------------------------------------------
// -------------------- GraphMinus ----------------------------
// ------------------------------------------------------------------

public void GraphMinus()
{
  // The first press in auto only freezes the current range and turns auto off.
  if (G_Auto)
  {
    G_Auto = false;
    G_Scale = GMax - GMin;
    G_ScaleMax = GMax;
    G_ScaleMin = GMin;
    GAdj = true;
  } else {
    // After limits were adjusted, the scale starts from the larger distance from zero; for example
    // GMin -3 and GMax 8 give 8.
    if (GAdj == true)
    {
      // ---- Convert Auto to Manual ----
      G_Scale = max(abs(GMin), abs(GMax));
      GAdj = false;
    }
    // Steps down a 1-2-5 series; for example 8 becomes 2, and scales below 1 stay where they are.
    if (G_Scale >= 10000.0f)
    {
      G_Scale = 5000.0f;
    } else if (G_Scale >= 5000.0f)
    {
      G_Scale = 2000.0f;
    } else if (G_Scale >= 2000.0f)
    {
      G_Scale = 1000.0f;
    } else if (G_Scale >= 1000.0f)
    {
      G_Scale = 500.0f;
    } else if (G_Scale >= 500.0f)
    {
      G_Scale = 200.0f;
    } else if (G_Scale >= 200.0f)
    {
      G_Scale = 100.0f;
    } else if (G_Scale >= 100.0f)
    {
      G_Scale = 50.0f;
    } else if (G_Scale >= 50.0f)
    {
      G_Scale = 20.0f;
    } else if (G_Scale >= 20.0f)
    {
      G_Scale = 10.0f;
    } else if (G_Scale >= 10.0f)
    {
      G_Scale = 5.0f;
    } else if (G_Scale >= 5.0f)
    {
      G_Scale = 2.0f;
    } else if (G_Scale >= 2.0f)
    {
      G_Scale = 1.0f;
    } else if (G_Scale >= 1.0f)
    {
      G_Scale = 0.5f;
    }    
    // The range becomes symmetric about zero and is stored as the manual limits.
    GMax = G_Scale;
    GMin = -G_Scale;
    G_ScaleMax = G_Scale;
    G_ScaleMin = -G_Scale;
    GAdj = true;
  }  
  G_Draw = true;
}

// ------------------------------------------------------------------
// -------------------- GraphPlus ----------------------------
// ------------------------------------------------------------------

public void GraphPlus()
{
  // The first press in auto only freezes the current range.
  if (G_Auto)
  {
    G_Auto = false;
    G_Scale = GMax - GMin;
    G_ScaleMax = GMax;
    G_ScaleMin = GMin;
    GAdj = true;
  } else {
    // Adjusted limits restart from the larger distance from zero.
    if (GAdj == true)
    {
      // ---- Convert Auto to Manual ----
      G_Scale = max(abs(GMin), abs(GMax));
      GAdj = false;
    }
    // Steps up the same 1-2-5 series; for example 8 becomes 20, and scales above 5000 stay where
    // they are.
    if (G_Scale <= 0.5f)
    {
      G_Scale = 1.0f;
    } else if (G_Scale <= 1.0f)
    {
      G_Scale = 2.0f;
    } else if (G_Scale <= 2.0f)
    {
      G_Scale = 5.0f;
    } else if (G_Scale <= 5.0f)
    {
      G_Scale = 10.0f;
    } else if (G_Scale <= 10.0f)
    {
      G_Scale = 20.0f;
    } else if (G_Scale <= 20.0f)
    {
      G_Scale = 50.0f;
    } else if (G_Scale <= 50.0f)
    {
      G_Scale = 100.0f;
    } else if (G_Scale <= 100.0f)
    {
      G_Scale = 200.0f;
    } else if (G_Scale <= 200.0f)
    {
      G_Scale = 500.0f;
    } else if (G_Scale <= 500.0f)
    {
      G_Scale = 1000.0f;
    } else if (G_Scale <= 1000.0f)
    {
      G_Scale = 2000.0f;
    } else if (G_Scale <= 2000.0f)
    {
      G_Scale = 5000.0f;
    } else if (G_Scale <= 5000.0f)
    {
      G_Scale = 10000.0f;
    }    
    // The result is symmetric and stored as the manual limits.
    GMax = G_Scale;
    GMin = -G_Scale;
    G_ScaleMax = G_Scale;
    G_ScaleMin = -G_Scale;
    GAdj = true;
  }  
  G_Draw = true;
}

// ------------------------------------------------------------------
// ---------------------- InitGraphDraw ----------------------------
// ------------------------------------------------------------------

public void InitGraphDraw()
{
  // Zeroed buffers and GraphRange at full depth make drawing use the wrap-around path over zeros
  // until data arrives.
  clearArrays();
  GraphPnt = 0;        // Reset Rx data pointer
  GraphRange = GraphDepth;
  G_Pause = false;
  G_Draw = false;
  G_First = true;
  // Traces stay hidden until the first sample, when G_First switches on those it carries.
  G_Plot0 = false;
  G_Plot1 = false;
  G_Plot2 = false;
  G_Plot3 = false;
  GraphSkip = true;
}

// ------------------------------------------------------------------
// ---------------------- maxAdjust ----------------------------
// ------------------------------------------------------------------

public void maxAdjust()
{
  // Limit changes work only with manual scaling.
  if (G_Auto) return;
  
  // Steps by a twentieth of the range, for example 0.1 for a range of 2; below 0.01 the step is 0,
  // so a tiny range stops changing.
  float zGinc = (GMax - GMin) / 20.0f;
  if (zGinc < 0.01f)
    zGinc = 0.0f;
  
  if (mB == LEFT)
    GMax += zGinc;
  else if (mB == RIGHT)
    GMax -= zGinc;
  
  // GMax is kept above GMin.
  if (GMax <= GMin)
    GMax = GMin + zGinc;
    
  // Limits beyond ±100 are truncated to whole numbers.
  if (GMax > 100.0f)
  {
    GMax = (int) GMax;
  } else if (GMax < -100.0f)
  {
    GMax = (int) GMax;
  }
  
  G_ScaleMax = GMax;
  G_Scale = GMax - GMin;

  GAdj = true;
  G_Draw = true;
  // Held buttons repeat this change through mouseRepeat.
  Repeat = 20;
  RepeatTask = 1;
}

// ------------------------------------------------------------------
// ---------------------- midAdjust ----------------------------
// ------------------------------------------------------------------

public void midAdjust()     // Shift axis up-down
{
  if (G_Auto) return;

  // The centre moves by a twentieth of the range while the half-height zMid2 stays; for example -1
  // to 1 becomes -0.9 to 1.1 on a left click.
  float zMid2 = (GMax - GMin) / 2;
  float zGMid = GMin + zMid2;

  float zGinc = (GMax - GMin) / 20.0f;
  if (zGinc < 0.01f)
    zGinc = 0.0f;

  if (mB == LEFT)
    zGMid += zGinc;
  else if (mB == RIGHT)
    zGMid -= zGinc;
  
  GMax = zGMid + zMid2;
  GMin = zGMid - zMid2;
  
  G_ScaleMax = GMax;
  G_ScaleMin = GMin;
  G_Scale = GMax - GMin;

  GAdj = true;
  G_Draw = true;
  Repeat = 20;
  RepeatTask = 3;
}

// ------------------------------------------------------------------
// ---------------------- minAdjust ----------------------------
// ------------------------------------------------------------------

public void minAdjust()     // Use mouseButton - Decrease and increase Min limit
{
  if (G_Auto) return;
  
  // The same step rule as maxAdjust, applied to the lower limit.
  float zGinc = (GMax - GMin) / 20.0f;
  if (zGinc < 0.01f)
    zGinc = 0.0f;

  if (mB == LEFT)    // Left button dwn
    GMin += zGinc;
  else if (mB == RIGHT)
    GMin -= zGinc;
  
  // GMin is kept below GMax.
  if (GMin >= GMax)
    GMin = GMax - zGinc;
    
  if (GMin > 100.0f)
  {
    GMin = (int) GMin;
  } else if (GMin < -100.0f)
  {
    GMin = (int) GMin;
  }

  G_ScaleMin = GMin;
  G_Scale = GMax - GMin;

  GAdj = true;
  G_Draw = true;
  Repeat = 20;
  RepeatTask = 2;     // Min task
}

// ------------------------------------------------------------------
// ---------------------- SetGraphWidth ----------------------------
// ------------------------------------------------------------------

public void SetGraphWidth()
{
  // Left doubles the points shown and right halves them, between 65 and 520, keeping 1040 px of
  // plot width.
  if (mB == LEFT)    // Left button dwn
  {
    switch(GraphWidth)
    {
      case 65:
        GraphWidth = 130;
        G_PxInc = 8;
        break;
      case 130:
        GraphWidth = 260;
        G_PxInc = 4;
        break;
      case 260:
        GraphWidth = 520;
        G_PxInc = 2;
        break;
    }  

  } else {
    
    switch(GraphWidth)
    {
      case 130:
        GraphWidth = 65;
        G_PxInc = 16;
        break;
      case 260:
        GraphWidth = 130;
        G_PxInc = 8;
        break;
      case 520:
        GraphWidth = 260;
        G_PxInc = 4;
        break;
    }  
  }

  // A paused view stays paused; otherwise the scope is marked active and running.
  if (G_Pause)
  {
    G_Draw = true;
  } else {
    G_ON = true;
    G_Pause = false;
    G_Draw = true;
  }  
}

// ------------------------------------------------------------------
// ---------------------- SetGPnn ----------------------------
// ------------------------------------------------------------------

public void SetGPnn()
{
  // Left and right step the graph number, wrapping between 0 and GPnnMax.
  if (mB == LEFT)    // Left button dwn
  {
    GPnn += 1;
    if (GPnn > GPnnMax)
        GPnn = 0;
  } else {
    // ---- Right button ----
    GPnn --;
    if (GPnn < 0)
        GPnn = GPnnMax;
  }  
  // The descriptor for the new graph is requested three frames later.
  G_ReqCnt = 9;   
}

// ------------------------------------------------------------------
// ---------------------- clearArrays ----------------------------
// ------------------------------------------------------------------

public void clearArrays()
{
  // All four traces are zeroed at every index.
  for (int zP = 0;zP < GraphDepth;++zP)
  {
    GraphVal0[zP] = 0.0f;
    GraphVal1[zP] = 0.0f;
    GraphVal2[zP] = 0.0f;
    GraphVal3[zP] = 0.0f;
  }
}

// ------------------------------------------------------------------
// ---------------------- clearCmdArray ----------------------------
// ------------------------------------------------------------------

public void clearCmdArray()
{
  // Empty strings, not nulls, so code reading Cmd$ can call methods on any slot.
  for (int zP = 0;zP < CmdDepth;++zP)  Cmd$[zP] = "";
}

// ------------------------------------------------------------------
// -------------------------- closeCOMPort --------------------------
// ------------------------------------------------------------------
public void closeCOMPort()
{
  // Only an open port is cleared and stopped; Link is dropped too.
  if (comFlag > 0)
  {
    usbPort.clear();
    usbPort.stop();
    data = "";
    msgRx = "";
    comFlag = 0;
    msgCOM = "----";
    Link = false;
    drawFlag = 1;
    msgTx = "COM Closed";
    println(msgTx);
  }
  // The home screen is rebuilt even when nothing was open, so it shows the disconnected line.
  loadHomeScrn();
}

// ------------------------------------------------------------------
// ----------------------------- exit  ------------------------------
// ------------------------------------------------------------------

@Override
public void exit()
{
  // ---- Send termination code ----
  usbPortWrite("XX.");
  // draw() does not run while exit() waits, so the queue is written out here.
  while (usbBuff.length() > 0)  usbPortOp();
  // usbPortWrite queues "XX." only while a port is open; otherwise it empties the queue, so the
  // loop above ends at once.
  super.exit();
}

// ------------------------------------------------------------------
// ---------------------- Extract1Int --------------------------
// ---------------------- e.g. SetFnt(n)  ---------------------
// ------------------------------------------------------------------

public void Extract1Int(String zCmd$)
{
  // zCmd$ = n)

  // Remove Closing bracket )
  CmdIdx = zCmd$.indexOf(")");
  // The last character is dropped when a ")" follows at least one character, for example "16)"
  // becomes "16"; Processing's parseInt gives 0 for text that is not a number.
  if (CmdIdx > 0)
  {
    zCmd$ = zCmd$.substring(0, zCmd$.length() - 1);
  }  

  // OK is not changed, so callers do not check it.
  Var0 = parseInt(zCmd$);
}

// ------------------------------------------------------------------
// ---------------------- Extract3Int --------------------------
// ---------------------- DrwCle(x, y, r)  ---------------------
// ------------------------------------------------------------------

public void Extract3Int(String zCmd$)
{
  // OK becomes true only after both commas are found; for example "10,20,5)" gives 10, 20 and 5.
  OK = false; 
  
  // zCmd$ = x, y, r)

  // Remove Closing bracket )
  CmdIdx = zCmd$.indexOf(")");
  // Drops the final character when a ")" is present.
  if (CmdIdx > 0)  zCmd$ = zCmd$.substring(0, zCmd$.length() - 1);

  // ---- Extract X ----
  CmdIdx = zCmd$.indexOf(",");
  // A missing comma returns early with OK false and any later Var values left over from earlier
  // commands.
  if (CmdIdx < 0)  return;
  Var0 = parseInt(zCmd$.substring(0, CmdIdx));
  
  zCmd$ = zCmd$.substring(CmdIdx + 1);

  // ---- Extract Y ----
  CmdIdx = zCmd$.indexOf(",");
  if (CmdIdx < 0)  return;
  Var1 = parseInt(zCmd$.substring(0, CmdIdx));

  zCmd$ = zCmd$.substring(CmdIdx + 1);

  // ---- Extract Var2 ----
  Var2 = parseInt(zCmd$);
  // The third value is everything after the second comma.
  OK = true;
}

// ------------------------------------------------------------------
// --- Extract4Int --- ( Extract 4 parameters )
// ---------------------- DrwBar(x0, y0, W, H)  ----------------------
// ------------------------------------------------------------------

public void Extract4Int(String zCmd$)
{
  // The same parsing with three commas; for example "0,0,128,64)" gives 0, 0, 128 and 64.
  OK = false; 
  
  // zCmd$ = x0, y0, a, b)

  // Remove Closing bracket )
  CmdIdx = zCmd$.indexOf(")");
  // Drops the final character when a ")" is present.
  if (CmdIdx > 0)  zCmd$ = zCmd$.substring(0, zCmd$.length() - 1);

  // ---- Extract X ----
  CmdIdx = zCmd$.indexOf(",");
  if (CmdIdx < 0)  return;
  Var0 = parseInt(zCmd$.substring(0, CmdIdx));
  
  zCmd$ = zCmd$.substring(CmdIdx + 1);

  // ---- Extract Y ----
  CmdIdx = zCmd$.indexOf(",");
  if (CmdIdx < 0)  return;
  Var1 = parseInt(zCmd$.substring(0, CmdIdx));

  zCmd$ = zCmd$.substring(CmdIdx + 1);

  // ---- Extract Var2 ----
  CmdIdx = zCmd$.indexOf(",");
  if (CmdIdx < 0)  return;
  Var2 = parseInt(zCmd$.substring(0, CmdIdx));

  zCmd$ = zCmd$.substring(CmdIdx + 1);

  // ---- Extract Var3 ----
  Var3 = parseInt(zCmd$);
  // OK is set only once all four values are read.
  OK = true;
}

// ------------------------------------------------------------------
// --- Extract2IntS --- ( Extract 2 parameters followed by string )
// ---------------------- DrwStr(x0, y0, St$)  ----------
// ------------------------------------------------------------------

public void Extract2IntS(String zCmd$)
{
  // Two integers, then the rest as text, which may itself contain commas; for example
  // "63,0,Monitor+)" gives 63, 0 and "Monitor+".
  OK = false; 
  
  // zCmd$ = x0, y0, zT$)

  // ---- Remove Closing bracket ) ----
  CmdIdx = zCmd$.indexOf(")");
  // Drops the final character when a ")" is present.
  if (CmdIdx > 0)  zCmd$ = zCmd$.substring(0, zCmd$.length() - 1);

  // ---- Extract X ----
  CmdIdx = zCmd$.indexOf(",");
  if (CmdIdx < 0)  return;
  Var0 = parseInt(zCmd$.substring(0, CmdIdx));
  
  zCmd$ = zCmd$.substring(CmdIdx + 1);

  // ---- Extract Y ----
  CmdIdx = zCmd$.indexOf(",");
  if (CmdIdx < 0)  return;
  Var1 = parseInt(zCmd$.substring(0, CmdIdx));

  // ---- Extract String ----
  Txt$ = zCmd$.substring(CmdIdx + 1);

  // Txt$ keeps any leading space after the second comma.
  OK = true;
}

// ------------------------------------------------------------------
// ----------------------- getCOMPort  ------------------------------
// ------------------------------------------------------------------

public void getCOMPort()
{
  // An open port is closed first, with a 100 ms pause, before the next one is tried.
  if (comFlag > 0)
  {
    closeCOMPort();
    delay(100);
  }  

  // Link and the Tx text are reset, then set again only if a port opens.
  Link = false;
  msgTx = "Off";
  comListLength = Serial.list().length;
  if (comListLength > 0)
  {
    // ---- Step to the next available port ----
    comPnt++;
    // Each call moves to the next listed port and wraps; for example with 3 ports, index 2 goes
    // back to 0.
    if (comPnt >= comListLength)
      comPnt = 0;
    comName = Serial.list()[comPnt];
    
    println(comName);
  
    try
    {
      // Opens at 115200 baud; bufferUntil(LF) makes serialEvent fire once per full line.
      usbPort = new Serial(this, comName, 115200);
      // On success the home screen is rebuilt with the connected line.
      usbPort.bufferUntil(LF);
    
      comFlag = 1;
      msgCOM = comName;
      Link = true;
      msgTx = "USB Connected";
      println(msgTx);
      loadHomeScrn();
    }
    catch (Exception e)
    {
      // A failed open leaves the port marked closed, showing "-Error-".
      comFlag = 0;
      msgCOM = "-Error-";
    }
 
  } else {
    // No ports listed: closed, showing "- NA -".
    comFlag = 0;
    msgCOM = "- NA -";
  }
  // Repaints so the new COM label shows.
  drawFlag = 1;
}

// ------------------------------------------------------------------
// ---------------------- GraphPressed()  ----------------------------
// ----------------- Uses mouseButton -----------------------------
// ------------------------------------------------------------------

public void GraphPressed()
{
  // ===============================
  // ======== Top part GRAPH =======
  // ===============================

  // ---- Increase Graph Max adjustment ----
  if (!G_Auto && mX >= 150 && mX <= 208)
  {
    // With manual scaling, the three label hot spots left of the plot change the max, mid point or
    // min; each sets up auto-repeat.
    if (mY >= 76 && mY <= 90)
    {
      // ---- Rapid fire facility ----
      maxAdjust();
      return;
      
    } else if (mY >= 445 && mY <= 460)
    {
      // ---- Shift Axis up down ----
      midAdjust();
      return;
    } else if (mY >= 812 && mY <= 830)
    {
      // ---- Graph Min adjustment ----
      minAdjust();
      return;
    }  
  }

  // The title row steps a trace's source on the device; the first matching column range wins.
  if (mY >= 47 && mY <= 78)
  {
      // ---- Trace source selection ----
      if (mX >= 420 && mX <= 630)
      {
        IncScpP0();
        return;
      } else if (mX >= 431 && mX <= 843)
      {
        IncScpP1();
        return;
      } else if (mX >= 844 && mX <= 1054)
      {
        IncScpP2();
        return;
      } else if (mX >= 1055 && mX <= 1268)
      {
        IncScpP3();
        return;
      }
  }
   
  // The right-hand button column: view, trace toggles, copy, range, width, graph number and pause,
  // by row.
  if (mX >= 1288 && mX <= 1351)
  {
    if (mY >= 80 && mY <= 114)
    {
      // ---- Toggle mode Data/Graph ----
      if (G_Mode == 0)
      {
        G_Mode = 1;
      } else {  
        G_Mode = 0;
      }  
      return;
    } else if (mY >= 130 && mY <= 186)
    {
      // Each trace toggle only hides or shows the trace; its data keeps being stored.
      G_Plot0 = !G_Plot0;
      G_Draw = true;
      return;
    } else if (mY > 186 && mY <= 241)
    {
      G_Plot1 = !G_Plot1;
      G_Draw = true;
      return;
    } else if (mY > 241 && mY <= 296)
    {
      G_Plot2 = !G_Plot2;
      G_Draw = true;
      return;
    } else if (mY > 296 && mY <= 353)
    {
      G_Plot3 = !G_Plot3;
      G_Draw = true;
      return;
    } else if (mY >= 370 && mY <= 433)
    {
      // ---- Copy Data to clipboard ----
      copyGraphData();
      // Copying pauses the scope first.
      return;
      
    } else if (mY >= 447 && mY <= 511)
    {
      GraphPlus();
      return;
    } else if (mY > 511 && mY <= 576)
    {
      GraphMinus();
      return;
    } else if (mY > 576 && mY <= 639)
    {
      GraphAuto();
      return;
    } else if (mY >= 666 && mY <= 692)
    {
      // Width and graph-number buttons use the stored mouse button to pick a direction.
      SetGraphWidth();
      return;
    } else if (mY >= 719 && mY <= 746)
    {
      // ---- GPnn req ----
      SetGPnn();
      // The next sample switches its traces on again.
      G_First = true;
      return;
    } else if (mY >= 755 && mY <= 819)
    {
      // Pausing and resuming always return the view to the newest data.
      G_Pause = !G_Pause;
      G_PxOff = 0;
      return;
    }  
  } else if (mX >= 1350 && mX <= 1381)
  {
    // The narrow column shows all traces on a left click and hides them on a right click.
    if (mY >= 130 && mY <= 353)
    {
      if (mB == LEFT)
      {
        // ---- Left button - ALL traces on ----
        G_Plot0 = true;
        G_Plot1 = true;
        G_Plot2 = true;
        G_Plot3 = true;
        G_Draw = true;
        return;
      } else if (mB == RIGHT)
      {
        // ---- Right button - ALL traces off ----
        G_Plot0 = false;
        G_Plot1 = false;
        G_Plot2 = false;
        G_Plot3 = false;
        G_Draw = true;
        return;
      }  
    }  
  } else if (mX >= 1394 && mX <= 1458)
  {
    // The trigger column sends DT0. to DT3. depending on the row clicked.
    if (mY >= 130 && mY <= 353)
    {
      // ---- Send device GPN trigger commands ----
      if (mY < 186)
      {
        msgTx = "DT0.";     // Scp0 - Top
        usbPortWrite(msgTx);
        drawFlag = 1;
      } else if (mY < 242)
      {
        msgTx = "DT1.";     
        usbPortWrite(msgTx);
        drawFlag = 1;
      } else if (mY < 297)
      {
        msgTx = "DT2.";     // Scp2 - Lower
        usbPortWrite(msgTx);
        drawFlag = 1;
      } else {
        msgTx = "DT3.";     
        usbPortWrite(msgTx);
        drawFlag = 1;
      }  
    }  
  }    

  // ---- Clear button ----
  if (mX >= 1361 && mX <= 1425)
  {
    // The clear button zeroes the buffers; when running it also restarts the request cycle with a
    // ±1 range, keeping Mode -1 during the reset.
    if (mY >= 756 && mY <= 819)
    {
      if (G_Pause)
      {
        clearArrays();
      } else {
        Mode = -1;
        GraphTitle = "";
        clearArrays();
        GMax = 1.0f;
        GMin = -1.0f;
        G_ReqCnt = 9;
        G_Draw = true;
        Mode = 1;
      }      
    }  
  }  

  if (mX >= 1190 && mX <= 1260)
  {
    // The refresh field changes the poll period by 1 ms: left faster, down to 10, right slower, up
    // to 52.
    if (mY >= 819 && mY <= 848)
    {
        // ---- Adjust Refresh rate ----
        if (mB == LEFT)
        {
          if (GPtime > 10)
            GPtime--;
        } else if ( mB == RIGHT)  
        {
          if (GPtime < 52)
            GPtime++;
        }
    }  
  }  
  
}        

// ------------------------------------------------------------------
// ---------------------- GraphRepeat()  ----------------------------
// ---------------------- REPEATS ONLY ------------------------------
// ------------------------------------------------------------------

public void GraphRepeat()
{
  // ---- Increase Graph Max adjustment ----
  if (!G_Auto && mX >= 42 && mX <= 92)
  {
    // Runs the max or min adjustment for presses in two fixed hot spots, with manual scaling only.
    if (mY >= 14 && mY <= 62)
    {
      // ---- Rapid fire facility ----
      maxAdjust();
      return;
    } else if (mY >= 734 && mY <= 762)
    {
      // ---- Scale minimum ----
      minAdjust();
      return;
    }  
  }
}

// ------------------------------------------------------------------
// ----------------------     IncScpP0()    ---------------------------
// ------------------------------------------------------------------
public void IncScpP0()       //  Select scope 0 and step its source up/down
{
  // Queues directly, without usbPortWrite: "GS0." selects trace 0, then GI or GD steps its source
  // up or down by 1, or by 5 with SHIFT.
  usbBuff += "GS0.";    // Scope 0 - Top graph
  // ---- Left mouse button DOWN? ----
  if (mB == LEFT)         // LMB = 0x25, RMB = 0x27
  {
    if (!keySHIFT)
      usbBuff += "GI1.";
    else
      usbBuff += "GI5.";
  } else {    
    if (!keySHIFT)
      usbBuff += "GD1.";
    else
      usbBuff += "GD5.";
  }   
  // The new source's descriptor is requested three frames later, and its traces come back on with
  // the first sample.
  G_ReqCnt = 9;
  G_First = true;
}

// ------------------------------------------------------------------
// ----------------------     IncScpP1()    ---------------------------
// ------------------------------------------------------------------
public void IncScpP1()       //  Select scope 1 and step its source up/down
{
  // Same as IncScpP0, for trace 1.
  usbBuff += "GS1.";    // Scope 1
  // ---- Left mouse button DOWN? ----
  if (mB == LEFT)    // LMB = 0x25, RMB = 0x27
  {
    if (!keySHIFT)
      usbBuff += "GI1.";
    else
      usbBuff += "GI5.";
  } else {    
    if (!keySHIFT)
      usbBuff += "GD1.";
    else
      usbBuff += "GD5.";
  }   
  G_ReqCnt = 9;
  G_First = true;
}

// ------------------------------------------------------------------
// ----------------------     IncScpP2()    ---------------------------
// ------------------------------------------------------------------

public void IncScpP2()       //  Select scope 2 and step its source up/down
{
  // Same as IncScpP0, for trace 2.
  usbBuff += "GS2.";    // Scope 2
  // ---- Left mouse button DOWN? ----
  if (mB == LEFT)    // LMB = 0x25, RMB = 0x27
  {
    if (!keySHIFT)
      usbBuff += "GI1.";
    else
      usbBuff += "GI5.";
  } else {   
    if (!keySHIFT)
      usbBuff += "GD1.";
    else
      usbBuff += "GD5.";
  }   
  G_ReqCnt = 9;
  G_First = true;
}

// ------------------------------------------------------------------
// ----------------------     IncScpP3()    ---------------------------
// ------------------------------------------------------------------

public void IncScpP3()       //  Select scope 3 and step its source up/down
{
  // Same as IncScpP0, for trace 3.
  usbBuff += "GS3.";    // Scope 3 - Bottom graph
  // ---- Left mouse button DOWN? ----
  if (mB == LEFT)    // LMB = 0x25, RMB = 0x27
  {
    if (!keySHIFT)
      usbBuff += "GI1.";
    else
      usbBuff += "GI5.";
  } else {    
    if (!keySHIFT)
      usbBuff += "GD1.";
    else
      usbBuff += "GD5.";
  }   
  G_ReqCnt = 9;
  G_First = true;
}

// ------------------------------------------------------------------
// ---------------------- ListPressed() ----------------------------
// ------------------------------------------------------------------

public void ListPressed()
{
  // The clear button and copy button sit in the strip right of the list.
  if (mX >= 1392 && mX <= 1476)  
  {
    if (mY >= 102 && mY <= 143)
    {
      TextListClear();
    }
    
    if (mY >= 760 && mY <= 799)
    {
      TextListCopy();
    }
  }

  // In the scroll bar, the top and bottom ends step one line with auto-repeat; the track between
  // them jumps and starts a drag.
  if ((mX >= 1396) && (mX <= 1441))
  {
    if ((mY >= 148) && (mY <= 752))
    {
      // ---- Within Scroll bar area ----
      if (mY <= 190)
      {
        // ---- Click up ----
        RepeatTask = 1;
        // Steps once now; Repeat 11 delays the first repeat by 200 ms.
        ListSliderUp();
        Repeat = 11;  // 200ms
        return;
      } else if (mY >= 712)
      {
        RepeatTask = 2;
        ListSliderDwn();
        Repeat = 11;
        return;
      } else {
        // ---- Check for slider  click ----        
        mXD = mX;
        // The press position is kept for the drag.
        mYD = mY;

        // ---- Click Above slider ----
        if (mYD < ListSlideY)
        {
          // A click above or below the thumb centres it on the click, kept inside the track, then
          // converts its position to a start line.
          ListSlideY = mYD - (ListSlideH / 2);
          if (ListSlideY < 190)
            ListSlideY = 190;
          ReadListSlider();
        }

        // ---- Click below slider ----
        if (mYD > (ListSlideY + ListSlideH))
        {
          ListSlideY = mYD - (ListSlideH / 2);
          if (ListSlideY > (711 - ListSlideH))
            ListSlideY = (711 - ListSlideH);
          ReadListSlider();
        }
        // The drag always starts from the thumb top after any jump.
        ListSlider = true;
        ListSlideYD = ListSlideY;
      }  
    }  
  }
}


// ------------------------------------------------------------------
// ---------------------- ListSliderDwn() ---------------------------
// ------------------------------------------------------------------

public void ListSliderDwn()
{
  // ListStart can reach ListPnt, leaving only the last line on screen.
  if (ListStart < ListPnt)
  {
    ListStart++;
    T_Draw = true;
  }
  // Sets the repeat gap to 4 ticks.
  Repeat = 5;
}

// ------------------------------------------------------------------
// ---------------------- ListSliderUp() ----------------------------
// ------------------------------------------------------------------

public void ListSliderUp()
{
  // Stops at the first line.
  if (ListStart > 0)
  {
    ListStart--;
    T_Draw = true;
  }
  Repeat = 5;
}

// ------------------------------------------------------------------
// ---------------------- loadHomeScrn ------------------------------
// ------------------------------------------------------------------

public void loadHomeScrn()
{
  // Rebuilds the start-up command list; Mode stays -1 while Cmd$ and CmdNum change, so serialEvent
  // adds no commands in between.
  CmdNum = 0;
  Disp = false;
  Mode = -1;
  DispMon = true;
  G_ON = false;
   
  // Eleven commands: brightness, font, colour and centring, then the title, version, release and
  // port-state lines at rows 0, 19, 26 and 40.
  Cmd$[CmdNum] = "SetLux(255)";       // Bright
  CmdNum++;
  Cmd$[CmdNum] = "SetFnt(16)";
  CmdNum++;
  Cmd$[CmdNum] = "SetCol(1)";       
  CmdNum++;
  Cmd$[CmdNum] = "SetAlg(2)";       // Center justified
  CmdNum++;
  Cmd$[CmdNum] = "DrwStr(63,0,Monitor+)";
  CmdNum++;
  Cmd$[CmdNum] = "SetFnt(6)";
  CmdNum++;
  Cmd$[CmdNum] = "DrwStr(63,19," + Version$ + ")";
  CmdNum++;
  Cmd$[CmdNum] = "SetFnt(3)";
  CmdNum++;
  Cmd$[CmdNum] = "DrwStr(63,26," + Released$ + ")";
  CmdNum++;
  Cmd$[CmdNum] = "SetFnt(6)";
  CmdNum++;
  // The last line reports whether a port is open at the time of the call.
  if (comFlag == 0)
  {
    Cmd$[CmdNum] = "DrwStr(63,40,USB COM port is disconnected)";
    CmdNum++;
  } else {
    Cmd$[CmdNum] = "DrwStr(63,40,USB COM port is connected)";
    CmdNum++;
  }  
  
  // Display mode with Disp set, so the next repaint replays the list; a repaint is requested only
  // when the crosshair is off.
  Mode = 0;
  Disp = true;
  if (mON < 1)  drawFlag = 1;
}

// ------------------------------------------------------------------
// ---------------------- mapInt -------------------------------
// ------------------------------------------------------------------

public int mapInt(int zX, int zin_min, int zin_max, int zout_min, int zout_max)
{
  // Integer linear mapping that truncates; for example mapInt(128, 0, 255, 32, 255) gives 128 *
  // 223 / 255 + 32 = 143.
  return (zX - zin_min) * (zout_max - zout_min) / (zin_max - zin_min) + zout_min;
}

// ------------------------------------------------------------------
// ---------------------- ReadListSlider() --------------------------
// ------------------------------------------------------------------

public void ReadListSlider()
{
  // The reverse of drawList's thumb formula, giving a start line kept between 0 and ListPnt.
  ListStart  = ((ListSlideY - 190) * ListNum) / (521 - ListSlideH);
  if (ListStart < 0)
    ListStart = 0;
  else if (ListStart > ListPnt)
    ListStart = ListPnt;
  
  T_Draw = true;
}

// ------------------------------------------------------------------
// ---------------------- setAlign ----------------------------
// ---- 0=left, 1=right, 2=center ----
// ------------------------------------------------------------------

public void setAlign(int zAl)
{
  // ---- Adjust to match function calls ----
  if (zAl == 3)  zAl = 2;

  // 3 is taken as 2, centre.
  TextAlign = zAl;
}

// ------------------------------------------------------------------
// ---------------------- setBrightness ------------------------
// ------------------------------------------------------------------

public void setBrightness(int zB)
{
  // SetLux 255 gives Bright 255, Bright_3 74 and Bright_6 37; SetLux 0 gives 32 for all three.
  Bright = mapInt(zB, 0, 255, 32,  255);
  Bright_3 = mapInt(Bright, 32, 255, 32, 74);
  Bright_6 = mapInt(Bright, 32, 255, 32, 37);
}

// ------------------------------------------------------------------
// ---------------------- setFont ------------------------
// ------------------------------------------------------------------

public void setFont(int zFs)
{
  // Sizes are clamped to 5-24, and FontSize is 11 times the size; for example 6 gives 66.
  zFs = constrain(zFs, 5, 24);
  switch (zFs)
  {
    case 5:       
      FontSize = 55;
      Yoff = -14;
      break;
    
    case 6: FontSize = 66;
      break;
    case 7: FontSize = 77;
      break;
    case 8: FontSize = 88;
      break;
    case 9: FontSize = 99;
      break;
    case 10:
      FontSize = 110;
      Yoff = -29;
      break;
    case 11: 
      FontSize = 121;
      break;
    case 12:
      FontSize = 132;
      break;
    case 13:
      FontSize = 143;
      break;
    case 14:
      FontSize = 154;
      break;
    case 15:
      FontSize = 165;
      break;
    case 16:
      FontSize = 176;
      Yoff = -48;
      break;
    case 17: 
      FontSize = 187;
      break;
    case 18: 
      FontSize = 198;
      break;
    case 19: 
      FontSize = 209;
      break;
    case 20: 
      FontSize = 220;
      break;
    case 21: 
      FontSize = 231;
      break;
    case 22: 
      FontSize = 242;
      break;
    case 23: 
      FontSize = 253;
      break;
    case 24: 
      FontSize = 264;
      break;
  }

  // This replaces any Yoff set in the cases above: 55 gives -14 and 264 gives -73, and for example
  // 66 gives -17.
  Yoff = (int) map(FontSize, 55, 264, -14, -73);
  
  // Later text uses this size until the next textSize call.
  textSize(FontSize);   // Proportional font
}

// ------------------------------------------------------------------
// ---------------------- TextListClear() --------------------------
// ------------------------------------------------------------------

public void TextListClear()
{
  // Forgets the list and returns to an empty display command list; Mode is -1 while these change.
  ListPnt = -1;
  Mode = -1;
  TxAuto = 25;
  CmdNum = 0;
  Disp = false;
  drawFlag = 1;
  Mode = 0;
}

// ------------------------------------------------------------------
// ---------------------- TextListCopy() --------------------------
// ------------------------------------------------------------------

public void TextListCopy()
{
  // ListNum comes from drawList; with no list nothing is copied.
  if (ListNum == 0) return;
  
  // This code does NOT copy graphic objects - only text
  cursor(WAIT);
  // Builds the text of every stored line, each followed by CR LF.
  CopyData = "";
  for (int zL = 0;zL <= ListPnt;++zL)
    CopyData += List$[zL] + CR;   // CR + LF line ends
    
  // The AWT system clipboard receives the text.
  StringSelection data = new StringSelection(CopyData);
  Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
  clipboard.setContents(data, data);

  cursor(HAND);
  CopyData = "";
}

// ------------------------------------------------------------------
// --------------------- usbPortOp() ------------------------------
// ------------------------------------------------------------------

public void usbPortOp()
{
  // An empty queue sends nothing.
  usbLen = usbBuff.length();
  if (usbLen < 1)  return;
  
  // At most WiFiPW characters go out per call; for example 100 queued send 64 now and 36 on the
  // next call.
  if (usbLen <= WiFiPW)
  {
    // ---- Short ESP WiFi Rx buffer ----
    usbPort.write(usbBuff);
    usbBuff = "";
    usbLen = 0;
  } else {
    usbPort.write(usbBuff.substring(0, WiFiPW));
    usbBuff = usbBuff.substring(WiFiPW, usbBuff.length());
    usbLen = usbBuff.length();
  }
}

// ------------------------------------------------------------------
// --------------------- usbPortWrite() -----------------------------
// ------------------------------------------------------------------

public void usbPortWrite(String zmsg)
{
  // With no open port, writing empties the whole queue, including text queued earlier.
  if (comFlag > 0)
  {
    usbBuff += zmsg;
  } else {
    usbBuff = "";
  }
}
    
// ------------------------------------------------------------------
// --------------------- Help_Message() ------------------------------
// ------------------------------------------------------------------

public void Help_Message()
{
  // Device help text and held buttons keep the current help.
  if (HelpOff > 0)  return;
 
  if (mDwn > 0) return;
  
  // "-" is shown where no area matches.
  Help$ = "-";
  
  // Scope mode areas: mode button, limit labels, title row, button column, trace column, clear
  // button and refresh field.
  if (Mode == 1)
  {
    // ---- Graph Mode ----
    if (mX >= 1428) 
    {
      if (mX <= 1534)
      {
        if (mY >= 20 && mY <= 62)
        {
          Help$ = "Switch to Display Monitor mode";
        }
      }  
    }  

    // ---- Manual Min/Max ----
    if (mX >= 150 && mX <= 208)
    {
      if (!G_Auto)
      {
        if (mY >= 76 && mY <= 90)
        {
          Help$ = "Click L/R to adjust Max limit";
        }  
        if (mY >= 445 && mY <= 460)
        {
          Help$ = "Click L/R to adjust mid-point";
        }
        if (mY >= 812 && mY <= 830)
        {
          Help$ = "Click L/R to adjust Min limit";
        }

      } else {

      
        if (mY >= 76 && mY <= 90)
        {
          Help$ = "Auto Max limit";
        }  
        if (mY >= 445 && mY <= 460)
        {
          Help$ = "Auto Mid-point";
        }
        if (mY >= 812 && mY <= 830)
        {
          Help$ = "Auto Min limit";
        }
      }
    }
    
    // Source selection is offered only for graph 0.
    if (GPnn == 0)
    {
      if (mX >= 420)
      {
        if (mX <= 1268)
        {
          if (mY >= 47 && mY <= 78)
          {
            Help$ = "Click left/right to select trace source";
          }  
        }          
      }
    }  
      
    // Row ranges here mirror the button rows in GraphPressed.
    if (mX >= 1287 && mX <= 1350)
    {
        if (mY >= 80 && mY <= 115)
        {
          Help$ = "Toggle Data/Plot modes";
        } else if (mY >= 131 && mY <= 185)
        {
          Help$ = "Toggle Black trace ON/OFF";
        } else if (mY > 185 && mY <= 241)
        {
          Help$ = "Toggle Red trace ON/OFF";
        } else if (mY > 241 && mY <= 295)
        {
          Help$ = "Toggle Blue trace ON/OFF";
        } else if (mY > 295 && mY <= 352)
        {
          Help$ = "Toggle Green trace ON/OFF";
        } else if (mY >= 369 && mY <= 433)
        {
          // ---- Copy Data to clipboard ----
          Help$ = "Copy data to clipboard";
        } else  if (mY >= 447 && mY <= 512)
        {
          Help$ = "Increase trace manual range";
        } else if (mY > 512 && mY <= 575)
        {
          Help$ = "Decrease trace manual range";
        } else if (mY > 575 && mY <= 639)
        {
          Help$ = "Set trace scaling to automatic";
        } else if (mY >= 666 && mY <= 692)
        {
          Help$ = "Click left/right to change points range";
        } else if (mY >= 719 && mY <= 746)
        {
          Help$ = "Click left/right to change requested data";
        } else if (mY >= 755 && mY <= 820)
        {
          Help$ = "Toggle Pause/Play modes";
        }
    }
    
    // ---- By trace control ----
    else if (mY >= 130 && mY <= 352)
    {
      // ---- Toggle everything On/Off ----
      if (mX >= 1351 && mX <= 1382)
      {
        Help$ = "Toggle All Traces ON/OFF - Click L/R";
      } else if (mX >= 1395 && mX <= 1458)       // Send trigger code
      {
        if (mY < 186)
        {
          Help$ = "Send trigger DT0 command";
        } else if (mY < 242)
        {
          Help$ = "Send trigger DT1 command";
        } else if (mY < 297)
        {
          Help$ = "Send trigger DT2 command";     // Scp2 - Lower
        } else {
          Help$ = "Send trigger DT3 command";
        }
      }
    }

    // ---- Clear button ----
    else if (mY >= 756 && mY <= 820)
    {
      if (mX >= 1362)
      {
        if (mX <= 1424)
        {
          Help$ = "Clear all scope data - WARNING";
        }  
      }  
    }
    
    // ---- Graph fps ----
    else if (mY >= 819 && mY <= 848)
    {
      if (mX >= 1190 && mX <= 1260)
      {
        Help$ = "Frames per second, for GPtime = " + str(GPtime);
      }  
    }
  }  

  // List mode areas: clear, copy and the list itself.
  if (Mode == 2)      // Text List
  {
    // ---- List buttons ----
    if (mX >= 1392 && mX <= 1476)  
    {
      // ---- Top Clear button ----
      if (mY >= 102 && mY <= 143)
      {
        Help$ = "Clear contents of text list";
      }

      // ---- Lower copy button ----
      if (mY >= 760 && mY <= 799)
      {
        Help$ = "Copy list to Windows clipboard";
      }
    }  
    
    if (mX >= 130 && mX <= 1390)
    {
      if (mY >= 148 && mY <= 752)
      {
        Help$ = "Text list region";
      }
    }  
  }

  // The mode button text matches the button label: the next screen.
  if (mX >= 1428)
  {
    if (mX <= 1534)
    {
      if (mY >= 20 && mY <= 62)
      {
        if (Mode == 0)
        {
          if (ListPnt < 0)
          {
            Help$ = "Switch to Oscilloscope mode";
          } else {
            Help$ = "Switch to Text List mode";
          }
        } else {
            Help$ = "Switch to Oscilloscope mode";
        }    
      }  
    }  
  }  

  if (mX >= 20 && mX <= 92)
  {
    if (mY >= 846 && mY <=918)
    {
      Help$ = "Processing App:  https://processing.org/";
    }  
  }  
  
  // Bottom box row: receive field, COM field, Tx field, Link lamp, lock lamp and other boxes;
  // later matches override earlier ones.
  if (mY >= 857 && mY <= 905)
  {
    // ---- Bottom Control Boxes ----
    if (mX >= 402 && mX <= 982)
    {
      Help$ = "Released: " + Released$;
    }  

    if (mX >= 190)
    {
      if (mX <= 328)
      {
        if (comFlag < 1)
        {
          Help$ = "COM port disconnected";
        } else {
          Help$ = "USB COM port";
        }  
      }
    }
    
    if (mX >= 1054)
    {
     if (mX <=1282)
      Help$ = "Tx field  -  click L/R to adjust fps";
    }
    
    if (mX >= 1297 && mX <= 1329)
    {
      Help$ = "Toggle ~";
    }
    
    // ---- Display Lock Lamp Button ----
    if (Mode == 0)             // Display mode
    {
      if (mX >= 1338 && mX <= 1369)
      {
        Help$ = "Toggle display lock";
        if (DispLock)
        {
          Help$ += " - Locked";
        } else {  
          Help$ += " - Unlocked";
        }  
      }
    }

    if (mX >= 1382)
    {
      if (mX <= 1546)
      {
        Help$ = "Author: Sample Maker";
      }  
    }  
  }

  // ---- Check if Display refresh required ----
  if (!Help$.equals(HelpLast$))
  { 
    // A changed text requests a repaint; in display mode Disp is set too, so the command list is
    // replayed with it.
    if(Mode == 0)
    {
      Disp = true;
      drawFlag = 1;
    } else {
      G_Draw = true;
    }  
  }
  // Remembers the text so repaints happen only on changes.
  HelpLast$ = Help$;
}

// ------------------------------------------------------------------
// ---------------------- settings ----------------------------------
// ------------------------------------------------------------------

public void settings()
{
  // Processing needs a size() call in settings() when the size comes from variables.
  size(winW, winH);
}

// ------------------------------------------------------------------
// ---------------------- main --------------------------------------
// ------------------------------------------------------------------

public static void main(String[] passedArgs)
{
  // Starts the sketch by class name; any command-line arguments are added after it.
  String[] appletArgs = { "Proc_MonitorPlus" };
  if (passedArgs != null)
  {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
