// Stand-in for the TuSDK photo editor (org.lasque.tusdk), NOT the real SDK: the proprietary
// SDK is served by no registry, so only the members the app calls exist here, with plain behaviour.
package org.lasque.tusdk.core.seles.tusdk;

public class FilterManager {

	public interface FilterManagerDelegate {
		void onFilterManagerInited(FilterManager manager);
	}
}
