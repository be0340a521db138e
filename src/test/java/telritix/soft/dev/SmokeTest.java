package telritix.soft.dev;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void loginOpensHome() throws Exception {
        Host.install();
        Host.serve(2, false);
        MainActivity main = Host.open(Host.login("1234"));
        System.out.println(((TextView) main.findViewById(R.id.vpnstatus)).getText());
        System.out.println(((TextView) main.findViewById(R.id.pin)).getText());
    }
}
