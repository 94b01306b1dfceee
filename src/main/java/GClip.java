import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

// ------------------------------------------------------------------
// ---------------------- GClip -------------------------------------
// ---- Puts scope data on the system clipboard ----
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
