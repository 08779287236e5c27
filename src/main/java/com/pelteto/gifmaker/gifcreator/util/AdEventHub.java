package com.pelteto.gifmaker.gifcreator.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide event bus (the name aside, nothing here is about ads). Every event reaches the
 * listeners on the main thread: a call made there is delivered at once, a call from another
 * thread is posted to it. Each notify method with a value sends one event code with its value under one
 * key, as its readers expect.
 */
public class AdEventHub {
    private static AdEventHub instance;
    private final CopyOnWriteArrayList<AdEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface AdEventListener {
        void onEvent(int type, HashMap<Integer, Integer> params);
    }

    public static synchronized AdEventHub getInstance() {
        if (instance == null) {
            instance = new AdEventHub();
        }
        return instance;
    }

    public void addListener(AdEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AdEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * An event without a value: the listeners get a null map.
     */
    public void notifyStateChanged(int type) {
        post(type, null);
    }

    // 4102: play position dragged by the user (8196 = frame index)
    public void notifyPlayPositionDragged(int value) {
        post(4102, 8196, value);
    }

    // 4103: speed slider position (8196 = progress 0..950)
    public void notifySpeedProgress(int value) {
        post(4103, 8196, value);
    }

    // 4101: frame shown by the player (8194 = frame index)
    public void notifyShownFrame(int value) {
        post(4101, 8194, value);
    }

    // 4114: a label or sticker range thumb moved (8194 = frame index)
    public void notifyRangeThumbMoved(int value) {
        post(4114, 8194, value);
    }

    // 4097: frames added or removed (8193 = last frame index)
    public void notifyLastFrameIndex(int value) {
        post(4097, 8193, value);
    }

    // 4099: speed chosen by the user (8195 = delay in ms)
    public void notifySpeedChosen(int value) {
        post(4099, 8195, value);
    }

    // 4118: border frame chosen (8194 = border index)
    public void notifyBorderChosen(int value) {
        post(4118, 8194, value);
    }

    // 4119: colour effect chosen (8194 = effect id)
    public void notifyEffectChosen(int value) {
        post(4119, 8194, value);
    }

    // 4120: viewer controls shown or hidden (8192 = View visibility)
    public void notifyControlsVisibility(int value) {
        post(4120, 8192, value);
    }

    // 4128: loop mode of the player (8192 = 1 forward, 2 ping-pong)
    public void notifyLoopMode(int mode) {
        post(4128, 8192, mode);
    }

    private void post(int type, int key, int value) {
        HashMap<Integer, Integer> params = new HashMap<>();
        params.put(key, value);
        post(type, params);
    }

    private void post(final int type, final HashMap<Integer, Integer> params) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(type, params);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(type, params);
                }
            });
        }
    }

    private void dispatch(int type, HashMap<Integer, Integer> params) {
        for (AdEventListener listener : listeners) {
            listener.onEvent(type, params);
        }
    }
}
