import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void startsOnTheMainMenu() throws Exception {
        assertEquals(1, Game.state());
    }
}
