package cn.ralrotra.client664809.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: getParent() answers the parent the framework set (an ActivityGroup's child has one),
 * as on a device.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
