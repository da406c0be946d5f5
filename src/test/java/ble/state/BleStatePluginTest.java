package ble.state;

import static org.junit.Assert.assertEquals;

import host.FlutterHost;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleStatePluginTest {
    private static final String CHANNEL = "com.sf.plugins/ble_state_plugin";

    @Test
    public void adapterSwitchesArriveAsEventsAndStateFollows() {
        FlutterHost host = new FlutterHost().start();
        host.switchBluetooth(false);
        assertEquals("success \"BleState.off\"", host.call(CHANNEL, "state", null));
        host.switchBluetooth(true);
        assertEquals("success \"BleState.on\"", host.call(CHANNEL, "state", null));
        assertEquals(Arrays.asList(CHANNEL + "_events: \"BleState.off\"", CHANNEL + "_events: \"BleState.on\""),
                host.events);
    }
}
