/*
 * Runs the Bluetooth LE central role. A scanner finds peripherals that advertise the configured
 * service, and a short GATT session to each one reads the peer's advertisement. The results are
 * handed out as sockets that the caller can later connect for data exchange. One operation thread
 * sets the radio schedule: a scan period, then a window in which queued socket tasks (GATT
 * connect, close, abort) run while scanning is stopped. SocketMaps moves each socket through its
 * scanning, detected, requested and connected maps under time or count limits. When a connect
 * request meets a new session to the same peer, the live GATT implementation is swapped into the
 * caller's socket.
 */
package jp.obririx.peerlink.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jp.obririx.Logger;

/**
 * Bluetooth Low Energyの中央局。
 */
public class Central {
    /*
        クラス変数: プライベート
     */
    // このクラスのログ出力用タグ
    private static final String TAG = "Central";

    // スキャンのパラメータ
    private static final int SCAN_TIMEDOUT_MS = 5000;    // 5000msecでスキャンがタイムアウトしたとみなすための基準時間
    /**
     * The operation thread stops a running scan only after it has run this long. For example, if
     * the scan started 500 ms ago, the thread sleeps 2000 - 500 = 1500 ms before calling
     * internalStopScan.
     */
    private static final int PASSIVE_SCAN_PERIOD_MS = 2000;    // スキャンを継続する最短期間
    /**
     * Length of the window in which the operation thread waits for queued tasks before it may
     * restart scanning. After the window, tasks already in the queue are still drained without
     * waiting.
     */
    private static final int OPERATION_PERIOD_MIN_MS = 5000;    // 操作単位最短実行時間
    /**
     * Time limit of a scanning-map entry. After it, isScanningActivated rejects the entry, cleanup
     * aborts its socket, and a new scan result for the device may start over.
     */
    private static final int OPERATION_TASK_SCAN_TIMEDOUT_MS = PASSIVE_SCAN_PERIOD_MS * 15;    // 操作の実行でスキャンがタイムアウトしたとみなすための基準時間
    /**
     * notifyDetected passes this value plus one, so the count limit is 3. updateDetectedTimer adds
     * one before each scan restart, so a detected entry lapses at the third restart after
     * detection unless the time limit ends it first.
     */
    private static final int DETECTED_INFO_EXPIRE_SCAN_TIMES = 2;    // 周辺機器を発見後有効期限の2回のスキャン動作が完了するまで
    /**
     * Time limit of a detected entry. An OPEN detected socket lapses when either this time or the
     * restart count runs out, whichever comes first.
     */
    private static final int DETECTED_INFO_EXPIRE_TIME_MS = 60 * 1000;    // 周辺機器を発見後有効期限を保持するための基準時間
    /**
     * Used by requestConnection. A requested entry still CONNECTING is dropped after this time,
     * while one that reached ESTABLISHED is kept without limit.
     */
    private static final int CONNECTION_TIMEDOUT_MS = 60 * 1000;    // 60000msec接続が確立されなければタイムアウトしたとみなす
    /**
     * internalAbort sleeps this long on the operation thread after closing a GATT, so the next
     * queued task, possibly a new connectGatt, starts only after the pause.
     */
    private static final int ABORTING_WAIT_MS = 1500;    // Bluetooth Gattの切断後の待ち時間
    /**
     * Poll interval of the wait loops in internalScan and internalClose, which check mState
     * between sleeps.
     */
    private static final int THREAD_BUSY_WAIT_SLEEP_MS = 100;    // スレッドapi待ち用のsleep時間
    
    // ソケットのオブジェクトID発番器
    private static final AtomicLong mNextSocketObjectId = new AtomicLong();

    // ソケットライプのオブジェクトID発番器
    private static final AtomicLong mNextSocketImplObjectId = new AtomicLong();

    /*
        メンバ変数
     */
    // 自身を表すUUID
    private final UUID mUuid = UUID.randomUUID();

    // 初期パラメータ
    private Config mConfig;

    // Application Context
    private Context mContext;

    // Bluetooth Manager
    private BluetoothManager mBluetoothManager;

    // Bluetooth Adapter
    private BluetoothAdapter mBluetoothAdapter;

    // Bluetooth LE Scanner
    private BluetoothLeScanner mBluetoothLeScanner;

    // 状態
    private State mState = State.UNSUPPORTED;

    // 周辺機器の探索状態
    private ScanState mScanState = ScanState.INACTIVATED;

    // 全てのソケット
    private final SocketMaps mSocketMaps = new SocketMaps();

    // スキャン開始からの経過時間取得用
    private ElapsedTime mScanTime;

    // スレッド単位操作のキュー
    private final BlockingQueue<PriorityQueueFifoEntry<Runnable>> mOperationQueue =
            new PriorityBlockingQueue<PriorityQueueFifoEntry<Runnable>>();

