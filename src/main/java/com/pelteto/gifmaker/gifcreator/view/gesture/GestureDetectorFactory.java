/*
 * Picks a detector by platform API level: single-pointer below Eclair, multi-pointer below Froyo,
 * and pinch-scaling otherwise. The listener is attached before the detector is returned.
 */
package com.pelteto.gifmaker.gifcreator.view.gesture;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {

	public static GestureDetector2 create(Context context,
			GestureListener listener) {
		int currentApiVersion = Build.VERSION.SDK_INT;
		GestureDetector2 detector;

		if (currentApiVersion < Build.VERSION_CODES.ECLAIR) {
			detector = new BaseGestureDetector(context);
		} else if (currentApiVersion < Build.VERSION_CODES.FROYO) {
			detector = new MultiPointerGestureDetector(context);
		} else {
			detector = new ScalingGestureDetector(context);
		}

		detector.setOnGestureListener(listener);

		return detector;
	}
}
