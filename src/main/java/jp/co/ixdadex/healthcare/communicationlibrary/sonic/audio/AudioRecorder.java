/*
 * Records mono 16-bit PCM audio and feeds it into the processor chain one fixed-size frame at a
 * time. The constructor probes the device once per process for unprocessed and near-ultrasound
 * capture and records the chosen source in trackingData. start3 opens an AudioRecord, falling back
 * to MIC, and gets periodic callbacks on its own HandlerThread. Each callback reads one frame,
 * copies it to the WaveFileWriter and dispatches it as doubles. A watchdog reports an error if no
 * frame arrives. Every failure calls shutdown and then listener.onError; shutdown tears down the
 * recorder, thread, timer and writer under stateLock.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import jp.co.ixdadex.healthcare.communicationlibrary.sonic.OHQDeviceListener;
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.AudioSources;
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.DelayedTask;
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.processing.ProcessorChain;
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log.DebugLog;
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log.WaveFileWriter;
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.tracking.TrackingData;

public class AudioRecorder extends ProcessorChain<Void, double[]> {

    // region Fields

    private static final Object lock = new Object();

    private Context context;

    private final OHQDeviceListener listener;

    private final TrackingData trackingData;

    /**
     * One frame of audio. Its length sets both the notification period and the size of each read,
     * and the array is overwritten on every callback.
     */
    private final short [] samples;
    private final int sampleRate;
    /**
     * Receives a raw copy of every frame read. It is initialized in start3 once the final source
     * is known, and reset by shutdown.
     */
    private final WaveFileWriter buffer = new WaveFileWriter();
    /**
     * The constructor may replace this with UNPROCESSED or the caller's source. start3 may later
     * reset it to MIC.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private boolean privacySensitive;

    private AudioRecord audioRecord = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private DelayedTask timer;
    /**
     * Guards running, audioRecord, handlerThread, handler, timer and the writer. It is shared by
     * start3, shutdown and the record callback.
     */
    private final Object stateLock = new Object();
    private volatile boolean running = false;
    /**
     * Set by the first periodic callback. The watchdog reads it from another thread, so it is
     * volatile.
     */
    private volatile boolean markerReached = false;

    /**
     * Cached across all instances and filled once under the static lock; null means not probed
     * yet.
     */
    private static Boolean unprocessedSupported;
    private static Boolean nearUltrasoundSupported;

    /**
     * Fetched by whichever probe runs first, and only if a probe is needed.
     */
    private AudioManager audioManager;

    // endregion

    // region Constructors

    public AudioRecorder(
            Context context,
            int sampleRate,
            final int sampleCount,
            TrackingData trackingData,
            OHQDeviceListener listener,
            int audioSource,
            boolean privacySensitive) throws Exception {
        super();
        this.context = context;
        this.trackingData = trackingData;
        this.listener = listener;
        this.sampleRate = sampleRate;
        this.privacySensitive = privacySensitive;
        this.samples = new short[sampleCount];
        // MIC is written first, so tracking shows MIC unless the probe or the caller changes it.
        trackingData.sonic.android.audioSource = "MIC";
        // The probe may switch to UNPROCESSED before the caller's override below. With audioSource
        // -1 on a device that supports it, UNPROCESSED stays. Passing
        // MediaRecorder.AudioSource.MIC forces MIC anyway.
        this.probeUnprocessedSource(context);
        trackingData.sonic.android.supportNearUltrasound = this.probeNearUltrasound(context);
        if(audioSource >= 0) {
            trackingData.sonic.android.audioSource = AudioSources.nameOf(audioSource);
            this.audioSource = audioSource;
        }
    }

    // endregion

    // region Overrides

    @Override
    public int accept(Void src) {
        // Input is ignored. Frames enter the chain through dispatch in the record callback
        // instead.
        return 0;
    }

    protected int process(Object src) {
        throw new AbstractMethodError();
    }

    @Override
    public void shutdown() {
        // Can be called more than once, because cleanup only runs while running is true. The
        // callback and the watchdog call it too; Java monitors are reentrant, so calling it while
        // already holding stateLock does not deadlock.
        DebugLog.logDebug("AudioRecordHelper", "shutdown");
        synchronized(this.stateLock) {
            if(this.running) {
                this.running = false;
                if(this.audioRecord != null) {
                    try {
                        // stop throws IllegalStateException when the recorder never started, for
                        // example when shutdown runs after a failed start. The exception is only
                        // logged, so release still happens.
                        this.audioRecord.stop();
                    } catch (IllegalStateException e) {
                        DebugLog.logWarningWithCause("AudioRecordHelper", "AudioRecord.stop error.", e);
                    }

                    this.audioRecord.release();
                    this.audioRecord = null;
                }

                if(this.timer != null) {
                    this.timer.cancel();
                    this.timer = null;
                }

                if(this.handlerThread != null) {
                    // Quitting the looper stops any callbacks still queued on the handler.
                    boolean quitResult = this.handlerThread.quit();
                    DebugLog.logDebug("AudioRecordHelper", "thread quit=" + quitResult);
                    this.handlerThread = null;
                }

                this.handler = null;
                this.buffer.reset();
            }
        }

        // The chain's own shutdown runs even when this recorder was not running.
        super.shutdown();
    }

    // Switches to the UNPROCESSED source when the device reports support for it.
    @TargetApi(Build.VERSION_CODES.N)
    private void probeUnprocessedSource(Context context) throws Exception {
        Object lockObject = AudioRecorder.lock;
        // The static lock makes concurrent constructors do the probe once. Later instances only
        // read the cached value.
        synchronized (lockObject) {
            if (AudioRecorder.unprocessedSupported == null) {
                if (this.audioManager == null) {
                    this.audioManager = (AudioManager) context.getSystemService(
                            Context.AUDIO_SERVICE);
                    // Without an AudioManager, the error goes to the listener and the exception
                    // then aborts construction.
                    if (this.audioManager == null) {
                        DebugLog.logError("AudioRecordHelper", "Can\'t get AudioManager.");
                        this.listener.onError(137438957569L, null);
                        throw new Exception();
                    }
                }

                // getProperty returns null for an unknown property, and parseBoolean(null) is
                // false, so a missing property counts as unsupported.
                AudioRecorder.unprocessedSupported = Boolean.parseBoolean(
                        this.audioManager.getProperty(
                                AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
            }
        }

        this.trackingData.sonic.android.supportUnprocessed = AudioRecorder.unprocessedSupported == null ? false : AudioRecorder.unprocessedSupported.booleanValue();
        // A supported UNPROCESSED source replaces the default MIC here. The constructor's
        // non-negative audioSource can still override it afterwards.
        if (this.trackingData.sonic.android.supportUnprocessed) {
            this.audioSource = MediaRecorder.AudioSource.UNPROCESSED;
            this.trackingData.sonic.android.audioSource = "UNPROCESSED";
        }
    }

    /**
     * Same one-time, locked probe as above, for the near-ultrasound microphone property. The
     * result is returned so the constructor can store it in tracking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean probeNearUltrasound(Context context) throws Exception {
        boolean nearUltrasoundSupported;
        Object lockObject = AudioRecorder.lock;
        synchronized (lockObject) {
            if (AudioRecorder.nearUltrasoundSupported == null) {
                if (this.audioManager == null) {
                    this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    if (this.audioManager == null) {
                        DebugLog.logError("AudioRecordHelper", "Can\'t get AudioManager.");
                        this.listener.onError(137438957569L, null);
                        throw new Exception();
                    }
                }

                AudioRecorder.nearUltrasoundSupported = Boolean.parseBoolean(this.audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND));
            }
        }
        nearUltrasoundSupported = AudioRecorder.nearUltrasoundSupported == null
                ? false
                : AudioRecorder.nearUltrasoundSupported.booleanValue();

        return nearUltrasoundSupported;
    }

    /**
     * Does nothing while already running. A failure at any step shuts down, reports one error code
     * and returns, leaving running false.
     */
    public void start3() {
        DebugLog.logDebug("AudioRecordHelper", "start");
        synchronized (this.stateLock) {
            if (this.running) {
                return;
            }
            this.running = true;
            this.markerReached = false;
            // A dedicated thread means record callbacks never run on the caller's thread.
            this.handlerThread = new HandlerThread("AudioRecordThread");
            this.handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper());

            // The result is a size in bytes, or a negative error code, which is checked next.
            int minBufferSize = AudioRecord.getMinBufferSize(
                    this.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize != AudioRecord.ERROR_BAD_VALUE && minBufferSize != AudioRecord.ERROR) {
                // Six 16-bit frames of room, or the platform minimum if that is larger. For
                // example, 1024 samples give 1024 × 12 = 12288 bytes.
                minBufferSize = Math.max(this.samples.length * 12, minBufferSize);
                // Falls back to MIC until a recorder initializes.
                while(true) {
                    try {
                        this.audioRecord = null;
                        // The privacy-sensitive helpers can return null. The plain constructor
                        // below is then used with the same source and buffer size.
                        if (Build.VERSION.SDK_INT >= 30
                                && this.privacySensitive) {
                            this.audioRecord = this.createRecordApi30(minBufferSize);
                        } else if (Build.VERSION.SDK_INT == 29
                                && this.privacySensitive) {
                            this.audioRecord = this.createRecordApi29(minBufferSize);
                        }

                        if (this.audioRecord == null) {
                            this.audioRecord = new AudioRecord(
                                    this.audioSource,
                                    this.sampleRate,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    minBufferSize);
                        }

                        // The constructor can return an uninitialized object instead of throwing,
                        // so the state is checked explicitly.
                        if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            break;
                        }

                        if (this.audioSource == MediaRecorder.AudioSource.MIC) {
                            DebugLog.logError("AudioRecordHelper", "AudioSource "
                                    + this.audioSource
                                    + " not supported.");
                            // shutdown runs before onError, so the listener sees a recorder that
                            // has already been stopped.
                            this.shutdown();
                            this.listener.onError(137438957571L,
                                    this.audioSource);
                            return;
                        }
                        this.audioRecord.release();
                        this.audioRecord = null;
                    } catch (IllegalArgumentException e) {
                        if (this.audioSource == MediaRecorder.AudioSource.MIC) {
                            DebugLog.logErrorWithCause("AudioRecordHelper", "AudioRecord initialize error.", e);
                            this.shutdown();
                            this.listener.onError(137438957572L, e);
                            return;
                        }
                    }

                    this.audioSource = MediaRecorder.AudioSource.MIC;
                    this.trackingData.sonic.android.audioSource = "MIC";
                }

                DebugLog.logInfo("AudioRecordHelper", "AudioSource=" + AudioSources.nameOf(this.audioSource));

                // Initialized only after the loop, so the writer gets the source actually used.
                this.buffer.initialize(this.context, this.audioSource);
                // One notification per full frame: a period of samples.length frames means each
                // callback can read exactly one buffer. A return of -1 is treated as failure.
                if (this.audioRecord.setPositionNotificationPeriod(this.samples.length) == -1) {
                    DebugLog.logError("AudioRecordHelper", "AudioRecord.setPositionNotificationPeriod error.");
                    this.shutdown();
                    listener.onError(137438957573L, samples.length);
                    return;
                }
                // Passing the handler makes the callbacks run on AudioRecordThread.
                this.audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioRecord ar) {
                    }

                    @Override
                    public void onPeriodicNotification(AudioRecord ar) {
                        // Holding stateLock stops shutdown from releasing the recorder mid-read.
                        // The running check drops callbacks that arrive after shutdown.
                        synchronized (AudioRecorder.this.stateLock) {
                            if (!AudioRecorder.this.running) {
                                return;
                            }
                            // The first frame proves audio is flowing, so the watchdog is
                            // cancelled and cleared.
                            AudioRecorder.this.markerReached = true;
                            if (AudioRecorder.this.timer != null) {
                                AudioRecorder.this.timer.cancel();
                                AudioRecorder.this.timer = null;
                            }
                            // Reads up to one frame; a negative count is an error code.
                            int readCount = ar.read(
                                    AudioRecorder.this.samples,
                                    0,
                                    AudioRecorder.this.samples.length);
                            if (readCount < 0) {
                                DebugLog.logError("AudioRecordHelper", "AudioRecord.read error=" + readCount);
                                AudioRecorder.this.shutdown();
                                AudioRecorder.this.listener.onError(137438957574L, readCount);
                            } else {
                                // A new array per frame holds the same numeric values without
                                // scaling, so -32768 becomes -32768.0. Downstream code can keep it
                                // while samples is overwritten.
                                double[] processBuffer = new double[readCount];

                                for (int i = 0; i < readCount; ++i) {
                                    processBuffer[i] = samples[i];
                                }
                                // The writer gets the raw shorts before the doubles are
                                // dispatched.
                                buffer.writeSamples(samples, readCount);
                                dispatch(processBuffer);
                            }
                        }
                    }
                }, this.handler);

                try {
                    this.audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    DebugLog.logErrorWithCause("AudioRecordHelper", "AudioRecord.startRecording error.", e);
                    this.shutdown();
                    listener.onError(137438957575L, e);
                    return;
                }

                // Reports an error if no audio arrives within the timeout.
                this.timer = new DelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        if (!AudioRecorder.this.markerReached) {
                            DebugLog.logError("AudioRecordHelper", "ERROR: Maybe microphone is busy.");
                            AudioRecorder.this.shutdown();
                            listener.onError(137438957576L, null);
                        }
                    }
                });
                // The delay is 1000, in whatever unit DelayedTask uses.
                this.timer.schedule(1000);
            } else {
                // getMinBufferSize reported an error, so no recorder was created and the code is
                // passed on.
                DebugLog.logError("AudioRecordHelper", "AudioRecord.getMinBufferSize error=" + minBufferSize);
                this.shutdown();
                this.listener.onError(137438957570L, minBufferSize);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    private AudioRecord createRecordApi30(int minBufferSize) {
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(this.sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord.Builder()
                    .setAudioSource(this.audioSource)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minBufferSize)
                    .setPrivacySensitive(this.privacySensitive)
                    .build();
        } catch (UnsupportedOperationException e) {
            DebugLog.logWarningWithCause("AudioRecordHelper", "AudioRecord build error. source="
                    + this.audioSource, e);
            audioRecord = null;
        }
        return audioRecord;
    }

    // Opens a voice communication recorder first, then the requested source; retries up to 10 times.
    @TargetApi(Build.VERSION_CODES.Q)
    private AudioRecord createRecordApi29(int minBufferSize) {
        // On each attempt the requested source is only opened while a VOICE_COMMUNICATION recorder
        // initialized. On success the voice recorder is stopped and released, and the requested
        // one is returned. Otherwise both are released and the next attempt starts. After 10
        // failures the result is null.
        IllegalArgumentException lastErr = null;
        for (int i = 0; i < 10; ++i) {
            AudioRecord defaultRecord = null;
            AudioRecord audioRecord = null;
            try {
                defaultRecord = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        this.sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize);
                if (defaultRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord = new AudioRecord(
                            audioSource,
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minBufferSize);
                    // A requested recorder that failed to initialize stays non-null and is
                    // released below.
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        try {
                            defaultRecord.stop();
                        } catch (IllegalStateException ignored) {
                        }
                        defaultRecord.release();
                        return audioRecord;
                    }
                }
            } catch (IllegalArgumentException e) {
                lastErr = e;
            }
            if (defaultRecord != null) {
                try {
                    defaultRecord.stop();
                } catch (IllegalStateException ignored) {
                }
                defaultRecord.release();
            }
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                }
                audioRecord.release();
            }
        }
        // A null lastErr means every attempt produced uninitialized recorders without an exception
        // being thrown.
        if (lastErr == null) {
            DebugLog.logWarning("AudioRecordHelper", "AudioRecord couldn't initialize.");
        } else {
            DebugLog.logWarningWithCause("AudioRecordHelper", "AudioRecord couldn't build.", lastErr);
        }
        return null;
    }


    // endregion

}
