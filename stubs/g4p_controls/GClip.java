// Stand-in for the clipboard class of G4P, the Processing GUI library, which no package registry
// serves. Written from the call Proc_MonitorPlus makes: only copy().
package g4p_controls;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

// ------------------------------------------------------------------
// ---------------------- GClip -------------------------------------
// ---- Puts text on the system clipboard ----
// ------------------------------------------------------------------

public class GClip
{
  public static void copy(String zText)
  {
    StringSelection data = new StringSelection(zText);
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    clipboard.setContents(data, data);
  }
}
