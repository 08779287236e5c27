package com.pelteto.gifmaker.gifcreator.loader;

/**
 * Receiver of MediaLoader's results; the home screen sets none.
 */
public interface LoaderListener {
}
