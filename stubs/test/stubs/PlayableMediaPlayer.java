// Stand-in for the phone's sound: a Robolectric shadow of MediaPlayer that takes every source as a
// playable 200 ms sound, so MediaPlayer.create(context, R.raw.x) gives a prepared player.
package stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class PlayableMediaPlayer extends ShadowMediaPlayer {

	@Override
	public void doSetDataSource(DataSource dataSource) {
		if (getMediaInfo(dataSource) == null) {
			addMediaInfo(dataSource, new MediaInfo(200, 0));
		}
		super.doSetDataSource(dataSource);
	}
}
