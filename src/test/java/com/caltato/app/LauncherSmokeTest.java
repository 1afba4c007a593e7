package com.caltato.app;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.caltato.wallpaperparallax.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherSmokeTest
{
    @Test
    public void opensWithItsButtons()
    {
        wallpaperparallaxLauncherActivity a = Robolectric.setupActivity( wallpaperparallaxLauncherActivity.class );
        for( int id : new int[] { R.id.btSelect, R.id.btSettings, R.id.btMoreWallpapers, R.id.btMoreGames, R.id.button1 } )
            assertEquals( View.VISIBLE, a.findViewById( id ).getVisibility() );
    }
}
