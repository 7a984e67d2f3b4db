// Stand-in for the AIR app's entry activity, which the AIR packager generates in the app's package
// and in which the runtime runs the app; GcmIntentService opens it from a notification.
package air.com.belvatec.movies;

import android.app.Activity;

public class AppEntry extends Activity {
}
