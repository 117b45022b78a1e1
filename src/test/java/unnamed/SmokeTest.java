package unnamed;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void runs() { assertNotNull(org.robolectric.RuntimeEnvironment.getApplication()); }
}