    // スレッド単位操作のためのスレッド
    private final Thread mOperationThread = new Thread(new Runnable() {
        // Repeats one cycle until interrupted: let the scan run its minimum period and stop it,
        // run queued socket tasks for at least OPERATION_PERIOD_MIN_MS, restart the scan if
        // scanning is wanted, then clean up the socket maps. All GATT connect, close and abort
        // tasks therefore run here, one at a time.
        @Override
        public void run() {
            // Measures the task window. It is created once and reset at the start of each window.
            final ElapsedTime elapsedTime = new ElapsedTime();
            while (true) {
                try {
                    // The loop body ends in an unconditional break, so the block runs exactly once
                    // per cycle.
                    do {
                        // mScanTime is non-null only while the scanner runs, so the sleep tops the
                        // running scan up to PASSIVE_SCAN_PERIOD_MS. When no scan runs,
                        // internalStopScan below does nothing.
                        if (null != mScanTime) {
                            final long sleepTime = PASSIVE_SCAN_PERIOD_MS - mScanTime.get();
                            if (0 < sleepTime) {
                                Thread.sleep(sleepTime);
                            }
                        }

                        // The scan is stopped before any task runs, so GATT connections made by
                        // queued tasks happen while the scanner is idle.
                        internalStopScan();
                        break;
                    } while (true);

                    elapsedTime.reset();
                    do {
                        final long elapsedTimeMs = elapsedTime.get();
                        // Remaining wait for the window. At 3200 ms elapsed the poll waits at most
                        // 1800 ms. From 5000 ms on the timeout is 0, so the poll returns only a
                        // task already queued, and the window ends once the queue is empty.
                        final long timeout = elapsedTimeMs < OPERATION_PERIOD_MIN_MS ?
                                OPERATION_PERIOD_MIN_MS - elapsedTimeMs :
                                0;
                        // The queue hands out the highest priority first: abort tasks (2) before
                        // close tasks (1) before scan tasks (0). Tasks of equal priority come out
                        // in creation order.
                        final PriorityQueueFifoEntry<Runnable> task = mOperationQueue.poll(timeout, TimeUnit.MILLISECONDS);

                        if (null == task) {
                            break;
                        }

                        // The task runs on this thread. internalScan and internalClose can block
                        // for seconds and internalAbort sleeps, so one task can stretch the window
                        // well past five seconds.
                        task.getData().run();
                    } while (true);

                    // Scanning resumes only while startScan has set the scan state and neither
                    // stopScan nor onScanFailed has reset it. Detected entries are counted just
                    // before each restart, which drives their count limit.
                    if (mScanState == ScanState.ACTIVATING || mScanState == ScanState.ACTIVATED) {
                        mSocketMaps.updateDetectedTimer();
                        internalStartScan();
                    }

                    // Drops lapsed or invalid entries from all four maps once per cycle and aborts
                    // their sockets.
                    mSocketMaps.update();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /*
           スキャンコールバック
        */
    private final ScanCallback mScanCallback = new ScanCallback() {
        // Batched results are only logged. Sockets are created only from onScanResult.
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (final ScanResult result : results) {
                Logger.d(TAG, "BatchScanResults: result = " + result.toString());
            }
        }

        // Marks scanning as off, so the operation thread no longer restarts it and startScan,
        // which requires INACTIVATED, can be called again.
        @Override
        public void onScanFailed(final int errorCode) {
            Logger.e(TAG, "Failed to start scan. (errorCode = " + errorCode + ")");
            mScanState = ScanState.INACTIVATED;
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            Logger.d(TAG, "ScanResult: callbackType = " + callbackType
                    + ", result = " + result.toString());

            final BluetoothDevice device = result.getDevice();

            // While a valid scanning entry exists for the device, further advertisements from it
            // are ignored, so one device gets at most one GATT session at a time.
            if (mSocketMaps.isScanning(device)) {
                return;
            }

            boolean isMatchedServiceUuid = false;

            // Scan-record service UUIDs are checked against the configured service UUID in
            // addition to the scan filter, and a result without a match is ignored.
            for (final ParcelUuid serviceUuid : result.getScanRecord().getServiceUuids()) {
                if (serviceUuid.equals(ParcelUuid.fromString(mConfig.getServiceUuid()))) {
                    isMatchedServiceUuid = true;
                    break;
                }
            }

            if (!isMatchedServiceUuid) {
                return;
            }

            // A fresh socket without PeerInfo. scan() moves it to CONNECTING and queues
            // internalScan at priority 0. A false return means nothing was queued.
            final Socket socket = new Socket(device);
            if (!socket.scan()) {
                return;
            }

            // putIfAbsent fails if another socket already holds the device. abort then finds no
            // GATT and closes the socket at once, so the internalScan task already queued sees a
            // state other than CONNECTING and returns without connecting.
            if (!mSocketMaps.notifyStartedScan(device, socket)) {
                Logger.d(TAG, "Unknown error.");
                socket.abort();
                return;
            }

            Logger.d(TAG, "Scanning for device. (device = " + device.toString() + ")");
        }
    };

    /*
        初期化時のパラメータ
     */
    public static class Config {
        /**
         * The service ID is written in this central's advertisement and must equal the service ID
         * read from the peripheral in onCharacteristicRead, or the session is aborted.
         */
        private String mServiceId;    // CentralとPeripheralで同じ値のみが接続を許可される．
        private String mId;    // 自身を表す一意な文字列
        private Map mAttribute;    // 自身を表す属性を含む文字列
        private String mServiceUuid;    // 周辺機器を発見するためのBluetooth GattのService UUID
        private String mPeripheralAdvertisementUuid;    // Bluetooth GattのPeripheralからCentralへ流れるアドバタイズのCharacteristic UUID
        private String mCentralAdvertisementUuid;    // Bluetooth GattのCentralからPeripheralへ流れるアドバタイズのCharacteristic UUID
        private String mUplinkUuid;    // Bluetooth GattのCentralからPeripheralへ流れるデータのCharacteristic UUID
        private String mDownlinkUuid;    // Bluetooth GattのPeripheralからCentralへ流れるデータのCharacteristic UUID

        /**
         * サービスIDを設定．CentralとPeripheralで同じ値のみが接続を許可される．
         */
        public void setServiceId(final String serviceId) {
            mServiceId = serviceId;
        }

        public String getServiceId() {
            return mServiceId;
        }

        /**
         * 自身を表す一意な文字列を設定．
         */
        public void setId(final String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * 自身を表す属性を指定するためのパラメータを設定．
         */
        public void setAttribute(final String key, final String value) {
            // The attribute map is created on first use. Setting an existing key replaces its
            // value.
            if (null == mAttribute) {
                mAttribute = new HashMap();
            }

            mAttribute.put(key, value);
        }

        /**
         * Returns the live map, or null when setAttribute was never called. The null is passed on
         * as is into the AdvertisementHeader built in onDescriptorWrite.
         */
        public Map<String, String> getAttribute() {
            return mAttribute;
        }

        /**
         * 周辺機器を発見するためのBluetooth GattのService UUIDを設定．
         */
        public void setServiceUuid(final String serviceUuid) {
            mServiceUuid = serviceUuid;
        }

        public String getServiceUuid() {
            return mServiceUuid;
        }

        /**
         * Bluetooth GattのPeripheralからCentralへ流れるアドバタイズのCharacteristic UUIDを設定．
         */
        public void setPeripheralAdvertisementUuid(final String peripheralAdvertisementUuid) {
            mPeripheralAdvertisementUuid = peripheralAdvertisementUuid;
        }

        public String getPeripheralAdvertisementUuid() {
            return mPeripheralAdvertisementUuid;
        }

        /**
         * Bluetooth GattのCentralからPeripheralへ流れるアドバタイズのCharacteristic UUIDを設定．
         */
        public void setCentralAdvertisementUuid(final String centralAdvertisementUuid) {
            mCentralAdvertisementUuid = centralAdvertisementUuid;
        }

        public String getCentralAdvertisementUuid() {
            return mCentralAdvertisementUuid;
        }

        /**
         * Bluetooth GattのCentralからPeripheralへ流れるデータのCharacteristic UUIDを設定．
         */
        public void setUplinkUuid(final String uplinkUuid) {
            mUplinkUuid = uplinkUuid;
        }

        public String getUplinkUuid() {
            return mUplinkUuid;
        }

        /**
         * Bluetooth GattのPeripheralからCentralへ流れるデータのCharacteristic UUIDを設定．
         */
        public void setDownlinkUuid(final String downlinkUuid) {
            mDownlinkUuid = downlinkUuid;
        }

        public String getDownlinkUuid() {
            return mDownlinkUuid;
        }

        /*
            プライベート
         */
        // 妥当性確認
        private boolean isValid() {
            // All seven strings must be non-null and non-empty, and the attribute map is optional.
            // The UUID strings are not parsed here, so a malformed one only fails later, when
            // ParcelUuid.fromString or UUID.fromString throws IllegalArgumentException on the scan
            // or callback path.
            return null != mServiceId && !mServiceId.isEmpty() &&
                    null != mId && !mId.isEmpty() &&
                    null != mServiceUuid && !mServiceUuid.isEmpty() &&
                    null != mPeripheralAdvertisementUuid && !mPeripheralAdvertisementUuid.isEmpty() &&
                    null != mCentralAdvertisementUuid && !mCentralAdvertisementUuid.isEmpty() &&
                    null != mUplinkUuid && !mUplinkUuid.isEmpty() &&
                    null != mDownlinkUuid && !mDownlinkUuid.isEmpty();
        }
    }

    /*
        Bluetoothの状態
     */
    public enum State {
        UNSUPPORTED,    // Unsupported または BluetoothManager取得失敗
        ACTIVATING,    // 将来的な利用のためのダミーステータス
        /**
         * Set only when the LE feature, the manager, an enabled adapter and the scanner are all
         * present. The operation thread is started only on that path, and startScan and stopScan
         * act only in this state.
         */
        ACTIVATED,
        INACTIVATING,    // 将来的な利用のためのダミーステータス
        INACTIVATED,    // Bluetooth無効 または BluetoothLeScanner取得失敗
    }

    /*
        スキャンの状態
     */
    public enum ScanState {
        ACTIVATING,
        /**
         * Set by startScan. The scanner itself is started by the operation thread at the end of
         * its current task window.
         */
        ACTIVATED,
        INACTIVATING,    // 将来的な利用のためのダミーステータス
        INACTIVATED,
    }

    /*
        キュー補助
        同一優先度内で生成順に並べるため，生成毎に異なるシーケンス番号を付加
     */
    private static class PriorityQueueFifoEntry<T> implements Comparable<PriorityQueueFifoEntry<T>> {
        /**
         * One counter serves every entry, so sequence numbers follow creation order across all
         * queued tasks.
         */
        private static final AtomicLong mNextSeq = new AtomicLong();

        private final int mPriority;    // 優先度(大きい順)
        private final long mSeq;
        private final T mData;

        public PriorityQueueFifoEntry(final int priority, final T data) {
            mSeq = mNextSeq.getAndIncrement();

            mPriority = priority;
            mData = data;
        }

        public T getData() {
            return mData;
        }

        @Override
        public int compareTo(final PriorityQueueFifoEntry<T> entry) {
            // PriorityBlockingQueue takes the smallest element first, so a negative result puts
            // this entry ahead. With equal priority, the lower sequence number goes first.
            // Otherwise the larger priority goes first: an abort entry (2, seq 9) sorts before a
            // close entry (1, seq 3) because 2 > 1.
            if (mPriority == entry.mPriority && mData != entry.mData) {
                return mSeq < entry.mSeq ? -1 : 1;
            } else if (mPriority < entry.mPriority) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /*
        経過時間計測用
     */
    private static class ElapsedTime {
        private long mBaseTimeMs;

        /**
         * Starts measuring from construction. reset() restarts from the current time.
         */
        public ElapsedTime() {
            reset();
        }

        public void reset() {
            mBaseTimeMs = System.currentTimeMillis();
        }

        /**
         * Uses wall-clock time. If the clock has not advanced or has moved back, the result is 0
         * rather than negative: base 1000 and now 990 gives 0.
         */
        public long get() {
            final long nowMs = System.currentTimeMillis();
            return nowMs <= mBaseTimeMs ?
                    0 :
                    nowMs - mBaseTimeMs;
        }
    }

    /*
        保持するソケットの集合体
     */
    private class SocketMaps {
        /**
         * Sockets whose GATT session is reading a device's advertisement, keyed by device. An
         * entry lives while its socket is CONNECTING, within the scan time limit.
         */
        private final ConcurrentMap<BluetoothDevice, DataWithTimeLimit<Socket>> mScanningMap =
                new ConcurrentHashMap<BluetoothDevice, DataWithTimeLimit<Socket>>();
        /**
         * Sockets for discovered peers, keyed by peer UUID. Each holds PeerInfo but no GATT, and
         * getDetectedSocketList hands these out.
         */
        private final ConcurrentMap<UUID, DataWithTimeLimit<Socket>> mDetectedMap =
                new ConcurrentHashMap<UUID, DataWithTimeLimit<Socket>>();
        /**
         * Sockets on which connect() was called, waiting for a new scanning session to reach the
         * same peer UUID.
         */
        private final ConcurrentMap<UUID, DataWithTimeLimit<Socket>> mRequestedConnectionMap =
                new ConcurrentHashMap<UUID, DataWithTimeLimit<Socket>>();
        /**
         * Sockets with a live link. They have no time limit and are removed once the socket is no
         * longer CONNECTING, ESTABLISHED or CLOSING.
         */
        private final ConcurrentMap<UUID, Socket> mConnectionMap =
                new ConcurrentHashMap<UUID, Socket>();

        // スキャン処理中のデバイスか
        public boolean isScanning(final BluetoothDevice device) {
            return null != getScanningIfActivated(device);
        }

        // スキャン処理を開始したデバイスを追加
        // 同じデバイスを追加しようとしたときには，すでに追加済みとして追加に失敗
        public boolean notifyStartedScan(final BluetoothDevice device, final Socket socket) {
            // The limit is 30000 ms. putIfAbsent fails while any entry, even a stale one
            // not yet cleaned up, holds the device.
            return null == mScanningMap.putIfAbsent(device,
                    new DataWithTimeLimit(OPERATION_TASK_SCAN_TIMEDOUT_MS, socket));
        }

        // 既に発見している機器からPeerInfo取得
        public BluetoothLowEnergySocket.PeerInfo getPeerInfoFromDetected(final UUID uuid) {
            // Returns null when the UUID has no detected entry or the entry has lapsed, and the
            // PeerInfo of a valid entry otherwise.
            final DataWithTimeLimit<Socket> socketWithLimit = getDetectedIfActivated(uuid);
            if (null == socketWithLimit) {
                return null;
            }

            final Socket socket = socketWithLimit.getData();
            if (null == socket) {
                return null;
            }

            return socket.getPeerInfo();
        }

        // スキャン処理開始したデバイスが有効な場合は発見したデバイスを追加
        public synchronized boolean notifyDetected(final BluetoothDevice device, final BluetoothLowEnergySocket.PeerInfo info) {
            // The method is synchronized, and the scanning entry must still be valid and must be
            // removed here, so only one caller can turn a device's scan into a detection.
            if (!isScanning(device)) {
                return false;
            }

            if (null == mScanningMap.remove(device)) {
                return false;
            }

            // The detected socket is a new object holding the PeerInfo. The caller closes the
            // scanning socket and its GATT afterwards.
            final Socket socket = new Socket(device, info);
            if (socket.getState() != BluetoothLowEnergySocket.State.OPEN) {
                return false;
            }

            // put replaces any earlier entry for the same peer UUID, refreshing its limits. The
            // new entry lapses after 60 s or three scan restarts, whichever comes first.
            mDetectedMap.put(info.getUuid(),
                    new DataWithTimeLimit<Socket>(DETECTED_INFO_EXPIRE_TIME_MS, DETECTED_INFO_EXPIRE_SCAN_TIMES + 1,
                            socket));
            return true;
        }

        // スキャン動作に合わせてDetectedのタイマー更新
        public void updateDetectedTimer() {
            // Adds one restart to every detected entry. A failure on one entry is logged and does
            // not stop the others.
            for (final Map.Entry<UUID, DataWithTimeLimit<Socket>> entry : mDetectedMap.entrySet()) {
                try {
                    entry.getValue().incrementTimes();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 発見したデバイスのUuidをリセット
        public void clearDetected() {
            // Removes the entries without aborting their sockets, so sockets already given out
            // stay with their holders.
            mDetectedMap.clear();
        }

        // 発見したデバイスのCentral用Bluetooth Gattクライアントをリストとして取得
        public List<BluetoothLowEnergySocket> getDetectedSocketList() {
            // Runs cleanup first so lapsed entries are not returned. The result is null rather
            // than an empty list when nothing is valid.
            update();

            if (mDetectedMap.isEmpty()) {
                return null;
            }

            final List<BluetoothLowEnergySocket> sockets = new ArrayList<BluetoothLowEnergySocket>();
            for (final DataWithTimeLimit<Socket> limit : mDetectedMap.values()) {
                if (!isDetectedActivated(limit)) {
                    continue;
                }

                final Socket socket = limit.getData();
                if (null == socket) {
                    continue;
                }

                sockets.add(socket);
            }

            return sockets.isEmpty() ? null : sockets;
        }

        // 接続リクエストを追加
        // 同じ接続リクエストが重複した場合は追加に失敗
        public boolean requestConnection(final Socket socket) {
            // Only sockets with PeerInfo, that is those from the detected list, can be requested.
            final BluetoothLowEnergySocket.PeerInfo info = socket.getPeerInfo();
            if (null == info) {
                return false;
            }
            final UUID uuid = info.getUuid();

            // The checks and the move from detected to requested happen under the SocketMaps lock,
            // so they cannot interleave with notifyConnected or notifyDetected on another thread.
            synchronized (this) {
                // すでにリクエスト済みのソケットの場合は追加に失敗 ほぼあり得ない
                final DataWithTimeLimit<Socket> requested = getRequestedConnectionIfActivated(uuid);
                if (null != requested) {
                    return false;
                }

                // すでに接続済みのソケットの場合は追加に失敗 ほぼあり得ない
                final Socket connection = getConnectionIfActivated(uuid);
                if (null != connection) {
                    return false;
                }

                // 発見リストに存在しない場合は追加に失敗
                final DataWithTimeLimit<Socket> detected = getDetectedIfActivated(uuid);
                if (null == detected) {
                    return false;
                }

                // 発見済みのソケットをリストから削除できなかった場合は追加に失敗 ほぼあり得ない
                if (null == mDetectedMap.remove(uuid)) {    // 競合防止
                    return false;
                }

                // The request lasts CONNECTION_TIMEDOUT_MS while its socket is still CONNECTING.
                return null == mRequestedConnectionMap.putIfAbsent(uuid,
                        new DataWithTimeLimit<Socket>(CONNECTION_TIMEDOUT_MS, socket));
            }
        }

        // 接続リクエスト済みのデバイスか
        public boolean isRequestedConnection(final UUID uuid) {
            return null != getRequestedConnectionIfActivated(uuid);
        }

        // 有効な接続リクエストを接続済みのリストへ変換
        // 同じ接続リクエストが重複した場合は追加に失敗
        public boolean notifyConnected(final Socket socket) {
            // socket is the scanning socket whose implementation holds the live GATT. requested is
            // the caller's socket taken from the requested map.
            final BluetoothLowEnergySocket.PeerInfo info = socket.getPeerInfo();
            if (null == info) {
                return false;
            }
            final UUID uuid = info.getUuid();

            synchronized (this) {
                // 要求済みリストに存在しない場合は追加に失敗
                final DataWithTimeLimit<Socket> requestedWithLimit = getRequestedConnectionIfActivated(uuid);
                if (null == requestedWithLimit) {
                    return false;
                }

                // 要求済みリストから取得できなかった場合は追加に失敗
                final Socket requested = requestedWithLimit.getData();
                if (null == requested) {
                    return false;
                }

                // このメソッドに渡されるsocketがmScanningMapに存在しない場合は追加に失敗 ほぼあり得ない
                if (socket.mSocketImpl == null || null == mScanningMap.remove(socket.mSocketImpl.mBluetoothDevice)) {    // 競合防止
                    return false;
                }

                // 接続リクエスト済みのソケットをリストから削除できなかった場合は追加に失敗 ほぼあり得ない
                if (null == mRequestedConnectionMap.remove(uuid)) {    // 競合防止
                    return false;
                }

                // 接続リクエスト済みのソケットと入れ替え
                requested.swap(socket);

                // すでに接続済みの場合は追加に失敗
                return null == mConnectionMap.putIfAbsent(uuid, requested);
            }
        }

        public void update() {
            cleanup();
        }

        /*
            プライベート
         */
        // 有効なスキャン用ソケットのみを取得
        private DataWithTimeLimit<Socket> getScanningIfActivated(final BluetoothDevice device) {
            // Each getter returns an entry only when its validity check passes, and null
            // otherwise, so a lapsed entry still in the map reads as absent.
            final DataWithTimeLimit<Socket> socketWithLimit = mScanningMap.get(device);
            return isScanningActivated(socketWithLimit) ? socketWithLimit : null;
        }

        // 有効な発見済みソケットのみを取得
        private DataWithTimeLimit<Socket> getDetectedIfActivated(final UUID uuid) {
            final DataWithTimeLimit<Socket> socketWithLimit = mDetectedMap.get(uuid);
            return isDetectedActivated(socketWithLimit) ? socketWithLimit : null;
        }

        // 有効な接続リクエスト済みソケットのみを取得
        private DataWithTimeLimit<Socket> getRequestedConnectionIfActivated(final UUID uuid) {
            final DataWithTimeLimit<Socket> socketWithLimit = mRequestedConnectionMap.get(uuid);
            return isRequestedConnectionActivated(socketWithLimit) ? socketWithLimit : null;
        }

        // 有効な接続済みソケットのみを取得
        private Socket getConnectionIfActivated(final UUID uuid) {
            final Socket socket = mConnectionMap.get(uuid);
            return isConnectionActivated(socket) ? socket : null;
        }

        // 有効なスキャン用ソケットか
        private boolean isScanningActivated(final DataWithTimeLimit<Socket> socketWithLimit) {
            // Valid only while the socket is CONNECTING and the entry is within its time limit.
            // Once the scanning socket closes or the 30 s pass, cleanup removes and aborts it.
            if (null == socketWithLimit) {
                return false;
            }

            final Socket socket = socketWithLimit.getData();

            if (null == socket) {
                return false;
            }

            return socket.getState() == BluetoothLowEnergySocket.State.CONNECTING && !socketWithLimit.isExpired();
        }

        // 有効な接続可能なデバイスか
        private boolean isDetectedActivated(final DataWithTimeLimit<Socket> socketWithLimit) {
            // A CONNECTING socket counts regardless of limits, because connect() sets CONNECTING
            // just before requestConnection moves the entry. An OPEN socket counts only until its
            // time or count limit ends.
            if (null == socketWithLimit) {
                return false;
            }

            final Socket socket = socketWithLimit.getData();

            if (null == socket) {
                return false;
            }

            final BluetoothLowEnergySocket.State state = socket.getState();
            return state == BluetoothLowEnergySocket.State.CONNECTING ||
                    (state == BluetoothLowEnergySocket.State.OPEN && !socketWithLimit.isExpired());
        }

        // 有効な接続確立用ソケットか
        private boolean isRequestedConnectionActivated(final DataWithTimeLimit<Socket> socketWithLimit) {
            // ESTABLISHED counts without limit, and CONNECTING only within the 60 s request time.
            // An OPEN socket, as left by a failed connect(), does not count.
            if (null == socketWithLimit) {
                return false;
            }

            final Socket socket = socketWithLimit.getData();

            if (null == socket) {
                return false;
            }

            final BluetoothLowEnergySocket.State state = socket.getState();
            return state == BluetoothLowEnergySocket.State.ESTABLISHED ||
                    (state == BluetoothLowEnergySocket.State.CONNECTING && !socketWithLimit.isExpired());
        }

        // 有効な接続済みソケットか
        private boolean isConnectionActivated(final Socket socket) {
            // No limits apply here: the entry stays while the link is connecting, established or
            // closing.
            if (null == socket) {
                return false;
            }

            final BluetoothLowEnergySocket.State state = socket.getState();
            return state == BluetoothLowEnergySocket.State.CONNECTING ||
                    state == BluetoothLowEnergySocket.State.ESTABLISHED ||
                    state == BluetoothLowEnergySocket.State.CLOSING;
        }

        // 全てのソケットを即座に破棄
        // For destruct: with the operation thread ended, a queued teardown would never run.
        public void abortAll() {
            // internalAbortWithoutWait runs directly on the calling thread: it disconnects and
            // closes any GATT and marks the socket CLOSED. The entries themselves stay in the
            // maps.
            for (final DataWithTimeLimit<Socket> socketWithLimit : mScanningMap.values()) {
                socketWithLimit.getData().mSocketImpl.internalAbortWithoutWait();
            }
            for (final DataWithTimeLimit<Socket> socketWithLimit : mDetectedMap.values()) {
                socketWithLimit.getData().mSocketImpl.internalAbortWithoutWait();
            }
            for (final DataWithTimeLimit<Socket> socketWithLimit : mRequestedConnectionMap.values()) {
                socketWithLimit.getData().mSocketImpl.internalAbortWithoutWait();
            }
            for (final Socket socket : mConnectionMap.values()) {
                socket.mSocketImpl.internalAbortWithoutWait();
            }
        }

        // 不正になったソケットを破棄
        private void cleanup() {
            // Each map is walked in turn. Invalid entries are removed through the iterator, which
            // ConcurrentHashMap allows while other threads change the map, and their sockets are
            // aborted. abort returns at once for a socket that is already CLOSED.
            Iterator<Map.Entry<BluetoothDevice, DataWithTimeLimit<Socket>>> scanningEntries = mScanningMap.entrySet().iterator();
            while (scanningEntries.hasNext()) {
                final DataWithTimeLimit<Socket> socketWithLimit = scanningEntries.next().getValue();
                if (!isScanningActivated(socketWithLimit)) {
                    scanningEntries.remove();
                    if (null != socketWithLimit) {
                        final Socket socket = socketWithLimit.getData();
                        if (null != socket) {
                            socket.abort();
                        }
                    }
                }
            }

            Iterator<Map.Entry<UUID, DataWithTimeLimit<Socket>>> detectedEntries = mDetectedMap.entrySet().iterator();
            while (detectedEntries.hasNext()) {
                final DataWithTimeLimit<Socket> socketWithLimit = detectedEntries.next().getValue();
                if (!isDetectedActivated(socketWithLimit)) {
                    detectedEntries.remove();
                    if (null != socketWithLimit) {
                        final Socket socket = socketWithLimit.getData();
                        if (null != socket) {
                            socket.abort();
                        }
                    }
                }
            }

            Iterator<Map.Entry<UUID, DataWithTimeLimit<Socket>>> requestedEntries = mRequestedConnectionMap.entrySet().iterator();
            while (requestedEntries.hasNext()) {
                final DataWithTimeLimit<Socket> socketWithLimit = requestedEntries.next().getValue();
                if (!isRequestedConnectionActivated(socketWithLimit)) {
                    requestedEntries.remove();
                    if (null != socketWithLimit) {
                        final Socket socket = socketWithLimit.getData();
                        if (null != socket) {
                            socket.abort();
                        }
                    }
                }
            }

            Iterator<Map.Entry<UUID, Socket>> connectionEntries = mConnectionMap.entrySet().iterator();
            while (connectionEntries.hasNext()) {
                final Socket socket = connectionEntries.next().getValue();
                if (!isConnectionActivated(socket)) {
                    connectionEntries.remove();
                    if (null != socket) {
                        socket.abort();
                    }
                }
            }
        }

        /*
            有効期限付きデータ
         */
        private class DataWithTimeLimit<T> {
            /**
             * Tracks one entry's age and its count of scan restarts. Only detected entries use the
             * count.
             */
            private final ElapsedTime mElapsedTime;    // 経過時間
            private final long mTimeLimit;    // 有効期限
            private final int mTimesLimit;    // 有効回数
            private int mTimes;    // 経過回数
            private final T mData;    // データ

            /**
             * Creates an entry with only a time limit. A count limit of 0 never expires the entry.
             */
            public DataWithTimeLimit(final long timeLimit, final T data) {
                this(timeLimit, 0, data);
            }

            public DataWithTimeLimit(final long timeLimit, final int timesLimit, final T data) {
                // A non-positive time limit creates no clock, so the entry never expires by time.
                mElapsedTime = timeLimit > 0 ?
                        new ElapsedTime() :
                        null;
                mTimeLimit = timeLimit;
                mTimesLimit = timesLimit;
                mData = data;
            }

            public void incrementTimes() {
                mTimes++;
            }

            /**
             * Expired once the count reaches a positive limit, or the elapsed time reaches the
             * time limit. With limits 3 and 60000, the entry expires at three restarts or 60 s,
             * whichever comes first.
             */
            public boolean isExpired() {
                if (mTimesLimit > 0 && mTimesLimit <= mTimes) {
                    return true;
                }

                return null != mElapsedTime && mElapsedTime.get() >= mTimeLimit;
            }

            public T getData() {
                return mData;
            }
        }
    }

    /*
        CentralのGattクライアント
     */
    private class Socket extends BluetoothLowEnergySocket {
        /**
         * The ID breaks ties in swap when two sockets have the same identity hash code.
         */
        private final long mObjectId = mNextSocketObjectId.getAndIncrement();

        /**
         * Volatile because notifyConnected swaps it while other threads may call the socket's
         * methods.
         */
        private volatile SocketImpl mSocketImpl;

        private class SocketImpl {
            /**
             * UUID of the descriptor that writeDescriptorDownlink writes with
             * ENABLE_NOTIFICATION_VALUE, and that onDescriptorWrite checks before continuing.
             */
            private static final String CONFIG_UUID = "00002902-0000-1000-8000-00805F9B34FB";    // 固定
            /**
             * Requested in onServicesDiscovered. The usable payload size comes from onMtuChanged
             * and stays 20 bytes until then.
             */
            private static final int REQUEST_ATT_MTU = 512;    // GATTで交換可能な最大サイズ
            /**
             * send refuses data once 100 chunks wait, and onCharacteristicChanged aborts the
             * socket once 1000 received chunks wait unread.
             */
            private static final int MAX_SEND_QUEUE_SIZE = 100;
            private static final int MAX_RECV_QUEUE_SIZE = 1000;

            private final long mObjectId = mNextSocketImplObjectId.getAndIncrement();

            // 接続先デバイス
            private final BluetoothDevice mBluetoothDevice;

            // Bluetooth Gatt
            private volatile BluetoothGatt mBluetoothGatt;

            // Bluetooth Gatt Characteristic Uplink/Downlink
            private volatile BluetoothGattCharacteristic mUplinkCharacteristic, mDownlinkCharacteristic;

            // 送受信MTU
            private volatile int mMtu = 20;

            // 接続先周辺機器のアドバタイズ情報
            private volatile PeerInfo mPeerInfo;

            // 入出力queue
            private Queue<byte[]> mSendQueue = new ConcurrentLinkedQueue<byte[]>();
            /**
             * Filled by onCharacteristicChanged and drained by recv.
             */
            private Queue<byte[]> mRecvQueue = new ConcurrentLinkedQueue<byte[]>();
            /**
             * True while an uplink write is in flight. It is set in requestSend and cleared by
             * onCharacteristicWrite or by a failed write.
             */
            private AtomicBoolean mSendingUplink = new AtomicBoolean(false);

            // 状態
            private volatile State mState = State.OPEN;

            // 接続設定を行ったかどうか
            private volatile boolean mStartedConnection = false;

            // Bluetooth Gattのコールバック
            private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallbackImpl();

            /**
             * Implementation of a scanning socket: it has a device but no PeerInfo until the
             * peer's advertisement is read.
             */
            private SocketImpl(final BluetoothDevice device) {
                if (null == device) {
                    mState = State.CLOSED;
                }

                mBluetoothDevice = device;
                mState = State.OPEN;
            }

            /**
             * Implementation of a detected socket: it has PeerInfo but no GATT until a swap gives
             * it a live one.
             */
            private SocketImpl(final BluetoothDevice device, final PeerInfo info) {
                if (null == device || null == info) {
                    mState = State.CLOSED;
                }

                mBluetoothDevice = device;
                mPeerInfo = info;
                mState = State.OPEN;
            }

            /**
             * Tears the socket down through abort, which queues a GATT abort or closes at once
             * when there is no GATT.
             */
            public void destruct() {
                abort();
            }

            public PeerInfo getPeerInfo() {
                return mPeerInfo;
            }

            // 機器をスキャン
            public synchronized boolean scan() {
                if (mState != State.OPEN || null != mPeerInfo) {
                    return false;
                }
                mState = State.CONNECTING;

                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<Runnable>(0, new Runnable() {
                        @Override
                        public void run() {
                            internalScan();
                        }
                    }))) {
                        // The state goes back to OPEN when nothing was queued, so the socket may
                        // try again.
                        mState = State.OPEN;
                        return false;
                    }
                } catch (final Exception e) {
                    mState = State.OPEN;
                    return false;
                }

                return true;    // 途中で失敗してもcloseが呼び出された場合
            }

            // 発見した機器に接続を開始
            public synchronized boolean connect() {
                // Only a socket with PeerInfo can connect. No GATT work happens here: the socket
                // becomes CONNECTING and is moved into the requested map. The link itself comes
                // from a later scanning session to the same peer, whose implementation
                // notifyConnected swaps into this socket.
                if (mState != State.OPEN || null == mPeerInfo) {
                    return false;
                }
                mState = State.CONNECTING;

                if (!mSocketMaps.requestConnection(Socket.this)) {
                    // On refusal the socket returns to OPEN.
                    mState = State.OPEN;
                    return false;
                }

                return true;    // 途中で失敗してもcloseが呼び出された場合
            }

            public synchronized void close() {
                // Repeated close calls while closing are ignored, and an abort already under way
                // is not downgraded.
                if (mState == State.CLOSING || mState == State.CLOSED) {
                    return;
                }

                // Without a GATT nothing needs the operation thread, so the socket closes at once.
                if (null == mBluetoothGatt) {
                    internalAbortWithoutWait();
                    return;
                }

                // The state becomes CLOSING and a priority 1 task runs internalClose on the
                // operation thread. If queueing fails, the socket is aborted at once.
                mState = State.CLOSING;
                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<Runnable>(1, new Runnable() {
                        @Override
                        public void run() {
                            internalClose();
                        }
                    }))) {
                        internalAbortWithoutWait();
                        return;
                    }
                } catch (final Exception e) {
                    internalAbortWithoutWait();
                    return;
                }
            }

            public synchronized boolean send(final byte[] data) {
                if (mState != State.ESTABLISHED) {
                    return false;
                }
                // Data must fit one write. With the default mMtu of 20 a 21-byte array is refused;
                // after an MTU of 512 is granted, up to 509 bytes pass. An empty array is also
                // refused.
                if (0 == data.length || data.length > mMtu) {
                    return false;
                }

                // The size check and the offer share one lock, so concurrent senders cannot push
                // the queue past MAX_SEND_QUEUE_SIZE.
                synchronized (mSendQueue) {
                    if (mSendQueue.size() >= MAX_SEND_QUEUE_SIZE) {
                        return false;
                    }

                    if (!mSendQueue.offer(data)) {
                        return false;
                    }
                }

                requestSend();

                // requestSend can abort the socket, so the state is checked again and true is
                // returned only while the link stays established.
                return mState == State.ESTABLISHED;    // 途中で失敗してもcloseが呼び出された場合
            }

            public synchronized byte[] recv() {
                // Receiving is also allowed while CLOSING, so chunks that arrived before a close
                // can still be drained. The result is null when nothing is queued.
                if (mState != State.ESTABLISHED && mState != State.CLOSING) {
                    return null;
                }

                return mRecvQueue.poll();
            }

            public State getState() {
                return mState;
            }

            /**
             * Unlike close, abort proceeds while CLOSING, queueing a priority 2 task that runs
             * ahead of any queued close.
             */
            protected synchronized void abort() {
                if (mState == State.CLOSED) {
                    return;
                }

                if (null == mBluetoothGatt) {
                    internalAbortWithoutWait();
                    return;
                }

                mState = State.CLOSING;
                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<Runnable>(2, new Runnable() {
                        @Override
                        public void run() {
                            internalAbort();
                        }
                    }))) {
                        internalAbortWithoutWait();
                        return;
                    }
                } catch (final Exception e) {
                    internalAbortWithoutWait();
                    return;
                }
            }

            /*
                非公開
             */
            private synchronized void requestSend() {
                // The uplink characteristic is stored in onDescriptorWrite during setup. Without
                // it no data can be written, so the socket is aborted.
                if (null == mUplinkCharacteristic) {
                    abort();
                    return;
                }

                synchronized (mSendQueue) {
                    // Only one write may be in flight. A caller that finds the flag set returns,
                    // and its data stays queued until onCharacteristicWrite clears the flag and
                    // calls again.
                    if (!mSendingUplink.compareAndSet(false, true)) {
                        return;
                    }

                    try {
                        // An empty queue throws only to reach the catch below, which clears the
                        // flag.
                        final byte[] data = mSendQueue.poll();
                        if (null == data) {
                            throw new Exception();
                        }

                        if (!mUplinkCharacteristic.setValue(data)) {
                            abort();
                            throw new Exception();
                        }
                        // Writes without response, and relies on onCharacteristicWrite to clear
                        // the flag and start the next chunk.
                        mUplinkCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        if (!mBluetoothGatt.writeCharacteristic(mUplinkCharacteristic)) {
                            abort();
                            throw new Exception();
                        }
                    } catch (final Throwable e) {
                        mSendingUplink.set(false);
                    }
                }
            }

            // 周辺機器へのGatt接続を開始し，接続処理が終わるまで待機
            // すでに接続が開始されている場合は接続できない
            private void internalScan() {
                // Runs on the operation thread. The checks and connectGatt happen under the socket
                // lock, so they cannot interleave with close or abort.
                synchronized (this) {
                    if (null != mBluetoothGatt) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }

                    // A state other than CONNECTING means the socket was closed or aborted after
                    // scan() queued this task.
                    if (mState != State.CONNECTING) {
                        return;
                    }
                    if (null != mPeerInfo) {
                        abort();
                        return;
                    }

                    // autoConnect is false, and the callbacks drive the rest of the session.
                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext,
                            false, mBluetoothGattCallback);
                    if (null == mBluetoothGatt) {
                        abort();
                        return;
                    }
                }

                // The wait happens outside the lock so the GATT callbacks, which take it, can
                // advance the state. The loop ends on ESTABLISHED, CLOSING or CLOSED. A socket
                // still CONNECTING after SCAN_TIMEDOUT_MS is closed, which queues internalClose to
                // run later on this same thread.
                try {
                    final ElapsedTime elapsedTime = new ElapsedTime();
                    while (mState == State.CONNECTING) {
                        if (elapsedTime.get() >= SCAN_TIMEDOUT_MS) {
                            close();
                            break;
                        }
                        Thread.sleep(THREAD_BUSY_WAIT_SLEEP_MS);
                    }
                } catch (final InterruptedException e) {
                    // The interrupt flag is restored so the operation thread loop sees it and
                    // ends.
                    Thread.currentThread().interrupt();
                }
            }

            // 接続してある場合はすぐに切断を行う
            // 接続してある場合はCLOSEDになるまで待機
            private void internalClose() {
                synchronized (this) {
                    if (mState == State.CLOSED) {
                        return;
                    }

                    if (null == mBluetoothGatt) {
                        internalAbortWithoutWait();
                        return;
                    }

                    // mStartedConnection is false when no accepted connection-state callback has
                    // arrived, so internalAbort closes the GATT directly instead of waiting for a
                    // disconnect callback.
                    if (!mStartedConnection) {    // 他のタスクによって接続処理が実行されていない場合
                        internalAbort();
                        return;
                    }

                    // After disconnect the lock is released, and the thread waits until
                    // onConnectionStateChange reports STATE_DISCONNECTED and sets CLOSED.
                    mBluetoothGatt.disconnect();
                }

                try {
                    // The wait has no time limit; it ends when the state leaves CLOSING, through
                    // the disconnect callback or an abort.
                    while (mState == State.CLOSING) {
                        Thread.sleep(THREAD_BUSY_WAIT_SLEEP_MS);
                    }
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // 処理中のBluetooth Gattを切断する
            private void internalAbort() {
                // The pause applies only when a GATT was actually closed.
                if (internalAbortWithoutWait()) {
                    try {
                        Thread.sleep(ABORTING_WAIT_MS);
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            /**
             * Can run on any thread and more than once. Each call leaves the state CLOSED, and
             * only the first call with a GATT returns true.
             */
            private synchronized boolean internalAbortWithoutWait() {
                boolean closedGatt = false;

                if (null != mBluetoothGatt) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();

                    closedGatt = true;
                }

                mState = State.CLOSED;
                return closedGatt;
            }

            /*
                コールバック
                このクラスの他のsynchronizedと競合しないようにする
             */
            private class BluetoothGattCallbackImpl extends BluetoothGattCallback {
                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                    Logger.d(TAG, "ConnectionStateChange: gatt = " + gatt.toString()
                            + ", status = " + status
                            + ", newState = " + newState);

                    // Callbacks take the same socket lock as the public methods, so a callback
                    // never sees a half-changed state.
                    synchronized (SocketImpl.this) {
                        // Callbacks from any other GATT object are logged and ignored.
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. ("
                                    + "mBluetoothGatt = " + mBluetoothGatt.toString()
                                    + ", gatt = " + gatt.toString() + ")");
                            return;
                        }

                        // A disconnect with an error status is still a disconnect: it goes on to
                        // STATE_DISCONNECTED below, which ends the wait of internalClose on the
                        // operation thread, where a queued abort could not run.
                        if (status != BluetoothGatt.GATT_SUCCESS &&
                                newState != BluetoothGatt.STATE_DISCONNECTED) {
                            abort();
                            return;
                        }
                        // Records that the link reported a state change, so internalClose can wait
                        // for a disconnect callback instead of aborting.
                        mStartedConnection = true;

                        switch (newState) {
                            case BluetoothGatt.STATE_CONNECTED:
                                // A link that comes up during setup moves on to service discovery,
                                // which continues in onServicesDiscovered. A link coming up in any
                                // other state is aborted.
                                if (mState == State.CONNECTING) {
                                    if (!mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                                        Logger.e(TAG, "Failed to request connection priority.");
                                    }

                                    if (!mBluetoothGatt.discoverServices()) {
                                        Logger.d(TAG, "Failed to discover services.");
                                        close();
                                        return;
                                    }
                                } else {
                                    abort();
                                }
                                break;
                            case BluetoothGatt.STATE_DISCONNECTED:
                                // This sets CLOSED, which ends the wait in internalClose.
                                if (mState == State.CLOSING || mState == State.CLOSED) {
                                    mBluetoothGatt.close();
                                    mState = State.CLOSED;
                                } else {
                                    // An unexpected disconnect during setup or use aborts the
                                    // socket. The abort sets CLOSING, which also ends the wait
                                    // loop in internalScan.
                                    abort();
                                }
                                break;
                            case BluetoothGatt.STATE_CONNECTING:
                                break;
                            case BluetoothGatt.STATE_DISCONNECTING:
                                break;
                            default:
                                Logger.e(TAG, "Unknown newState of onConnectionStateChange. (newState = " + newState + ")");
                                abort();
                                break;
                        }
                    }
                }

                /**
                 * Runs after writeDescriptorDownlink. Once notifications are enabled, this central
                 * writes its own advertisement to the peer, and the session becomes ESTABLISHED
                 * when onCharacteristicWrite confirms that write.
                 */
                @Override
                public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                              final int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. ("
                                    + "mBluetoothGatt = " + mBluetoothGatt
                                    + ", gatt = " + gatt + ")");
                            return;
                        }

                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                            return;
                        }

                        if (mState == State.CONNECTING) {
                            if (!descriptor.getUuid().equals(
                                    UUID.fromString(CONFIG_UUID))) {
                                abort();
                                return;
                            }

                            final BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                            if (null == service) {
                                abort();
                                return;
                            }

                            final BluetoothGattCharacteristic uplinkCharacteristic =
                                    service.getCharacteristic(UUID.fromString(mConfig.getUplinkUuid()));
                            final BluetoothGattCharacteristic centralAdvertisementCharacteristic =
                                    service.getCharacteristic(UUID.fromString(mConfig.getCentralAdvertisementUuid()));

                            if (null == centralAdvertisementCharacteristic || null == uplinkCharacteristic) {
                                abort();
                                return;
                            }

                            // The header carries this central's random UUID, the service ID, the
                            // ID and the attribute map, which may be null.
                            final byte[] writeData = new AdvertisementHeader(mUuid,
                                    mConfig.getServiceId(), mConfig.getId(), mConfig.getAttribute()).serialize();
                            if (null == writeData) {
                                abort();
                                return;
                            }

                            if (!centralAdvertisementCharacteristic.setValue(writeData)) {
                                abort();
                                return;
                            }
                            if (!mBluetoothGatt.writeCharacteristic(centralAdvertisementCharacteristic)) {
                                abort();
                                return;
                            }
                            // The uplink is stored only after the advertisement write has been
                            // issued, and requestSend needs it.
                            mUplinkCharacteristic = uplinkCharacteristic;
                        }
                    }
                }

