/*
 * Turns player callbacks into JSON events (load, play, pause, seek, buffering, playing, content
 * end) and queues them in one shared array, which is posted as {"data": [...]} over Volley. Two
 * timers drive it. A ping Timer calls track() each interval to add a playing or buffering snapshot
 * and flush the batch. While playing, a sampler copies the playback position into
 * playerCurrentTime on the player looper. Each event gets session ids from fillBasicData and date
 * and account from addDateAndAccount. The constructor starts the ping at once, but playing events
 * are dropped until setPlayer supplies the handler.
 */
package am.mediastre.metricssdkandroid;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects player events into a JSON batch and posts it to the tracking endpoint on a fixed ping
 * interval and on pause or end. Player callbacks, the posted runnables and, once a player is set,
 * the ping's track() all run on the player's application looper, the one thread that touches
 * eventsJsonArray.
 */
public class MediastreamPlayerCollector {
    private Player.Listener playerListener;
    private MediastreamCollectorConfig currentConfig;
    private SimpleExoPlayer player;
    /**
     * Set when the player enters STATE_BUFFERING and cleared at the next STATE_READY; while it is
     * true, each ping reports the stall so far.
     */
    private Boolean isBuffering = false;
    private Boolean isFromSeek = false;
    /**
     * Wall-clock start of the current stall in milliseconds; track() moves it forward after each
     * partial report.
     */
    private Long bufferingInit;
    /**
     * True until the first onIsPlayingChanged that plays or pauses; while true, each STATE_READY
     * adds a player_loaded event and flushes.
     */
    private Boolean firstPlay = true;
    private Boolean isPlaying = false;
    private VideoListener videoListener;
    private CustomTimer currentTimeTimer;
    /**
     * Replaceable through setTrackHost; read when each request is built, so a change affects the
     * next send.
     */
    private String TRACK_HOST = "https://metrics.example/inbound/v1/event/register/";
    /**
     * Used both as the first delay and as the period of the ping, so 10 gives 10 * 1000 = 10000 ms
     * between flushes.
     */
    private Integer PING_INTERVAL_SECONDS = 10;
    private Timer collectorTimer;
    private JSONArray eventsJsonArray = new JSONArray();
    private String TAG = "MediastreamCollector";
    private RequestQueue requestQueue;
    /**
     * Null until setPlayer; before that, playing events are skipped and the ping calls track() on
     * the Timer thread.
     */
    private Handler handler;

    /**
     * Last sampled playback position in ms, written by the sampler and by STATE_ENDED; used as the
     * position of playing events and as the from_position of seeks.
     */
    private Long playerCurrentTime = 0L;
    /**
     * Baseline for relative_streamed_time: each playing event reports its time minus this value
     * and then stores its own time here.
     */
    private Long previousCurrentTime = 0L;
    /**
     * Scratch Period refilled by each Timeline.getPeriod call, so the live offset reads share one
     * object.
     */
    private Timeline.Period period = new Timeline.Period();

    private Integer widthResolution;
    private Integer heightResolution;
    /**
     * Start of the player_loaded measurement, reset whenever a config is set.
     */
    private Date initPreparePlayerTimestamp;
    private BandwidthMeter bandwidthMeter;

    public MediastreamCollectorConfig getCurrentConfig() {
        return currentConfig;
    }

    /**
     * Replacing the config also restarts the load-time clock, so the next player_loaded measures
     * from this call.
     */
    public void setCurrentConfig(MediastreamCollectorConfig currentConfig) {
        this.currentConfig = currentConfig;
        this.initPreparePlayerTimestamp = new Date();
    }

    /**
     * The ping starts here, before any player exists, so early pings run track() on the Timer
     * thread and send only events added directly.
     */
    public MediastreamPlayerCollector(MediastreamCollectorConfig config) {
        this.currentConfig = config;
        this.initPreparePlayerTimestamp = new Date();
        this.startCollector();
    }

