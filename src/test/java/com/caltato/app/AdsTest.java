package com.caltato.app;

import static com.caltato.app.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.billing.sgiap.IAPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.AdManager;
import org.libsdl.app.IAdWhirlLayout;
import org.libsdl.app.IWebView;
import org.libsdl.app.IadView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class AdsTest
{
    @Before
    public void setUp()
    {
        ReflectionHelpers.setStaticField( AdManager.class, "enabled", false );
        ReflectionHelpers.setStaticField( AdManager.class, "firstofflinecheck", true );
        ShadowLog.clear();
    }

    static View view()
    {
        return ReflectionHelpers.getStaticField( AdManager.class, "view" );
    }

    static IWebView webView()
    {
        return ReflectionHelpers.getStaticField( AdManager.class, "webView" );
    }

    // The native game's activity, with ads configured by these key/value pairs and then shown
    static void nativeGameShowsAds( String... config )
    {
        Robolectric.setupActivity( IAPActivity.class );
        AdManager.adSetConfigParam( "enable", "1" );
        for( int i = 0; i < config.length; i += 2 )
            AdManager.adSetConfigParam( config[ i ], config[ i + 1 ] );
        AdManager.adInit();
        AdManager.adSetVisibility( true );
        idle( 0 );
    }

    // The house ad page finishes loading with this title
    static void pageLoads( String title )
    {
        shadowOf( webView() ).pushEntryToHistory( title );
        shadowOf( webView() ).getWebViewClient().onPageFinished( webView(), title );
        idle( 0 );
    }

    static String logs( String tag )
    {
        StringBuilder s = new StringBuilder();
        for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( tag ) )
            s.append( item.msg ).append( '\n' );
        return s.toString();
    }

    @Test
    public void theShippedAdsJsonShowsTheOfflineBannerAndEnableGatesEveryCall()
    {
        IAPActivity game = Robolectric.setupActivity( IAPActivity.class );
        AdManager.adSetVisibility( true );
        idle( 0 );
        assertEquals( 0, ( ( ViewGroup )( ( ViewGroup )game.findViewById( android.R.id.content ) ).getChildAt( 0 ) ).getChildCount() );

        Robolectric.setupActivity( wallpaperparallaxLauncherActivity.class );
        idle( 0 );
        assertEquals( "file:///android_asset/ads/offline.html", shadowOf( webView() ).getLastLoadedUrl() );
        pageLoads( "offline 320x50" );
        assertTrue( webView().enabledraw );
        assertEquals( View.VISIBLE, webView().getVisibility() );
    }

    @Test
    public void theFirstShowLoadsTheDefaultProviderAtTheBannerPosition()
    {
        nativeGameShowsAds( "defaultprovider_android", "house", "adserver", "http://localhost/adserver" );
        assertTrue( shadowOf( webView() ).getLastLoadedUrl().startsWith( "http://localhost/adserver?platform=google&app=com.caltato.wallpaperparallax&ver=1.0&" ) );
        assertEquals( Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ( ( FrameLayout.LayoutParams )webView().getLayoutParams() ).gravity );

        nativeGameShowsAds( "defaultprovider_android", "offline", "offlinecontent", "ads/offline.html", "banner_pos", "top" );
        assertEquals( "file:///android_asset/ads/offline.html", shadowOf( webView() ).getLastLoadedUrl() );
        assertEquals( Gravity.TOP | Gravity.CENTER_HORIZONTAL, ( ( FrameLayout.LayoutParams )webView().getLayoutParams() ).gravity );

        nativeGameShowsAds( "defaultprovider_android", "admob" );
        assertTrue( view() instanceof IadView && ( ( IadView )view() ).enabledraw );

        nativeGameShowsAds( "defaultprovider_android", "adwhirl", "adwhirl_key_android", "key" );
        assertTrue( view() instanceof IAdWhirlLayout );
        idle( 1000 );
        assertTrue( ( ( IAdWhirlLayout )view() ).enabledraw );
    }

    @Test
    public void theHousePagesTitleDecidesWhatShows()
    {
        String[] titles = { "ps 320x50", "ps box", "redirect:admob", "redirect:adwhirl", "redirect:ext1", "redirect:ext2", "redirect:noad", "redirect:offline" };
        Class<?>[] shown = { IWebView.class, IWebView.class, IadView.class, IadView.class, IadView.class, IadView.class, null, IWebView.class };
        for( int i = 0; i < titles.length; i++ )
        {
            nativeGameShowsAds( "defaultprovider_android", "house", "adserver", "http://localhost/adserver", "offlinecontent", "ads/offline.html" );
            pageLoads( titles[ i ] );
            assertSame( titles[ i ], shown[ i ], view() == null ? null : view().getClass() );
        }
        assertEquals( "file:///android_asset/ads/offline.html", shadowOf( webView() ).getLastLoadedUrl() );
    }

    @Test
    public void anUnknownTitleAnErrorOrTheTimeoutFallBackToTheOfflineBehaviourOnce()
    {
        nativeGameShowsAds( "defaultprovider_android", "house", "adserver", "http://localhost/adserver", "offlinebehaviour", "admob" );
        pageLoads( "busy" );
        assertTrue( view() instanceof IadView );

        nativeGameShowsAds( "defaultprovider_android", "house", "adserver", "http://localhost/adserver", "offlinebehaviour", "admob" );
        shadowOf( webView() ).getWebViewClient().onReceivedError( webView(), -2, "offline", "http://localhost/adserver" );
        idle( 0 );
        assertNull( view() );

        ReflectionHelpers.setStaticField( AdManager.class, "firstofflinecheck", true );
        nativeGameShowsAds( "defaultprovider_android", "house", "adserver", "http://localhost/adserver", "offlinebehaviour", "admob" );
        idle( 5000 );
        assertTrue( view() instanceof IadView );
    }

    @Test
    public void hideSlidesOffAndShowSlidesBackWithoutANewRequest()
    {
        nativeGameShowsAds( "defaultprovider_android", "house", "adserver", "http://localhost/adserver" );
        pageLoads( "ps 300x50" );
        IWebView banner = webView();
        assertEquals( 300, banner.getLayoutParams().width );

        AdManager.adSetVisibility( false );
        idle( 0 );
        assertTrue( banner.getAnimation() != null );
        idle( 1100 );
        assertEquals( View.GONE, banner.getVisibility() );

        AdManager.adSetVisibility( true );
        idle( 1100 );
        assertSame( banner, webView() );
        assertEquals( View.VISIBLE, banner.getVisibility() );
        assertTrue( banner.enabledraw );
    }

    @Test
    public void analyticsSessionsEventsAndTapjoyActionsReachTheirServices()
    {
        nativeGameShowsAds( "flurry_key_android", "FK", "tapjoy_id_android", "TI", "tapjoy_key_android", "TK" );
        AdManager.adSetActiveStatus( 1 );
        AdManager.adLogActionStart( "won", "", 0 );
        AdManager.adLogActionStart( "level", "score:10", 1 );
        AdManager.adLogActionStart( "boss", "hp:5", 2 );
        AdManager.adLogActionStop( "boss" );
        AdManager.adSetActiveStatus( 0 );
        idle( 0 );
        assertEquals( "start session FK\nevent level {score=10}\ntimed event boss {hp=5}\nend timed event boss\nend session\n", logs( "FlurryAgent" ) );
        assertEquals( "connect TI\naction complete won\n", logs( "TapjoyConnect" ) );
    }

    @Test
    public void contentIsPreloadedOnceAndShown()
    {
        nativeGameShowsAds( "playhaven_id_android", "PI", "playhaven_key_android", "PK" );
        AdManager.adPrepareContent( "more" );
        AdManager.adPrepareContent( "more" );
        AdManager.adShowContent( "more" );
        AdManager.adShowContent( "other" );
        idle( 0 );
        assertEquals( "preload more\nsend more\nsend other\n", logs( "PHPublisherContentRequest" ) );
    }

    @Test
    public void terminateRemovesTheBannerAndLaterCommandsDoNothing()
    {
        nativeGameShowsAds( "defaultprovider_android", "admob" );
        View banner = view();
        AdManager.adTerminate();
        idle( 0 );
        assertNull( banner.getParent() );

        nativeGameShowsAds( "defaultprovider_android", "admob" );
        banner = view();
        AdManager.terminate();
        assertNull( banner.getParent() );
        AdManager.adSetVisibility( false );
        AdManager.adSetVisibility( true );
        idle( 0 );
        assertNull( view() );
    }

    @Test
    public void settingsOpenedFromTheLauncherAtOnceComeUpAndEachScreenKeepsItsBanner()
    {
        ActivityController<wallpaperparallaxLauncherActivity> launcher = Robolectric.buildActivity( wallpaperparallaxLauncherActivity.class ).setup();
        idle( 0 );
        launcher.get().findViewById( com.caltato.wallpaperparallax.R.id.btSettings ).performClick();
        // Android's order: the launcher pauses, settings comes up, then the launcher stops
        launcher.pause();
        ActivityController<wallpaperparallaxSettingsActivity> settings = Robolectric.buildActivity( wallpaperparallaxSettingsActivity.class,
                shadowOf( launcher.get() ).getNextStartedActivityForResult().intent ).setup();
        launcher.stop();
        assertTrue( settings.get().findPreference( "keySweepTime" ) != null );
        assertTrue( webView().getParent() == settings.get().findViewById( android.R.id.list ).getParent() );

        settings.pause();
        launcher.restart().start().resume();
        settings.stop();
        idle( 0 );
        assertTrue( webView().getParent() == ( ( ViewGroup )launcher.get().findViewById( android.R.id.content ) ).getChildAt( 0 ) );
    }
}
