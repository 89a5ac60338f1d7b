package ir.norlalio.truck;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that start the app on the phone before each test and stop it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {

    protected Phone phone;

    @Before
    public void startPhone() throws Exception {
        phone = new Phone();
    }

    @After
    public void stopPhone() {
        phone.stop();
    }
}