    /**
     * Attaches the collector to a player: builds the handler on the player's application looper,
     * then registers the listeners. Listeners are created once and reused on later calls.
     */
    public void setPlayer(SimpleExoPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException("Player can't be null");
        }
        this.player = player;

        // The player's default meter is this shared instance, so its estimates are the player's.
        this.bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(getCurrentConfig().getContext());
        // Every posted read of the player and every later change to the batch goes through this
        // handler, which keeps them on the player's looper.
        this.handler = new Handler(this.player.getApplicationLooper());

        if (this.playerListener == null) {
            this.playerListener = new Player.Listener() {

                @Override
                public void onSeekProcessed() {
                    // Marks the next resume as part of the seek, so onIsPlayingChanged skips its
                    // play event.
                    isFromSeek = true;
                    // Closes the watch span before the jump, using the last sampled position as
                    // its end.
                    addPlayingEvent(playerCurrentTime);
                    // The seek goes from the last sampled position to where the player now is,
                    // e.g. from 30000 to 90000 ms.
                    addSeekEvent(player.getCurrentPosition(),
                            playerCurrentTime);
                    // Moves the baseline to the seek target, so the next playing event counts time
                    // watched from there and not the skipped gap.
                    previousCurrentTime = player.getCurrentPosition();
                }

                @Override
                public void onIsPlayingChanged(boolean isPlayingParam) {
                    isPlaying = isPlayingParam;

                    if (player != null) {
                        // A pause is keyed on playWhenReady, and a resume on isPlayingParam, so a
                        // stall or the end while play is requested takes neither branch.
                        if (!player.getPlayWhenReady()) {
                            if (firstPlay) {
                                firstPlay = false;
                            }
                            // Stops position sampling and the ping while paused, so no playing
                            // snapshots are taken during the pause.
                            stopStreamCurrentTime();
                            stopCollector();

                            addPlayingEvent(playerCurrentTime);
                            addPauseEvent(player.getCurrentPosition());
                            // Flushes at once, so the pause reaches the server without waiting for
                            // a ping.
                            track();
                        } else if (isPlayingParam) {
                            if (firstPlay) {
                                firstPlay = false;
                            }
                            // Stopping before starting keeps a single sampler running if play is
                            // reported twice.
                            stopStreamCurrentTime();
                            startStreamCurrentTime();

                            if (!isFromSeek) {
                                addPlayEvent(player.getCurrentPosition());
                            }
                            // Cleared here, so only the first resume after a seek is silenced.
                            isFromSeek = false;
                            stopCollector();
                            // Restarting puts the next ping a full interval after the resume.
                            startCollector();
                        }
                    }
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    try {
                        if (player != null) {
                            if (state == Player.STATE_BUFFERING) {
                                isBuffering = true;
                                bufferingInit = System.currentTimeMillis();
                            } else if (state == Player.STATE_READY) {
                                if (isBuffering) {
                                    // Stall length from the recorded start, e.g. buffering at 1000
                                    // ms and ready at 3500 ms gives 2500.
                                    Long bufferingTime = System.currentTimeMillis() - bufferingInit;
                                    addBufferingEvent(player.getCurrentPosition(), bufferingTime);
                                    isBuffering = false;
                                }

                                if (firstPlay) {
                                    // Load time runs from the last config set (constructor or
                                    // setCurrentConfig) to readiness.
                                    addPlayerLoadEvent((new Date().getTime() - initPreparePlayerTimestamp.getTime()));
                                    track();
                                }
                            } else if (state == Player.STATE_ENDED) {
                                // Pins the sampled time to the duration, so the final playing
                                // event and content_end both report the end.
                                playerCurrentTime = player.getDuration();
                                addPlayingEvent(player.getDuration());
                                addContentEndEvent(player.getDuration());
                                // Cleared here, so a later track() adds no playing snapshot after
                                // the end.
                                isPlaying = false;
                                stopCollector();
                                track();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
        }

        if (this.videoListener == null) {
            this.videoListener = new VideoListener() {

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    widthResolution = videoSize.width;
                    heightResolution = videoSize.height;
                }
            };
        }
        // Removing before adding keeps a repeated setPlayer call from registering the same
        // listener twice.
        this.player.removeVideoListener(videoListener);
        this.player.addVideoListener(videoListener);
        this.player.removeListener(playerListener);
        this.player.addListener(playerListener);

    }

    /**
     * Replaces the sampler timer with a new one built from the task factory.
     */
    private void startStreamCurrentTime() {
        try {
            currentTimeTimer = new CustomTimer(new GetCurrentTimeTaskFactory(), true);
            currentTimeTimer.startTimer();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void stopStreamCurrentTime() {
        if (currentTimeTimer != null) {
            currentTimeTimer.endTimer();
        }
    }

    /**
     * Starts the periodic flush; calling it while a ping is already scheduled does nothing.
     */
    public void startCollector() {
        startCollectorPing();
    }

    public void stopCollector() {
        stopCollectorPing();
    }

    /**
     * Makes the timer ticks that sample the playback position onto playerCurrentTime by posting the
     * read to the player looper.
     */
    private class GetCurrentTimeTaskFactory implements TimerCustomTaskFactory {
        Runnable getPlayerCurrentTimeCallback;

        @Override
        public TimerTask getNewTask() {
            // Runs on the timer's thread, so it only posts the actual player read to the handler
            // and never touches the player itself.
            return new TimerTask() {

                @Override
                public void run() {

                    try {
                        if (handler != null) {
                            getPlayerCurrentTimeCallback = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // For live content the position is made relative to the
                                        // live window; if the timeline is empty, playerCurrentTime
                                        // keeps its last value.
                                        if (getCurrentConfig().isLive) {
                                            if (player != null) {
                                                long currentPosition = player.getCurrentPosition();
                                                Timeline timeline = player.getCurrentTimeline();
                                                if (!timeline.isEmpty()) {
                                                    // Subtracts the period's offset in the window, e.g.
                                                    // a position of 5000 with an offset of 2000 gives
                                                    // 3000.
                                                    currentPosition -= timeline
                                                            .getPeriod(player.getCurrentPeriodIndex(), getPeriod())
                                                            .getPositionInWindowMs();
                                                    playerCurrentTime = currentPosition;
                                                }
                                            }
                                        } else if (player != null) {
                                            playerCurrentTime = player.getCurrentPosition();
                                        }
                                        // Drops any still-pending post of the runnable now stored
                                        // in the field, since each tick stores a new one.
                                        handler.removeCallbacks(getPlayerCurrentTimeCallback);
                                    } catch (Exception e) {

                                    }
                                }
                            };

                            handler.post(getPlayerCurrentTimeCallback);
                        }
                    } catch (Exception e) {
                        playerCurrentTime = 0L;
                    }

                }
            };
        }

    }

    private void startCollectorPing() {
        try {
            // The null check means only one ping Timer runs; stopCollectorPing clears the field so
            // a later start can create a new one, because a cancelled java.util.Timer cannot
            // schedule again.
            if (this.collectorTimer == null) {
                this.collectorTimer = new Timer();
                this.collectorTimer.schedule(new CollectorTask(), PING_INTERVAL_SECONDS * 1000,
                        PING_INTERVAL_SECONDS * 1000);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Adds the envelope fields at the event's top level; the nested data object gets its own
     * timestamp from fillBasicData.
     */
    private void addDateAndAccount(JSONObject json) {
        try {
            json.put("date", getFormattedCurrentDate());
            json.put("account_id", this.currentConfig.getAccount());
            json.put("content_id", this.currentConfig.getId());
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * Called on STATE_READY with the full stall and by track() with the part since the last ping.
     */
    public void addBufferingEvent(Long position, Long bufferingTime) {
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();
            eventDataDetails = fillBasicData(eventDataDetails);
            eventDataDetails.put("position", position);
            eventDataDetails.put("buffering_time", bufferingTime);
            eventData.put("name", "buffering");
            eventData.put("data", eventDataDetails);
            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * The load time in ms is reported as player_loading_time.
     */
    public void addPlayerLoadEvent(Long time) {
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();
            eventDataDetails = fillBasicData(eventDataDetails);
            eventDataDetails.put("player_loading_time", time);
            eventData.put("name", "player_loaded");
            eventData.put("data", eventDataDetails);
            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * Negative positions are reported as 0, e.g. -200 becomes 0.
     */
    public void addPauseEvent(Long position) {
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();
            eventDataDetails = fillBasicData(eventDataDetails);
            if (position < 0) {
                position = 0L;
            }
            eventDataDetails.put("position", position);
            eventData.put("name", "pause");
            eventData.put("data", eventDataDetails);
            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public void addPlayEvent(Long position) {
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();
            eventDataDetails = fillBasicData(eventDataDetails);
            if (position < 0) {
                position = 0L;
            }
            eventDataDetails.put("position", position);
            eventData.put("name", "play");
            eventData.put("data", eventDataDetails);
            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * The position is sent as given, without clamping; STATE_ENDED passes the duration.
     */
    public void addContentEndEvent(Long position) {
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();
            eventDataDetails = fillBasicData(eventDataDetails);
            eventDataDetails.put("position", position);
            eventData.put("name", "content_end");
            eventData.put("data", eventDataDetails);
            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * Neither position is clamped; from_position is the last sampled time, not a fresh read.
     */
    public void addSeekEvent(Long position, Long fromPosition) {
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();
            eventDataDetails = fillBasicData(eventDataDetails);
            eventDataDetails.put("position", position);
            eventDataDetails.put("from_position", fromPosition);
            eventData.put("name", "seek");
            eventData.put("data", eventDataDetails);
            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public Runnable addLivePlayingEventCallback;

    /**
     * Always posted, even from the looper itself, so when track() calls this the snapshot is added
     * after that flush has built its payload and goes out with a later one.
     */
    public void addLivePlayingEvent() {
        if (handler != null) {
            addLivePlayingEventCallback = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The live-window position, not the sampled one, is passed on as the time
                        // for relative_streamed_time.
                        long currentPosition = player.getCurrentPosition();
                        Timeline timeline = player.getCurrentTimeline();
                        if (!timeline.isEmpty()) {
                            // Make the position relative to the current live window
                            currentPosition -= timeline
                                    .getPeriod(player.getCurrentPeriodIndex(), getPeriod())
                                    .getPositionInWindowMs();
                            addPlayingEvent(currentPosition);
                        }
                        handler.removeCallbacks(addLivePlayingEventCallback);
                    } catch (Exception e) {

                    }

                }
            };
            handler.post(addLivePlayingEventCallback);
        }
    }

    public Runnable addPlayingEventCallback;

    /**
     * Builds a playing snapshot; currentTime sets the span since the previous snapshot. Nothing is
     * queued before setPlayer, while an ad plays, or if the player is gone.
     */
    public void addPlayingEvent(final Long currentTime) {
        if (handler != null) {
            addPlayingEventCallback = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (player == null) {
                            return;
                        }

                        if (player.isPlayingAd()) {
                            return;
                        }
                        JSONObject eventData = new JSONObject();
                        JSONObject eventDataDetails = new JSONObject();
                        eventDataDetails = fillBasicData(eventDataDetails);
                        Long relativeStreamedTime;
                        if (!getCurrentConfig().isLive) {
                            // For on-demand content the position comes from the sampler, so it can
                            // trail the player by up to one sampling tick.
                            Long currentPosition = getFixedCurrentTime();
                            eventDataDetails.put("position", currentPosition);
                            // Worked example: baseline 30000 and currentTime 40000 give 10000, and
                            // the baseline becomes 40000.
                            relativeStreamedTime = (currentTime - getPreviousCurrentTime());
                            setPreviousCurrentTime(currentTime);
                            eventDataDetails.put("relative_streamed_time", relativeStreamedTime);
                            eventDataDetails.put("duration", player.getDuration());
                            eventDataDetails.put("content_resolution", getResolution());
                            eventDataDetails.put("screen_resolution", getScreenResolution());
                        } else {
                            // For live content the position is read now and made relative to the
                            // live window; with an empty timeline the position and span fields are
                            // left out, but the event is still sent with bitrate and bandwidth.
                            long currentPosition = player.getCurrentPosition();
                            Timeline timeline = player.getCurrentTimeline();
                            if (!timeline.isEmpty()) {
                                currentPosition -= timeline
                                        .getPeriod(player.getCurrentPeriodIndex(), getPeriod())
                                        .getPositionInWindowMs();
                                eventDataDetails.put("position", currentPosition);
                                relativeStreamedTime = (currentTime - getPreviousCurrentTime());
                                setPreviousCurrentTime(currentTime);
                                eventDataDetails.put("relative_streamed_time", relativeStreamedTime);
                                eventDataDetails.put("content_resolution", getResolution());
                                eventDataDetails.put("screen_resolution", getScreenResolution());
                            }

                        }

                        // The field name and the format read depend on contentType. A config
                        // without a player type counts as video.
                        if ("audio".equals(getCurrentConfig().contentType)) {
                            // With no audio format yet, 0 is sent.
                            eventDataDetails.put("content_audio_bitrate",
                                    player.getAudioFormat() != null ? player.getAudioFormat().bitrate : 0);
                        } else {
                            eventDataDetails.put("content_video_bitrate", getBitrate());
                        }

                        // The meter's current bitrate estimate, or 0 if none is set.
                        eventDataDetails.put("bandwidth", getBandwidth());

                        eventData.put("name", "playing");
                        eventData.put("data", eventDataDetails);
                        addDateAndAccount(eventData);
                        eventsJsonArray.put(eventData);
                    } catch (JSONException je) {
                        Log.e(TAG, je.toString());
                    }
                    handler.removeCallbacks(addPlayingEventCallback);
                }
            };
            // On the player's looper (a player callback) the event is queued at once, so a flush
            // before a seek, pause or end is in order; from a timer thread the read is posted.
            if (handler.getLooper() == Looper.myLooper()) {
                addPlayingEventCallback.run();
            } else {
                handler.post(addPlayingEventCallback);
            }
        }

    }

    /**
     * Adds the per-event timestamp and the three session ids from the config to the given object,
     * which is also the return value.
     */
    private JSONObject fillBasicData(JSONObject json) {

        try {
            json.put("timestamp", getFormattedCurrentDate());
            json.put("playback_id", this.currentConfig.getMDSTRMPID());
            json.put("session_id", this.currentConfig.getMDSTRMSID());
            json.put("unique_id", this.currentConfig.getMDSTRMUID());
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
        return json;
    }

    /**
     * ISO-like UTC time to the second, with the offset written by Z as +0000.
     */
    String getFormattedCurrentDate() {
        Date time = Calendar.getInstance().getTime();
        SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        outputFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return outputFmt.format(time);
    }

    public Timeline.Period getPeriod() {
        return period;
    }

    /**
     * Returns 0 if the sampled time is null.
     */
    public Long getFixedCurrentTime() {
        if (playerCurrentTime != null) {
            return playerCurrentTime;
        }
        return 0L;
    }

    /**
     * Width and height joined by x, e.g. 1280x720; before any size report both are null and this
     * yields nullxnull.
     */
    public String getResolution() {
        return "".concat(String.valueOf(widthResolution)).concat("x").concat(String.valueOf(heightResolution));
    }

    /**
     * Bitrate of the current video format, or 0 with no player, no format or any exception.
     */
    public int getBitrate() {
        if (player != null) {
            try {
                return player.getVideoFormat() != null ? player.getVideoFormat().bitrate : 0;
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Physical display size from the system resources, e.g. 1080x1920, not the size of the player
     * view.
     */
    public String getScreenResolution() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        return "".concat(String.valueOf(width)).concat("x").concat(String.valueOf(height));
    }

    /**
     * Returns 0 before setPlayer, since reading the unset meter throws and is caught here.
     */
    public long getBandwidth() {
        try {
            return this.bandwidthMeter.getBitrateEstimate();
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Returns 0 with no player, since the failed call is caught.
     */
    public long getCurrentPosition() {
        try {
            return this.player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }

    }

    public Long getBufferingInit() {
        return bufferingInit;
    }

    public void setBufferingInit(Long bufferingInit) {
        this.bufferingInit = bufferingInit;
    }

    public void setTrackHost(String trackHost) {
        this.TRACK_HOST = trackHost;
    }

    public Long getPreviousCurrentTime() {
        return previousCurrentTime;
    }

    public void setPreviousCurrentTime(Long previousCurrentTime) {
        this.previousCurrentTime = previousCurrentTime;
    }

    /**
     * Scheduled by startCollectorPing; each tick triggers one flush.
     */
    private class CollectorTask extends TimerTask {
        @Override
        public void run() {
            // Once a player is set, track() runs on its looper, like every other change to the
            // batch.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        track();
                    }
                });
            } else {
                // Before setPlayer there is no looper to post to, so the flush runs on the Timer
                // thread.
                track();
            }
        }
    }

    /**
     * Appends the per-ping snapshots (playing if playing, partial buffering if stalled), then
     * sends the whole batch if it holds anything. With an empty batch, no request is made.
     */
    public final void track() {
        try {
            JSONObject data = new JSONObject();

            if (this.isPlaying) {
                if (this.getCurrentConfig().isLive) {
                    this.addLivePlayingEvent();
                } else {
                    this.addPlayingEvent(this.getFixedCurrentTime());
                }

            }

            if (this.isBuffering) {
                Long bufferingTime = System.currentTimeMillis() - this.getBufferingInit();
                this.addBufferingEvent(this.getCurrentPosition(), bufferingTime);
                // Restarts the stall clock, so each ping reports only the new part, e.g. a stall
                // starting at 1000 and pinged at 11000 reports 10000, and the next report counts
                // from 11000.
                this.setBufferingInit(System.currentTimeMillis());
            }

            if (eventsJsonArray.length() > 0) {
                data.put("data", eventsJsonArray);
                this.sendData(data);
            }
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * Posts the batch as one JSON request through a lazily created queue that is reused. The
     * snapshot taken first records which events this request carries.
     */
    private void sendData(JSONObject data) {
        try {
            final ArrayList<Object> sentEvents = new ArrayList<Object>();
            for (int i = 0; i < eventsJsonArray.length(); i++) {
                sentEvents.add(eventsJsonArray.opt(i));
            }
            Log.d(TAG, "Tracking: ".concat(data.toString()));
            if (this.requestQueue == null) {
                this.requestQueue = Volley.newRequestQueue(getCurrentConfig().getContext());
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, TRACK_HOST, data, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            // The batch is cleared only on success, so a failed post resends
                            // everything with the next ping. Events added while the request was in
                            // flight stay queued for the next one.
                            JSONArray unsentEvents = new JSONArray();
                            for (int i = 0; i < eventsJsonArray.length(); i++) {
                                if (!sentEvents.contains(eventsJsonArray.opt(i))) {
                                    unsentEvents.put(eventsJsonArray.opt(i));
                                }
                            }
                            // The array is replaced, not emptied in place, so the snapshot and any
                            // earlier payload keep their contents.
                            eventsJsonArray = unsentEvents;
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On error the batch is left as it is.
                            Log.e(TAG, error.toString());

                        }
                    });
            this.requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Cancels the Timer and drops its tasks, then clears the field so the next start creates a
     * fresh one.
     */
    private void stopCollectorPing() {
        try {

            if (this.collectorTimer != null) {
                this.collectorTimer.cancel();
                this.collectorTimer.purge();
                this.collectorTimer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

}
