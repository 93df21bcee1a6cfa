import org.junit.After;
import org.junit.Before;

/** Base of the tests that start the suite: each test begins with no record stores and ends the program it started. */
public abstract class PhoneTest {
    protected Phone phone;

    @Before
    public void fresh() {
        Phone.wipe();
    }

    @After
    public void end() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }
}
