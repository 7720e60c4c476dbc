// Stand-in for the TuSDK photo editor (org.lasque.tusdk), NOT the real SDK: the proprietary
// SDK is served by no registry, so only the members the app calls exist here, with plain behaviour.
package org.lasque.tusdk.core;

import android.content.Context;
import android.widget.Toast;

import org.lasque.tusdk.core.seles.tusdk.FilterManager;

public class TuSdk {

	private static final MessageHub HUB = new MessageHub();

	public static MessageHub messageHub() {
		return HUB;
	}

	/** No filters to load: reports the manager as ready at once. */
	public static void checkFilterManager(FilterManager.FilterManagerDelegate delegate) {
		if (delegate != null) delegate.onFilterManagerInited(new FilterManager());
	}

	/** Status messages are shown as Toasts. */
	public static class MessageHub {
		public void setStatus(Context context, int resId) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}

		public void showSuccess(Context context, int resId) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}
}
