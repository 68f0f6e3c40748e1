/*
 * Hosts a bundled HTML page in a full-screen XWalkView and bridges it to a Bluetooth robot kit
 * through MessageClient and LogicAPI. Script in the page calls methods on the JsInterface object
 * registered as "AndroidWebView". Those methods build and send Message commands, or read sensor
 * values held by LogicAPI. Results go back to the page by loading
 * "javascript:responseMsgCallback(action, data)" URLs, and view updates from library callbacks are
 * routed through the main-thread handler or runOnUiThread. On connect, the activity sets every
 * sensor upload period to 1, and the lifecycle overrides forward pause, resume, destroy, activity
 * results and new intents to the view.
 */
package co.dornelia.bluetoothtools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import co.dornelia.bluetoothtools.listener.DownLoadListener;
import co.dornelia.bluetoothtools.util.ConstantUtils;
import co.dornelia.bluetoothtools.util.DownLoadUtils;
import co.dornelia.bluetoothtools.util.LogUtils;
import co.dornelia.bluetoothtools.util.ProgressUtils;
import co.dornelia.smartcatkit.action.LogicAPI;
import co.dornelia.smartcatkit.action.UpdateCallback;
import co.dornelia.smartcatkit.client.ClientCallback;
import co.dornelia.smartcatkit.client.MessageClient;
import co.dornelia.smartcatkit.model.CMDParams;
import co.dornelia.smartcatkit.model.Message;
import co.dornelia.smartcatkit.model.MessageCallback;

