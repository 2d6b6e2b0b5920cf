package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J1 start-up, J4 authors, J5 exit (LoginScreen); no server needed. */
public class StartTest {
  private Game g;

  @Before public void boot() throws Exception { g = Game.boot(); }

  @After public void close() { if (g != null) g.close(); }

  @Test public void j1StartUpShowsSplashesThenMainMenu() throws Exception {
    assertEquals(1, g.gameThreads().size());
    assertSame(g.thread(), g.gameThreads().get(0));
    assertEquals("unnamed.GameView", g.canvas().getClass().getName());
    assertSame(g.canvas(), g.shown());
    assertEquals("unnamed.LoginScreen", g.screen().getClass().getName());
    assertEquals(240, Game.field(g.screen(), "width"));
    assertEquals(320, Game.field(g.screen(), "height"));
    // [state, FIRE event, right soft key label]: "Далее" = Next, "Меню" = Menu
    Object[][] splash = {{9, 10, "Далее"}, {10, 14, "Далее"}, {12, 6, ""}, {1, 4, "Меню"}};
    for (final Object[] s : splash) {
      g.waitFor("splash state " + s[0], 5000, () -> g.state() == (Integer) s[0]);
      assertEquals(s[1], (int) g.modes()[3]);
      assertEquals(s[2], g.softKeys()[2]);
      g.fire();
    }
    g.waitFor("main menu (state 2)", 5000, () -> g.state() == 2);
    // Play, Register, Authors, Exit; the first is selected, the middle soft key reads Select
    assertEquals(Arrays.asList("Играть", "Регистрироваться", "Авторы", "Выход"), g.rows());
    assertEquals(101, Game.field(g.panel(), "selected"));
    assertArrayEquals(new String[] {"", "Выбрать", ""}, g.softKeys());
    assertEquals(1, g.gameThreads().size());
    // the font's highest character (U+FFFD, no letter) is found too: it has its advance
    assertEquals(6, Game.call(Game.call(g.cls("unnamed.BitmapFont"), "load", 0), "measure", "\uFFFD"));
  }

  @Test public void j4AuthorsShowsCreditsAndGoesBack() throws Exception {
    g.toMainMenu();
    g.down();
    g.down();
    assertEquals(103, Game.field(g.panel(), "selected"));
    g.press(Game.FIRE, 11);   // credits (state 11)
    assertEquals(Arrays.asList(g.str(95), g.str(96) + ":", g.str(98), g.str(97) + ":", g.str(99)), g.rows());
    assertEquals("Разработка и", g.rows().get(0));
    assertEquals("Меню", g.softKeys()[2]);
    g.press(Game.SOFT_RIGHT, 2);   // main menu again
    assertEquals("Играть", g.rows().get(0));
  }

  @Test public void j5ExitAsksThenEndsTheMidlet() throws Exception {
    g.toMainMenu();
    for (int i = 0; i < 3; i++) g.down();
    assertEquals(104, Game.field(g.panel(), "selected"));
    g.fire();
    // confirm panel: "Do you really want to exit?", OK / Back
    g.waitFor("exit question", 5000, () -> g.rows().equals(Arrays.asList("Вы действительно хотите выйти?")));
    assertArrayEquals(new String[] {"", "Ок", "Назад"}, g.softKeys());
    assertFalse(g.ended());
    g.fire();
    g.waitFor("MIDlet destroyed", 5000, g::ended);
    assertNull(Game.field(g.midlet, "gameThread"));
    assertTrue(g.ended());
  }
}
