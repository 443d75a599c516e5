/*
 * Wraps one native printer handle. The public constructor creates it with nativeEpos2CreateHandle,
 * and most public methods then check the handle, call one native function, turn a non-zero result
 * into Epos2Exception and log the call and its return. Counter and printer-setting requests run on
 * InnerThread workers that report to the listener passed in. The private on... handlers, which are
 * not called from Java code in this class, hand their results to listeners stored by the setters.
 * Firmware update runs in this order: prepareDownload reads the printer mode, then
 * UpdateFirmwareMain downloads and extracts the image into firmwareImage and
 * currentImagesFirmwareInfo, then writeFirmware dispatches on the image type. verifyUpdate later
 * checks the printer against that cached image, and the secure variants first run
 * switchToSecureConnection on a worker thread.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.Epos2ExceptionLocal;
import com.epson.epos2.printer.tmutility.data.JSONData;
import com.epson.epos2.storage.ConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** 
 * 通信やステータス取得、印刷命令、各種設定など、 プリンター代表の機能を実行します。 
 */
public class Printer extends CommonPrinter{

    /**
     * removalWaitingのEVENT_REMOVAL_WAIT_NONE
     */
    public static final int EVENT_REMOVAL_WAIT_NONE = 17;
    /**
     * removalWaitingのEVENT_REMOVAL_WAIT_PAPER
     */
    public static final int EVENT_REMOVAL_WAIT_PAPER = 16;
    /**
     * autoRecoverErrorのEVENT_UNRECOVERABLE_ERROR
     */
    public static final int EVENT_UNRECOVERABLE_ERROR = 22;
    /**
     * autoRecoverErrorのEVENT_AUTO_RECOVER_OK
     */
    public static final int EVENT_AUTO_RECOVER_OK = 21;
    /**
     * autoRecoverErrorのEVENT_AUTO_RECOVER_ERROR
     */
    public static final int EVENT_AUTO_RECOVER_ERROR = 20;
    /**
     * paperTakenSensorのEVENT_REMOVAL_DETECT_PAPER
     */
    public static final int EVENT_REMOVAL_DETECT_PAPER = 23;
    /**
     * paperTakenSensorのEVENT_REMOVAL_DETECT_PAPER_NONE
     */
    public static final int EVENT_REMOVAL_DETECT_PAPER_NONE = 24;
    /**
     * paperTakenSensorのEVENT_REMOVAL_DETECT_UNKNOWN
     */
    public static final int EVENT_REMOVAL_DETECT_UNKNOWN = 25;
    /**
     * batteryLevelのEVENT_BATTERY_ENOUGH
     */
    public static final int EVENT_BATTERY_ENOUGH = 10;
    /**
     * batteryLevelのEVENT_BATTERY_EMPTY
     */
    public static final int EVENT_BATTERY_EMPTY = 11;
    /**
     * Holds value 27, which the series constants below leave free. Those constants run 0 to 20 and
     * then scattered values up to 37, with 21, 27 and 29 absent, so this value collides with none
     * of them.
     */
    public static final int EU_M30 = 27;
    /**
     * 紙がある
     */
    public static final int REMOVAL_DETECT_PAPER = 0;
    /**
     * 紙がない
     */
    public static final int REMOVAL_DETECT_PAPER_NONE = 1;
    /**
     * 不明
     */
    public static final int REMOVAL_DETECT_UNKNOWN = 2;
    /**
     * 印字密度：100%に設定
     */
    public static final int SETTING_PRINTDENSITY_100 = 0;
    /**
     * 印字密度：105%に設定
     */
    public static final int SETTING_PRINTDENSITY_105 = 1;
    /**
     * 印字密度：110%に設定
     */
    public static final int SETTING_PRINTDENSITY_110 = 2;
    /**
     * 印字密度：115%に設定
     */
    public static final int SETTING_PRINTDENSITY_115 = 3;
    /**
     * 印字密度：120%に設定
     */
    public static final int SETTING_PRINTDENSITY_120 = 4;
    /**
     * 印字密度：125%に設定
     */
    public static final int SETTING_PRINTDENSITY_125 = 5;
    /**
     * 印字密度：130%に設定
     */
    public static final int SETTING_PRINTDENSITY_130 = 6;
    /**
     * 印字密度：95%に設定
     */
    public static final int SETTING_PRINTDENSITY_95 = 65535;
    /**
     * 印字密度：90%に設定
     */
    public static final int SETTING_PRINTDENSITY_90 = 65534;
    /**
     * 印字密度：85%に設定
     */
    public static final int SETTING_PRINTDENSITY_85 = 65533;
    /**
     * 印字密度：80%に設定
     */
    public static final int SETTING_PRINTDENSITY_80 = 65532;
    /**
     * 印字密度：75%に設定
     */
    public static final int SETTING_PRINTDENSITY_75 = 65531;
    /**
     * 印字密度：70%に設定
     */
    public static final int SETTING_PRINTDENSITY_70 = 65530;
    /**
     * Density values above 100% count up from 0 in 5% steps: 105% is 1 and 130% is 6. Values below
     * 100% count down from 65535, which is -1 as a 16-bit value, so 90% is 65534 (-2) and 70% is
     * 65530 (-6). The value 100 here lies outside both runs and cannot be confused with either.
     */
    public static final int SETTING_PRINTDENSITY_DIP = 100;

    /**
     * 用紙サイズ：80mmに設定
     */
    public static final int SETTING_PAPERWIDTH_80_0 = 6;
    /**
     * 用紙サイズ：76mmに設定
     */
    public static final int SETTING_PAPERWIDTH_76_0 = 5;
    /**
     * 用紙サイズ：70mmに設定
     */
    public static final int SETTING_PAPERWIDTH_70_0 = 4;
    /**
     * 用紙サイズ：60mmに設定
     */
    public static final int SETTING_PAPERWIDTH_60_0 = 3;
    /**
     * 用紙サイズ：58mmに設定
     */
    public static final int SETTING_PAPERWIDTH_58_0 = 2;

    /**
     * 用紙サイズ(設定)
     */
    public static final int SETTING_PAPERWIDTH = 0;
    /**
     * 印字密度(設定)
     */
    public static final int SETTING_PRINTDENSITY = 1;
    /**
     * 印字速度(設定) 
     */
    public static final int SETTING_PRINTSPEED = 2;
    /**
     * その他(設定) 
     */
    public static final int SETTING_OTHER = 3;

    /**
     * 印字速度：速度1に設定。
     */
    public static final int SETTING_PRINTSPEED_1 = 1;
    /**
     * 印字速度：速度2に設定。
     */
    public static final int SETTING_PRINTSPEED_2 = 2;
    /**
     * 印字速度：速度3に設定。
     */
    public static final int SETTING_PRINTSPEED_3 = 3;
    /**
     * 印字速度：速度4に設定。
     */
    public static final int SETTING_PRINTSPEED_4 = 4;
    /**
     * 印字速度：速度5に設定。
     */
    public static final int SETTING_PRINTSPEED_5 = 5;
    /**
     * 印字速度：速度6に設定。
     */
    public static final int SETTING_PRINTSPEED_6 = 6;
    /**
     * 印字速度：速度7に設定。
     */
    public static final int SETTING_PRINTSPEED_7 = 7;
    /**
     * 印字速度：速度8に設定。
     */
    public static final int SETTING_PRINTSPEED_8 = 8;
    /**
     * 印字速度：速度9に設定。
     */
    public static final int SETTING_PRINTSPEED_9 = 9;
    /**
     * 印字速度：速度10に設定。
     */
    public static final int SETTING_PRINTSPEED_10 = 10;
    /**
     * 印字速度：速度11に設定。
     */
    public static final int SETTING_PRINTSPEED_11 = 11;
    /**
     * 印字速度：速度12に設定。
     */
    public static final int SETTING_PRINTSPEED_12 = 12;
    /**
     * 印字速度：速度13に設定。
     */
    public static final int SETTING_PRINTSPEED_13 = 13;
    /**
     * 印字速度：速度14に設定。
     */
    public static final int SETTING_PRINTSPEED_14 = 14;
    /**
     * 印字速度：速度15に設定。
     */
    public static final int SETTING_PRINTSPEED_15 = 15;
    /**
     * 印字速度：速度16に設定。
     */
    public static final int SETTING_PRINTSPEED_16 = 16;
    /**
     * 印字速度：速度17に設定。
     */
    public static final int SETTING_PRINTSPEED_17 = 17;
    /**
     * 設定対象外
     */
    public static final int SETTING_PAPERWIDTH_NOT_SETTING_TARGET = 100000;
    /**
     * 設定対象外
     */
    public static final int SETTING_PRINTDENSITY_NOT_SETTING_TARGET = 100000;
    /**
     * 設定対象外
     */
    public static final int SETTING_PRINTSPEED_NOT_SETTING_TARGET = 100000;
    /**
     * ファームウェアモード ノーマル
     */
    public static final int FIRMWARE_MODE_NORMAL = 1;
    /**
     * ファームウェアモード メモリー書き替えモード
     */
    public static final int FIRMWARE_MODE_MEMORY_REWRITE = 2;
    /**
     * Battery levels are plain consecutive integers, so each constant's value equals the digit in
     * its name. Level 0 is 0 and level 6 is 6, and no value is skipped.
     */
    public static final int BATTERY_LEVEL_0 = 0; 
    public static final int BATTERY_LEVEL_1 = 1;
    public static final int BATTERY_LEVEL_2 = 2;
    public static final int BATTERY_LEVEL_3 = 3;
    public static final int BATTERY_LEVEL_4 = 4;
    public static final int BATTERY_LEVEL_5 = 5;
    public static final int BATTERY_LEVEL_6 = 6;
    /**
     * WIFI接続なし
     */
    public static final int WIFI_SIGNAL_NO = 0;
    /**
     * WIFI接続あり(Fail)
     */
    public static final int WIFI_SIGNAL_FAIL = 1;
    /**
     * WIFI接続あり(Good)
     */
    public static final int WIFI_SIGNAL_GOOD = 2;
    /**
     * WIFI接続あり(Excellent)
     */
    public static final int WIFI_SIGNAL_EXCELLENT = 3;

    /**
     * 高電圧エラー
     */
    public static final int HIGH_VOLTAGE_ERR = 0;
    /**
     * 低電圧エラー
     */
    public static final int LOW_VOLTAGE_ERR = 1;

    /**
     * Series values go to the constructor, which passes them to nativeEpos2CreateHandle and keeps
     * them in mPrinterSeries. switchToSecureConnection reuses that stored value when it builds a
     * new handle. The list is not in numeric order: TS_100 is 23 while TM_M30II is 22, and
     * TM_P80II is 31 while TM_P20II is 30.
     */
    public static final int TM_M10 = 0;
    public static final int TM_M30 = 1;
    public static final int TM_P20 = 2;
    public static final int TM_P60 = 3;
    public static final int TM_P60II = 4;
    public static final int TM_P80 = 5;
    public static final int TM_T20 = 6;
    public static final int TM_T60 = 7;
    public static final int TM_T70 = 8;
    public static final int TM_T81 = 9;
    public static final int TM_T82 = 10;
    public static final int TM_T83 = 11;
    public static final int TM_T88 = 12;
    public static final int TM_T90 = 13;
    public static final int TM_T90KP = 14;
    public static final int TM_U220 = 15;
    public static final int TM_U330 = 16;
    public static final int TM_L90 = 17;
    public static final int TM_H6000 = 18;
    public static final int TM_T83III = 19;
    public static final int TM_T100 = 20;
    public static final int TS_100 = 23;
    public static final int TM_M30II = 22;
    public static final int TM_L90LFC = 26;
    public static final int TM_P80II = 31;
    public static final int TM_P20II = 30;
    public static final int TM_M50 = 24;
    public static final int TM_L100 = 28;
    public static final int TM_T88VII = 25;
    public static final int TM_M30III = 32;
    public static final int TM_M50II = 33;
    public static final int TM_M55 = 34;
    public static final int TM_U220II = 35;
    public static final int SB_H50 = 36;
    public static final int SB_M30 = 37;

    /**
     * These are values for the type argument of addLayout. That method passes type to the native
     * layout call unchecked, so any range check on it happens on the native side.
     */
    public static final int LAYOUT_RECEIPT = 0;
    public static final int LAYOUT_LABEL = 1;
    public static final int LAYOUT_LABEL_BM = 2;
    public static final int LAYOUT_RECEIPT_BM = 3;

    /**
     * These are the type values for getMaintenanceCounter and resetMaintenanceCounter. Both
     * methods accept only the first two, and any other integer, this third constant included, ends
     * in ERR_PARAM before a worker thread starts.
     */
    public static final int MAINTENANCE_COUNTER_PAPERFEED = 0;
    public static final int MAINTENANCE_COUNTER_AUTOCUTTER = 1;
    public static final int MAINTENANCE_COUNTER_OTHER = 2;
    
    /**
     * Timeouts are in milliseconds. START_BT_ENCRYPTION_TIMEOUT bounds the
     * nativeEpos2StartBTEncryption call in switchToSecureConnection, which runs only for BT
     * targets whose encryption state reads as off.
     */
    protected static final int START_BT_ENCRYPTION_TIMEOUT = 5000;
    protected static final int ACTIVATE_ADMIN_ACCESS_TIMEOUT = 5000;

    /**
     * Both bounds are inclusive: an ID of exactly 1 or exactly 30 characters passes the length
     * test in checkPrintJobIdFormat.
     */
    private static final int MIN_PRINTJOBID_LENGTH = 1;
    private static final int MAX_PRINTJOBID_LENGTH = 30;

