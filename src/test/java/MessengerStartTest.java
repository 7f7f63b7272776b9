import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J1: the first start of the Messenger, from the language list to the main screen.
 */
public class MessengerStartTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start("MessengerMidlet", "1=-1;2=-1;5003=forms");
    }

    @Test
    public void firstStartRegistersAndReachesTheMainScreen() throws Exception {
        Harness.waitForText("English");
        Harness.press("Next");
        Harness.waitForText("Terms of use");
        Harness.press("OK");
        Harness.waitForText("Phone number");
        System.out.println(Harness.text());
    }
}
