package am.mediastre.metricssdkandroid;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.SilenceMediaSource;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's part, under Robolectric: plays two minutes of silence through a real player with the
 * collector attached, then prints every batch that the tracking endpoint's stand-in received.
 * Run it with: mvn -B test -Dtest=PlaybackExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {

    @Test
    public void playWithTheCollector() throws Exception {
        TrackingEndpointStub endpoint = new TrackingEndpointStub();
        Context context = RuntimeEnvironment.getApplication();

        MediastreamCollectorConfig config = new MediastreamCollectorConfig(new JSONObject("{MDSTRMUID:'unique-1',"
                + "MDSTRMSID:'session-1',MDSTRMPID:'playback-1',account:'account-1',player:{type:'video'}}"),
                "content-1", false);
        config.setContext(context);
        MediastreamPlayerCollector collector = new MediastreamPlayerCollector(config);
        collector.setTrackHost(endpoint.getUrl());

        // Robolectric's AudioTrack takes the silence as fast as it is written, so the player keeps
        // only a metadata renderer and its own clock plays the silence.
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context, (handler, video, audio, text, metadata) ->
                new Renderer[] {new MetadataRenderer(metadata, handler.getLooper())}).build();
        collector.setPlayer(player);
        // 120,000,000 µs is two minutes of silence.
        player.setMediaSource(new SilenceMediaSource(120_000_000L));
        player.prepare();
        player.play();
        // 20 s of the player's clock, 200 steps of 100 ms.
        playFor(20);
        // The seek to 60 s is followed by 20 s of play, leaving 40 s until the end.
        player.seekTo(60_000);
        playFor(20);
        player.pause();
        playFor(2);
        player.play();
        // The rest plays out one second at a time until the player reports it has ended.
        while (player.getPlaybackState() != Player.STATE_ENDED) {
            playFor(1);
        }
        // These five seconds give the posts made at the end time to reach the endpoint before the
        // batches are printed.
        playFor(5);

        // Batches are printed in the order the endpoint received them.
        for (JSONArray batch : endpoint.getBatches()) {
            System.out.println(batch.toString(2));
        }
        player.release();
        endpoint.stop();
    }

    /** Runs the app's main looper for this many seconds of the player's clock. */
    private static void playFor(int seconds) throws InterruptedException {
        // Ten steps of 100 ms make a second. The sleep gives other threads wall time.
        for (int step = 0; step < seconds * 10; step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