    /**
     * A print job ID must have 1 to 30 characters, each a letter A-Z or a-z, a digit, '-', '.' or
     * '_'. Null, empty, too long or any other character throws ERR_PARAM. For example, "job_01"
     * passes, while "job 01" and a 31-character ID fail.
     */
    private void checkPrintJobIdFormat(String printJobId)
        throws Epos2Exception {
        if (printJobId == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        if ((printJobId.length() < MIN_PRINTJOBID_LENGTH) ||
                (MAX_PRINTJOBID_LENGTH < printJobId.length())) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        // The character class is negated, so the pattern matches as soon as any one character lies
        // outside the allowed set. The '-' placed first in the class is a literal dash, not a
        // range. For example, "a.b-c" passes, and "a/b" throws because '/' is not allowed.
        if (printJobId.matches(".*[^-._0-9A-Za-z].*")) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
    }

    /**
     * Slash-separated paths. They are passed whole to JSONData.getJSONValue2,
     * FirmwareInfo.getJsonValue and EposSdkJson.toggleEncryptionForJsonValue, never split into
     * single keys in this class.
     */
    public static final String JSON_KEY_SETTING_PASSWORD_USERID = 
        "Setting/Password/UserID";
    public static final String JSON_KEY_SETTING_NWDEVINFO_PASSWORDAUTH = 
        "Setting/NwDevInfo/PasswordAuth";
    public static final String JSON_KEY_SETTING_NWDEVINFO_ADMINID = 
        "Setting/NwDevInfo/AdminId";
    public static final String JSON_KEY_FORMATINFO_VOLUME = 
        "FormatInfo/Volume";
    public static final String JSON_KEY_FORMATINFO_ENCRYPTED = 
        "FormatInfo/Encrypted";
    /**
     * Path of the area ID in the printer's own firmware JSON. writeFirmware_EFX reads it as
     * target_areaid and pairs it with the image type to choose between the plain and secure write
     * paths.
     */
    public static final String JSON_KEY_UPDATEINFO_E_2 = 
        "UpdateInfo/E/2";
    /**
     * Single key names, in contrast to the paths above. onPtrGetPrinterInformation chains them one
     * level at a time, for example PrinterSpec, then Product, then SerialNo, and uses the same
     * names to build its output.
     */
    public static final String JSON_KEY_PRINTERSPEC_NAME = 
        "PrinterSpec";
    public static final String JSON_KEY_PRODUCT_NAME = 
        "Product";
    public static final String JSON_KEY_SERIALNO_NAME = 
        "SerialNo";
    public static final String JSON_KEY_MAINTENANCE_NAME = 
        "Maintenance";
    public static final String JSON_KEY_THERMALHEAD_NAME = 
        "ThermalHead";
    public static final String JSON_KEY_N_WARNINGDOT_NAME = 
        "NumberOfWarningDot";
    public static final String JSON_KEY_P_WARNINGDOT_NAME = 
        "PositionOfWarningDot";
    public static final String JSON_KEY_N_BROKENDOT_NAME = 
        "NumberOfBrokenDot";
    public static final String JSON_KEY_P_BROKENDOT_NAME = 
        "PositionOfBrokenDot";
    /**
     * Both onGetPrinterSettingEx and the three-argument setPrinterSettingEx pass this path to
     * toggleEncryptionForJsonValue with true, so the value under it is processed on the way in and
     * on the way out.
     */
    public static final String JSON_KEY_SETTING_WIFICFG_WPAPSK_KEY = 
        "Setting/WifiCfg/WpaPsk/Key";

    /**
     * ステータス通知のリスナ
     */
    private ReceiveListener mReceiveListener;
    /**
     * イベント通知のリスナ
     */
    private StatusChangeListener mStatusChangeListener;
    /**
     * 接続通知のリスナ
     */
    private ConnectionListener mConnectionListener;
    /**
     * Set only by getPrinterInformation, through the private setter, just before the native
     * request. onPtrGetPrinterInformation reads it and returns without a callback while it is
     * null.
     */
    private PrinterInformationListener mPrinterInformationListener;
    /**
     * Read only by onVerifyPassword. While it is null that handler skips every check and makes no
     * callback, even for a success code.
     */
    private VerifyPasswordListener mVerifyPasswordListener = null;

    /**
     * The settings-ex listeners are read by onGetPrinterSettingEx and onSetPrinterSettingEx. As
     * with the other listeners, they can be stored only while a native handle exists.
     */
    private GetPrinterSettingExListener mGetPrinterSettingExListener;
    private SetPrinterSettingExListener mSetPrinterSettingExListener;

    /**
     * These two fields form the image cache and are always assigned together in
     * UpdateFirmwareMain.OnSuccess. downloadMain reads them to skip a repeat download,
     * writeFirmware and its helpers read firmwareImage, and both verifyUpdate forms refuse to
     * start while either is null.
     */
    protected FirmwareInfo currentImagesFirmwareInfo;
    protected byte[] firmwareImage;

    /**
     * PrinterSeriesと言語を指定して、オブジェクトの新しいインスタンスを初期化します。
     * 
     * @param series プリンターシリーズ(Printer.TM_XXX など)
     * @param lang 言語
     * @param context プログラムの実行に必要なコンテキスト
     *
     * @throws Epos2Exception
     *            インスタンスの生成に失敗しました。
     */  
    public Printer(int series, int lang, Context context)
            throws Epos2Exception {
        this();
        initializeOuputLogFunctions(context);
        // The storage path is set from the context before any native call, including the one that
        // creates the handle below.
        ConnectionInfo.setStoragePath(context);
        outputLogCallFunction("Printer", series, lang, context);
        // ネイティブ環境の初期化
        try {
            // The native initializer is reached by reflection on its class name. Any failure,
            // whether the class or method is missing or the call itself throws, is only logged and
            // printed. Construction then carries on, so handle creation below is still attempted.
            Class clazz = Class.forName("com.epson.epos2.NativeInitializer");
            Method method = clazz.getDeclaredMethod("initializeNativeEnv",
                                                    Context.class);
            method.setAccessible(true);
            method.invoke(clazz, context); 
        } catch (Exception e) {
            outputException("Printer", e);
            e.printStackTrace();
        }
        // Context, series and language are kept in fields. connect passes mContext to the native
        // connect, and switchToSecureConnection rebuilds the handle from mPrinterSeries and mLang.
        mContext = context;
        mPrinterSeries = series;
        mLang = lang;
        // Of the steps in this constructor, only handle creation can end construction with an
        // Epos2Exception. That exception carries the native result code.
        initializePrinterInstance(series, lang);
        outputLogReturnFunction("Printer", 0, series, lang, context);
    }

    /**
     * Creates no native handle, so mPrinterHandle keeps its default value. The public constructor
     * calls this first and then creates the handle through initializePrinterInstance.
     */
    protected Printer() { }
    
    /**
     * The native side writes the new handle into element 0 of a one-element array. A non-zero
     * result throws before mPrinterHandle is touched, so the field keeps its previous value.
     * switchToSecureConnection also calls this after it has destroyed and zeroed the old handle.
     */
    protected void initializePrinterInstance(int printerseries, int lang)
            throws Epos2Exception {
        long[] handle = new long[1];
        int result = nativeEpos2CreateHandle(printerseries, lang, handle);
        if (result != 0) {
            outputLogInfo();
            throw new Epos2Exception(result);
        }
        mPrinterHandle = handle[0];
        // Clears the local array copy once the value is in mPrinterHandle, leaving that field as
        // the only place the handle is kept.
        handle[0] = 0;
    }

    /**
     * オブジェクトのインスタンスを破棄します。
     */  
    @Override
    protected void finalize() throws Throwable {
        // Listeners are cleared before the native teardown. The on... handlers each test their
        // listener for null, so if one runs during teardown it skips the user callback.
        outputLogCallFunction("finalize");
        mStatusChangeListener = null;
        mReceiveListener = null;
        mConnectionListener = null;
        mPrinterInformationListener = null;
        mConnectedTarget = null;
        try {
            // Teardown order is disconnect, clear the command buffer, destroy, then set the field
            // to 0. Return codes are ignored. Zeroing the field makes a second pass skip the
            // native calls and makes the listener setters refuse to store anything.
            if (mPrinterHandle != 0) {
                nativeEpos2Disconnect(mPrinterHandle);
                nativeEpos2ClearCommandBuffer(mPrinterHandle);
                nativeEpos2DestroyHandle(mPrinterHandle);
                mPrinterHandle = 0;
            }
        } finally {
            // The finally block makes the superclass finalizer run even if one of the native calls
            // throws.
            super.finalize();
        }
        outputLogReturnFunction("finalize", 0);
    }

    /**
     * プリンターへ送信するコマンドのバッファリングを設定します。
     * 
     * @param method 設定値
     * @throws Epos2Exception 
     *            設定に失敗しました。
     */  
    public void setBufferingEnabled(int method) throws Epos2Exception {
        outputLogCallFunction("setBufferingEnabled", method);
        // This is the pattern shared by the wrappers that follow. checkHandle runs first, the
        // native result is tested, and a non-zero value becomes Epos2Exception. The catch logs the
        // exception and the error status before rethrowing, so each failure is logged once with
        // the original arguments.
        try {
            checkHandle();
            int result =
                    nativeEpos2SetBufferingEnabled(mPrinterHandle, method);
            if (result != 0) {
                throw new Epos2Exception(result);
            }

        } catch (Epos2Exception e) {
            outputException("setBufferingEnabled", e);
            outputLogReturnFunction("setBufferingEnabled",
                                    e.getErrorStatus(),
                                    method);
            throw e;
        }
        outputLogReturnFunction("setBufferingEnabled",
                0,
                method);
    }

    /**
     * 指定されたプリンターに接続します。
     * 
     * @param target 接続先のプリンター
     * @param timeout タイムアウト時間[msec]
     * 
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     *            接続に失敗しました。<br/> 
     */    
    public void connect(String target, int timeout)
            throws Epos2Exception {
        outputLogCallFunction("connect", target, timeout);

        // A null target fails with ERR_PARAM before the handle is checked.
        if (target == null) {
            Epos2Exception exception =
                new Epos2Exception(Epos2Exception.ERR_PARAM);
            outputException("connect", exception);
            outputLogReturnFunction("connect", exception.getErrorStatus(),
                                    target, timeout);
            throw exception;
        }

        try {
            // The handle is checked only after the null-target test above, so a null target with
            // no handle is reported as ERR_PARAM.
            checkHandle();
            int result = nativeEpos2Connect(mPrinterHandle,
                                            target, timeout, mContext);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
            // Target and timeout are stored only after a successful connect.
            // switchToSecureConnection reconnects with exactly these values, and the secure update
            // and verify methods refuse to run while mConnectedTarget is null.
            mConnectedTarget = target;
            mConnectTimeout = timeout;

            // The value in mInterval is applied through nativeEpos2SetInterval after every
            // successful connect. Its result code is not checked, so a failure here does not fail
            // connect.
            nativeEpos2SetInterval(mPrinterHandle, mInterval);
        } catch (Epos2Exception e) {
            outputException("connect", e);
            outputLogReturnFunction("connect", e.getErrorStatus(),
                                    target, timeout);
            throw e;
        }
        outputLogReturnFunction("connect", 0,
                                target, timeout);
    }

    /**
     * 接続済みのプリンターとの間の接続をクローズします。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     *            切断に失敗しました。<br/>
     */  
    public void disconnect() throws Epos2Exception {
        outputLogCallFunction("disconnect");

        try {
            // A successful disconnect does not clear mConnectedTarget or mConnectTimeout.
            // switchToSecureConnection relies on this when it disconnects and then reconnects to
            // the same target.
            checkHandle();
            int result = nativeEpos2Disconnect(mPrinterHandle);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("disconnect", e);
            outputLogReturnFunction("disconnect", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("disconnect", 0);
    }

    /**
     * プリンターのステータスを取得します。
     *
     * @return PrinterStatusInfoクラスのインスタンス
     */  
    public PrinterStatusInfo getStatus()
    {
        outputLogCallFunction("getStatus");

        PrinterStatusInfo statusInfo;
        // There is no handle check here. A null result is logged as RETURN_NULL and returned as
        // null, so callers must test for null.
        statusInfo = nativeEpos2GetStatus(mPrinterHandle);
        if (statusInfo == null) {
            outputLogReturnFunction("getStatus", RETURN_NULL);
        }
        else {
            outputLogReturnFunction(
                                    "getStatus",
                                    0,
                                    "connection" + "->" 
                                        + statusInfo.getConnection(),
                                    "online" + "->" + statusInfo.getOnline(),
                                    "coverOpen" + "->" 
                                        + statusInfo.getCoverOpen(),
                                    "paper" + "->" + statusInfo.getPaper(),
                                    "paperFeed" + "->" 
                                        + statusInfo.getPaperFeed(),
                                    "panelSwitch" + "->" 
                                        + statusInfo.getPanelSwitch(),
                                    "waitOnline" + "->" + statusInfo.getOnline(),
                                    "drawer" + "->" + statusInfo.getDrawer(),
                                    "errorStatus" + "->" 
                                        + statusInfo.getErrorStatus(),
                                    "autoRecoverError" + "->" 
                                        + statusInfo.getAutoRecoverError(),
                                    "buzzer" + "->" + statusInfo.getBuzzer(),
                                    "adapter" + "->" + statusInfo.getAdapter(),
                                    "batteryLevel" + "->" 
                                        + statusInfo.getBatteryLevel(),
                                    "removalWaiting" + "->" 
                                        + statusInfo.getRemovalWaiting(),
                                    "paperTakenSensor" + "->" 
                                        + statusInfo.getPaperTakenSensor(),
                                    "unrecoverError" + "->" 
                                        + statusInfo.getUnrecoverError());
        }
        return statusInfo;
    }

    /**
     * プリンターに対して命令を送信します。
     * 
     * @param timeout
     *            タイムアウト時間(ミリ秒)を設定します。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     *            データ送信に失敗しました。<br/>
     */  
    public void sendData(int timeout) throws Epos2Exception {
        outputLogCallFunction("sendData", timeout);
        try {
            checkHandle();
            // The empty print job ID and type 0 are fixed arguments, so this method cannot attach
            // a job ID. requestPrintJobStatus is the separate call that takes one.
            int result = nativeEpos2SendData(mPrinterHandle, timeout, "", 0);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("sendData", e);
            outputLogReturnFunction("sendData", e.getErrorStatus(), timeout);
            throw e;
        }
        outputLogReturnFunction("sendData", 0, timeout);
    }

    /**
     * 指定したprintJobIdの印刷ジョブのステータス取得要求をします。
     * 
     * @param printJobId
     *            ステータス問い合わせをする印刷ジョブのIDを設定します。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     *            ステータス問い合わせに失敗しました。<br/>          
     */  
    public void requestPrintJobStatus(String printJobId)
        throws Epos2Exception
    {
        // Logged under the name "getPrintJobStatus" in every log entry of this method, so log
        // searches for it need that name.
        outputLogCallFunction("getPrintJobStatus", printJobId);
        try {
            checkHandle();
            // The ID format is checked after the handle, so a missing handle is reported in
            // preference to a malformed ID. Both failures are thrown through the same catch and
            // logging.
            checkPrintJobIdFormat(printJobId);
            int result = nativeEpos2RequestPrintJobStatus(mPrinterHandle,
                                                          printJobId);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("getPrintJobStatus", e);
            outputLogReturnFunction("getPrintJobStatus", e.getErrorStatus(), printJobId);
            throw e;
        }
        outputLogReturnFunction("getPrintJobStatus", 0, printJobId);
    }

    /**
     * 横線を追加します。
     * 
     * @param x1 始点座標
     * @param x2 終点座標
     * @param style 線種
     *
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     *            線を描くコマンドの生成に失敗しました。<br/>
     */  
    public void addHLine(int x1, int x2, int style)
            throws Epos2Exception {
        outputLogCallFunction("addHLine", x1, x2, style);
        try {
            checkHandle();
            // The coordinates widen to long for the native call. No range is checked in Java, so
            // an invalid coordinate or style shows up only as a non-zero native result, which is
            // then thrown.
            int result = nativeEpos2AddHLine(mPrinterHandle, x1, x2, style);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("addHLine", e);
            outputLogReturnFunction("addHLine", e.getErrorStatus(), x1, x2, style);
            throw e;
        }
        outputLogReturnFunction("addHLine", 0, x1, x2, style);
    }

    /**
     * 縦線を開始するコマンドを生成します。
     * 
     * @param x 水平座標
     * @param style 線種
     * @param lineId 縦線IDの格納先
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     *            縦線を描くコマンドの生成に失敗しました。<br/>
     */  
    public void addVLineBegin(int x, int style, int[] lineId)
            throws Epos2Exception {
        outputLogCallFunction("addVLineBegin", x, style, lineId);
        try {
            checkHandle();
            // lineId is an output array: the native call stores the new vertical line's ID in it.
            // The caller later passes that ID to addVLineEnd to close the same line. No null check
            // on lineId is made in Java.
            int result = nativeEpos2AddVLineBegin(mPrinterHandle,
                                                  x, style, lineId);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("addVLineBegin", e);
            outputLogReturnFunction("addVLineBegin", e.getErrorStatus(),
                                    x, style, lineId);
            throw e;
        }
        outputLogReturnFunction("addVLineBegin", 0,
                                x, style, lineId);
    }

    /**
     * 縦線を終了するコマンドを生成します。
     * 
     * @param id   縦線IDを指定します。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     *            縦線を描くコマンドの生成に失敗しました。<br/>
     */  
    public void addVLineEnd(int id) throws Epos2Exception {
        outputLogCallFunction("addVLineEnd", id);
        try {
            checkHandle();
            int result = nativeEpos2AddVLineEnd(mPrinterHandle, id);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("addVLineEnd", e);
            outputLogReturnFunction("addVLineEnd", e.getErrorStatus(),id);
            throw e;
        }
        outputLogReturnFunction("addVLineEnd", 0, id);
    }

    /**
     * 用紙のレイアウトを設定します。
     * 
     * @param type 用紙の種類
     * @param width 用紙幅
     * @param height 用紙長
     * @param marginTop 上マージン
     * @param marginBottom 下マージン
     * @param offsetCut カット位置のオフセット
     * @param offsetLabel ラベル位置のオフセット
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     *            レイアウトの設定に失敗しました。<br/> 
     */  
    public void addLayout(int type, int width, int height, int marginTop, int marginBottom, int offsetCut, int offsetLabel) throws Epos2Exception {
        outputLogCallFunction("addLayout", type, width, height, marginTop, marginBottom, offsetCut, offsetLabel);
        try {
            checkHandle();
            // All seven values pass to the native call unchecked. type is one of the LAYOUT_
            // constants, and the native result alone decides whether the combination is accepted.
            int result = nativeEpos2AddLayout(mPrinterHandle, type, width, height, marginTop, marginBottom, offsetCut, offsetLabel);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("addLayout", e);
            outputLogReturnFunction("addLayout", e.getErrorStatus(), type, width, height, marginTop, marginBottom, offsetCut, offsetLabel);
            throw e;
        }
        outputLogReturnFunction("addLayout", 0, type, width, height, marginTop, marginBottom, offsetCut, offsetLabel);
    }
    
    /**
     * ブザーによる提示音を停止します。
     * 
     * @param duration 設定値
     * @throws Epos2Exception 
     *             パラメータ、APIの使用順序に誤りがありました。<br/>
     *             ブザーによる提示音の停止に失敗しました。<br/>  
     */  
    public void forceStopSound(int duration) throws Epos2Exception {
        outputLogCallFunction("forceStopSound", duration);
        try {
            checkHandle();
            int result = nativeEpos2ForceStopSound(mPrinterHandle, duration);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("forceStopSound", e);
            outputLogReturnFunction("forceStopSound", e.getErrorStatus(), duration);
            throw e;
        }
        outputLogReturnFunction("forceStopSound", 0, duration);
    }
    
    /**
     * バイナリデータのコマンドをプリンターに送信します。
     * 
     * @param command コマンドのバイナリデータ。<br/>
     * @param timeout タイムアウト時間(ミリ秒)。
     * @throws Epos2Exception 
     *             パラメータ、APIの使用順序に誤りがありました。<br/>
     *             コマンドの送信に失敗しました。<br/>            
     */  
    public void forceCommand(byte[] command, int timeout) throws Epos2Exception {
        outputLogCallFunction("forceCommand", command, timeout);
        try {
            checkHandle();
            // The command bytes go to the native call exactly as given, with no null or length
            // check in Java. Unlike sendData, this path takes its own timeout and does not use a
            // print job ID.
            int result = nativeEpos2ForceCommand(mPrinterHandle, command, timeout);
            if (result != 0) {
                throw new Epos2Exception(result);
            }
        } catch (Epos2Exception e) {
            outputException("forceCommand", e);
            outputLogReturnFunction("forceCommand", e.getErrorStatus(),command, timeout);
            throw e;
        }
        outputLogReturnFunction("forceCommand", 0,command, timeout);
    }
    
    /**
     * StatusChangeListenerを設定します。
     * 
     * @param statusChangeListener 設定するリスナ。nullを指定するとリスナを解除します。
     */  
    public void setStatusChangeEventListener(StatusChangeListener statusChangeListener) {
        outputLogCallFunction("setStatusChangeEventListener", statusChangeListener);
        // With mPrinterHandle at 0, the listener is not stored and no error is raised. This
        // happens after finalize, or when switchToSecureConnection zeroed the handle and could not
        // create a new one.
        if (mPrinterHandle == 0) {
            return;
        }
        // Both branches leave the field equal to the argument, so passing null clears the listener
        // and the matching on... handler then skips its callback.
        if (statusChangeListener != null) {
            mStatusChangeListener = statusChangeListener;
        }
        else {
            mStatusChangeListener = null;
        }
    }

    /**
     * ReceiveListenerを設定します。
     * 
     * @param receiveListener 設定するリスナ。nullを指定するとリスナを解除します。
     */  
    public void setReceiveEventListener(ReceiveListener receiveListener) {
        outputLogCallFunction("setReceiveEventListener", receiveListener);
        if (mPrinterHandle == 0) {
            return;
        }
        if (receiveListener != null) {
            mReceiveListener = receiveListener;
        }
        else {
            mReceiveListener = null;
        }
    }

    /**
     * ConnectionListenerを設定します。
     * 
     * @param connectionListener 設定するリスナ。nullを指定するとリスナを解除します。
     */  
    public void setConnectionEventListener(ConnectionListener connectionListener) {
        outputLogCallFunction("setConnectionEventListener", connectionListener);
        if (mPrinterHandle == 0) {
            return;
        }
        if (connectionListener != null) {
            mConnectionListener = connectionListener;
        }
        else {
            mConnectionListener = null;
        }
    }

    /**
     * PrinterInformationListenerを設定します。
     * 
     * @param printerInformationListener 設定するリスナ。nullを指定するとリスナを解除します。
     */  
    private void setPrinterInformationListener(PrinterInformationListener printerInformationListener) {
        outputLogCallFunction("setPrinterInformationListener", printerInformationListener);
        // Private, and called only from getPrinterInformation once its handle and listener checks
        // have passed, so the zero-handle test here does not fail in that path.
        if (mPrinterHandle == 0) {
            return;
        }
        if (printerInformationListener != null) {
            mPrinterInformationListener = printerInformationListener;
        }
        else {
            mPrinterInformationListener = null;
        }
    }

    /**
     * VerifyPasswordListenerを設定します。
     * 
     * @param verifyPasswordListener 設定するリスナ。nullを指定するとリスナを解除します。
     */  
    public void setVerifyPasswordListener(VerifyPasswordListener verifyPasswordListener) {
        outputLogCallFunction("setVerifyPasswordListener", verifyPasswordListener);
        if (mPrinterHandle == 0) {
            return;
        }
        if (verifyPasswordListener != null) {
            mVerifyPasswordListener = verifyPasswordListener;
        }
        else {
            mVerifyPasswordListener = null;
        }
    }

    /**
     * GetPrinterSettingExListenerを設定します。
     * 
     * @param listener 設定するリスナです。設定しない場合は nullを指定します。
     */
    public void setGetPrinterSettingExListener(
            GetPrinterSettingExListener listener) {
        outputLogCallFunction("setGetPrinterSettingExListener", listener);
        if (mPrinterHandle == 0) {
            return;
        }
        if (listener != null) {
            mGetPrinterSettingExListener = listener;
        }
        else {
            mGetPrinterSettingExListener = null;
        }
    }

    /**
     * SetPrinterSettingExListenerを設定します。
     * 
     * @param listener 設定するリスナです。設定しない場合は nullを指定します。
     */
    public void setSetPrinterSettingExListener(
            SetPrinterSettingExListener listener) {
        outputLogCallFunction("setSetPrinterSettingExListener", listener);
        if (mPrinterHandle == 0) {
            return;
        }
        if (listener != null) {
            mSetPrinterSettingExListener = listener;
        }
        else {
            mSetPrinterSettingExListener = null;
        }
    }

    /**
     * 接続先プリンターの管理者情報を取得します。
     */  
    public String getAdmin() {
        outputLogCallFunction("getAdmin");
        // Without a handle the result is an empty string. A null from the native call, however, is
        // returned as null, so callers must accept both "" and null for a missing value.
        if (mPrinterHandle == 0) {
            outputLogReturnFunction("getAdmin",RETURN_NULL_CHARACTER);
            return "";
        }

        String admin = nativeEpos2GetAdmin(mPrinterHandle);
        if(admin != null){
            outputLogReturnFunction("getAdmin",0,
                                    admin);
            return admin;
        }else{
            outputLogReturnFunction("getAdmin",RETURN_NULL_CHARACTER);
            return admin;
        }

    }

    /**
     * 接続先プリンターの設置場所情報を取得します。
     */  
    public String getLocation() {
        outputLogCallFunction("getLocation");
        // Same two empty results as getAdmin: "" when there is no handle, and whatever null the
        // native call gives otherwise.
        if (mPrinterHandle == 0) {
            outputLogReturnFunction("getLocation",RETURN_NULL_CHARACTER);
            return "";
        }

        String location = nativeEpos2GetLocation(mPrinterHandle);
        if(location!=null){
            outputLogReturnFunction("getLocation",0,
                                    location);
            return location;
        }else{
            outputLogReturnFunction("getLocation",RETURN_NULL_CHARACTER);
            return location;
        }
    }
    
    /**
     * 現在のmaintenance counterを取得します。
     * 
     * @param timeout タイムアウト(ミリ秒)。
     * @param type 取り出したい値のIndex。
     * @param listener 結果を受け取るリスナ。
     * @throws Epos2Exception
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void getMaintenanceCounter(int timeout, int type, MaintenanceCounterListener listener)
            throws Epos2Exception
    {
        outputLogCallFunction("getMaintenanceCounter", timeout, type);
        try {
            checkHandle();

            // PARAM_DEFAULT selects the 10000 ms default. After that, only 5000..60000 inclusive is
            // accepted.
            // The same rule applies to reset and to getting and setting printer settings.
            if (timeout == PARAM_DEFAULT) {
                timeout = 10000;
            }

            if (timeout < 5000 ||
                60000 < timeout) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            // The listener is tested after the timeout, so a bad timeout is reported first even
            // when the listener is also null. In either case no worker thread is started.
            if (listener == null) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            // Only MAINTENANCE_COUNTER_PAPERFEED and MAINTENANCE_COUNTER_AUTOCUTTER are accepted,
            // so MAINTENANCE_COUNTER_OTHER is rejected here.
            if (type != MAINTENANCE_COUNTER_PAPERFEED &&
                type != MAINTENANCE_COUNTER_AUTOCUTTER) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            // The lock covers only creating and starting the worker. The native call runs later on
            // that thread, outside the lock, so this method returns before the counter is read.
            synchronized(this) {
                // The handle value is copied into the worker at creation. If
                // switchToSecureConnection replaces mPrinterHandle afterwards, this worker still
                // uses the handle it was given.
                new InnerThread(this,
                                listener,
                                mPrinterHandle,
                                timeout,
                                type,
                                null,
                                null) {
                    @Override
                    public void run() {
                        if (mPrn == null ||
                            mListener == null) {
                            return;
                        }

                        // The native call writes the counter into value[0]; if it writes nothing,
                        // 0 is reported.
                        int[] value = new int[1];
                        value[0] = 0;

                        int code = mPrn.nativeEpos2GetMaintenanceCounter(mHandle, mTimeout, mType, value);
                        // The event is logged before the listener is called, so the log holds the
                        // result even if the listener throws. The listener runs on the worker
                        // thread, not the caller's.
                        mPrn.outputLogEvent("onGetMaintenanceCounter",
                                            "code->", code,
                                            "type->", mType,
                                            "value->", value[0]);
                        ((MaintenanceCounterListener)mListener).onGetMaintenanceCounter(code,
                                                                                        mType,
                                                                                        value[0]);
                    }
                }.start();
            }
        } catch (Epos2Exception e) {
            outputException("getMaintenanceCounter", e);
            outputLogReturnFunction("getMaintenanceCounter", e.getErrorStatus(), timeout, type);
            throw e;
        }
        outputLogReturnFunction("getMaintenanceCounter", 0, timeout, type);
    }


    /**
     * maintenance counterの値をリセットします。
     * 
     * @param timeout タイムアウト(ミリ秒)。
     * @param type リセットしたい値のIndex。
     * @param listener 結果を受け取るリスナ。
     * @throws Epos2Exception
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void resetMaintenanceCounter(int timeout, int type, MaintenanceCounterListener listener)
            throws Epos2Exception
    {
        outputLogCallFunction("resetMaintenanceCounter", timeout, type);
        try {
            checkHandle();

            // Same checks, in the same order, as getMaintenanceCounter: default and range of the
            // timeout, then listener, then counter type.
            if (timeout == PARAM_DEFAULT) {
                timeout = 10000;
            }

            if (timeout < 5000 ||
                60000 < timeout) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            if (listener == null) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            if (type != MAINTENANCE_COUNTER_PAPERFEED &&
                type != MAINTENANCE_COUNTER_AUTOCUTTER) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            synchronized(this) {
                new InnerThread(this,
                                listener,
                                mPrinterHandle,
                                timeout,
                                type,
                                null,
                                null) {
                    @Override
                    public void run() {
                        if (mPrn == null ||
                            mListener == null) {
                            return;
                        }

                        // No output array is involved. Only the result code and the requested type
                        // reach onResetMaintenanceCounter, so success is read from code alone.
                        int code
                        = mPrn.nativeEpos2ResetMaintenanceCounter(mHandle,
                                                                  mTimeout,
                                                                  mType);
                        mPrn.outputLogEvent("onResetMaintenanceCounter",
                                            "code->", code,
                                            "type->", mType);
                        ((MaintenanceCounterListener)mListener).onResetMaintenanceCounter(code,
                                                                                          mType);
                    }
                }.start();
            }
        } catch (Epos2Exception e) {
            outputException("resetMaintenanceCounter", e);
            outputLogReturnFunction("resetMaintenanceCounter", e.getErrorStatus(), timeout, type);
            throw e;
        }
        outputLogReturnFunction("resetMaintenanceCounter", 0, timeout, type);
    }   
    
    /**
     * プリンター設定の取得をします。
     * 
     * @param timeout タイムアウト時間を指定します。
     * @param type 項目を指定します。
     * @param listener 結果を受け取るリスナ。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void getPrinterSetting(int timeout, int type, PrinterSettingListener listener) 
            throws Epos2Exception
    {
        outputLogCallFunction("getPrinterSetting", timeout, type);
        try {
            checkHandle();

            if (timeout == PARAM_DEFAULT) {
                timeout = 10000;
            }

            if (timeout < 5000 ||
                60000 < timeout) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            if (listener == null) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            // Only SETTING_PAPERWIDTH, SETTING_PRINTDENSITY and SETTING_PRINTSPEED are accepted;
            // SETTING_OTHER is rejected.
            if (type != SETTING_PAPERWIDTH &&
                (type != SETTING_PRINTDENSITY &&
                 type != SETTING_PRINTSPEED)) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            synchronized(this) {
                new InnerThread(this,
                                listener,
                                mPrinterHandle,
                                timeout,
                                type,
                                null,
                                null) {
                    @Override
                    public void run() {
                        if (mPrn == null ||
                            mListener == null) {
                            return;
                        }

                        // Unless the native call writes value[0], the listener receives 0. For
                        // example, a timeout result still arrives with value 0, so the value is
                        // meaningful only together with code 0.
                        int[] value = new int[1];
                        value[0] = 0;

                        int code = mPrn.nativeEpos2GetPrinterSetting(mHandle,
                                                                     mTimeout,
                                                                     mType,
                                                                     value);
                        mPrn.outputLogEvent("onGetPrinterSetting",
                                            "code->", code,
                                            "type->", mType,
                                            "value->", value[0]);
                        ((PrinterSettingListener)mListener).onGetPrinterSetting(code,
                                                                                mType,
                                                                                value[0]);
                    }
                }.start();
            }
        } catch (Epos2Exception e) {
            outputException("getPrinterSetting", e);
            outputLogReturnFunction("getPrinterSetting", e.getErrorStatus(), timeout, type);
            throw e;
        }
        outputLogReturnFunction("getPrinterSetting", 0, timeout, type);
    }
    /**
     * プリンター設定の更新をします。
     * 
     * @param timeout タイムアウト時間を指定します。
     * @param map 設定項目と設定値の組(1～3件)を指定します。
     * @param listener 通知を受け取るリスナーです。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void setPrinterSetting(int timeout, Map<Integer, Integer> map, PrinterSettingListener listener) 
            throws Epos2Exception
    {
        outputLogCallFunction("setPrinterSetting", timeout, map);

        // Validation is split across two try blocks. The handle and map checks run first, then the
        // default timeout is substituted outside any try, then the timeout and listener checks
        // run. An oversized map is therefore rejected even when the timeout is also invalid.
        int size = 0;
        int[] types;
        int[] values;
        try {
            checkHandle();

            if (map == null) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            // One to three entries are allowed. Null, empty and larger maps throw ERR_PARAM before
            // the timeout is checked.
            size = map.size();

            if (size <= 0) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            if (3 < size) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            types = new int[size];
            values = new int[size];

            // Keys and values are copied into parallel arrays in the map's iteration order. For
            // example, {SETTING_PAPERWIDTH: SETTING_PAPERWIDTH_80_0, SETTING_PRINTSPEED:
            // SETTING_PRINTSPEED_5} gives types {0, 2} and values {6, 5} when iterated in that
            // order. Unboxing a null key or value throws NullPointerException, which the
            // Epos2Exception catch does not handle.
            int i = 0;
            Iterator<Map.Entry<Integer, Integer>> ite = map.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<Integer, Integer> entry = ite.next();
                types[i] = entry.getKey();
                values[i] = entry.getValue();
                i++;
            }
        } catch (Epos2Exception e) {
            outputException("getPrinterSetting", e);
            outputLogReturnFunction("setPrinterSetting", e.getErrorStatus(), timeout, map);
            throw e;
        }

        // PARAM_DEFAULT becomes 10000 ms here as in the other async calls. The value logged on a
        // later failure is therefore the substituted one.
        if (timeout == PARAM_DEFAULT) {
            timeout = 10000;
        }

        try {
            if (timeout < 5000 ||
                60000 < timeout) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            if (listener == null) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            synchronized(this) {
                // The type argument is 0 because this worker sends the whole mTypes and mValues
                // arrays instead. InnerThread copies both arrays, so changes the caller makes to
                // them later do not reach the native call.
                new InnerThread(this,
                                listener,
                                mPrinterHandle,
                                timeout,
                                0,
                                types,
                                values) {
                    @Override
                    public void run() {
                        // mTypes or mValues can be null only if the copy in InnerThread failed.
                        // The worker then returns without calling the listener, so that case
                        // produces no callback at all.
                        if (mPrn == null ||
                            mListener == null ||
                            mTypes == null ||
                            mValues == null) {
                            return;
                        }

                        int code = mPrn.nativeEpos2SetPrinterSetting(mHandle,
                                                                     mTimeout,
                                                                     mTypes,
                                                                     mValues);
                        mPrn.outputLogEvent("onSetPrinterSetting",
                                            "code->", code);
                        ((PrinterSettingListener)mListener).onSetPrinterSetting(code);
                    }
                }.start();
            }
        } catch (Epos2Exception e) {
            outputException("getPrinterSetting", e);
            outputLogReturnFunction("setPrinterSetting", e.getErrorStatus(), timeout, map);
            throw e;
        }
        outputLogReturnFunction("setPrinterSetting", 0, timeout, map);
    }

    /**
     * プリンター情報を取得します。
     * @param timeout タイムアウト時間を指定します。
     * @param listener 通知を受け取るリスナーです。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void getPrinterInformation(int timeout, PrinterInformationListener listener)
            throws Epos2Exception
    {
        outputLogCallFunction("getPrinterInformation", timeout, listener);

        try {
            checkHandle();
            if(listener == null) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // The stored listener is the only one onPtrGetPrinterInformation reports to, so it is
            // put in place before the native request is issued.
            setPrinterInformationListener(listener);
            // Unlike the counter and setting calls, timeout has no default substitution or range
            // check here and goes to the native call as given.
            int code = nativeEpos2GetPrinterInformation(mPrinterHandle, timeout);
            if (code != 0) {
                throw new Epos2Exception(code);
            }
        } catch (Epos2Exception e) {
            outputLogReturnFunction("getPrinterInformation", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("getPrinterInformation", 0);
    }

    /**
     * Rebuilds a reduced JSON from the printer's reply, keeping only the serial number and the
     * four thermal-head dot values under their original nesting. For example, a reply without the
     * Maintenance section still yields ThermalHead with four empty strings next to the serial
     * number that was found.
     */
    private void onPtrGetPrinterInformation(int code, String strjson) {
        outputLogCallFunction("onGetPrinterInformation", code, this);
        if (mPrinterInformationListener != null) {
            JSONObject obj;
            try {
                // Unparsable text, including null, falls back to an empty object. Every field
                // below then becomes an empty string and the listener is still called.
                obj = new JSONObject(strjson);
            } catch(Exception e) {
                obj = new JSONObject();
                outputLogReturnFunction("onGetPrinterInformation",
                        code, e.getMessage());
            }
            String serialNo = "";
            try {
                // Each value is read in its own try, so one missing level or key blanks only that
                // field and leaves the others as read.
                serialNo = obj.getJSONObject(JSON_KEY_PRINTERSPEC_NAME).
                        getJSONObject(JSON_KEY_PRODUCT_NAME).getString(JSON_KEY_SERIALNO_NAME);
            } catch(Exception e) {
            }
            String nofWarningDot = "";
            try {
                nofWarningDot = obj.getJSONObject(JSON_KEY_MAINTENANCE_NAME).
                        getJSONObject(JSON_KEY_THERMALHEAD_NAME).getString(JSON_KEY_N_WARNINGDOT_NAME);
            } catch(Exception e) {
            }
            String posOfWarningDot = "";
            try {
                posOfWarningDot = obj.getJSONObject(JSON_KEY_MAINTENANCE_NAME).
                   getJSONObject(JSON_KEY_THERMALHEAD_NAME).getString(JSON_KEY_P_WARNINGDOT_NAME);
            } catch(Exception e) {
            }
            String nofBrokenDot = "";
            try {
                nofBrokenDot = obj.getJSONObject(JSON_KEY_MAINTENANCE_NAME).
                        getJSONObject(JSON_KEY_THERMALHEAD_NAME).getString(JSON_KEY_N_BROKENDOT_NAME);
            } catch(Exception e) {
            }
            String posOfBrokenDot = "";
            try {
                posOfBrokenDot = obj.getJSONObject(JSON_KEY_MAINTENANCE_NAME).
                        getJSONObject(JSON_KEY_THERMALHEAD_NAME).getString(JSON_KEY_P_BROKENDOT_NAME);
            } catch(Exception e) {
            }

            // The output objects are built level by level. Any put failure logs its message and
            // returns without calling the listener, while the final call log below is skipped on
            // those paths.
            JSONObject printerSpec = new JSONObject();
            JSONObject product = new JSONObject();
            try {
                product.put(JSON_KEY_SERIALNO_NAME, serialNo);
                printerSpec.put(JSON_KEY_PRODUCT_NAME, product);
            } catch (Exception e) {
                outputLogReturnFunction("onGetPrinterInformation",
                        code, e.getMessage());
                return;
            }

            JSONObject maintenance = new JSONObject();
            JSONObject thermalHead = new JSONObject();
            try {
                thermalHead.put(JSON_KEY_N_WARNINGDOT_NAME, nofWarningDot).
                put(JSON_KEY_P_WARNINGDOT_NAME, posOfWarningDot).
                put(JSON_KEY_N_BROKENDOT_NAME, nofBrokenDot).
                        put(JSON_KEY_P_BROKENDOT_NAME, posOfBrokenDot);
                maintenance.put(JSON_KEY_THERMALHEAD_NAME, thermalHead);
            } catch (Exception e) {
                outputLogReturnFunction("onGetPrinterInformation",
                        code, e.getMessage());
                return;
            }

            JSONObject data = new JSONObject();
            try {
                data.put(JSON_KEY_PRINTERSPEC_NAME, printerSpec).put(JSON_KEY_MAINTENANCE_NAME, maintenance);
            } catch (Exception e) {
                outputLogReturnFunction("onGetPrinterInformation",
                        code, e.getMessage());
                return;
            }

            // The listener receives the rebuilt string, not strjson. The event log that follows
            // serializes the same object a second time.
            mPrinterInformationListener.onGetPrinterInformation(code, data.toString());
            outputLogEvent("onGetPrinterInformation",
                                  "code->", code,
                                  "jsonString->", data.toString());
        }
        outputLogReturnFunction("onGetPrinterInformation",
                                0, code, this);
    }

    /**
     * プリンターパスワードを検証します。
     * 
     * @param timeout タイムアウト(ミリ秒)。
     * @param printerPassword パスワード。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void verifyPassword(int timeout, String printerPassword)
        throws Epos2Exception
    {
        outputLogCallFunction("verifyPassword");
        try {
            checkHandle();

            // printerPassword is passed with no null check in Java. Only the SecureOption overload
            // validates its argument before the native call.
            int code = nativeEpos2VerifyPassword(mPrinterHandle, timeout, printerPassword);
            if (code != 0) {
                    throw new Epos2Exception(code);
            }
        } catch (Epos2Exception e) {
            outputException("verifyPassword", e);
            outputLogReturnFunction("verifyPassword", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("verifyPassword", 0);
    }

    /**
     * プリンターパスワードを検証します。(セキュア)
     * 
     * @param timeout タイムアウト(ミリ秒)。
     * @param option 接続オプション。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void verifyPassword(int timeout, SecureOption option) throws Epos2Exception {
        outputLogCallFunction("verifyPassword");
        try {
            checkHandle();
            if (option == null) {
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            // The option's password and verification flag are read once here and passed together
            // with mContext, which the plain overload does not send.
            int code = nativeEpos2VerifyPasswordSecure(mPrinterHandle, mContext,timeout,option.getPrinterPassword(), option.getDoVerification());
            if (code != 0) {
                throw new Epos2Exception(code);
            }

        } catch (Epos2Exception e) {
            outputException("verifyPassword", e);
            outputLogReturnFunction("verifyPassword", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("verifyPassword", 0);
    }

    /**
     * Result handler for verifyPassword. A success code from the printer is checked again against
     * the settings JSON. PasswordAuth empty or "Disable" gives CODE_NO_PASSWORD. "Enable"
     * requires AdminId to equal the converted user ID: CODE_ERR_FAILURE if either is missing,
     * CODE_ERR_INVALID_PASSWORD on mismatch. Other PasswordAuth values and non-zero codes pass
     * through unchanged.
     */
    private void onVerifyPassword(int code, String data, String userId){
        outputLogCallFunction("onVerifyPassword", code, this);
        // A null data becomes "", which fails to parse below. When code is 0, the handler then
        // logs and returns without notifying the listener.
        if(data == null){
            data = "";
        }
        // A null userId ends the handler before the listener check, so no callback is made,
        // whatever the code, and no return is logged.
        if(userId == null){
            return;
        }
        if (mVerifyPasswordListener != null) {
            if (code == 0) {
                // check Json data
                JSONObject jdata;
                try{
                    jdata = new JSONObject(data);
                } catch (Exception e) {
                    outputLogReturnFunction("onVerifyPassword", code, e.getMessage());
                    return;
                }
                JSONData jsonData = new JSONData();
                jsonData.setJSONObj(jdata);
                String pwAuth = jsonData.getJSONValue2(JSON_KEY_SETTING_NWDEVINFO_PASSWORDAUTH);
                if (null == pwAuth){
                    pwAuth = "";
                }
                // Example: PasswordAuth "Disable" sets CODE_NO_PASSWORD. The Enable test that
                // follows cannot match, so that code stands. "Enable" leaves code at 0 unless the
                // AdminId check below changes it.
                if(pwAuth.equals("") || pwAuth.equals("Disable")){
                    code = Epos2CallbackCode.CODE_NO_PASSWORD;
                }
                // check AdminID
                if(pwAuth.equals("Enable")){
                    String id = jsonData.getJSONValue2(JSON_KEY_SETTING_NWDEVINFO_ADMINID);
                    if(id == null){
                        outputLogInfo();
                        code = Epos2CallbackCode.CODE_ERR_FAILURE;
                    }
                    else {
                        // The userId passed in goes through nativeEpos2LXPVKGUE, and the result is
                        // compared as a string with the AdminId from the JSON. Equality leaves
                        // code at 0, any difference gives the invalid-password code, and a null
                        // result gives failure.
                        String encodeUserId = nativeEpos2LXPVKGUE(userId);
                        if(encodeUserId == null){
                            outputLogInfo();
                            code = Epos2CallbackCode.CODE_ERR_FAILURE;
                        }
                        else if(!encodeUserId.equals(id)){
                            code = Epos2CallbackCode.CODE_ERR_INVALID_PASSWORD;
                        }
                    }
                }
            }
            // The listener gets this Printer and the final code. That code is either the original
            // non-zero code untouched or the outcome of the JSON checks above.
            mVerifyPasswordListener.onVerifyPassword(this, code);
        }
        outputLogReturnFunction("onVerifyPassword", 0, code, this);
    }
    
    /**
     * プリンター設定値を取得します。
     * 
     * @param keySet 設定値キー。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void getPrinterSettingEx(int keySet) throws Epos2Exception {
        outputLogCallFunction("getPrinterSettingEx");
        try {
            checkHandle();

            // keySet is passed unchecked. The settings JSON is handled by onGetPrinterSettingEx,
            // which receives the same keySet value.
            int code = nativeEpos2GetPrinterSettingEx(mPrinterHandle, keySet);
            if (code != 0) {
                    throw new Epos2Exception(code);
            }
        } catch (Epos2Exception e) {
            outputException("getPrinterSettingEx", e);
            outputLogReturnFunction("getPrinterSettingEx", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("getPrinterSettingEx", 0);
    }

    /**
     * プリンター設定値を取得します。(セキュア)
     * 
     * @param keySet 設定値キー。
     * @param option 接続オプション。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void getPrinterSettingEx(int keySet, SecureOption option)
            throws Epos2Exception {
        outputLogCallFunction("getPrinterSettingEx");
        try {
            checkHandle();
            if (option == null) {
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // The secure form sends mContext and the option's password and verification flag.
            // Unlike the plain form, its catch logs only the return status, not the exception.
            int code = nativeEpos2GetPrinterSettingExSecure(
                    mPrinterHandle, mContext, keySet,
                    option.getPrinterPassword(), option.getDoVerification());
            if (code != 0) {
                throw new Epos2Exception(code);
            }
        } catch (Epos2Exception e) {
            outputLogReturnFunction(
                    "getPrinterSettingEx", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction(
                "getPrinterSettingEx", 0);
    }

    private void onGetPrinterSettingEx(int keySet, String jdata) {
        outputLogCallFunction("onGetPrinterSettingEx", keySet, this);
        // A null JSON is treated as "" before conversion, so the listener is still called with
        // whatever the converter makes of an empty string.
        if (jdata == null) {
            jdata = "";
        }
        if (mGetPrinterSettingExListener != null) {
            // First jsonToSdkJson converts the raw text. Then the value under the WPA key path
            // goes through toggleEncryptionForJsonValue, and if that returns null the converted
            // text is delivered without that step.
            String convert = EposSdkJson.jsonToSdkJson(jdata);
            String decode = EposSdkJson.toggleEncryptionForJsonValue(
                    convert, JSON_KEY_SETTING_WIFICFG_WPAPSK_KEY, true);
            if (decode != null) {
                convert = decode;
            }
            // The log records only a label. The converted JSON text itself is not written.
            outputLogInfo("JSON(Convert)");
            mGetPrinterSettingExListener.onGetPrinterSettingEx(
                    this, keySet, convert);
        }
        outputLogReturnFunction("onGetPrinterSettingEx",
                0, keySet, this);
    }

    /**
     * プリンター設定値を変更します。
     * 
     * @param keySet 設定値キー。
     * @param jdata 設定値データ。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void setPrinterSettingEx(int keySet, String jdata) throws Epos2Exception {
        outputLogCallFunction("setPrinterSettingEx", keySet, jdata);
        try {
            checkHandle();

            if (jdata == null) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            // jsonToSdkJsonDeprecated converts the caller's JSON. A non-empty result replaces
            // jdata, and an empty result leaves the caller's text to be sent as given.
            String encode = EposSdkJson.jsonToSdkJsonDeprecated(jdata);
            if (!encode.equals("")) {
                jdata = encode;
            }
            int code = nativeEpos2SetPrinterSettingEx(mPrinterHandle, keySet, jdata);
            if (code != 0) {
                throw new Epos2Exception(code);
            }

        } catch (Epos2Exception e) {
            outputLogReturnFunction("setPrinterSettingEx", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("setPrinterSettingEx", 0);
    }

    /**
     * プリンター設定値を変更します。(パスワード付き)
     * 
     * @param keySet 設定値キー。
     * @param jdata 設定値データ。
     * @param password プリンターパスワード。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void setPrinterSettingEx(int keySet, String jdata, String password)
            throws Epos2Exception {
        // Only keySet is logged on entry here. The two-argument form also logs jdata.
        outputLogCallFunction("setPrinterSettingEx", keySet);
        try {
            checkHandle();

            if (jdata == null) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            String encPassword;
            // The WPA key value is processed before the password is added. A null result keeps
            // jdata as it was and only writes a log entry.
            String convert = EposSdkJson.toggleEncryptionForJsonValue(
                    jdata, JSON_KEY_SETTING_WIFICFG_WPAPSK_KEY, true);
            if (convert != null) {
                jdata = convert;
            } else {
                outputLogInfo();
            }
            // With a null password nothing is appended, and jdata is sent in the state the toggle
            // step left it.
            if (password != null) {
                // The password is passed through nativeEpos2ZMKLWTQV. A null result becomes "",
                // which is still appended through appendPasswordToJson.
                encPassword = nativeEpos2ZMKLWTQV(password);
                if (null == encPassword) {
                    encPassword = "";
                }
                convert = EposSdkJson.appendPasswordToJson(
                        jdata, encPassword);
                if (convert != null) {
                    jdata = convert;
                } else {
                    outputLogInfo();
                }
            }
            outputLogInfo();
            int code = nativeEpos2SetPrinterSettingEx(
                    mPrinterHandle, keySet, jdata);
            if (code != 0) {
                throw new Epos2Exception(code);
            }

        } catch (Epos2Exception e) {
            outputLogReturnFunction("setPrinterSettingEx", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("setPrinterSettingEx", 0);
    }

    /**
     * プリンター設定値を変更します。(セキュア)
     * 
     * @param keySet 設定値キー。
     * @param jdata 設定値データ。
     * @param option 接続オプション。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。<br/>
     */  
    public void setPrinterSettingEx(
            int keySet, String jdata, SecureOption option)
            throws Epos2Exception {
        outputLogCallFunction("setPrinterSettingEx", keySet, jdata);
        try {
            checkHandle();

            if (jdata == null || option == null) {
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // jdata goes straight to the native call without the jsonToSdkJson or toggle
            // conversions applied by the other two overloads.
            int code = nativeEpos2SetPrinterSettingExSecure(
                    mPrinterHandle, mContext, keySet, jdata,
                    option.getPrinterPassword(), option.getDoVerification());
            if (code != 0) {
                throw new Epos2Exception(code);
            }

        } catch (Epos2Exception e) {
            outputLogReturnFunction("setPrinterSettingEx", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("setPrinterSettingEx", 0);
    }

    /**
     * ネットワークステータスを取得します。
     * 
     * @param timeout タイムアウト(ミリ秒)。<br/>
     */  
    public PrinterNetworkStatusInfo getNetworkStatus(int timeout) {
        outputLogCallFunction("getNetworkStatus");
        PrinterNetworkStatusInfo statusInfo;
        // There is no handle check and no timeout default or range check. timeout goes straight to
        // the native call, and a null result is logged and returned as null.
        statusInfo = nativeEpos2GetNetworkStatus(mPrinterHandle, timeout);
        if (statusInfo == null) {
            outputLogReturnFunction("getNetworkStatus", RETURN_NULL);
        }
        else {
            outputLogReturnFunction("getNetworkStatus", 0,
                            "connection" + "->" + statusInfo.getConnection(),
                            "wifiSignalStatus" + "->" + statusInfo.getWifiSignalStatus(),
                            "connectApMacAddress" + "->"+statusInfo.getConnectApMacAddress(),
                            "ssid" + "->" + statusInfo.getSsid());
        }
        return statusInfo;
    }

    /**
     * Forwards only when a listener is set. Unlike the other handlers, it writes no call, event or
     * return log.
     */
    private void onSetPrinterSettingEx(int code) {
        if (mSetPrinterSettingExListener != null) {
            mSetPrinterSettingExListener.onSetPrinterSettingEx(this, code);
        }
    }

    /**
     * Forwards the event code with this Printer. The call and return logs are written even without
     * a listener, but the event log only when one is set.
     */
    private void onPtrStatusChange(int code) {
        outputLogCallFunction("onPtrStatusChange", code, this);
        if (mStatusChangeListener != null) {
            mStatusChangeListener.onPtrStatusChange(this, code);
            outputLogEvent("onPtrStatusChange",                                  
                           "eventType->",
                           code);
        }
        outputLogReturnFunction("onPtrStatusChange",
                0, code, this);
    }
    
    private void onPtrReceive(int code,
                           PrinterStatusInfo info,
                           String printJobId) {
        // All status fields are read on entry, before the call log and before the listener runs,
        // so the event log shows the values as they were on arrival. A null info throws
        // NullPointerException at the first getter.
        int connection = info.getConnection();
        int online = info.getOnline();
        int coverOpen = info.getCoverOpen();
        int paper = info.getPaper();
        int paperFeed = info.getPaperFeed();
        int panelSwitch = info.getPanelSwitch();
        int waitOnline = info.getOnline();
        int drawer = info.getDrawer();
        int errorStatus = info.getErrorStatus();
        int autoRecoverError = info.getAutoRecoverError();
        int buzzer = info.getBuzzer();
        int adapter = info.getAdapter();
        int batteryLevel = info.getBatteryLevel();
        int removalWaiting = info.getRemovalWaiting();
        int paperTakenSensor = info.getPaperTakenSensor();
        int unrecoverError = info.getUnrecoverError();
        outputLogCallFunction("onPtrReceive", code, info, printJobId, this);
        
        if (mReceiveListener != null) {
            mReceiveListener.onPtrReceive(this,
                                          code,
                                          info,
                                          printJobId);

            outputLogEvent("onPtrReceive",
                           "code->", code,
                           "connection->", connection,
                           "online->", online,
                           "coverOpen->", coverOpen,
                           "paper->", paper,
                           "paperFeed->", paperFeed,
                           "panelSwitch->", panelSwitch,
                           "waitOnline->", waitOnline,
                           "drawer->", drawer,
                           "errorStatus->", errorStatus,
                           "autoRecoverError->", autoRecoverError,
                           "buzzer->", buzzer,
                           "adapter->", adapter,
                           "batteryLevel->", batteryLevel,
                           "removalWaiting->", removalWaiting,
                           "paperTakenSensor->", paperTakenSensor,
                           "unrecoverError->", unrecoverError,
                           "printJobId->", printJobId);

        }
        outputLogReturnFunction("onPtrReceive",
                0, code, info, printJobId, this);
    }

    /**
     * The call and return logs are always written. The listener call and its event log happen only
     * when a listener is stored.
     */
    private void onConnection(int code) {
        outputLogCallFunction("onConnection", code, this);
        if (mConnectionListener != null) {

            mConnectionListener.onConnection(this,
                                             code);

            outputLogEvent("onConnection",
                           "eventType->",
                           code);
        }
        outputLogReturnFunction("onConnection", 0, code, this);
    }

    /**
     * ファームウェア一覧を取得します。
     * 
     * @param modelName モデル名。
     * @param listener ファームウェア更新情報を通知するためのリスナー。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。
     */  
    public void downloadFirmwareList(String modelName, FirmwareUpdateListener listener) 
        throws Epos2Exception {
        // Delegates with an empty suffix, so the request model name equals modelName.
        downloadFirmwareList(modelName, "", listener);
    }

    /**
     * ファームウェア一覧を取得します。
     * 
     * @param modelName モデル名。
     * @param urlSuffix 要求用モデル名に付加する文字列。
     * @param listener ファームウェア更新情報を通知するためのリスナー。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。
     */  
    public void downloadFirmwareList(String modelName, String urlSuffix, FirmwareUpdateListener listener) 
        throws Epos2Exception {
        outputLogCallFunction("downloadFirmwareList", modelName, urlSuffix);
        try {
            checkHandle();
            // modelName must be non-empty, while urlSuffix may be empty but not null. All four
            // failures give the same ERR_PARAM.
            if(listener == null || modelName == null || modelName.equals("") || urlSuffix == null){
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            try{
                // For example, modelName "M" with urlSuffix "-1" gives the request name "M-1",
                // while "M" is kept as the model that labels the result.
                String requestModelName = modelName + urlSuffix;
                // start here is DownloadFirmwareListMain's own method, not Thread.start. The list
                // request is therefore issued from the caller's thread, and results reach the
                // listener through OnFileListGet or OnError.
                new DownloadFirmwareListMain(modelName, requestModelName, listener).start();
            } catch (Epos2Exception e) {
                throw e;
            }
        } catch (Epos2Exception e) {
            outputLogReturnFunction("downloadFirmwareList", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("downloadFirmwareList", 0, modelName, urlSuffix);
    }

    /**
     * 接続されたプリンターのファームウェアバージョン情報を取得します。
     * 
     * @param timeout 受信タイムアウト(ミリ秒)。
     * @param listener ファームウェア情報を受け取るためのリスナー。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。
     */  
    public void getPrinterFirmwareInfo(int timeout, FirmwareUpdateListener listener) throws Epos2Exception{
        outputLogCallFunction("getPrinterFirmwareInfo", timeout);
        try{
            checkHandle();
            if(listener == null){
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // PARAM_DEFAULT selects 30000 ms; other values must lie in 15000..60000 inclusive, a
            // higher minimum than the 5000 ms used by the counter and setting calls.
            if (timeout == PARAM_DEFAULT) {
                timeout = 30000;
            }
            if (timeout < 15000 ||
                    60000 < timeout) {
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // The native call replaces jsonData[0]. The placeholder is only what FirmwareInfo
            // would receive if the call returned 0 without writing.
            String[] jsonData = new String[1];
            jsonData[0] = "temp";
            int code = nativeEpos2GetFirmwareInformation(mPrinterHandle, timeout, jsonData);
            if (code != 0) {
                throw new Epos2Exception(code);
            }
            String json = jsonData[0];
            // FirmwareInfo parsing can throw Epos2Exception, which is logged and rethrown like a
            // native error. The listener is then not called.
            FirmwareInfo info = new FirmwareInfo(json);
            // The listener runs synchronously on the caller's thread, before this method logs its
            // return. An exception thrown by the listener propagates out of this method.
            listener.onReceiveFirmwareInformation(info);
        } catch (Epos2Exception e) {
            outputLogReturnFunction("getPrinterFirmwareInfo", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("getPrinterFirmwareInfo", 0);
    }

    /**
     * ファームウェアの更新を開始します。
     * 
     * @param target 更新対象ファームウェアを表す<code>FirmwareInfo</code>インスタンス。
     * @param listener ファームウェア更新情報を通知するためのリスナー。
     * @param context Context。
     * @throws Epos2Exception
     *            パラメータ、APIの使用順序に誤りがありました。
     */
    public void updateFirmware(FirmwareInfo target, FirmwareUpdateListener listener, Context context)
            throws Epos2Exception {
        // Convenience form: uses a default option with an empty printer ID and password and
        // verification on. If FirmwareOption cannot be built, ERR_MEMORY is thrown.
        FirmwareOption option;
        try {
            option = new FirmwareOption();
        } catch (Exception e) {
            outputLogInfo(e);
            throw new Epos2Exception(Epos2Exception.ERR_MEMORY);
        }
        option.setPrinterId("");
        option.setPrinterPassword("");
        option.setDoVerification(true);
        // The four-argument overload below performs every check. This form only supplies the
        // option.
        updateFirmware(target, option, listener, context);
    }

    /**
     * ファームウェアの更新を開始します。処理は非同期で行われます。
     * 
     * @param target 更新対象ファームウェアを表す<code>FirmwareInfo</code>インスタンス。
     * @param option 接続オプション。
     * @param listener ファームウェア更新情報を通知するためのリスナー。
     * @param context Context。
     * @throws Epos2Exception
     *            パラメータ、APIの使用順序に誤りがありました。
     */
    public void updateFirmware(FirmwareInfo target, FirmwareOption option, FirmwareUpdateListener listener, Context context)
            throws Epos2Exception {
        outputLogCallFunction("updateFirmware");
        try {
            checkHandle();
            // All four arguments are checked here, and the UpdateFirmwareMain constructor checks
            // them again.
            if(listener == null || target == null || option == null || context == null){
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // UpdateFirmwareMain is a Thread, so start runs prepareDownload, the download and the
            // write on new threads and this method returns at once. From here on, progress and
            // results reach only the listener.
            new UpdateFirmwareMain(target, option, listener, context).start();

        } catch (Epos2Exception e) {
            outputLogReturnFunction("updateFirmware", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("updateFirmware", 0);
    }

    /**
     * ファームウェアの更新を開始します。(セキュア)処理は非同期で行われます。
     * 
     * @param target 更新対象ファームウェアを表す<code>FirmwareInfo</code>インスタンス。
     * @param option 接続オプション。
     * @param listener ファームウェア更新情報を通知するためのリスナー。
     * @param context Context。
     * @throws Epos2Exception
     *            パラメータ、APIの使用順序に誤りがありました。
     */
    public void updateFirmware(FirmwareInfo target, SecureOption option,
            FirmwareUpdateListener listener, Context context)
            throws Epos2Exception {
        outputLogCallFunction("updateFirmware");
        try {
            checkHandle();
            if (listener == null || target == null || context == null || option == null) {
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // The secure path needs an open connection that is not BLE, since
            // switchToSecureConnection reads mConnectedTarget; otherwise ERR_TYPE_INVALID is
            // thrown.
            if(mConnectedTarget == null || mConnectedTarget.startsWith("BLE")){
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_TYPE_INVALID);
            }
            // switchToSecureConnection runs on the new thread, not the caller's. Its failures
            // therefore reach the listener through onUpdateFirmware rather than this method's
            // exceptions.
            UpdateFirmwareRunnable runnable = new UpdateFirmwareRunnable();
            runnable.setParameters(option, target, listener, context);
            Thread thread = new Thread(runnable);
            thread.start();

        } catch (Epos2Exception e) {
            outputLogReturnFunction("updateFirmware", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("updateFirmware", 0);
    }

    /**
     * Reads the printer's firmware JSON with a fixed 60000 ms timeout and parses it. A native
     * failure, as Epos2Exception, and a parse failure both propagate to the caller, which is
     * prepareDownload or switchToSecureConnection.
     */
    protected FirmwareInfo getCurrentFirmwareInformation() throws Exception {
        outputLogCallFunction("updateFirmware_getCurrentFirmwareInformation");
        FirmwareInfo info = null;
        try {
            String[] jsonText = new String[1];
            jsonText[0] = "temp";
            int code = nativeEpos2GetFirmwareInformation(mPrinterHandle, 60000, jsonText);
            if (code != 0) {
                throw new Epos2Exception(code);
            }
            String json = jsonText[0];
            info = new FirmwareInfo(json);
        } catch (Exception e) {
            outputLogInfo(e);
            throw e;
        }
        outputLogReturnFunction("updateFirmware_getCurrentFirmwareInformation",
                0);
        return info;
    }

    /**
     * Returns UNKNOWN when there is no handle or the native call throws, a value prepareDownload
     * treats as unsupported.
     */
    private int getPrinterMode(){
        try{
            checkHandle();
            return nativeEpos2GetPrinterMode(mPrinterHandle);
        }catch(Exception e){
            outputLogInfo(e);
            return UNKNOWN;
        }
    }

    /**
     * Returns null on any failure; prepareDownload turns that into CODE_ERR_CONNECT.
     */
    private String getPrinterBootId(){
        try{
            checkHandle();
            return nativeEpos2GetPrinterBootId(mPrinterHandle);
        }catch(Exception e){
            outputLogInfo(e);
            return null;
        }
    }

    /**
     * Classifies a firmware image by the area IDs in section "E" of its header, as FirmwareType
     * values. The bits FIRMWARE_FILE_EFX and FIRMWARE_FILE_EFX_SECURE can be set together, while
     * FIRMWARE_FILE_MOT and FIRMWARE_FILE_EFX_HUBBOX replace the whole value. Examples: key "2" =
     * "1000" gives EFX; "2" = "1010" with "10" = "1201" gives EFX | EFX_SECURE; "2" = "1100" gives
     * MOT whatever "10" holds; "2" = "3000" gives EFX_HUBBOX. A null image or an unreadable header
     * gives FIRMWARE_FILE_INVALID, which the write and verify steps treat as unsupported.
     */
    private int getFirmwareFileType(byte[] image){
        if(image == null){
            return FirmwareType.FIRMWARE_FILE_INVALID;
        }
        int imgType = FirmwareType.FIRMWARE_FILE_INVALID;
        RcxHeaderAnalyzer rcxData = FirmwareUpdate.getRcxHeaderAnalyzer(image);
        if(rcxData == null){
            outputLogInfo();
            return imgType;
        }

        if( (rcxData.get("E", "2").equals("1000")) || (rcxData.get("E", "2").equals("1010")) || (rcxData.get("E", "2").equals("1011")) || (rcxData.get("E", "2").equals("1012")) ||
            (rcxData.get("E", "10").equals("1000")) || (rcxData.get("E", "10").equals("1010")) || (rcxData.get("E", "10").equals("1011")) || (rcxData.get("E", "10").equals("1012")) ){
            imgType |= FirmwareType.FIRMWARE_FILE_EFX;
        }

        if( (rcxData.get("E", "2").equals("1200")) || (rcxData.get("E", "2").equals("1201")) || (rcxData.get("E", "2").equals("1202")) ||
            (rcxData.get("E", "10").equals("1200")) || (rcxData.get("E", "10").equals("1201")) || (rcxData.get("E", "10").equals("1202")) ){
            imgType |= FirmwareType.FIRMWARE_FILE_EFX_SECURE;
        }

        if( (rcxData.get("E", "2").equals("1100")) ){
            imgType = FirmwareType.FIRMWARE_FILE_MOT;
        }

        if(rcxData.get("E", "2").equals("3000")){
            imgType = FirmwareType.FIRMWARE_FILE_EFX_HUBBOX;
        }
        return imgType;
    }

    /**
     * Reads the printer state needed to write firmware and stores it in efxinfo[0].
     * FIRMWARE_MODE_NORMAL reads the full firmware information and reports progress 0.1 then 1.0
     * under "Preparation.". FIRMWARE_MODE_MEMORY_REWRITE reads only the boot ID. Any other mode,
     * including UNKNOWN from getPrinterMode, returns CODE_ERR_FAILURE.
     * Exactly one of info and bootId ends up filled.
     */
    protected int prepareDownload(FirmwareInfoEx[] efxinfo, FirmwareUpdateListener listener){
        if(efxinfo == null || listener == null){
            outputLogInfo();
            return Epos2CallbackCode.CODE_ERR_FAILURE;
        }

        int code = Epos2CallbackCode.CODE_ERR_FAILURE;
        int printerMode = getPrinterMode();
        FirmwareInfo info = null;
        String bootId = null;
        if(printerMode == FIRMWARE_MODE_NORMAL){
            try{
                if(listener != null){
                    listener.onFirmwareUpdateProgress("Preparation.", 0.1f);
                }

                info = getCurrentFirmwareInformation();
                if(listener != null){
                    listener.onFirmwareUpdateProgress("Preparation.", 1.0f);
                }

            }catch(Exception e){
                outputLogInfo();
                if(e instanceof Epos2Exception){
                    // Epos2Exception codes are translated for the listener; other exceptions give
                    // CODE_ERR_FAILURE.
                    return FirmwareUpdate.convertEpos2exToEpos2CallbackCode(((Epos2Exception)e).getErrorStatus());
                }
                return code;
            }
        }
        else if(printerMode == FIRMWARE_MODE_MEMORY_REWRITE){
            bootId = getPrinterBootId();
            // A printer in FIRMWARE_MODE_MEMORY_REWRITE whose boot ID cannot be read gives
            // CODE_ERR_CONNECT.
            if(bootId == null){
                outputLogInfo();
                return Epos2CallbackCode.CODE_ERR_CONNECT;
            }
        }
        else{
            outputLogInfo();
            return Epos2CallbackCode.CODE_ERR_FAILURE;
        }

        try{
            // FirmwareInfoEx bundles the mode with whichever of info or bootId was read.
            // download() and writeFirmware later test getFirmwareInfo() for null to tell the two
            // modes apart.
            efxinfo[0] = new FirmwareInfoEx(printerMode, info, bootId);
        }catch(Exception e){
            outputLogInfo();
            return Epos2CallbackCode.CODE_ERR_FAILURE;
        }

        return 0;
    }

    /**
     * Dispatches by image type. Types with the bit FIRMWARE_FILE_EFX or FIRMWARE_FILE_EFX_SECURE,
     * or exactly FIRMWARE_FILE_EFX_HUBBOX, take the EFX path, which needs the FirmwareInfo that
     * prepareDownload stores only in FIRMWARE_MODE_NORMAL. FIRMWARE_FILE_MOT takes the MOT path
     * with the boot ID stored only in FIRMWARE_MODE_MEMORY_REWRITE. imgSize[0] receives the
     * written size for the success callback. FIRMWARE_FILE_INVALID and any other value return
     * CODE_ERR_FAILURE.
     */
    protected int writeFirmware(FirmwareUpdateListener listener, FirmwareInfoEx efxinfo, String targetVersion, FirmwareOption option, int [] imgSize){
        if(efxinfo == null || listener == null || targetVersion == null || option == null || imgSize == null){
            outputLogInfo();
            return Epos2CallbackCode.CODE_ERR_FAILURE;
        }

        // The type is derived from the cached firmwareImage field, not from an argument. OnSuccess
        // or an earlier download must therefore have stored the image before this is called.
        int imgType = getFirmwareFileType(firmwareImage);
        if( ((imgType & FirmwareType.FIRMWARE_FILE_EFX) == FirmwareType.FIRMWARE_FILE_EFX) ||
            ((imgType & FirmwareType.FIRMWARE_FILE_EFX_SECURE) == FirmwareType.FIRMWARE_FILE_EFX_SECURE) ||
            (imgType == FirmwareType.FIRMWARE_FILE_EFX_HUBBOX) ){
            // A printer in FIRMWARE_MODE_MEMORY_REWRITE carries no FirmwareInfo, so an EFX image
            // cannot be written to it and CODE_ERR_DIFFERENT_MODEL is returned.
            if(efxinfo.getFirmwareInfo() == null){
                return Epos2CallbackCode.CODE_ERR_DIFFERENT_MODEL;
            }
            return writeFirmware_EFX(imgType, listener, efxinfo.getFirmwareInfo(), targetVersion, option, imgSize);
        }
        else if(imgType == FirmwareType.FIRMWARE_FILE_MOT){
            // The MOT path receives both the FirmwareInfo, which is null in memory-rewrite mode,
            // and the boot ID. writeFirmware_MOT hands them to validateFirmware.
            return writeFirmware_MOT(imgType, listener, efxinfo.getFirmwareInfo(), efxinfo.getBootId(), option, imgSize);
        }
        else{
            outputLogReturnFunction("updateFirmware_update", Epos2CallbackCode.CODE_ERR_FAILURE);
        }
        return Epos2CallbackCode.CODE_ERR_FAILURE;
    }

    /**
     * Checks the image header against the printer's firmware JSON and targetVersion, builds the
     * write image, and sends it through the writer that matches the image type and printer area
     * ID. FirmwareUpdateProgress watches the handle during the write. The result is 0 or a
     * callback code.
     */
    private int writeFirmware_EFX(int imgType, FirmwareUpdateListener listener, FirmwareInfo target, String targetVersion, FirmwareOption option, int [] imgSize){
        if(listener == null || target == null || targetVersion == null || option == null || imgSize == null){
            outputLogInfo();
            return Epos2CallbackCode.CODE_ERR_FAILURE;
        }

        outputLogCallFunction("updateFirmware_writeFirmware");

        byte[] image = firmwareImage;
        int result = 0;

        RcxHeaderAnalyzer rcxData = FirmwareUpdate.getRcxHeaderAnalyzer(image);
        if (rcxData == null) {
              result = Epos2CallbackCode.CODE_ERR_DATA_CORRUPTED;
              outputLogReturnFunction("updateFirmware_writeFirmware", Epos2CallbackCode.CODE_ERR_DATA_CORRUPTED);
              return result;
        }

        boolean[] updateVer = new boolean[1];
        updateVer[0] = true;
        // checkFirmwareInfo compares the header with the printer's JSON and the target version.
        // Any non-zero result ends the method before anything is built or sent.
        result = TMUtilityFirmwareUpdater.checkFirmwareInfo(rcxData, target.getJson(), targetVersion, updateVer);
        if (result != 0){
            outputLogReturnFunction("updateFirmware_writeFirmware", result);
            return result;
        }

        // makePrinterUnits derives the unit list from the printer's JSON, and each image builder
        // below takes it together with the header. A null list stops the write as corrupted data.
        ArrayList<Map> units = FirmwareInfo.makePrinterUnits(target.getJson());
        if(units == null){
            outputLogReturnFunction("updateFirmware_writeFirmware", Epos2CallbackCode.CODE_ERR_DATA_CORRUPTED);
            return Epos2CallbackCode.CODE_ERR_DATA_CORRUPTED;
        }

        // result_buff starts at CODE_ERR_FAILURE, so a builder that does not write it counts as a
        // failure.
        int[] result_buff = new int[1];
        result_buff[0] = Epos2CallbackCode.CODE_ERR_FAILURE;

        int code = 0;
        FirmwareUpdateProgress progress = null;
        try {
            progress = new FirmwareUpdateProgress(listener);
        } catch (Exception e) {
            outputLogInfo(e);
            result = Epos2CallbackCode.CODE_ERR_FAILURE;
            outputLogReturnFunction("updateFirmware_update", result);
            return result;
        }

        // The printer's area ID, not only the image type, selects the write path. An image
        // carrying both bits FIRMWARE_FILE_EFX and FIRMWARE_FILE_EFX_SECURE is written plainly to
        // a printer reporting "1010" and through the secure image to one reporting "1201".
        String target_areaid = target.getJsonValue(JSON_KEY_UPDATEINFO_E_2);

        // Exactly FIRMWARE_FILE_EFX is written plainly without consulting the printer's area ID.
        if(imgType == FirmwareType.FIRMWARE_FILE_EFX){
            // The builder fills imgSize[0], which the download code passes to onUpdateFirmware
            // when the write returns 0.
            ByteArrayOutputStream writeImg = FirmwareUpdater.createWriteImage(image, rcxData, units, imgSize, result_buff);
            result = result_buff[0];
            if(result != 0){
                outputLogReturnFunction("updateFirmware_writeFirmware", result);
                return result_buff[0];
            }
            // Monitoring brackets the blocking native write: it starts just before the call and
            // stops right after it, whatever code comes back.
            progress.startMonitor(mPrinterHandle);
            code = nativeEpos2WriteFirmwareImage(mPrinterHandle, writeImg.toByteArray());
            progress.stopMonitor();
        }
        else if( ((imgType & FirmwareType.FIRMWARE_FILE_EFX) == FirmwareType.FIRMWARE_FILE_EFX) && ("1000".equals(target_areaid) || "1010".equals(target_areaid) || ("1011".equals(target_areaid) || ("1012".equals(target_areaid))) ) ){
            ByteArrayOutputStream writeImg = FirmwareUpdater.createWriteImage(image, rcxData, units, imgSize, result_buff);
            result = result_buff[0];
            if(result != 0){
                outputLogReturnFunction("updateFirmware_writeFirmware", result);
                return result_buff[0];
            }
            progress.startMonitor(mPrinterHandle);
            code = nativeEpos2WriteFirmwareImage(mPrinterHandle, writeImg.toByteArray());
            progress.stopMonitor();
        }
        else if( ((imgType & FirmwareType.FIRMWARE_FILE_EFX_SECURE) == FirmwareType.FIRMWARE_FILE_EFX_SECURE) && ("1200".equals(target_areaid) || "1201".equals(target_areaid) || ("1202".equals(target_areaid))) ){
            ByteArrayOutputStream writeImg = FirmwareUpdater.createWriteImageSecure(image, rcxData, units, imgSize, result_buff);
            result = result_buff[0];
            if(result != 0){
                outputLogReturnFunction("updateFirmware_writeFirmware", result);
                return result_buff[0];
            }

            // TCP targets upload the secure image over HTTPS with the FirmwareOption credentials,
            // and other interfaces use the native secure writer. A "TCPS" target also starts with
            // "TCP" and so takes the HTTPS path.
            if (mConnectedTarget.startsWith("TCP")) {
                code = writeFirmwareImageHttps(option, writeImg.toByteArray(), progress);
            } else {
                progress.startMonitor(mPrinterHandle);
                code = nativeEpos2WriteFirmwareImageSecure(mPrinterHandle, writeImg.toByteArray());
                progress.stopMonitor();
            }

        }
        else if(imgType == FirmwareType.FIRMWARE_FILE_EFX_HUBBOX){
            // FIRMWARE_FILE_EFX_HUBBOX is set by plain assignment in getFirmwareFileType, so it
            // never carries the bits FIRMWARE_FILE_EFX or FIRMWARE_FILE_EFX_SECURE and always
            // reaches this branch.
            ByteArrayOutputStream writeImg = FirmwareUpdater.createWriteImageSecure(image, rcxData, units, imgSize, result_buff);
            result = result_buff[0];
            if(result != 0){
                outputLogReturnFunction("updateFirmware_writeFirmware", result);
                return result_buff[0];
            }

           if(writeImg == null){
                outputLogReturnFunction("updateFirmware_writeFirmware", Epos2CallbackCode.CODE_ERR_FAILURE);
                return Epos2CallbackCode.CODE_ERR_FAILURE;
           }

            progress.startMonitor(mPrinterHandle);
            code = nativeEpos2WriteFirmwareImageHubBox(mPrinterHandle, writeImg.toByteArray());
            progress.stopMonitor();
        }
        else{
            // Reached when the image type and the printer's area ID do not pair up, for example a
            // FIRMWARE_FILE_EFX_SECURE image against a printer reporting "1000".
            outputLogReturnFunction("updateFirmware_writeFirmware", Epos2CallbackCode.CODE_ERR_FAILURE);
            return Epos2CallbackCode.CODE_ERR_FAILURE;
        }

        // Non-zero native codes are mapped by convertEpos2exToEpos2CallbackCode before they are
        // logged and returned, so on this path, as on the others, callers get callback codes.
        if(code != 0){
            code = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(code);
            outputLogReturnFunction("updateFirmware_writeFirmware", code);
            return code;
        }
        outputLogReturnFunction("updateFirmware_writeFirmware", 0);
        return 0;
    }

    /**
     * target is null in memory-rewrite mode and is passed unchanged to validateFirmware together
     * with the boot ID read in prepareDownload.
     */
    private int writeFirmware_MOT(int imgType, FirmwareUpdateListener listener, FirmwareInfo target, String currentBootId, FirmwareOption option, int [] imgSize){
        if(listener == null || option == null || imgSize == null){
            outputLogInfo();
            return Epos2CallbackCode.CODE_ERR_FAILURE;
        }
        outputLogCallFunction("updateFirmware_writeFirmware_MOT");
        byte[] image = firmwareImage;
        int result = 0;

        result = FirmwareUpdate.validateFirmware(image, target, currentBootId);
        if(result != 0){
            outputLogReturnFunction("updateFirmware_writeFirmware_MOT", result);
            return result;
        }

        int[] result_buff = new int[1];
        result_buff[0] = Epos2CallbackCode.CODE_ERR_FAILURE;
        // The MOT write image is built from the image alone, with no header analyzer or unit list.
        ByteArrayOutputStream writeImg = FirmwareUpdater.createWriteImage_MOT(image, imgSize, result_buff);
        result = result_buff[0];
        if(result != 0){
            outputLogReturnFunction("updateFirmware_writeFirmware_MOT", result);
            return result_buff[0];
        }

        int code = 0;
        FirmwareUpdateProgress progress = null;
        try {
            progress = new FirmwareUpdateProgress(listener);
        } catch (Exception e) {
            outputLogInfo(e);
            result = Epos2CallbackCode.CODE_ERR_FAILURE;
            outputLogReturnFunction("updateFirmware_update", result_buff[0]);
            return result;
        }
        progress.startMonitor(mPrinterHandle);
        // Unlike the EFX writers, the MOT writer also receives mContext.
        code = nativeEpos2WriteFirmwareImageMOT(mPrinterHandle, writeImg.toByteArray(), mContext);
        progress.stopMonitor();

        if(code != 0){
            code = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(code);
            outputLogReturnFunction("updateFirmware_writeFirmware_MOT", code);
            return code;
        }

        outputLogReturnFunction("updateFirmware_writeFirmware_MOT", 0);
        return 0;
    }

    /**
     * Maps an HTTP status to an SDK code: any 2xx gives 0, 401 gives ERR_INVALID_PASSWORD, any
     * 5xx gives ERR_CONNECT, and everything else gives ERR_FAILURE. For example, 204 gives 0,
     * while 403 and 404 give ERR_FAILURE. Non-zero results are logged together with the original
     * status.
     */
    private int convertStatusCode2Epos(int httpsStatusCode) {
        int code = Epos2Exception.ERR_FAILURE;
        if (200 <= httpsStatusCode && httpsStatusCode <= 299) {
            code = 0;
        } else if (httpsStatusCode == 401) {
            code = Epos2ExceptionLocal.ERR_INVALID_PASSWORD;
        } else if (500 <= httpsStatusCode && httpsStatusCode <= 599) {
            code = Epos2Exception.ERR_CONNECT;
        }
        if (code != 0) {
            outputLogInfo(httpsStatusCode, code);
        }
        return code;
    }

    /**
     * Uploads a secure image over HTTPS for TCP targets. The steps run in order, and each runs
     * only when the previous one returned 0: security check, native preparation, pre-update
     * request, a 5-second pause, then the upload. HTTP statuses are mapped by
     * convertStatusCode2Epos. If the updater cannot be built the result is ERR_MEMORY; other setup
     * failures give ERR_FAILURE.
     */
    private int writeFirmwareImageHttps(FirmwareOption option, byte[] image, FirmwareHttpsUpdater.OnProgressListener onProgress) {
        int code = Epos2Exception.ERR_FAILURE;
        if (option == null || image == null || onProgress == null) {
            outputLogInfo();
            return code;
        }
        FirmwareHttpsUpdater httpsUpdater = null;
        try {
            httpsUpdater = new FirmwareHttpsUpdater(option);
        } catch (Exception e) {
            outputLogInfo(e);
            code = Epos2Exception.ERR_MEMORY;
            return code;
        }

        String[] ipAddress = new String[1];
        ipAddress[0] = "";
        // The printer's IP address comes from the native handle. Without it no HTTPS request can
        // be addressed, so the method stops with ERR_FAILURE.
        if (nativeEpos2CopyIpAddress(mPrinterHandle, ipAddress) != 0) {
            outputLogInfo();
            return code;
        }

        // The image is written to a file, and update() uploads from that path. Every path that
        // reaches the try block below then deletes the file.
        String filePath = httpsUpdater.createFirmwareFile(mContext, image, "vP4fwWSDjd");
        if (filePath == null) {
            outputLogInfo();
            return code;
        }

        try {
            code = convertStatusCode2Epos(httpsUpdater.checkSecurity(ipAddress[0], HTTPS_TIMEOUT));
            if (code == 0) {
                // nativeEpos2PrepareFirmUpdate returns an SDK code directly, so it is not passed
                // through convertStatusCode2Epos like the HTTP statuses.
                code = nativeEpos2PrepareFirmUpdate(mPrinterHandle);
                if (code == 0) {
                    code = convertStatusCode2Epos(httpsUpdater.preUpdate(ipAddress[0], HTTPS_TIMEOUT));
                    if (code == 0) {
                        try {
                            // An interrupted pause is only logged, and the upload still starts.
                            Thread.sleep(5000);
                        } catch (Exception e) {
                            outputLogInfo(e);
                        }
                        // onProgress is the FirmwareUpdateProgress passed down from
                        // writeFirmware_EFX, so upload progress reaches the same update listener
                        // as the native writers' progress.
                        code = convertStatusCode2Epos(httpsUpdater.update(mContext, ipAddress[0], filePath, onProgress));
                    }
                }
            }
        } catch (Exception e) {
            outputLogInfo(e);
            code = Epos2Exception.ERR_FAILURE;
            // SSLException is a subclass of IOException, so it is tested inside that check. TLS
            // failures give ERR_SSL_CERTIFICATION, other I/O failures ERR_CONNECT, and anything else
            // ERR_FAILURE.
            if (e instanceof IOException) {
                if (e instanceof SSLException) {
                    code = Epos2ExceptionLocal.ERR_SSL_CERTIFICATION;
                } else {
                    code = Epos2Exception.ERR_CONNECT;
                }
            }
        }

        // Deletion runs after success and after caught exceptions alike, so the image file is not
        // left in app storage.
        httpsUpdater.deleteFirmwareFile(filePath);
        return code;
    }

    /**
     * Reads the printer's firmware information and, depending on its format and encryption values
     * and the connected interface, moves the connection to a protected one. Failures are thrown as
     * Epos2Exception, and both runnables convert them to listener codes.
     */
    void switchToSecureConnection(SecureOption option)
            throws Epos2Exception {
        if (option == null) {
            outputLogInfo();
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        // mPrinterId is cleared first and set to the printer's user ID only on the TCP path.
        // UpdateFirmwareRunnable reads it afterwards to decide whether its FirmwareOption gets
        // credentials.
        mPrinterId = null;
        FirmwareInfo info;
        try {
            info = getCurrentFirmwareInformation();
        } catch(Exception e) {
            outputLogInfo();
            int code = Epos2Exception.ERR_FAILURE;
            if (e instanceof Epos2Exception) {
                code = ((Epos2Exception) e).getErrorStatus();
            }
            throw new Epos2Exception(code);
        }
        // The three values are read by path from the firmware JSON. The user ID matters only on
        // the TCP path.
        String formatVolume = info.getJsonValue(JSON_KEY_FORMATINFO_VOLUME);
        String encrypted = info.getJsonValue(JSON_KEY_FORMATINFO_ENCRYPTED);
        String userId = info.getJsonValue(JSON_KEY_SETTING_PASSWORD_USERID);

        // Missing format or encryption values end the method with no change and no error.
        if (formatVolume == null || encrypted == null) {
            return;
        }
        // 暗号化済み、またはUSB接続の場合は切り替えない
        if (("Full".equals(formatVolume) && !"Disable".equals(encrypted)) ||
                ("Full".equals(formatVolume) && "Disable".equals(encrypted) && mConnectedTarget.startsWith("USB"))) {
            return;
        }

        // Examples: Volume "Full" with Encrypted "Enable" returns early. Volume "Full", Encrypted
        // "Disable" and a USB target also returns early. Encrypted "Disable" on a TCP, BT or other
        // interface goes into the branch below. Any Encrypted value other than "Disable" with a
        // Volume other than "Full" returns without change.
        if ("Disable".equals(encrypted)) {
            if (mConnectedTarget.startsWith("TCP") || mConnectedTarget.startsWith("TCPS")) {
                if (option.getPrinterPassword() == null) {
                    outputLogInfo();
                    throw new Epos2Exception(Epos2Exception.ERR_PARAM);
                }
                if (userId == null) {
                    outputLogInfo();
                    throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
                }
                mPrinterId = userId;
                // disconnect can throw, which ends this method with that exception while the old
                // handle is still in place.
                disconnect();
                // The old handle's buffer is cleared and the handle destroyed, then a new one is
                // created from the stored series and language, so the authenticated connect runs
                // on a fresh handle. If creation throws, mPrinterHandle is left at 0.
                if (mPrinterHandle != 0) {
                    nativeEpos2ClearCommandBuffer(mPrinterHandle);
                    nativeEpos2DestroyHandle(mPrinterHandle);
                    mPrinterHandle = 0;
                }
                initializePrinterInstance(mPrinterSeries, mLang);
                // The target and timeout stored by the last connect are reused. The printer's user
                // ID and the caller's password go to the native authenticated connect.
                int code = nativeEpos2ConnectWithAuthentication(mPrinterHandle,
                        mConnectedTarget, mConnectTimeout, mContext, userId,
                        option.getPrinterPassword(), option.getDoVerification());
                // On failure the plain connection is restored with connect. If that also fails,
                // its exception is thrown in place of the authentication code.
                if (code != 0) {
                    try {
                        connect(mConnectedTarget, mConnectTimeout);
                    } catch (Epos2Exception connectExp) {
                        outputLogInfo(connectExp);
                        throw connectExp;
                    }
                    outputLogInfo();
                    throw new Epos2Exception(code);
                }
            } else if (mConnectedTarget.startsWith("BT")) {
                // BT targets keep their handle. Encryption is started with
                // START_BT_ENCRYPTION_TIMEOUT only when the native state reports it as off, and a
                // non-zero start result is thrown.
                boolean state = nativeEpos2GetBtEncryptionState(mPrinterHandle);
                if (!state) {
                    int code = nativeEpos2StartBTEncryption(mPrinterHandle,
                            START_BT_ENCRYPTION_TIMEOUT);
                    if (code != 0) {
                        outputLogInfo();
                        throw new Epos2Exception(code);
                    }
                }
            } else {
                // Any other interface with encryption set to "Disable" cannot be switched and
                // fails with ERR_FAILURE.
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
            }
        }
    }

    /**
     * プリンターのファームウェアが更新対象と一致していることを確認します。
     * 
     * @param target 更新対象ファームウェアを表す<code>FirmwareInfo</code>インスタンス。
     * @param listener ファームウェア更新情報を通知するためのリスナー。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。
     */  
    public void verifyUpdate(FirmwareInfo target, FirmwareUpdateListener listener) 
        throws Epos2Exception {
        outputLogCallFunction("verifyUpdate", target);
        try {
            checkHandle();
            if(listener == null || target == null){
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // Verification compares against the image kept from the last successful download, so
            // calling this before any download fails with ERR_PARAM.
            if(currentImagesFirmwareInfo == null || firmwareImage == null){
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // VerifyUpdateMain is a Thread. The comparison runs there, and results reach the
            // listener through onUpdateVerify or onUpdateFirmware.
            new VerifyUpdateMain(target, listener).start();

        } catch (Epos2Exception e) {
            outputLogReturnFunction("verifyUpdate", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("verifyUpdate", 0);
    }

    /**
     * プリンターのファームウェアが更新対象と一致していることを確認します。(セキュア)
     * 
     * @param target 更新対象ファームウェアを表す<code>FirmwareInfo</code>インスタンス。
     * @param option 接続オプション。
     * @param listener ファームウェア更新情報を通知するためのリスナー。
     * @throws Epos2Exception 
     *            パラメータ、APIの使用順序に誤りがありました。
     */  
    public void verifyUpdate(
            FirmwareInfo target, SecureOption option,
            FirmwareUpdateListener listener)
            throws Epos2Exception {
        outputLogCallFunction("verifyUpdate", target);
        try {
            checkHandle();
            if (listener == null || target == null) {
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            if (currentImagesFirmwareInfo == null ||
                    firmwareImage == null) {
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            // Same connection rule as the secure update: the target must be set and not BLE, else
            // ERR_TYPE_INVALID.
            if(mConnectedTarget == null || mConnectedTarget.startsWith("BLE")){
                outputLogInfo();
                throw new Epos2Exception(Epos2Exception.ERR_TYPE_INVALID);
            }
            // option is not null-checked here. For a null option, switchToSecureConnection throws
            // ERR_PARAM on the worker, and the runnable reports it through onUpdateVerify.
            VerifyUpdateRunnable runnable = new VerifyUpdateRunnable();
            runnable.setParameters(option, target, listener);
            Thread thread = new Thread(runnable);
            thread.start();
        } catch (Epos2Exception e) {
            outputLogReturnFunction("verifyUpdate", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("verifyUpdate", 0);
    }


    /**
     * Native entry points. Those returning int give 0 on success or an error status that the
     * wrappers throw as Epos2Exception. The array parameters handle, value, jsonData and ipAddress
     * are read at element 0 after the call.
     */
    protected native int nativeEpos2CreateHandle(int deviceType, int lang, long[] handle);

    protected native int nativeEpos2DestroyHandle(long handle);

    protected native int nativeEpos2Connect(long handle, String target, long timeout, Object context);

    protected native int nativeEpos2Disconnect(long handle);

    protected native PrinterStatusInfo nativeEpos2GetStatus(long handle);

    protected native int nativeEpos2AddHLine(long handle, long x1, long x2, int style);

    protected native int nativeEpos2AddVLineBegin(long handle, long x, int style, int[] lineId);

    protected native int nativeEpos2AddVLineEnd(long handle, int id);

    protected native int nativeEpos2RequestPrintJobStatus(long handle, String printJobId);

    protected native int nativeEpos2SendData(long handle, long timeout, String printJobId, int type);

    private native int nativeEpos2SetBufferingEnabled(long handle, int method);

    protected native int nativeEpos2AddLayout(long handle, int type, long width, long height, long marginTop, long marginBottom, long offsetCut, long offsetLabel);

    protected native int nativeEpos2ForceStopSound(long handle, int duration);

    protected native int nativeEpos2ForceCommand(long handle, byte[] command, int timeout);

    protected native String nativeEpos2GetAdmin(long handle);

    protected native String nativeEpos2GetLocation(long handle);

    protected native int nativeEpos2GetMaintenanceCounter(long handle, int timeout, int type, int[] value); 

    protected native int nativeEpos2ResetMaintenanceCounter(long handle, int timeout, int type);

    protected native int nativeEpos2GetPrinterSetting(long handle, int timeout, int type, int[] value);

    protected native int nativeEpos2SetPrinterSetting(long handle, int timeout, int[] type, int[] value);


    protected native int nativeEpos2GetPrinterInformation(long handle, int timeout);

    protected native int nativeEpos2VerifyPassword(long handle, int timeout, String printerPassword);
    protected native int nativeEpos2VerifyPasswordSecure(long handle,
            Object context, int timeout, String printerPassword, boolean verify);

    protected native int nativeEpos2GetPrinterSettingEx(long handle, int keySet);
    protected native int nativeEpos2GetPrinterSettingExSecure(long handle,
            Object context, int keySet, String printerPassword, boolean verify);

    protected native int nativeEpos2SetPrinterSettingEx(long handle, int keySet, String jdata);
    protected native int nativeEpos2SetPrinterSettingExSecure(long handle, Object context, int keySet, String jdata, String printerPassword, boolean verify);

    protected native boolean nativeEpos2GetBtEncryptionState(long handle);
    protected native int nativeEpos2StartBTEncryption(long handle, int timeout);
    protected native String nativeEpos2GetPrinterBootId(long handle);
    protected native int nativeEpos2GetPrinterMode(long handle);
    protected native int nativeEpos2GetFirmwareInformation(long handle, int timeout, String[] jsonData);
    protected native int nativeEpos2WriteFirmwareImage(long handle, byte[] image);
    protected native int nativeEpos2WriteFirmwareImageSecure(long handle, byte[] image);
    protected native int nativeEpos2WriteFirmwareImageHubBox(long handle, byte[] image);
    protected native int nativeEpos2WriteFirmwareImageMOT(long handle, byte[] image, Object context);
    protected native int nativeEpos2CopyIpAddress(long handle, String[] ipAddress);
    protected native int nativeEpos2PrepareFirmUpdate(long handle);
    protected native static boolean nativeEpos2KJTRZQX(InputStream is, OutputStream os, String pathname);
    protected native int nativeEpos2ConnectWithAuthentication(long handle, String target, long timeout, Object context, String printerId, String adminPassword, boolean doVerification);
    private native static String nativeEpos2LXPVKGUE(String userId);
    protected native static String nativeEpos2ZMKLWTQV(String password);
    protected native static String nativeEpos2JZULGYFW(String adminPassword);
    protected native PrinterNetworkStatusInfo nativeEpos2GetNetworkStatus(long handle, int timeout);
    protected native int nativeEpos2RegisterLogo(long handle, long key1,
            long key2, byte[] data, long x, long y, long color, long mode,
            long halftone, long brightness, int compress,
            int coloring, int unique, double contrast);
    protected native int nativeEpos2UnregisterLogo(long handle, long key1, long key2);
    protected native int nativeEpos2UnregisterAllLogo(long handle);
    protected native int nativeEpos2GetLogoList(long handle, Vector<LogoKeyCode> vector);
    
    /************************************************************************************
     * ロゴ登録
     ************************************************************************************/

    protected LogoKeyCode[] getLogoList()
            throws Epos2Exception
    {
        return null;
    }

    protected void registerLogo(int key1,
                                   int key2,
                                   Bitmap data,
                                   int x,
                                   int y,
                                   int color,
                                   int mode,
                                   int halftone,
                                   int brightness,
                                   int compress,
                                   double contrast)
            throws Epos2Exception
    {
    }

    protected void unregisterLogo(int key1, int key2) 
            throws Epos2Exception
    {
    }

    protected void unregisterAllLogo() 
            throws Epos2Exception
    {
    }

    /**
     * Milliseconds allowed for the checkSecurity and preUpdate requests in
     * writeFirmwareImageHttps. update() is called without this value.
     */
    public static final int HTTPS_TIMEOUT = 30000;

    /**
     * Result listener for a firmware list request. start issues the request for the connected
     * target, and the downloader reports through OnFileListGet or OnError. OnSuccess and
     * OnHistoryGet have empty bodies.
     */
    class DownloadFirmwareListMain implements FirmwareDownloader.OnResultListener{

        FirmwareUpdateListener listener = null;
        String model;
        String requestModel;

        public DownloadFirmwareListMain(String modelname, String requestModelName, FirmwareUpdateListener listener) throws Epos2Exception{
            if(listener == null){
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }
            this.listener = listener;
            this.model = modelname;
            this.requestModel = requestModelName;
        }

        public void start() {
            outputLogCallFunction("downloadFirmwareList_main");
            // Unlike UpdateFirmwareMain, which passes the target version as the third downloader
            // argument, this passes a fixed string.
            TMUtilityFirmwareDownloader downloader = new TMUtilityFirmwareDownloader(model, requestModel, "1.0.0 ESC/POS");
            downloader.setOnResultListener(this);
            // mConnectedTarget is passed as it stands, which is null if connect has never
            // succeeded.
            downloader.getFileList(mConnectedTarget);
            outputLogReturnFunction("downloadFirmwareList_main",0);

        }

        @Override
        public void OnFileListGet(String result, String history, String[] fileNameList) {
            outputLogCallFunction("downloadFirmwareList_OnSuccess");
            // One FirmwareInfo is made per file name, each sharing the same result and history
            // text. An empty name array gives an empty list with code 0.
            FirmwareInfo[] infoList = new FirmwareInfo[fileNameList.length];
            for(int i = 0; i < fileNameList.length; i++){
                infoList[i] = new FirmwareInfo(result, fileNameList[i], history);
            }
            if(listener != null){
                listener.onDownloadFirmwareList(0, infoList);
            }
            outputLogReturnFunction("downloadFirmwareList_OnSuccess", 0);
        }

        @Override
        public void OnError(FirmwareDownloader.Error result) {
            outputLogCallFunction("downloadFirmwareList_OnError");
            if(listener != null){
                // Any download error becomes CODE_ERR_CONNECT with a null list; the specific error
                // is only logged, as its ordinal.
                listener.onDownloadFirmwareList(Epos2CallbackCode.CODE_ERR_CONNECT, null);
            }
            outputLogReturnFunction("downloadFirmwareList_OnError", result.ordinal());
        }

        @Override
        public void OnSuccess() {
        }

        @Override
        public void OnHistoryGet(String result) {
        }

    }

      /**
       * Worker that compares the printer's current firmware with the cached image. It first checks
       * the cache and the version, then reads the printer's firmware JSON, then applies the EFX or
       * MOT check that matches the image type. Exactly one listener callback is made on each path
       * when a listener is set.
       */
      class VerifyUpdateMain extends Thread{

          /**
           * Results of getUpdateStatusMot: 0 when the boot IDs match, 1 for any mismatch or
           * missing piece.
           */
          private final static int UPDATESTATUS_DIFFERNET_VERSION = 1;
          private final static int UPDATESTATUS_SUCCESS = 0;
          FirmwareInfo targetFirmwareInfo;
          FirmwareInfo currentFirmwareInfo;
          FirmwareUpdateListener listener = null;

          VerifyUpdateMain(FirmwareInfo targetFirmwareInfo, FirmwareUpdateListener listener) throws Epos2Exception{
              if(listener == null || targetFirmwareInfo == null){
                  throw new Epos2Exception(Epos2Exception.ERR_PARAM);
              }
              this.listener = listener;
              this.targetFirmwareInfo = targetFirmwareInfo;
          }

          /**
           * Rebuilds a boot ID from two header fields joined by one space and compares it with
           * currentBootId. For example, fields "A" and "B" give "A B", which matches only the
           * exact string "A B".
           */
          private int getUpdateStatusMot(byte[] firmwareImage, String currentBootId){

              if(firmwareImage == null || currentBootId == null){
                  return UPDATESTATUS_DIFFERNET_VERSION;
              }

              RcxHeaderAnalyzer rcxData = FirmwareUpdate.getRcxHeaderAnalyzer(firmwareImage);
              if(rcxData == null){
                  return UPDATESTATUS_DIFFERNET_VERSION;
              }
              String rcxBootId = null;
              String addBootId = null;

              rcxBootId = rcxData.get("E", "6.240.2");
              addBootId = rcxData.get("E", "6.240.4");
              if(rcxBootId == null || addBootId == null){
                  return UPDATESTATUS_DIFFERNET_VERSION;
              }

              String bootId = rcxBootId + " " + addBootId;
              if(bootId == null || !bootId.equals(currentBootId)){
                  return UPDATESTATUS_DIFFERNET_VERSION;
              }
              return UPDATESTATUS_SUCCESS;
          }

          @Override
          public void run(){
              outputLogCallFunction("verifyUpdate_main");
              // The cache is checked again on this thread, since verifyUpdate checked it only at
              // the time of the call.
              if(currentImagesFirmwareInfo == null || firmwareImage == null){
                  if(listener != null){
                      listener.onUpdateVerify(Epos2CallbackCode.CODE_ERR_PARAM);
                  }
                  outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_ERR_PARAM);
                  return;
              }

              // The cached image must belong to the requested target. A version mismatch gives
              // CODE_ERR_DIFFERENT_VERSION without contacting the printer.
              if(!targetFirmwareInfo.getVersion().equals(currentImagesFirmwareInfo.getVersion())){
                  if(listener != null){
                      listener.onUpdateVerify(Epos2CallbackCode.CODE_ERR_DIFFERENT_VERSION);
                  }
                  outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_ERR_DIFFERENT_VERSION);
                  return;
              }

              String[] jsonData = new String[1];
              jsonData[0] = "temp";
              // The printer's firmware JSON is read again with 60000 ms, so the comparison uses
              // the printer's state at the time of verification.
              int result = nativeEpos2GetFirmwareInformation(mPrinterHandle, 60000, jsonData);
              if(result != 0){
                  int code;
                  if(listener != null){
                      code = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(result);
                      listener.onUpdateVerify(code);
                      outputLogReturnFunction("verifyUpdate_main", code);
                      return;
                  }
              }
              String json = jsonData[0];
              try {
                  currentFirmwareInfo = new FirmwareInfo(json);
              } catch (Epos2Exception e) {
                  if(listener != null){
                      listener.onUpdateVerify(Epos2CallbackCode.CODE_ERR_MEMORY);
                  }
                  outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_ERR_MEMORY);
                  return;
              }

              // The type comes from the cached image with the same classification writeFirmware
              // uses, so verification follows the same EFX or MOT split as the write.
              int imgType = getFirmwareFileType(firmwareImage);
              if(((imgType & FirmwareType.FIRMWARE_FILE_EFX) == FirmwareType.FIRMWARE_FILE_EFX) ||
                 ((imgType & FirmwareType.FIRMWARE_FILE_EFX_SECURE) == FirmwareType.FIRMWARE_FILE_EFX_SECURE) ||
                 (imgType == FirmwareType.FIRMWARE_FILE_EFX_HUBBOX)){
                  RcxHeaderAnalyzer rcxData = FirmwareUpdate.getRcxHeaderAnalyzer(firmwareImage);
                  if(rcxData == null){
                      if(listener != null){
                          listener.onUpdateVerify(Epos2CallbackCode.CODE_ERR_DATA_CORRUPTED);
                      }
                      outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_ERR_DATA_CORRUPTED);
                      return;
                  }

                  boolean[] updateVer = new boolean[1];
                  updateVer[0] = true;
                  int result_info = TMUtilityFirmwareUpdater.checkFirmwareInfo(rcxData, currentFirmwareInfo.getJson(), targetFirmwareInfo.getVersion(), updateVer);
                  // CODE_ERR_INVALID_FIRM_VERSION は検証上エラーとして扱わない
                  if(result_info == Epos2CallbackCode.CODE_ERR_INVALID_FIRM_VERSION){
                      result_info = 0;
                  }
                  if (result_info != 0){
                      if(listener != null){
                          listener.onUpdateVerify(result_info);
                      }
                      outputLogReturnFunction("verifyUpdate_main", result_info);
                      return;
                  }

                  // enumUpdateAreas gives one entry per area, each with an UpdateRequiredType.
                  // Only the two "required" values change the outcome below.
                  List<Pair<Integer, FirmwareUpdater.UpdateRequiredType>> list = TMUtilityFirmwareUpdater.enumUpdateAreas(rcxData, currentFirmwareInfo.getJson());
                  // An empty list of update areas is reported as CODE_ERR_DATA_CORRUPTED.
                  if(list.isEmpty()){
                      if(listener != null){
                          listener.onUpdateFirmware(Epos2CallbackCode.CODE_ERR_DATA_CORRUPTED, 0);
                      }
                      outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_ERR_DATA_CORRUPTED);
                      return;
                  }

                  // Any area needing a repeated write takes precedence: CODE_RETRY is reported before
                  // CODE_ERR_DIFFERENT_VERSION.
                  // Areas needing neither lead on to success.
                  boolean is_retry = false;
                  boolean is_update = false;
                  for (Pair<Integer, FirmwareUpdater.UpdateRequiredType> stat: list) {
                      if(stat.second == FirmwareUpdater.UpdateRequiredType.UPDATE_REQUIRED_WITH_REPEAT){
                          is_retry = true;
                      }
                      else if(stat.second == FirmwareUpdater.UpdateRequiredType.UPDATE_REQUIRED){
                          is_update = true;
                      }
                  }
                  // Example: types {UPDATE_REQUIRED, UPDATE_REQUIRED_WITH_REPEAT} set both flags
                  // and report CODE_RETRY, while {UPDATE_REQUIRED} alone reports
                  // CODE_ERR_DIFFERENT_VERSION. These outcomes go to onUpdateFirmware with size 0,
                  // while the earlier checks use onUpdateVerify, so a listener must handle both.
                  if(is_retry){
                      if(listener != null){
                          listener.onUpdateFirmware(Epos2CallbackCode.CODE_RETRY, 0);
                      }
                      outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_RETRY);
                      return;
                  }
                  if(is_update){
                      if(listener != null){
                          listener.onUpdateFirmware(Epos2CallbackCode.CODE_ERR_DIFFERENT_VERSION, 0);
                      }
                      outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_ERR_DIFFERENT_VERSION);
                      return;
                  }
              }
              else if(imgType == FirmwareType.FIRMWARE_FILE_MOT){
                  // validateFirmware receives null for the boot ID here. getUpdateStatusMot then
                  // compares the header's boot ID with the version string from the printer's
                  // current firmware.
                  int result_info = FirmwareUpdate.validateFirmware(firmwareImage, currentFirmwareInfo, null);
                  if(result_info != 0){
                      if(listener != null){
                          listener.onUpdateVerify(result_info);
                      }
                      outputLogReturnFunction("verifyUpdate_main", result_info);
                      return;
                  }

                  result_info = getUpdateStatusMot(firmwareImage, currentFirmwareInfo.getVersion());
                  if(result_info != 0){
                      if(listener != null){
                          listener.onUpdateFirmware(Epos2CallbackCode.CODE_ERR_DIFFERENT_VERSION, 0);
                      }
                      outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_ERR_DIFFERENT_VERSION);
                      return;
                  }
  
              }
              else{
                  // An image of unknown type cannot be verified and is reported as
                  // CODE_ERR_DIFFERENT_VERSION.
                  if(listener != null){
                      listener.onUpdateFirmware(Epos2CallbackCode.CODE_ERR_DIFFERENT_VERSION, 0);
                  }
                  outputLogReturnFunction("verifyUpdate_main", Epos2CallbackCode.CODE_ERR_DIFFERENT_VERSION);
                  return;
              }

              // Reached only when no check above returned. Success goes to onUpdateVerify with 0.
              if(listener != null){
                  listener.onUpdateVerify(0);
              }
              outputLogReturnFunction("verifyUpdate_main", 0);
              return;
          }

      }

    /**
     * Runs an update on worker threads. run prepares, download picks the EFX or MOT download, the
     * downloader calls OnSuccess or OnError, and OnSuccess extracts, caches and writes the image.
     * Every outcome ends in one onUpdateFirmware call carrying a code, plus the size on success.
     */
    class UpdateFirmwareMain extends Thread implements FirmwareDownloader.OnResultListener, FirmwareDownloader.OnProgressListener{

        FirmwareUpdateListener listener = null;
        FirmwareInfoEx currentFirmwareInfoEx = null;
        FirmwareInfo targetFirmwareInfo = null;

        String downloadDir;
        String efxFWImageFile;
        FirmwareOption firmwareOption = null;
        Context mContext = null;

        UpdateFirmwareMain(FirmwareInfo targetFirmwareInfo, FirmwareOption option, FirmwareUpdateListener listener, Context context) throws Epos2Exception{

            if(listener == null || targetFirmwareInfo == null || option == null || context == null){
                throw new Epos2Exception(Epos2Exception.ERR_PARAM);
            }

            this.listener = listener;
            this.targetFirmwareInfo = targetFirmwareInfo;
            this.firmwareOption = option;
            mContext = context;

            // The download directory is the app's private files directory plus a slash. The image
            // is written under one fixed file name inside it.
            File filePath = mContext.getFilesDir();
            downloadDir = filePath.toString() + "/";
            efxFWImageFile = "encueh4ugi4ejhcvowkdx";
        }

        @Override
        public void run(){
            FirmwareInfoEx[] efxinfo = new FirmwareInfoEx[1];
            // prepareDownload runs first so the write step knows whether the printer is in
            // FIRMWARE_MODE_NORMAL or FIRMWARE_MODE_MEMORY_REWRITE before anything is downloaded.
            // A failure is reported with size 0 and nothing is downloaded.
            int result = prepareDownload(efxinfo, listener);
            if(result != 0){
                if(listener != null){
                    listener.onUpdateFirmware(result, 0);
                }
                return;
            }
            currentFirmwareInfoEx = efxinfo[0];
            download();
        }

        private void download() {
            // download starts yet another thread, so run returns as soon as that thread is
            // started.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                // A FirmwareInfo exists only in FIRMWARE_MODE_NORMAL, so its presence selects the
                // header-based path; FIRMWARE_MODE_MEMORY_REWRITE goes to the MOT download.
                if(currentFirmwareInfoEx.getFirmwareInfo() != null){
                    downloadMain();
                }
                else{
                    downloadMain_Mot();
                }
                }
            });         
            th.start();
        }

        /**
         * Last progress fraction sent to the listener. It is reset to 0 before each download, and
         * OnDownloadFirmwareProgress uses it to limit how often progress is reported.
         */
        private float currentDownloadProgress = 0.0f;
        private void downloadMain(){
            outputLogCallFunction("updateFirmware_download");

            // If the cached image matches the target's model and version, it is written again
            // without downloading, and download progress jumps straight to 1.0.
            if(currentImagesFirmwareInfo != null && firmwareImage != null){
                String targetModel = targetFirmwareInfo.getModel();
                String currentModel = currentImagesFirmwareInfo.getModel();
                String targetVersion = targetFirmwareInfo.getVersion();
                String currentVersion = currentImagesFirmwareInfo.getVersion();

                if(targetModel.equals(currentModel) && targetVersion.equals(currentVersion)){
                    if(listener != null){
                        listener.onFirmwareUpdateProgress("Download firmware." , 1.0f);
                    }
                    int []imgSize = new int[1];
                    int result_code = writeFirmware(listener, currentFirmwareInfoEx, targetFirmwareInfo.getVersion(), firmwareOption, imgSize);
                    if(listener != null){
                        if(result_code == 0){
                            listener.onUpdateFirmware(result_code, imgSize[0]);
                        }
                        else{
                            listener.onUpdateFirmware(result_code, 0);
                        }
                    }
                    return;
                }
            }

            TMUtilityFirmwareDownloader downloader;
            try {
                // This object serves as both result and progress listener. OnSuccess then extracts
                // and writes the file that getFile fills.
                downloader = new TMUtilityFirmwareDownloader(targetFirmwareInfo.getModel(), targetFirmwareInfo.getRequestModel(), targetFirmwareInfo.getVersion());
                downloader.setOnResultListener(this);
                downloader.setOnProgressListener(this);
                new File(downloadDir).mkdirs();
                new File(downloadDir + efxFWImageFile).createNewFile();
                FileOutputStream out = new FileOutputStream(downloadDir + efxFWImageFile); 
                currentDownloadProgress = 0.0f;
                // getFile receives the target version and the open stream. The outcome arrives
                // through OnSuccess or OnError.
                downloader.getFile(targetFirmwareInfo.getVersion(), out);

            } catch (IOException e) {
                // A failure creating the directory, the file or the stream reports CODE_ERR_IO
                // with size 0.
                if(listener != null){
                    listener.onUpdateFirmware(Epos2CallbackCode.CODE_ERR_IO, 0);
                }
                outputLogReturnFunction("updateFirmware_download", Epos2CallbackCode.CODE_ERR_IO);
            }
            outputLogReturnFunction("updateFirmware_download", 0);
        }

        /**
         * Same download as downloadMain but without the cache shortcut, so memory-rewrite mode
         * always fetches the image.
         */
        private void downloadMain_Mot(){
            outputLogCallFunction("updateFirmware_downloadFirmware");
            TMUtilityFirmwareDownloader downloader;
            try {
                downloader = new TMUtilityFirmwareDownloader(targetFirmwareInfo.getModel(), targetFirmwareInfo.getRequestModel(), targetFirmwareInfo.getVersion());
                downloader.setOnResultListener(this);
                downloader.setOnProgressListener(this);
                new File(downloadDir).mkdirs();
                new File(downloadDir + efxFWImageFile).createNewFile();
                FileOutputStream out = new FileOutputStream(downloadDir + efxFWImageFile);
                currentDownloadProgress = 0.0f;
                downloader.getFile(targetFirmwareInfo.getVersion(), out);

            } catch (IOException e) {
                if(listener != null){
                    listener.onUpdateFirmware(Epos2CallbackCode.CODE_ERR_IO, 0);
                }
                outputLogReturnFunction("updateFirmware_downloadFirmware", Epos2CallbackCode.CODE_ERR_IO);
            }
            outputLogReturnFunction("updateFirmware_downloadFirmware", 0);
        }

        @Override
        public void OnFileListGet(String result, String history, String[] fileNameList) {
        }

        /**
         * The partial file is removed before CODE_ERR_CONNECT is reported, so the next attempt does
         * not start from leftover data.
         */
        @Override
        public void OnError(FirmwareDownloader.Error result) {
            outputLogCallFunction("updateFirmware_download_OnError");
            // remove firmware file
            File f = new File(downloadDir + efxFWImageFile);
            if(f.exists()){
                f.delete();
            }

            if(listener != null){
                listener.onUpdateFirmware(Epos2CallbackCode.CODE_ERR_CONNECT, 0);
            }
            outputLogReturnFunction("updateFirmware_download_OnError", 0);
        }

        @Override
        public void OnSuccess() {
            outputLogCallFunction("updateFirmware_download_OnSuccess");
            // A garbage collection is requested before extraction, which loads the whole image
            // into a byte array.
            System.gc();
            byte[] image = null;

            try{
                // extract reads the downloaded file. Its firmwareUpdateException carries the
                // callback code that is passed to the listener.
                image = FirmwareUpdate.extract(downloadDir, efxFWImageFile);
            }catch(firmwareUpdateException e){
                if(listener != null){
                    listener.onUpdateFirmware(e.getErrorStatus(), 0);
                }
                outputLogReturnFunction("updateFirmware_update", e.getErrorStatus());
            }finally{
                // The downloaded file is deleted whether extraction succeeded or failed, and only
                // the extracted bytes are kept.
                File f = new File(downloadDir + efxFWImageFile);
                if(f.exists()){
                    f.delete();
                }
            }

            // The cache is updated before writing. A retry with the same target then takes the
            // shortcut in downloadMain, and verifyUpdate can run even if this write fails.
            if(image != null){
                currentImagesFirmwareInfo = targetFirmwareInfo;
                firmwareImage = image;

                if(listener != null){
                    listener.onFirmwareUpdateProgress("Download firmware." , 1.0f);
                }

                outputLogReturnFunction("updateFirmware_download_OnSuccess", 0);
                int []imgSize = new int[1];
                // Same write and report steps as the cached path in downloadMain: the size goes to
                // the listener only when the result is 0.
                int result_code = writeFirmware(listener, currentFirmwareInfoEx, targetFirmwareInfo.getVersion(), firmwareOption, imgSize);
                if(listener != null){
                    if(result_code == 0){
                        listener.onUpdateFirmware(result_code, imgSize[0]);
                    }
                    else{
                        listener.onUpdateFirmware(result_code, 0);
                    }
                }
                return;
            }
        }

        @Override
        public void OnHistoryGet(String result) {
        }

        @Override
        public void OnDownloadFirmwareProgress(int bytesRead, int bytesTotal) {
            // Progress is a fraction, and a new value is sent only when it exceeds the last sent
            // value by more than 0.01. With 1000 total bytes, a read count of 11 sends 0.011, 15
            // is skipped because 0.015 is not above 0.021, and 25 is sent. A bytesTotal of 0 gives
            // NaN or infinity from float division rather than an exception.
            float progress = (float)bytesRead / bytesTotal;
            if(progress > currentDownloadProgress + 0.01){
                if(listener != null){
                    listener.onFirmwareUpdateProgress("Download firmware." , progress);
                }
                currentDownloadProgress = progress;
            }
        }

    }
  /**
   * Secure update: switches the connection, then hands over to UpdateFirmwareMain. Failures before
   * the handover reach onUpdateFirmware with a converted code; an exception that is not an
   * Epos2Exception is converted from ERR_FAILURE.
   */
  public class UpdateFirmwareRunnable implements Runnable {
        private SecureOption secureOption;
        private FirmwareInfo targetFirmwareInfo;
        private FirmwareUpdateListener listener;
        private Context context;

        public void setParameters(SecureOption option, FirmwareInfo target, FirmwareUpdateListener listener, Context context) {
            this.secureOption = option;
            this.targetFirmwareInfo = target;
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void run() {
            int code = Epos2Exception.ERR_FAILURE;
            try {
                mPrinterId = null;
                switchToSecureConnection(secureOption);
            } catch (Exception e) {
                outputLogInfo();
                if (e instanceof Epos2Exception) {
                    code = ((Epos2Exception) e).getErrorStatus();
                }
                code = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(code);
                // listener is used without a null check. The secure updateFirmware rejects a null
                // listener before starting this thread.
                listener.onUpdateFirmware(code, 0);
                return;
            }
            // Credentials are copied only when the switch took the TCP path and set mPrinterId.
            // Otherwise a FirmwareOption without these three values set is used.
            FirmwareOption option = new FirmwareOption();
            if (secureOption.getPrinterPassword() != null && mPrinterId != null) {
                option.setPrinterId(mPrinterId);
                option.setPrinterPassword(secureOption.getPrinterPassword());
                option.setDoVerification(secureOption.getDoVerification());
            }

            try {
                // The handover starts another thread. From here on, results come from
                // UpdateFirmwareMain, and this catch handles only constructor failures.
                new UpdateFirmwareMain(targetFirmwareInfo, option, listener, context).start();
            } catch (Exception e) {
                outputLogInfo();
                if (e instanceof Epos2Exception) {
                    code = ((Epos2Exception) e).getErrorStatus();
                }
                code = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(code);
                listener.onUpdateFirmware(code, 0);
            }
        }
    }

    /**
     * Secure verify: switches the connection, then starts VerifyUpdateMain. Failures go to
     * onUpdateVerify after the same code conversion as UpdateFirmwareRunnable.
     */
    public class VerifyUpdateRunnable implements Runnable {
        private SecureOption secureOption;
        FirmwareInfo targetFirmwareInfo;
        FirmwareUpdateListener listener;

        public void setParameters(
                SecureOption option, FirmwareInfo target, FirmwareUpdateListener listener) {
            this.secureOption = option;
            this.targetFirmwareInfo = target;
            this.listener = listener;
        }

        @Override
        public void run() {
            int code = Epos2Exception.ERR_FAILURE;
            try {
                switchToSecureConnection(secureOption);
            } catch (Exception e) {
                outputLogInfo();
                if (e instanceof Epos2Exception) {
                    code = ((Epos2Exception) e).getErrorStatus();
                }
                code = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(code);
                listener.onUpdateVerify(code);
                return;
            }
            try {
                new VerifyUpdateMain(targetFirmwareInfo, listener).start();
            } catch (Exception e) {
                outputLogInfo();
                if (e instanceof Epos2Exception) {
                    code = ((Epos2Exception) e).getErrorStatus();
                }
                code = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(code);
                listener.onUpdateVerify(code);
            }
        }
    }

    /**
     * Carries the arguments of one asynchronous counter or settings request into its worker. The
     * anonymous subclasses in those methods supply run, and the fields are set once in the
     * constructor.
     */
    class InnerThread extends Thread {
        Printer mPrn;
        Object mListener;
        long mHandle;
        int mTimeout;
        int mType;
        int[] mTypes = null;
        int[] mValues = null;

        public InnerThread(Printer prn,
                           Object listener,
                           long handle,
                           int timeout,
                           int type,
                           int[] types,
                           int[] values)
        {
            mPrn = prn;
            mListener = listener;
            mHandle = handle;
            mTimeout = timeout;
            mType = type;

            // The type and value arrays are copied into new arrays, so changes the caller makes
            // after the thread starts do not reach the worker. A failed copy leaves the field
            // null, and the settings worker then returns without a callback.
            if (types != null) {
                mTypes = new int[types.length];
                try {
                    System.arraycopy(types, 0,
                                     mTypes, 0, types.length);
                } catch (Exception e) {
                    mTypes = null;
                }
            }

            if (values != null) {
                mValues = new int[values.length];
                try {
                    System.arraycopy(values, 0,
                                     mValues, 0, values.length);
                } catch (Exception e) {
                    mValues = null;
                }
            }
        }
    }
}