                @Override
                public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. ("
                                    + "mBluetoothGatt = " + mBluetoothGatt
                                    + ", gatt = " + gatt + ")");
                            return;
                        }

                        // A failed MTU exchange keeps the earlier mMtu, 20 by default, and setup
                        // continues anyway.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (mtu > 3) {
                                mMtu = mtu - 3;    // MtuはHeader3byteを含むので削る
                                Logger.d(TAG, "Changed MTU. (mtu = " + mMtu + ")");
                            } else {
                                Logger.e(TAG, "Unknown error. (mtu = " + mtu + ")");
                            }
                        }

                        // Without PeerInfo the next step reads the peer's advertisement. With
                        // PeerInfo the session goes on to enable downlink notifications.
                        if (null == mPeerInfo) {
                            readCharacteristicPeripheralAdvertisement();
                        } else {
                            writeDescriptorDownlink();
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. ("
                                    + "mBluetoothGatt = " + mBluetoothGatt
                                    + ", gatt = " + gatt + ")");
                            return;
                        }

                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                            return;
                        }

                        final BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                        if (null == service) {
                            abort();
                            return;
                        }

                        // The labeled block lets a descriptor match jump straight to the MTU
                        // request, skipping the characteristic read.
                        detectPeer:
                        {
                            // Each descriptor UUID of the peripheral advertisement characteristic
                            // is looked up as a peer UUID in the detected map. A hit supplies
                            // PeerInfo without reading the characteristic, and the first hit wins.
                            if (null == mPeerInfo) {
                                // Detected未追加 -> Detected済 または接続済
                                final BluetoothGattCharacteristic peripheralAdvertisementCharacteristic =
                                        service.getCharacteristic(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()));
                                if (null == peripheralAdvertisementCharacteristic) {
                                    abort();
                                    return;
                                }

                                List<BluetoothGattDescriptor> descriptors = peripheralAdvertisementCharacteristic.getDescriptors();
                                if (null == descriptors || descriptors.isEmpty()) {
                                    abort();
                                    return;
                                }

                                for (BluetoothGattDescriptor uuidDescriptor : descriptors) {    // 全部のmPeerInfoをチェック
                                    final PeerInfo info = mSocketMaps.getPeerInfoFromDetected(uuidDescriptor.getUuid());
                                    if (null != info) {
                                        mPeerInfo = info;
                                        Logger.d(TAG, "Detected peripheral. ("
                                                + "device = " + mBluetoothDevice.toString()
                                                + ", uuid = " + mPeerInfo.getUuid()
                                                + ", id = " + mPeerInfo.getId()
                                                + ", attribute = " + mPeerInfo.getAttribute() + ")");

                                        // If the peer has a pending connect request, this session
                                        // becomes the caller's connection and setup continues with
                                        // the MTU request. Otherwise the detected entry is
                                        // refreshed and this scanning session closes.
                                        if (mSocketMaps.isRequestedConnection(mPeerInfo.getUuid())) {
                                            // ! Detected済 -> 接続済
                                            if (!mSocketMaps.notifyConnected(Socket.this)) {
                                                abort();
                                                return;
                                            }

                                            Logger.d(TAG, "Connected peripheral. ("
                                                    + "device = " + mBluetoothDevice.toString()
                                                    + ", uuid = " + mPeerInfo.getUuid()
                                                    + ", id = " + mPeerInfo.getId()
                                                    + ", attribute = " + mPeerInfo.getAttribute() + ")");
                                        } else {
                                            // Detected未追加 -> Detected済
                                            if (!mSocketMaps.notifyDetected(mBluetoothDevice, mPeerInfo)) {
                                                Logger.d(TAG, "Unknown error.");
                                                abort();
                                                return;
                                            }

                                            close();
                                            return;
                                        }

                                        break detectPeer;
                                    }
                                }
                            }
                        }

                        // Detected済 -> 接続済
                        if (!mBluetoothGatt.requestMtu(REQUEST_ATT_MTU)) {
                            Logger.e(TAG, "Failed to request mtu.");

                            if (null == mPeerInfo) {
                                readCharacteristicPeripheralAdvertisement();
                            } else {
                                writeDescriptorDownlink();
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt,
                                                    final BluetoothGattCharacteristic characteristic) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. ("
                                    + "mBluetoothGatt = " + mBluetoothGatt
                                    + ", gatt = " + gatt + ")");
                            return;
                        }

                        // Notifications are accepted only once the session is established.
                        if (mState != State.ESTABLISHED) {
                            return;
                        }

                        // Only downlink notifications are queued, and any other characteristic
                        // aborts the socket. A full queue also aborts the socket, so no received
                        // chunk is silently dropped.
                        if (null != mDownlinkCharacteristic &&
                                characteristic.getUuid().equals(mDownlinkCharacteristic.getUuid())) {
                            synchronized (mRecvQueue) {
                                if (mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                                    Logger.e(TAG, "Recv queue is full.");
                                    abort();
                                    return;
                                }

                                if (!mRecvQueue.offer(characteristic.getValue())) {
                                    Logger.e(TAG, "Failed to offer recv queue.");
                                    abort();
                                    return;
                                }
                            }
                        } else {
                            abort();
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt,
                                                 final BluetoothGattCharacteristic characteristic, final int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. ("
                                    + "mBluetoothGatt = " + mBluetoothGatt
                                    + ", gatt = " + gatt + ")");
                            return;
                        }

                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                            return;
                        }

                        // The advertisement is handled only during setup. A foreign service ID, a
                        // mismatch with existing PeerInfo, or an unreadable header aborts the
                        // socket.
                        if (mState == State.CONNECTING) {
                            if (!characteristic.getUuid().equals(
                                    UUID.fromString(mConfig.getPeripheralAdvertisementUuid()))) {
                                abort();
                                return;
                            }

                            try {
                                final AdvertisementHeader advertisementHeader = new AdvertisementHeader(characteristic.getValue());
                                if (!advertisementHeader.getServiceId().equals(mConfig.getServiceId())) {
                                    abort();
                                    return;
                                }
                                final PeerInfo info =
                                        new PeerInfo(advertisementHeader.getUuid(),
                                                advertisementHeader.getId(), advertisementHeader.getAttribute());

                                if (null != mPeerInfo && !mPeerInfo.equals(info)) {
                                    Logger.e(TAG, "Unknown error.");
                                    abort();
                                    return;
                                }

                                mPeerInfo = info;
                                Logger.d(TAG, "Detected peripheral. ("
                                        + "device = " + mBluetoothDevice.toString()
                                        + ", uuid = " + mPeerInfo.getUuid()
                                        + ", id = " + mPeerInfo.getId()
                                        + ", attribute = " + mPeerInfo.getAttribute() + ")");

                                // With a pending connect request the session is handed over by
                                // notifyConnected and goes on to enable downlink notifications.
                                // Without one, the peer is recorded as detected and this scanning
                                // session closes.
                                if (mSocketMaps.isRequestedConnection(mPeerInfo.getUuid())) {
                                    // ! Detected済 -> 接続済
                                    if (!mSocketMaps.notifyConnected(Socket.this)) {
                                        abort();
                                        return;
                                    }

                                    Logger.d(TAG, "Connected peripheral. ("
                                            + "device = " + mBluetoothDevice.toString()
                                            + ", uuid = " + mPeerInfo.getUuid()
                                            + ", id = " + mPeerInfo.getId()
                                            + ", attribute = " + mPeerInfo.getAttribute() + ")");
                                } else {
                                    // Detected未追加 -> Detected済
                                    if (!mSocketMaps.notifyDetected(mBluetoothDevice, mPeerInfo)) {
                                        Logger.d(TAG, "Unknown error.");
                                        abort();
                                        return;
                                    }

                                    close();
                                    return;
                                }
                            } catch (IllegalArgumentException e) {
                                Logger.e(TAG, "Failed to deserialize advertisement header.");
                                e.printStackTrace();
                                abort();
                                return;
                            }

                            // Detected済 -> 接続済
                            writeDescriptorDownlink();
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(final BluetoothGatt gatt,
                                                  final BluetoothGattCharacteristic characteristic, final int status) {
                    synchronized (SocketImpl.this) {
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error. ("
                                    + "mBluetoothGatt = " + mBluetoothGatt
                                    + ", gatt = " + gatt + ")");
                            return;
                        }

                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                            return;
                        }

                        // During setup, the confirmed write of this central's advertisement
                        // completes the handshake. Once established, each confirmed uplink write
                        // clears the in-flight flag and starts the next queued chunk.
                        if (mState == State.CONNECTING) {
                            if (!characteristic.getUuid().equals(UUID.fromString(mConfig.getCentralAdvertisementUuid()))) {
                                abort();
                                return;
                            }

                            mState = State.ESTABLISHED;
                            Logger.d(TAG, "Established peripheral. ("
                                    + "device = " + mBluetoothDevice.toString()
                                    + ", uuid = " + mPeerInfo.getUuid()
                                    + ", id = " + mPeerInfo.getId()
                                    + ", attribute = " + mPeerInfo.getAttribute() + ")");
                        } else if (mState == State.ESTABLISHED) {
                            if (null == mUplinkCharacteristic ||
                                    !characteristic.getUuid().equals(mUplinkCharacteristic.getUuid())) {
                                abort();
                                return;
                            }

                            mSendingUplink.set(false);
                            requestSend();
                        }
                    }
                }

                /**
                 * Issues the advertisement read that continues in onCharacteristicRead. A missing
                 * service or characteristic, or a refused read, aborts the socket.
                 */
                private void readCharacteristicPeripheralAdvertisement() {
                    synchronized (SocketImpl.this) {
                        final BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                        if (null == service) {
                            abort();
                            return;
                        }

                        final BluetoothGattCharacteristic peripheralAdvertisementCharacteristic =
                                service.getCharacteristic(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()));

                        if (null == peripheralAdvertisementCharacteristic) {
                            abort();
                            return;
                        }

                        if (!mBluetoothGatt.readCharacteristic(peripheralAdvertisementCharacteristic)) {
                            abort();
                            return;
                        }
                    }
                }

                /**
                 * Enables downlink notifications locally, then writes the notification descriptor
                 * on the peer, and the result arrives in onDescriptorWrite. The downlink is stored
                 * so onCharacteristicChanged can recognise it.
                 */
                private void writeDescriptorDownlink() {
                    synchronized (SocketImpl.this) {
                        final BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                        if (null == service) {
                            abort();
                            return;
                        }

                        final BluetoothGattCharacteristic downlinkCharacteristic =
                                service.getCharacteristic(UUID.fromString(mConfig.getDownlinkUuid()));

                        if (null == downlinkCharacteristic) {
                            abort();
                            return;
                        }

                        if (!mBluetoothGatt.setCharacteristicNotification(downlinkCharacteristic, true)) {
                            abort();
                            return;
                        }

                        final BluetoothGattDescriptor configDescriptor =
                                downlinkCharacteristic.getDescriptor(UUID.fromString(CONFIG_UUID));

                        if (null == configDescriptor) {
                            abort();
                            return;
                        }

                        if (!configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            abort();
                            return;
                        }

                        if (!mBluetoothGatt.writeDescriptor(configDescriptor)) {
                            abort();
                            return;
                        }
                        mDownlinkCharacteristic = downlinkCharacteristic;
                    }
                }

            }

            /**
             * Compares the implementations field by field. The caller holds both locks, so neither
             * side changes during the comparison.
             */
            private boolean internalEquals(final SocketImpl other) {
                return (null == mBluetoothDevice ? null == other.mBluetoothDevice : mBluetoothDevice.equals(other.mBluetoothDevice)) &&
                        (null == mBluetoothGatt ? null == other.mBluetoothGatt : mBluetoothGatt.equals(other.mBluetoothGatt)) &&
                        (null == mUplinkCharacteristic ? null == other.mUplinkCharacteristic : mUplinkCharacteristic.equals(other.mUplinkCharacteristic)) &&
                        (null == mDownlinkCharacteristic ? null == other.mDownlinkCharacteristic : mDownlinkCharacteristic.equals(other.mDownlinkCharacteristic)) &&
                        (null == mPeerInfo ? null == other.mPeerInfo : mPeerInfo.equals(other.mPeerInfo)) &&
                        (null == mSendQueue ? null == other.mSendQueue : mSendQueue.equals(other.mSendQueue)) &&
                        (null == mRecvQueue ? null == other.mRecvQueue : mRecvQueue.equals(other.mRecvQueue)) &&
                        (null == mSendingUplink ? null == other.mSendingUplink : mSendingUplink.equals(other.mSendingUplink)) &&
                        (mMtu == other.mMtu) &&
                        (null == mState ? null == other.mState : mState.equals(other.mState)) &&
                        (mStartedConnection == other.mStartedConnection);
            }

            // デッドロックを避けるため，identityHashCodeとオブジェクトIDの順でロックを取得して比較
            @Override
            public boolean equals(final Object object) {
                if (this == object) {
                    return true;
                }

                if (null == object) {
                    return false;
                }

                if (!(object instanceof SocketImpl)) {
                    // For a non-SocketImpl argument this falls back to Object.equals, which
                    // compares identity.
                    return super.equals(object);
                }

                final SocketImpl other = (SocketImpl) object;

                // Both locks are taken in one global order: the higher identity hash first, with
                // ties broken by the object ID. Two threads comparing the same pair therefore lock
                // in the same order.
                final int thisIdentityHashCode = System.identityHashCode(this);
                final int objectIdentityHashCode = System.identityHashCode(other);

                if (thisIdentityHashCode < objectIdentityHashCode ||
                        (thisIdentityHashCode == objectIdentityHashCode && mObjectId < other.mObjectId)) {
                    synchronized (other) {
                        synchronized (this) {
                            return internalEquals(other);
                        }
                    }
                } else if (thisIdentityHashCode > objectIdentityHashCode ||
                        (thisIdentityHashCode == objectIdentityHashCode && mObjectId > other.mObjectId)) {
                    synchronized (this) {
                        synchronized (other) {
                            return internalEquals(other);
                        }
                    }
                }

                // Reached only when both the identity hash and the object ID are equal.
                return false;
            }

            @Override
            public int hashCode() {
                // Each volatile field is read once into a local, so the sum uses one value per
                // field. The hash changes as the socket's state changes.
                final BluetoothGatt gatt = mBluetoothGatt;
                final BluetoothGattCharacteristic uplinkCharacteristic = mUplinkCharacteristic;
                final BluetoothGattCharacteristic downlinkCharacteristic = mDownlinkCharacteristic;
                final PeerInfo info = mPeerInfo;
                final Queue<byte[]> sendQueue = mSendQueue;
                final Queue<byte[]> recvQueue = mRecvQueue;
                final AtomicBoolean sendingUplink = mSendingUplink;
                final int mtu = mMtu;
                final State state = mState;
                final boolean startedConnection = mStartedConnection;

                return (null == mBluetoothDevice ? 0 : mBluetoothDevice.hashCode()) +
                        (null == gatt ? 0 : gatt.hashCode()) +
                        (null == uplinkCharacteristic ? 0 : uplinkCharacteristic.hashCode()) +
                        (null == downlinkCharacteristic ? 0 : downlinkCharacteristic.hashCode()) +
                        (null == info ? 0 : info.hashCode()) +
                        (null == sendQueue ? 0 : sendQueue.hashCode()) +
                        (null == recvQueue ? 0 : recvQueue.hashCode()) +
                        (null == sendingUplink ? 0 : sendingUplink.hashCode()) +
                        mtu +
                        (null == state ? 0 : state.hashCode()) +
                        (startedConnection ? 1 : 0);
            }
        }

        /*
            クライアントのプライベート
         */
        private Socket(final BluetoothDevice device) {
            mSocketImpl = new SocketImpl(device);
        }

        private Socket(final BluetoothDevice device, final PeerInfo info) {
            mSocketImpl = new SocketImpl(device, info);
        }

        // 接続先のアドバタイズ情報を受信
        public boolean scan() {
            return mSocketImpl.scan();
        }

        // ソケットの実装を入れ替え
        // デッドロックを避けるため，identityHashCodeとオブジェクトIDの順でロックを取得
        public void swap(final Socket socket) {
            // A swap with itself or with null does nothing.
            if (Socket.this == socket) {
                return;
            }
            if (null == socket) {
                return;
            }

            final int thisIdentityHashCode = System.identityHashCode(Socket.this);
            final int objectIdentityHashCode = System.identityHashCode(socket);

            // Uses the same lock order as SocketImpl.equals, taken on the Socket objects with
            // Socket IDs as the tie-break, so two swaps of the same pair cannot lock in opposite
            // orders.
            if (thisIdentityHashCode < objectIdentityHashCode ||
                    (thisIdentityHashCode == objectIdentityHashCode && mObjectId < socket.mObjectId)) {
                synchronized (socket) {
                    synchronized (Socket.this) {
                        internalSwap(socket);
                    }
                }
            } else if (thisIdentityHashCode > objectIdentityHashCode ||
                    (thisIdentityHashCode == objectIdentityHashCode && mObjectId > socket.mObjectId)) {
                synchronized (Socket.this) {
                    synchronized (socket) {
                        internalSwap(socket);
                    }
                }
            }
        }

        /**
         * Both Socket locks are held, so no other swap sees the exchange half done.
         */
        private void internalSwap(final Socket socket) {
            SocketImpl tmp = mSocketImpl;
            mSocketImpl = socket.mSocketImpl;
            socket.mSocketImpl = tmp;
        }

        /*
            BluetoothLowEnergySocketの実装
         */
        @Override
        public void destruct() {
            // Each public method reads mSocketImpl once and forwards to it, so a call that
            // overlaps a swap acts on whichever implementation was current when it was read.
            mSocketImpl.destruct();
        }

        @Override
        public PeerInfo getPeerInfo() {
            return mSocketImpl.getPeerInfo();
        }

        @Override
        public boolean connect() {
            return mSocketImpl.connect();
        }

        @Override
        public void close() {
            mSocketImpl.close();
        }

        @Override
        public boolean send(final byte[] data) {
            return mSocketImpl.send(data);
        }

        @Override
        public byte[] recv() {
            return mSocketImpl.recv();
        }

        @Override
        public State getState() {
            return mSocketImpl.getState();
        }

        @Override
        protected void abort() {
            mSocketImpl.abort();
        }

        @Override
        public boolean equals(final Object object) {
            if (Socket.this == object) {
                return true;
            }

            if (null == object) {
                return false;
            }

            if (!(object instanceof Socket)) {
                return super.equals(object);
            }

            final Socket socket = (Socket) object;

            // Each side's implementation is read once. Two sockets are equal when their current
            // implementations are equal.
            final SocketImpl socketImpl = Socket.this.mSocketImpl;
            final SocketImpl otherSocketImpl = socket.mSocketImpl;

            return (null == socketImpl ? null == otherSocketImpl : socketImpl.equals(otherSocketImpl));
        }

        @Override
        public int hashCode() {
            final SocketImpl socketImpl = mSocketImpl;

            return (null == socketImpl ? 0 : socketImpl.hashCode());
        }
    }

    /*
        パブリック
     */
    // 各種初期化
    public Central(final Config config, final Context context)
            throws IllegalArgumentException {
        mConfig = config;
        mContext = context;

        // The arguments are checked before any Bluetooth call. An invalid config or null context
        // throws, whereas missing hardware only sets a state.
        if (!mConfig.isValid() || null == mContext) {
            Logger.e(TAG, "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        // Bluetooth LEデバイスの確認
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The device lacks the LE feature. The object stays UNSUPPORTED, and the operation
            // thread is not started.
            mState = State.UNSUPPORTED;
            return;
        }

        // Managerの取得
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == mBluetoothManager) {
            mState = State.UNSUPPORTED;
            return;
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (null == mBluetoothAdapter || !mBluetoothAdapter.isEnabled()) {
            // The adapter is missing or turned off, and this state is set once here.
            mState = State.INACTIVATED;
            return;
        }
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (null == mBluetoothLeScanner) {
            mState = State.INACTIVATED;
            return;
        }

        // The thread starts only after every check has passed.
        mOperationThread.start();
        mState = State.ACTIVATED;
    }

    public void destruct() {
        // The thread is stopped first, so no queued task touches a socket while abortAll closes
        // them on this thread.
        mOperationThread.interrupt();
        try {
            mOperationThread.join();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        // No queued task runs any more, so every socket's GATT is closed here, and later close or
        // abort calls find the sockets CLOSED.
        mSocketMaps.abortAll();

        // stopScan acts only when both the Bluetooth state and the scan state are ACTIVATED.
        // Otherwise the scan state is set here.
        if (!stopScan()) {
            mScanState = ScanState.INACTIVATED;
        }

        mState = State.UNSUPPORTED;
    }

    // 動作状態の確認
    public State getState() {
        return mState;
    }

    // 周辺のBluetoothLE機器の探索を開始
    public boolean startScan() {
        // Fails without a scanner, outside ACTIVATED, or when scanning is already on.
        if (null == mBluetoothLeScanner) {
            return false;
        }

        if (mState != State.ACTIVATED || mScanState != ScanState.INACTIVATED) {
            return false;
        }

        // Earlier detections are cleared. Sockets already handed out are not aborted.
        mSocketMaps.clearDetected();
        // Only the flag is set here. The operation thread starts the scanner at the end of its
        // current task window.
        mScanState = ScanState.ACTIVATED;
        return true;
    }

    // 周辺のBluetoothLE機器の探索を終了
    public boolean stopScan() {
        if (null == mBluetoothLeScanner) {
            return false;
        }

        if (mState != State.ACTIVATED || mScanState != ScanState.ACTIVATED) {
            return false;
        }

        // Unlike startScan, the scanner is stopped at once on the calling thread. The INACTIVATED
        // state keeps the operation thread from restarting it.
        internalStopScan();
        mSocketMaps.clearDetected();
        mScanState = ScanState.INACTIVATED;
        return true;
    }

    // スキャンの状態を取得
    public ScanState getScanState() {
        return mScanState;
    }

    // スキャンし発見した周辺機器と接続を行うソケットをリストとして切り出し
    public List<BluetoothLowEnergySocket> getDetectedSocketList() {
        return mSocketMaps.getDetectedSocketList();
    }

    /*
        プライベート
     */
    // 周辺のBluetoothLE機器の探索を開始
    private void internalStartScan() {
        // A running scan has a non-null mScanTime, so a second start is skipped.
        if (null != mScanTime) {
            return;
        }

        // The filter passes only advertisements with the configured service UUID, in low-latency
        // mode.
        final List<ScanFilter> filters = Arrays.asList(
                new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(mConfig.getServiceUuid())).build()
        );
        final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
        // The start time lets the operation thread keep each scan running for at least
        // PASSIVE_SCAN_PERIOD_MS.
        mScanTime = new ElapsedTime();
    }

    // 周辺のBluetoothLE機器の探索を終了
    private void internalStopScan() {
        // Does nothing when no scan is running. Clearing mScanTime marks the scanner as stopped.
        if (null == mScanTime) {
            return;
        }

        mBluetoothLeScanner.stopScan(mScanCallback);
        mScanTime = null;
    }
}
