package com.Priroro.NabilAlAwadi;

public class AudioService extends android.app.Service { public enum PlaybackState { Stopped, Preparing, Playing, Paused } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