import com.liulishuo.filedownloader.BaseDownloadTask;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
    private XWalkView mXWalkView;
    private String TAG = "BLE_TEST_MAIN";
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper, and every Runnable posted to it can touch mXWalkView.
     */
    Handler handler = new Handler();
    LogicAPI logicAPI = new LogicAPI();
    /**
     * Collects each device reported during scans; BluetoothDevice equality is by hardware address,
     * so a device reported several times is stored once.
     */
    HashSet<BluetoothDevice> foundDevices = new HashSet<>();
    /**
     * Asset URL for the offline page that carries the responseMsgCallback function all callbacks
     * below invoke.
     */
    private String url = "file:///android_asset/heartIDE/index.html";


    /**
     * Builds the callback URL with data escaped, so quotes, backslashes or newlines in it cannot
     * end the JavaScript string literal early; action is not escaped, so callers pass fixed
     * literals only.
     */
    public String jsCallbackString(String action, String data) {
        return "javascript:responseMsgCallback('" + action + "', '" + escapeJs(data) + "')";
    }

    /**
     * An int prints as digits with an optional minus sign, which cannot break the quoted literal,
     * so no escaping is needed here.
     */
    public String jsCallbackInt(String action, int data) {
        return "javascript:responseMsgCallback('" + action + "', '" + data + "')";
    }

    /**
     * 转义后放入 js 单引号字符串
     */
    private static String escapeJs(String value) {
        // Null becomes the text null inside the quotes, so the page receives the string 'null'
        // rather than a JavaScript null value.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first; done later, the backslashes added before quotes and
        // newlines would be doubled again. Example: O'Neil\ becomes O\'Neil\\.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 全屏模式
         */
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Together with the no-title feature, which must be requested before setContentView adds
        // content, this makes the window full screen.
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window myWindow = this.getWindow();
        myWindow.setFlags(flag, flag);

        /**
         * 添加动画效果
         */
        XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, true);

        // The animatable preference above is set before this call creates the XWalkView from the
        // layout.
        setContentView(R.layout.webview_activity);
        mXWalkView = findViewById(R.id.xwalkview);

        /**
         * 加载离线文件
         */
        mXWalkView.loadUrl(url);

        /**
         * 添加远程调试
         */
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);

        /**
         * 使用 zoom 效果
         */
        mXWalkView.getSettings().setSupportZoom(true);

        /**
         * 添加 js 调用 java 的代码
         */
        XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);
        // Script is enabled both globally through XWalkPreferences and on this view's settings
        // before the bridge object is registered.
        mXWalkView.getSettings().setJavaScriptEnabled(true);
        // Exposes JsInterface to page script as window.AndroidWebView; only its methods marked
        // @JavascriptInterface are callable from the page.
        mXWalkView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");

        /**
         * 设置资源加载监听
         */
        mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView){
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                // Hides the splash image overlaid on the view once the page has finished loading.
                super.onLoadFinished(view, url);
                //回调加载后，设置为不可见
                findViewById(R.id.iv_splash).setVisibility(View.GONE);
            }
        });

        /**得到蓝牙*/
        MessageClient.Instance().createBLEKits(this);
        // Every device found by a scan is stored and sent to the page as "name address&"; the
        // trailing ampersand separates entries, and a device without a name is sent as "null".
        MessageClient.Instance().addSearchDeviceCallback(new ClientCallback.SearchDeviceCallback() {
            @Override
            public void didFindAvailableDevice(BluetoothDevice device) {
                foundDevices.add(device);
                String deviceInfo = device.getName() + " " + device.getAddress() + "&";
                mXWalkView.loadUrl(jsCallbackString("scanDevices", deviceInfo));
            }

            // A scan timeout is ignored, so the page receives no notice that scanning ended.
            @Override
            public void FindDeviceTimeout() {

            }
        });

        /**connect 蓝牙*/
        MessageClient.Instance().addConnectCallback(new ClientCallback.DeviceConnectCallback() {
            @Override
            public void didConnect() {
                // Posted to the main-thread handler so the loadUrl and the sends below run on the
                // UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mXWalkView.loadUrl(jsCallbackString("didConnect", ""));

                        // All five sensor upload periods get the same value, each in its own
                        // Message, so after connecting the sensor getters of JsInterface read
                        // values from LogicAPI.
                        int period = 1;
                        Message RFIDMsg = new Message();
                        RFIDMsg.cmdSetRFIDSNUploadPeriod(new CMDParams.UploadPeriod(period));
                        MessageClient.Instance().sendMessage(RFIDMsg);

                        Message EnergyMsg = new Message();
                        EnergyMsg.cmdSetSystemEnergyUploadPeriod(new CMDParams.UploadPeriod(period));
                        MessageClient.Instance().sendMessage(EnergyMsg);

                        Message UltrasonicMsg = new Message();
                        UltrasonicMsg.cmdSetUltraSonicValueUploadPeriod(new CMDParams.UploadPeriod(period));
                        MessageClient.Instance().sendMessage(UltrasonicMsg);

                        Message InfraredMsg = new Message();
                        InfraredMsg.cmdSetInfraredStatusUploadPeriod(new CMDParams.UploadPeriod(period));
                        MessageClient.Instance().sendMessage(InfraredMsg);

                        Message PhotosensitiveMsg = new Message();
                        PhotosensitiveMsg.cmdSetPhotoSensitiveValueUploadPeriod(new CMDParams.UploadPeriod(period));
                        MessageClient.Instance().sendMessage(PhotosensitiveMsg);
                    }
                });
            }

            @Override
            public void didDisConnect() {
                // The page is told of a lost link with the action name "disconnect", which differs
                // from the "didConnect" style of the connect event.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mXWalkView.loadUrl(jsCallbackString("disconnect", ""));
                    }
                });
            }
        });

    }

    /**
     * 暂停时执行
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the view's timers stops page script timers while the activity is hidden;
        // onResume restarts them.
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
    }

    /**
     * 恢复时执行
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    /**
     * 退出时执行
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mXWalkView != null) {
            // Forwards results to the view as well, including the Bluetooth-enable request with
            // code 1001 started by scanDevices.
            mXWalkView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 收到新的 Intent 时执行
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mXWalkView != null) {
            mXWalkView.onNewIntent(intent);
        }
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Inner class so its methods can reach handler, mXWalkView, logicAPI and TAG of the activity.
     */
    private class JsInterface {
        private Context mContext;
        public List<BluetoothDevice> devices;
        /** Instantiate the interface and set the context */
        public JsInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void getSystemVersion() {
            Message msg = new Message();
            msg.setCallback(new MessageCallback() {
                @Override
                public void onMsgReply(MessageCallback.MsgState state, Message msg) {
                    Log.d(TAG, "get Msg msg callback");
                    if (state != MessageCallback.MsgState.MSG_TIMEOUT) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CMDParams.SystemVersion version = new CMDParams.SystemVersion(msg.getParams());
                                String versionRes = version.getMajorVersion() + "." + version.getMinorVersion() + "." + version.getRevision();
                                mXWalkView.loadUrl(jsCallbackString("getSystemVersion", versionRes));
                            }
                        });
                    } else {
                        Log.i(TAG, "MSG_TIMEOUT");
                    }
                }
            });
            msg.cmdGetSystemVersion();
            MessageClient.Instance().sendMessage(msg);
        }

        @JavascriptInterface
        public void scanDevices() {

            try {
                // Bluetooth unavailability surfaces here as a NullPointerException carrying a
                // fixed message.
                MessageClient.Instance().startFindDevice(5);
            } catch (NullPointerException e) {
                //蓝牙不可用时请求打开蓝牙
                if ("BleAdapter Can't Use".equals(e.getMessage())) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1001);
                }
            }
        }

        @JavascriptInterface
        public void bleConnect(String address) {
            MessageClient.Instance().connectDeviceWithAddress(address);
        }

        @JavascriptInterface
        public void bleDisConnect() {
            MessageClient.Instance().disconnect();
        }

        @JavascriptInterface
        public void setCarMode(String mode) {
            Message msg = new Message();

            switch (mode) {
                case "idle":
                    msg.cmdSetIdle();
                    break;
                case "ultrasonic":
                    msg.cmdSetAvoidObstacle();
                    break;
                case "line":
                    msg.cmdSetFollowLine();
                    msg.setCallback(new MessageCallback() {
                        @Override
                        public void onMsgReply(MessageCallback.MsgState state, Message msg) {
                            if (state == MessageCallback.MsgState.MSG_REPLY) {
                                Log.i(TAG, "set FollowLine success");
                            }
                        }
                    });
                    break;
                case "light":
                    msg.cmdSetFollowLight();
                    break;
                default:
                    break;
            }

            MessageClient.Instance().sendMessage(msg);
        }

        @JavascriptInterface
        public void setLED(int index,int mode,int r,int g,int b,int period) {
            // Each int is cast to byte, keeping only its low 8 bits: 255 is sent as bits 0xFF and
            // 256 as 0. The third LED field is always 2.
            Message msg = new Message();

            msg.cmdSetLED(new CMDParams.LED((byte) index, (byte) mode, (byte) 2, (byte) r, (byte) g, (byte) b, (byte) period));

            MessageClient.Instance().sendMessage(msg);

        }

        @JavascriptInterface
        public void setSmartCatSpeed(int left,int right){
            // Speeds are cast to signed bytes, so values outside -128..127 wrap, for example 200
            // is sent as -56.
            Message msg = new Message();

            msg.cmdSetSpeed(new CMDParams.SmartCatSpeed((byte) left, (byte) right));

            MessageClient.Instance().sendMessage(msg);
        }

        @JavascriptInterface
        public void setMusic(String index) {
            // The index arrives as a String and is parsed, so non-numeric text throws
            // NumberFormatException; setVolume builds the same Music parameter with 2 instead of 0
            // as its first byte.
            Message msg = new Message();

            msg.cmdSetMusic(new CMDParams.Music((byte) 0, (byte) Integer.parseInt(index)));

            MessageClient.Instance().sendMessage(msg);
        }

        @JavascriptInterface
        public void setVolume(String volume) {
            Message msg = new Message();

            msg.cmdSetMusic(new CMDParams.Music((byte) 2, (byte) Integer.parseInt(volume)));

            MessageClient.Instance().sendMessage(msg);
        }

        @JavascriptInterface
        public void getVolume() {
            Message msg = new Message();
            msg.cmdGetMusicVolume();
            msg.setCallback(new MessageCallback() {
                @Override
                public void onMsgReply(MessageCallback.MsgState state, Message msg) {
                    // Any state other than MSG_REPLY ends here without informing the page.
                    if (state != MessageCallback.MsgState.MSG_REPLY) {
                        return;
                    }
                    CMDParams.MusicVolume temp = new CMDParams.MusicVolume(msg.getParams());
                    // Masking with 0xff reads the signed byte as 0..255, so a stored byte of -56
                    // becomes 200.
                    final int volume = temp.getVolume() & 0xff;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mXWalkView.loadUrl("javascript:responseMsgCallback('getVolume', '" + volume + "')");
                        }
                    });
                }
            });

            MessageClient.Instance().sendMessage(msg);
        }

        /**
         * Shows a spinner, downloads an image to PATH_IDE/img/test.jpg, and closes the spinner
         * immediately on failure or 3000 ms after success on a background thread.
         */
        public void test() {
            ProgressUtils.showSpinnerProgress(WebViewActivity.this, ConstantUtils.UPDATING, false);
            String url = "https://static.assets.example/community/banner/discovery/bian-cheng_750-328.jpg";

            String path = ConstantUtils.PATH_IDE + File.separator + "img" + File.separator + "test.jpg";
            DownLoadUtils.download(WebViewActivity.this, url, path, true, new DownLoadListener() {
                @Override
                public void completed(BaseDownloadTask task) {
                    LogUtils.d("下载成功：" );

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ProgressUtils.cancelProgress();
                        }
                    }).start();
                }

                @Override
                public void error(BaseDownloadTask task, Throwable e) {
                    LogUtils.d("下载失败：");
                    ProgressUtils.cancelProgress();
                }
            });
        }

        @JavascriptInterface
        public void downloadFile(String url, final String version) {

            // The version must contain at least three dot-separated integers, or parsing throws;
            // "1.4.12" gives major 1, minor 4 and revision 12, and any fourth part is ignored.
            String[] versionArray = version.split("\\.");
            final byte major = (byte) Integer.parseInt(versionArray[0]);
            final byte minor = (byte) Integer.parseInt(versionArray[1]);
            final byte revision = (byte) Integer.parseInt(versionArray[2]);
            final CMDParams.SystemVersion CMDVersion = new CMDParams.SystemVersion(major,minor,revision);
            // The file name embeds the full version string, so "1.4.12" yields a name ending in
            // smartcat1.4.12.bin, the same path handed to the firmware update below.
            final String path = "./storage/emulated/0/smartcat"+version + ".bin";
            DownLoadUtils.download(mContext, url, path, true, new DownLoadListener() {
                @Override
                public void completed(BaseDownloadTask task) {
                    // The firmware update is started from the UI thread only after the download
                    // completes, so it always reads a finished file.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WebViewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Each update callback is moved to the UI thread. Start shows
                                    // a spinner and sends lock_page, finish closes it and sends
                                    // unlock_page, and progress is only logged.
                                    logicAPI.Instance().updateFirmwareWithFileUrl(path, CMDVersion, new UpdateCallback() {
                                        @Override
                                        public void updateProgress(final float progress) {
                                            WebViewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogUtils.d("updateProgress:" + progress);
                                                }
                                            });
                                        }
                                        @Override
                                        public void updateStart() {
                                            WebViewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogUtils.d("路径:" + path);
                                                    ProgressUtils.showSpinnerProgress(WebViewActivity.this, ConstantUtils.UPDATING, false);
                                                    LogUtils.d("download start:" + CMDVersion.getRevision());
                                                    mXWalkView.loadUrl(jsCallbackString("lock_page", ""));
                                                }
                                            });

                                        }
                                        @Override
                                        public void updateFinish() {
                                            WebViewActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogUtils.d("download finish");
                                                    ProgressUtils.cancelProgress();
                                                    mXWalkView.loadUrl(jsCallbackString("unlock_page", ""));
                                                }
                                            });

                                        }
                                    });
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void error(BaseDownloadTask task, Throwable e) {

                }
            });
        }

        @JavascriptInterface
        public void getRFIDSN() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the RFID serial held by LogicAPI and sends only the byte at index 8,
                    // which needs an array of at least nine bytes; the byte widens to int with
                    // sign, so values above 127 arrive negative.
                    byte[] temp = logicAPI.Instance().getRfidsn().getSn();
                    mXWalkView.loadUrl(jsCallbackInt("getRFIDSN", temp[8]));
                }
            });
        }


        @JavascriptInterface
        public void getSystemEnergy() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String s = "unknown";
                    // While LogicAPI has no energy value the page receives "unknown" instead of a
                    // number.
                    if (logicAPI.Instance().getSystemEnergy() != null)
                        s = String.valueOf(logicAPI.Instance().getSystemEnergy().getEnergy());

                    mXWalkView.loadUrl(jsCallbackString("getSystemEnergy", s));
                }
            });

        }

        @JavascriptInterface
        public void getUltraSonicValue() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the ultrasonic value held by LogicAPI and sends its integer distance.
                    CMDParams.UltraSonic temp = logicAPI.Instance().getSonic();
                    int sonic = temp.getDistanceInt();
                    mXWalkView.loadUrl(jsCallbackInt("getUltraSonicValue", sonic));
                }
            });
        }
        @JavascriptInterface
        public void getInfraredStatus() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CMDParams.InfraredStatus infra = logicAPI.Instance().getInfraredStatus();

                    // Sent as four space-separated booleans, for example "true false false true",
                    // in sensor order 1 to 4.
                    String InfraStatus = String.valueOf(infra.isInfrared1())
                            + " " + String.valueOf(infra.isInfrared2())
                            + " " + String.valueOf(infra.isInfrared3())
                            + " " + String.valueOf(infra.isInfrared4());

                    mXWalkView.loadUrl("javascript:responseMsgCallback('getInfraredStatus', '" + InfraStatus + "')");

                }
            });
        }
        @JavascriptInterface
        public void getPhotoSensitiveValue() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CMDParams.PhotoSensitive temp = logicAPI.Instance().getPhotoSensitive();
                    int leftSen = temp.getLeft();
                    int rightSen = temp.getRight();
                    // Sent as "left right", for example "120 87", for the page to split on the
                    // space.
                    String sensitive = leftSen  + " " + rightSen;
                    mXWalkView.loadUrl("javascript:responseMsgCallback('getPhotoSensitiveValue', '" +  sensitive + "')");
                }
            });
        }

    }
}
