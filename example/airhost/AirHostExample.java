package airhost;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: runs the calls of the input file (-Dinput) through AirHost and prints each call, its
 * return value and each event. -Dbackend=AMAZONAPPSTORE picks the Amazon backend. Lines, fields
 * split by tabs:
 *   FunctionName  arg ...                   a call; an argument null is a null FREObject
 *   store  sku  price text  description     a product for the Play Store's and Amazon's catalogues
 *   start  uri                              the entry activity's intent data (before the first call)
 *   broadcast  action  key=value ...        a broadcast to the app, e.g. a GCM message
 *   click  positive|neutral|negative|cancel a click on the dialog shown last
 *   leave                                   the user leaves the app (it goes to the background)
 */
@RunWith(HttpClientRunner.class)
public class AirHostExample {
	@Test
	public void run() throws Exception {
		AirHost host = null;
		String start = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t", -1);
			if (f[0].equals("store")) {
				InAppBillingService.addProduct(f[1], f[2], f[3]);
				PurchasingManager.addToCatalogue(f[1], f[2], f[3]);
				continue;
			} else if (f[0].equals("start")) {
				start = f[1];
				continue;
			}
			if (host == null)
				host = new AirHost(System.getProperty("backend"), start == null ? null : Uri.parse(start), System.out);
			if (f[0].equals("broadcast")) {
				Intent intent = new Intent(f[1]);
				for (int i = 2; i < f.length; i++)
					intent.putExtra(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
				host.broadcast(intent);
			} else if (f[0].equals("leave")) {
				host.leaveApp();
			} else if (f[0].equals("click")) {
				host.click(f[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : f[1].equals("neutral") ? AlertDialog.BUTTON_NEUTRAL
						: f[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : 0);
			} else {
				String[] args = new String[f.length - 1];
				for (int i = 1; i < f.length; i++)
					args[i - 1] = f[i].equals("null") ? null : f[i];
				try {
					host.call(f[0], args);
				} catch (RuntimeException e) {
					// the runtime hands a function's exception to ActionScript as an error
					System.out.println("throws\t" + f[0] + "\t" + e);
				}
			}
		}
		if (host != null)
			host.context.dispose();
	}
}
