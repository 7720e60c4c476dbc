// Stand-in for the TuSDK photo editor (org.lasque.tusdk), NOT the real SDK: the proprietary
// SDK is served by no registry, so only the members the app calls exist here, with plain behaviour.
package org.lasque.tusdk.modules.components;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

public abstract class TuSdkComponent {

	public interface TuSdkComponentDelegate {
		void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
	}
}
