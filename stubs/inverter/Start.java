package inverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixridex.normevex2.HomeActivity;
import com.ixridex.normevex2.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Starts the app as the phone would, with Robolectric as its host: Bluetooth on and the stand-in
 * inverter paired, HomeActivity through its splash, then the screen that it opens. It prints what
 * the screen in front shows: its title, its prompt and its list rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice inverter = adapter.getRemoteDevice("00:0E:0B:00:20:00");
		shadowOf(inverter).setName("NormeVex 2000W");
		shadowOf(inverter).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(inverter));

		Activity screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records startActivity; the screen the app asked for is opened here.
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null)
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + text(screen.findViewById(R.id.titleView)));
		System.out.println("Prompt: " + text(screen.findViewById(R.id.promptView)));
		ListView list = screen.findViewById(R.id.listView);
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + text(row.findViewById(R.id.ItemTitle)) + " | " + text(row.findViewById(R.id.ItemText)));
		}
	}

	private static String text(View view) {
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}
}
