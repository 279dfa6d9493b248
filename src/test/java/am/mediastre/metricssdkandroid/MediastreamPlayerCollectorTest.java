/*
 * Drives MediastreamPlayerCollector under Robolectric, with a real SimpleExoPlayer playing two
 * minutes of silence and a local TrackingEndpointStub as its track host. Each test builds its
 * config through collect, which points the collector at that endpoint. The test then plays, seeks,
 * pauses or queues events by hand, and steps the main looper with idleUntil until an expected
 * event has been received. posted and postedAll pick events by name out of every received batch
 * and return their data objects. After each test the player is released, the collector stopped and
 * the server shut down.
 */
package am.mediastre.metricssdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.SilenceMediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerCollectorTest {
    /**
     * The object is left unclosed so that collect can append a player object, or nothing, before
     * the closing brace.
     */
    private static final String IDS = "{MDSTRMUID:'unique',MDSTRMSID:'session',MDSTRMPID:'playback',account:'account'";

    private TrackingEndpointStub endpoint;
    private MediastreamPlayerCollector collector;
    private SimpleExoPlayer player;

    @Before
    public void startEndpoint() throws IOException {
        // Each test gets a fresh server on a port the system picks, so it reads only the events
        // its own collector posted.
        endpoint = new TrackingEndpointStub();
    }

    @After
    public void stop() {
        // Tests that queue events by hand never build a player, so the release happens only when
        // one exists.
        if (player != null) {
            player.pause();
            player.release();
        }
        collector.stopCollector();
        endpoint.stop();
    }

    @Test
    public void postsThePlayersEventsWithTheConfigIdsAsTheyHappen() throws Exception {
        collect(",player:{type:'video'}", false);
        prepareAndPlay();
        idleUntil(() -> posted("player_loaded") != null);
        assertTrue(posted("player_loaded").getLong("player_loading_time") >= 0);
        assertTrue(posted("buffering").getLong("buffering_time") >= 0);

        player.pause();
        idleUntil(() -> posted("pause") != null);
        assertEquals(0, posted("play").getLong("position"));
        // Once paused, the player's position stops moving, so the pause event must carry exactly
        // that position.
        assertEquals(player.getCurrentPosition(), posted("pause").getLong("position"));

        player.play();
        // Resuming plays out the rest of the 120 s silence, so content_end arrives at 120000 ms.
        idleUntil(() -> posted("content_end") != null);
        assertEquals(120_000, posted("content_end").getLong("position"));
        // Every event, whatever its name, must carry the config's three ids and account, the
        // content id given to collect, a timestamp in its data and a date.
        for (JSONObject event : endpoint.getEvents()) {
            JSONObject data = event.getJSONObject("data");
            assertEquals(Arrays.asList("playback", "session", "unique", "account", "content"), Arrays.asList(
                    data.get("playback_id"), data.get("session_id"), data.get("unique_id"),
                    event.get("account_id"), event.get("content_id")));
            assertNotNull(data.get("timestamp"));
            assertNotNull(event.get("date"));
        }
    }

    @Test
    public void aSeekFlushesThePlayedIntervalAndMeasuresOnFromItsTarget() throws Exception {
        collect(",player:{type:'video'}", false);
        prepareAndPlay();
        // The seek comes after prepareAndPlay has seen a position above zero, so from_position
        // must lie strictly between 0 and the 90000 target.
        player.seekTo(90_000);
        // Waits on the collector's own time rather than the player's, so the collector has
        // measured from the target before the pause.
        idleUntil(() -> collector.getFixedCurrentTime() > 90_000);
        player.pause();
        idleUntil(() -> posted("pause") != null);

        JSONObject seek = posted("seek");
        assertEquals(90_000, seek.getLong("position"));
        assertTrue(seek.getLong("from_position") > 0 && seek.getLong("from_position") < 90_000);
        List<JSONObject> playing = postedAll("playing");
        for (JSONObject sample : playing) {
            assertTrue(sample.toString(), sample.getLong("relative_streamed_time") >= 0);
        }
        // Two playing samples are expected: the interval flushed at the seek and the interval from
        // the target to the pause.
        assertEquals(2, playing.size());
    }

    @Test
    public void aConfigWithoutAPlayerObjectReportsTheVideoBitrateAndThePlayersBandwidth() throws Exception {
        // No player object is given, so the content type stays null, yet the sample must still
        // hold a video bitrate.
        collect("", false);
        prepareAndPlay();
        // The player's default meter measures a load of a megabyte in a second.
        DefaultBandwidthMeter meter = DefaultBandwidthMeter.getSingletonInstance(RuntimeEnvironment.getApplication());
        DataSpec load = new DataSpec(Uri.parse("https://media.example/segment"));
        meter.onTransferStart(null, load, true);
        meter.onBytesTransferred(null, load, true, 1_000_000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The transfer spans one second of the looper's clock. The sample's bandwidth must equal
        // the meter's estimate after that transfer.
        meter.onTransferEnd(null, load, true);
        player.pause();
        idleUntil(() -> posted("playing") != null);

        JSONObject sample = posted("playing");
        // The config is not live, so the sample carries the full 120000 ms duration of the
        // silence.
        assertEquals(120_000, sample.getLong("duration"));
        for (String key : new String[] {"position", "relative_streamed_time", "content_resolution",
                "screen_resolution", "content_video_bitrate", "bandwidth"}) {
            assertTrue(key, sample.has(key));
        }
        assertEquals(meter.getBitrateEstimate(), sample.getLong("bandwidth"));
    }

    @Test
    public void anAudioConfigReportsTheAudioFormatsBitrate() throws Exception {
        collect(",player:{type:'audio'}", false);
        // With an audio renderer, the silence plays out at once.
        player = new SimpleExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        collector.setPlayer(player);
        player.setMediaSource(new SilenceMediaSource(120_000_000L));
        player.prepare();
        player.play();
        idleUntil(() -> posted("content_end") != null);
        // Compared as an int because Format.bitrate is an int.
        assertEquals(player.getAudioFormat().bitrate, posted("playing").getInt("content_audio_bitrate"));
    }

    @Test
    public void liveSamplesHaveNoDurationAndNoneIsLostToAPostInFlight() throws Exception {
        // A live config, so the samples must come without a duration.
        collect(",player:{type:'video'}", true);
        prepareAndPlay();
        collector.track();
        ShadowLooper.idleMainLooper();
        // This post carries the first sample while the second is queued behind it.
        collector.track();
        idleUntil(() -> posted("playing") != null);
        idleFor(1000);
        player.pause();
        idleUntil(() -> posted("pause") != null);

        List<JSONObject> playing = postedAll("playing");
        // Three samples must arrive in all, so the sample queued while a post was in flight is
        // kept and sent after it.
        assertEquals(3, playing.size());
        for (JSONObject sample : playing) {
            assertTrue(sample.has("position") && sample.has("relative_streamed_time"));
            assertFalse(sample.has("duration"));
        }
    }

    @Test
    public void aFailedPostKeepsTheBatchAndAnEmptyOneIsNotSent() throws Exception {
        collect("", false);
        try {
            // Refused before any player is set, with exactly this message.
            collector.setPlayer(null);
            fail("took a null player");
        } catch (IllegalArgumentException e) {
            assertEquals("Player can't be null", e.getMessage());
        }
        // No player and an empty queue, so this track() sends nothing; the empty batch list below
        // confirms it.
        collector.track();

        // This server is stopped right after its URL is taken, so the next post fails to connect.
        TrackingEndpointStub stopped = new TrackingEndpointStub();
        collector.setTrackHost(stopped.getUrl());
        stopped.stop();
        // The pause queued here must survive the failed post and be the only event sent later.
        collector.addPauseEvent(1000L);
        collector.track();
        idleFor(1000);
        assertTrue(endpoint.getBatches().isEmpty());

        // Back on the working endpoint, one track() delivers the kept pause as the single batch.
        collector.setTrackHost(endpoint.getUrl());
        collector.track();
        idleUntil(() -> posted("pause") != null);
        assertEquals(1, endpoint.getBatches().size());
    }

    @Test
    public void eventsQueuedByTheAppArePostedByThePing() throws Exception {
        collect("", false);
        // A position of -1 comes back as 0 for both play and pause.
        collector.addPlayEvent(-1L);
        collector.addPauseEvent(-1L);
        // The second argument comes back as from_position, just as the buffering call's second
        // argument comes back as buffering_time.
        collector.addSeekEvent(30_000L, 1000L);
        collector.addBufferingEvent(30_000L, 200L);
        collector.addPlayerLoadEvent(300L);
        collector.addContentEndEvent(60_000L);
        // Without a player there is nothing to sample, so these queue nothing.
        collector.addPlayingEvent(1000L);
        collector.addLivePlayingEvent();

        // No track() call is made here, so the collector posts its queue on its own. The names
        // must match the order the events were added, with nothing from the two playing calls.
        idleUntil(() -> !endpoint.getEvents().isEmpty());
        List<String> names = new ArrayList<>();
        for (JSONObject event : endpoint.getEvents()) {
            names.add(event.getString("name"));
        }
        assertEquals(Arrays.asList("play", "pause", "seek", "buffering", "player_loaded", "content_end"), names);
        assertEquals(0, posted("play").getLong("position"));
        assertEquals(0, posted("pause").getLong("position"));
        assertEquals(1000, posted("seek").getLong("from_position"));
        assertEquals(200, posted("buffering").getLong("buffering_time"));
    }

    /**
     * A null isLive is passed through unchanged, which the config reads as not live.
     */
    private void collect(String json, Boolean isLive) throws JSONException {
        MediastreamCollectorConfig config = new MediastreamCollectorConfig(new JSONObject(IDS + json + "}"),
                "content", isLive);
        config.setContext(RuntimeEnvironment.getApplication());
        collector = new MediastreamPlayerCollector(config);
        collector.setTrackHost(endpoint.getUrl());
    }

    /** Plays two minutes of silence until the collector has sampled a position. */
    private void prepareAndPlay() throws InterruptedException {
        // Robolectric's AudioTrack takes the silence as fast as it is written, so an audio renderer
        // would end it at once; with only a metadata renderer, the player's own clock plays it.
        player = new SimpleExoPlayer.Builder(RuntimeEnvironment.getApplication(), (handler, video, audio, text,
                metadata) -> new Renderer[] {new MetadataRenderer(metadata, handler.getLooper())}).build();
        collector.setPlayer(player);
        player.setMediaSource(new SilenceMediaSource(120_000_000L));
        player.prepare();
        player.play();
        // Reads the collector's time rather than the player's, so each test starts once the
        // collector itself has seen playback move.
        idleUntil(() -> collector.getFixedCurrentTime() > 0);
    }

    private JSONObject posted(String name) {
        List<JSONObject> all = postedAll(name);
        // Only the first event of that name counts. It returns null until one has arrived, which
        // the idleUntil conditions check for.
        return all.isEmpty() ? null : all.get(0);
    }

    private List<JSONObject> postedAll(String name) {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject event : endpoint.getEvents()) {
            if (name.equals(event.optString("name"))) {
                // Keeps the data object, not the whole event, so callers read fields such as
                // position directly; an event without data adds null.
                data.add(event.optJSONObject("data"));
            }
        }
        return data;
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Measured in wall-clock time. Each idleUntil step sleeps at least 10 ms and advances the
        // looper 100 ms, so 1000 ms here covers at most about 10 s of the player's clock.
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Lets the player, the timers and Volley run, 100 ms of the player's clock a step. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 steps, about 200 s of looper time, which is enough for the 120 s silence to
        // end. The 10 ms sleep gives the server and Volley threads time to answer.
        for (int step = 0; step < 2000 && !done.getAsBoolean(); step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last step.
        assertTrue(done.getAsBoolean());
    }
}
