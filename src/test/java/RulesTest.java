import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules that need no window: the command parsers, brightness and the scope's range, on a sketch
 * that is not started.
 */
class RulesTest
{
  final Proc_MonitorPlus s = new Proc_MonitorPlus();

  @Test
  void parsersSetOkOnlyWhenEveryPartIsThere()
  {
    s.Extract1Int("7)");
    assertEquals(7, s.Var0);

    s.Extract3Int("1,2,3)");
    assertTrue(s.OK);
    assertEquals(List.of(1, 2, 3), List.of(s.Var0, s.Var1, s.Var2));
    s.Extract3Int("1,2)");
    assertFalse(s.OK);

    s.Extract4Int("4,5,6,7)");
    assertTrue(s.OK);
    assertEquals(List.of(4, 5, 6, 7), List.of(s.Var0, s.Var1, s.Var2, s.Var3));
    s.Extract4Int("4,5,6)");
    assertFalse(s.OK);

    s.Extract2IntS("8,9,Hi, there)");
    assertTrue(s.OK);
    assertEquals(List.of(8, 9, "Hi, there"), List.of(s.Var0, s.Var1, s.Txt$));
    s.Extract2IntS("8)");
    assertFalse(s.OK);
  }

  @Test
  void brightnessMapsOntoItsFloor()
  {
    s.setBrightness(128);
    assertEquals(List.of(143, 52, 34), List.of(s.Bright, s.Bright_3, s.Bright_6));
  }

  @Test
  void flatTraceGetsASpan()
  {
    s.NumTraces = 1;
    s.GraphMinMax();
    assertEquals(List.of(-0.1f, 0.1f), List.of(s.GMin, s.GMax));
    Arrays.fill(s.GraphVal0, 5.0f);
    s.GraphMinMax();
    assertEquals(List.of(5.0f, 5.1f), List.of(s.GMin, s.GMax));
  }

  @Test
  void rangeStepsOneTwoFiveAfterLeavingAuto()
  {
    s.GMax = 3.0f;
    s.GMin = -3.0f;
    s.GraphPlus();
    assertFalse(s.G_Auto);
    assertEquals(6.0f, s.G_Scale);
    s.GraphPlus();
    assertEquals(10.0f, s.G_Scale);
    s.GraphPlus();
    assertEquals(20.0f, s.G_Scale);
    s.GraphMinus();
    s.GraphMinus();
    assertEquals(List.of(5.0f, -5.0f), List.of(s.GMax, s.GMin));
  }
}
