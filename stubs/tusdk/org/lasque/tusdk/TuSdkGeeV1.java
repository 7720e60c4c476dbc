// Stand-in for the TuSDK photo editor (org.lasque.tusdk), NOT the real SDK: the proprietary
// SDK is served by no registry, so only the members the app calls exist here, with plain behaviour.
package org.lasque.tusdk;

import android.app.Activity;

import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent.TuSdkComponentDelegate;

public class TuSdkGeeV1 {

	public static TuEditComponent editCommponent(Activity activity, TuSdkComponentDelegate delegate) {
		return new TuEditComponent(activity, delegate);
	}

	public static TuEditComponent editCommponent(TuFragment fragment, TuSdkComponentDelegate delegate) {
		return new TuEditComponent(fragment == null ? null : fragment.getActivity(), delegate);
	}
}
