/* Stand-in for the AnyChat SDK (outside code no registry serves): the SDK core. Connect makes a
 * plain TCP connection to the server address; login, room and device state are kept locally and
 * reported through the registered AnyChatBaseEvent on the main thread. No media is carried. */
package com.bairuitech.anychat;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AnyChatCoreSDK {
    private static final String TAG = "AnyChatCoreSDK";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int ERR_NOT_CONNECTED = 100;
    private static final int ERR_NOT_LOGGED_IN = 101;
    private static final int SELF = -1;
    private static final int CAMERA_CLOSED = 1;
    private static final int CAMERA_OPEN = 2;

    private static AnyChatCoreSDK sInstance;
    private static final Map<Integer, Integer> sOptions = new HashMap<Integer, Integer>();

    public static AnyChatCameraHelper mCameraHelper = new AnyChatCameraHelper();
    public AnyChatSensorHelper mSensorHelper = new AnyChatSensorHelper();
    public AnyChatVideoHelper mVideoHelper = new AnyChatVideoHelper();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AnyChatNet");
            t.setDaemon(true);
            return t;
        }
    });

    private volatile AnyChatBaseEvent mBaseEvent;
    // Bumped by Logout so that work queued before it neither changes state nor reports events.
    private int mGeneration = 0;
    private Socket mSocket;
    private int mUserId = 0;
    private final Map<Integer, Integer> mCameraState = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> mSpeakState = new HashMap<Integer, Integer>();
    private String mCurCapture;

    private AnyChatCoreSDK() {
    }

    public static synchronized AnyChatCoreSDK getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnyChatCoreSDK();
        }
        return sInstance;
    }

    public void SetBaseEvent(AnyChatBaseEvent e) {
        mBaseEvent = e;
    }

    public void InitSDK(int osver, int flags) {
        // Nothing native to load in the stand-in.
    }

    public static void SetSDKOptionInt(int optname, int value) {
        synchronized (sOptions) {
            sOptions.put(optname, value);
        }
    }

    public static int GetSDKOptionInt(int optname) {
        synchronized (sOptions) {
            Integer v = sOptions.get(optname);
            return v == null ? 0 : v;
        }
    }

    public void Connect(final String ip, final int port) {
        final int gen = closeLink();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                boolean ok;
                try {
                    socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                    ok = true;
                } catch (Exception e) {
                    Log.w(TAG, "connect " + ip + ":" + port + " failed: " + e);
                    ok = false;
                }
                synchronized (AnyChatCoreSDK.this) {
                    if (gen == mGeneration && ok) {
                        mSocket = socket;
                        socket = null;
                    }
                }
                if (socket != null) {
                    closeQuietly(socket);
                }
                final boolean success = ok;
                post(gen, new Runnable() {
                    @Override
                    public void run() {
                        mBaseEvent.OnAnyChatConnectMessage(success);
                    }
                });
            }
        });
    }

    public void Login(final String userName, String password) {
        final int gen = currentGeneration();
        // Queued behind a pending Connect, so it sees the outcome of that connection.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final int userId;
                final int err;
                synchronized (AnyChatCoreSDK.this) {
                    if (gen != mGeneration) {
                        return;
                    }
                    if (mSocket == null) {
                        userId = 0;
                        err = ERR_NOT_CONNECTED;
                    } else {
                        // Unlike the SDK, where the server assigns the user id, the id here is
                        // derived locally from a hash of the user name, masked to be non-negative
                        // and with 0 turned into 1, so the same name gets the same id each time.
                        int id = String.valueOf(userName).hashCode() & 0x7fffffff;
                        userId = id == 0 ? 1 : id;
                        err = 0;
                        mUserId = userId;
                    }
                }
                post(gen, new Runnable() {
                    @Override
                    public void run() {
                        mBaseEvent.OnAnyChatLoginMessage(userId, err);
                    }
                });
            }
        });
    }

    public void EnterRoom(final int roomid, String password) {
        final int gen = currentGeneration();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final int err;
                synchronized (AnyChatCoreSDK.this) {
                    if (gen != mGeneration) {
                        return;
                    }
                    if (mSocket == null) {
                        err = ERR_NOT_CONNECTED;
                    } else if (mUserId == 0) {
                        err = ERR_NOT_LOGGED_IN;
                    } else {
                        err = 0;
                    }
                }
                post(gen, new Runnable() {
                    @Override
                    public void run() {
                        mBaseEvent.OnAnyChatEnterRoomMessage(roomid, err);
                    }
                });
                if (err == 0) {
                    post(gen, new Runnable() {
                        @Override
                        public void run() {
                            // The local user plus the others the server has told of.
                            mBaseEvent.OnAnyChatOnlineUserMessage(1 + GetRoomOnlineUsers(roomid).length, roomid);
                        }
                    });
                }
            }
        });
    }

    /** Users other than the local one in the room; only a server could tell of them. */
    public int[] GetRoomOnlineUsers(int roomid) {
        return new int[0];
    }

    /**
     * This only records the requested state for GetCameraState. Unlike the SDK, no camera is
     * opened and no remote video is requested.
     */
    public int UserCameraControl(int userid, int bopen) {
        synchronized (this) {
            mCameraState.put(userKey(userid), bopen != 0 ? CAMERA_OPEN : CAMERA_CLOSED);
        }
        return 0;
    }

    /**
     * This only records the requested state for GetSpeakState. Unlike the SDK, no microphone is
     * opened and no remote audio is requested.
     */
    public int UserSpeakControl(int userid, int bopen) {
        synchronized (this) {
            mSpeakState.put(userKey(userid), bopen != 0 ? 1 : 0);
        }
        return 0;
    }

    public synchronized int GetCameraState(int userid) {
        Integer v = mCameraState.get(userKey(userid));
        return v == null ? 0 : v;
    }

    public synchronized int GetSpeakState(int userid) {
        Integer v = mSpeakState.get(userKey(userid));
        return v == null ? 0 : v;
    }

    /** Bitrates (9 video, 10 audio) and other stream figures: no media flows through the stand-in. */
    public int QueryUserStateInt(int userid, int infoname) {
        return 0;
    }

    public String[] EnumVideoCapture() {
        int count = Camera.getNumberOfCameras();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Back";
            names.add("Camera " + i + " " + facing);
        }
        return names.toArray(new String[0]);
    }

    /**
     * This only stores the name for GetCurVideoCapture, and a name not in the list is ignored
     * silently. Unlike the SDK, the capture device actually in use does not change.
     */
    public void SelectVideoCapture(String name) {
        for (String s : EnumVideoCapture()) {
            if (s.equals(name)) {
                mCurCapture = name;
                return;
            }
        }
    }

    public String GetCurVideoCapture() {
        String[] list = EnumVideoCapture();
        if (mCurCapture != null) {
            for (String s : list) {
                if (s.equals(mCurCapture)) {
                    return mCurCapture;
                }
            }
        }
        return list.length > 0 ? list[0] : "";
    }

    public void Logout() {
        closeLink();
    }

    public void Release() {
        closeLink();
        mBaseEvent = null;
    }

    /** Starts a new session generation; drops the link, the login and the device states. */
    private int closeLink() {
        Socket old;
        int gen;
        synchronized (this) {
            mGeneration++;
            gen = mGeneration;
            old = mSocket;
            mSocket = null;
            mUserId = 0;
            mCameraState.clear();
            mSpeakState.clear();
        }
        if (old != null) {
            final Socket s = old;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    closeQuietly(s);
                }
            });
        }
        return gen;
    }

    private synchronized int currentGeneration() {
        return mGeneration;
    }

    private int userKey(int userid) {
        return (userid == SELF || (mUserId != 0 && userid == mUserId)) ? SELF : userid;
    }

    private void post(final int gen, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gen == currentGeneration() && mBaseEvent != null) {
                    event.run();
                }
            }
        });
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
    }
}
