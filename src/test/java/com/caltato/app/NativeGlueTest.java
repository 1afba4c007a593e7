package com.caltato.app;

import static com.caltato.app.Host.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.vending.billing.sgiap.IAPActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.AdManager;
import org.libsdl.app.PlatformUtils;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SocialManager;
import org.libsdl.nativeengine.ShadowIAPActivity;
import org.libsdl.nativeengine.ShadowPlatformUtils;
import org.libsdl.nativeengine.ShadowSocialManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// IAPActivity run as the native game's activity; each test makes the native game's calls
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class NativeGlueTest
{
    IAPActivity game;

    @Before
    public void setUp()
    {
        clearPurchase();
        ShadowIAPActivity.statuses.clear();
        ShadowSocialManager.messages.clear();
        ShadowPlatformUtils.buttons.clear();
        ShadowPlatformUtils.uploadProgress.clear();
        ShadowPlatformUtils.downloadProgress.clear();
        ShadowPlatformUtils.store.reset();
        ReflectionHelpers.setStaticField( SocialManager.class, "facebook", null );
        game = Robolectric.setupActivity( IAPActivity.class );
    }

    @Test
    public void theGameActivityJoinsTheGlueAndReceivesBillingAndResults()
    {
        assertSame( game, SDLActivity.getContext() );
        ViewGroup layout = ( ViewGroup )( ( ViewGroup )game.findViewById( android.R.id.content ) ).getChildAt( 0 );
        AdManager.adSetConfigParam( "enable", "1" );
        AdManager.adSetConfigParam( "defaultprovider_android", "admob" );
        AdManager.adSetVisibility( true );
        SocialManager.SocSetConfigParam( "FBAppID", "app" );
        SocialManager.FBLogin();
        IAPActivity.IAPInit();
        idle( 0 );
        assertEquals( 1, layout.getChildCount() );
        assertEquals( asList( "FB:AuthComplete", "FB:LoggedIn" ), ShadowSocialManager.messages );
        assertEquals( asList( "iap/INITIALISED" ), ShadowIAPActivity.statuses );

        game.onActivityResult( 32665, Activity.RESULT_OK, new Intent() );
        List<ShadowLog.LogItem> facebook = ShadowLog.getLogsForTag( "Facebook" );
        assertEquals( "authorize callback 32665", facebook.get( facebook.size() - 1 ).msg );
    }

    static AlertDialog dialog()
    {
        return ( AlertDialog )ShadowDialog.getLatestDialog();
    }

    static void press( int button )
    {
        dialog().getButton( button ).performClick();
        idle( 0 );
    }

    @Test
    public void aMessageReportsItsButtonAndTextThenItsDismissal()
    {
        PlatformUtils.showMessage( "Title", "Message", "Yes", "No", "Later", "_noinput_" );
        idle( 0 );
        assertEquals( "Title", shadowOf( dialog() ).getTitle() );
        press( AlertDialog.BUTTON_NEUTRAL );

        PlatformUtils.showMessage( "Name?", "", "OK", "", "", "Bob" );
        idle( 0 );
        ( ( EditText )shadowOf( dialog() ).getView() ).setText( "Alice" );
        press( AlertDialog.BUTTON_POSITIVE );
        assertEquals( asList( "2:", "100:", "1:Alice", "100:" ), ShadowPlatformUtils.buttons );
    }

    @Test
    public void aSecondMessageUpdatesTheOpenOneAndAnEmptyTitleClosesIt()
    {
        PlatformUtils.showMessage( "Saving", "10%", "Cancel", "", "", "_noinput_" );
        idle( 0 );
        AlertDialog saving = dialog();
        PlatformUtils.showMessage( "Saving", "50%", "Cancel", "", "", "_noinput_" );
        idle( 0 );
        assertSame( saving, dialog() );
        assertEquals( "50%", shadowOf( saving ).getMessage() );
        PlatformUtils.showMessage( "", "", "", "", "", "_noinput_" );
        idle( 0 );
        assertFalse( saving.isShowing() );
        assertEquals( asList( "100:" ), ShadowPlatformUtils.buttons );
    }

    @Test
    public void aNoResponseMessageReportsNothing()
    {
        PlatformUtils.showMessage( "Note", "Saved", "OK", ":noresp", "", "_noinput_" );
        idle( 0 );
        press( AlertDialog.BUTTON_POSITIVE );
        assertTrue( ShadowPlatformUtils.buttons.isEmpty() );
    }

    @Test
    @Config( qualifiers = "en-rUS-xlarge" )
    public void deviceInformation()
    {
        Settings.Secure.putString( game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2" );
        assertEquals( "en_US", PlatformUtils.getLocaleInfo() );
        assertEquals( android.os.Build.MODEL, PlatformUtils.getDeviceName() );
        assertEquals( "a1b2", PlatformUtils.getDeviceID() );
        assertEquals( "1.0", PlatformUtils.getBundleVersion() );
        assertEquals( 1, PlatformUtils.isTablet() );
        assertEquals( "com.caltato.wallpaperparallax", PlatformUtils.GetPackageName() );
        assertEquals( 0, PlatformUtils.isAmazon() );
        ShadowBuild.setManufacturer( "Amazon" );
        assertEquals( 1, PlatformUtils.isAmazon() );
    }

    @Test
    public void vibrateAndTheScreenKeptOn()
    {
        PlatformUtils.vibrate( 250 );
        assertEquals( 250, shadowOf( ( Vibrator )game.getSystemService( Context.VIBRATOR_SERVICE ) ).getMilliseconds() );
        PlatformUtils.setSleepTimerEnabled( 0 );
        idle( 0 );
        assertTrue( ( game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );
        PlatformUtils.setSleepTimerEnabled( 1 );
        idle( 0 );
        assertEquals( 0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    // How many pixels in columns from..to-1 are not black; every pixel must be opaque grey
    static int lit( int[] pixels, int width, int from, int to )
    {
        int count = 0;
        for( int i = 0; i < pixels.length; i++ )
        {
            int p = pixels[ i ];
            assertTrue( ( p >>> 24 ) == 0xFF && ( p & 0xFF ) == ( ( p >> 16 ) & 0xFF ) && Math.abs( ( p & 0xFF ) - ( ( p >> 8 ) & 0xFF ) ) < 8 );
            if( p != 0xFF000000 && i % width >= from && i % width < to )
                count++;
        }
        return count;
    }

    @Test
    public void renderTextDrawsWhiteOnBlackPerFlags()
    {
        int[] left = PlatformUtils.RenderText( "Hi", 96, 32, 24, 0x40 );
        assertEquals( 96 * 32, left.length );
        assertTrue( lit( left, 96, 0, 48 ) > 0 && java.util.stream.IntStream.of( left ).anyMatch( p -> p == 0xFFFFFFFF ) );
        assertEquals( 0, lit( left, 96, 48, 96 ) );
        int[] right = PlatformUtils.RenderText( "Hi", 96, 32, 24, 0x80 );
        assertEquals( 0, lit( right, 96, 0, 48 ) );
        assertTrue( lit( PlatformUtils.RenderText( "Hi", 96, 32, 24, 0x41 ), 96, 0, 96 ) > lit( left, 96, 0, 96 ) );
        assertFalse( java.util.Arrays.equals( PlatformUtils.RenderText( "Hi", 96, 32, 24, 0x42 ), PlatformUtils.RenderText( "Hi", 96, 32, 24, 0x43 ) ) );
        // Bottom-aligned text is lit only in the lower half; without WORDWRAP a long text keeps to its first line
        int[] bottom = PlatformUtils.RenderText( "Hi", 64, 64, 20, 0x240 );
        assertTrue( lit( bottom, 64, 0, 64 ) > 0 && lit( java.util.Arrays.copyOfRange( bottom, 0, 64 * 32 ), 64, 0, 64 ) == 0 );
        String text = "one two three four five";
        assertEquals( 0, lit( java.util.Arrays.copyOfRange( PlatformUtils.RenderText( text, 64, 96, 16, 0x140 ), 64 * 20, 64 * 96 ), 64, 0, 64 ) );
        assertTrue( lit( java.util.Arrays.copyOfRange( PlatformUtils.RenderText( text, 64, 96, 16, 0x160 ), 64 * 20, 64 * 96 ), 64, 0, 64 ) > 0 );
    }

    static String finished( List<String> progress ) throws InterruptedException
    {
        for( int i = 0; i < 1000; i++ )
        {
            String last = progress.isEmpty() ? "" : progress.get( progress.size() - 1 );
            if( last.startsWith( "100:" ) || last.startsWith( "-1:" ) )
                return last;
            Thread.sleep( 10 );
        }
        return "unfinished";
    }

    @Test
    public void uploadAndDownloadMoveTheNativeBytes() throws Exception
    {
        byte[] data = new byte[ 10000 ];
        for( int i = 0; i < data.length; i++ )
            data[ i ] = ( byte )( i * 7 );
        final byte[][] posted = new byte[ 1 ][];
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        server.createContext( "/", exchange -> {
            posted[ 0 ] = exchange.getRequestBody().readAllBytes();
            boolean fail = exchange.getRequestURI().getPath().equals( "/fail" );
            byte[] answer = exchange.getRequestMethod().equals( "POST" ) ? "stored".getBytes() : data;
            exchange.sendResponseHeaders( fail ? 500 : 200, answer.length );
            try( OutputStream out = exchange.getResponseBody() ) { out.write( answer ); }
        } );
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        try
        {
            ShadowPlatformUtils.store.write( data );
            PlatformUtils.uploadData( url + "/up", "photo.png", 10000 );
            assertEquals( "100:stored", finished( ShadowPlatformUtils.uploadProgress ) );
            assertEquals( asList( "40:", "81:", "99:", "100:stored" ), ShadowPlatformUtils.uploadProgress );
            String body = new String( posted[ 0 ], "ISO-8859-1" );
            assertTrue( body.contains( "filename=\"photo.png\"\r\n\r\n" + new String( data, "ISO-8859-1" ) + "\r\n--*****--" ) );

            ShadowPlatformUtils.uploadProgress.clear();
            PlatformUtils.uploadData( url + "/up", "photo.png", 12000 );
            assertEquals( "-1:Error reading file", finished( ShadowPlatformUtils.uploadProgress ) );

            ShadowPlatformUtils.store.reset();
            PlatformUtils.downloadData( url + "/down" );
            assertEquals( "100:", finished( ShadowPlatformUtils.downloadProgress ) );
            assertArrayEquals( data, ShadowPlatformUtils.store.toByteArray() );

            ShadowPlatformUtils.downloadProgress.clear();
            PlatformUtils.downloadData( url + "/fail" );
            assertTrue( finished( ShadowPlatformUtils.downloadProgress ).startsWith( "-1:" ) );
        }
        finally
        {
            server.stop( 0 );
        }
    }

    // The system's media provider: a scan request is answered with the file's content address
    public static class MediaProvider extends ContentProvider
    {
        static String scanned;

        @Override
        public Bundle call( String method, String arg, Bundle extras )
        {
            scanned = method + " " + arg;
            Bundle result = new Bundle();
            result.putParcelable( Intent.EXTRA_STREAM, Uri.parse( "content://media/1" ) );
            return result;
        }

        public boolean onCreate() { return true; }
        public Cursor query( Uri u, String[] p, String s, String[] a, String o ) { return null; }
        public String getType( Uri u ) { return null; }
        public Uri insert( Uri u, ContentValues v ) { return null; }
        public int delete( Uri u, String s, String[] a ) { return 0; }
        public int update( Uri u, ContentValues v, String s, String[] a ) { return 0; }
    }

    @Test
    public void galleryScansOpensSharesAndBrowses() throws Exception
    {
        Robolectric.setupContentProvider( MediaProvider.class, "media" );
        PlatformUtils.from_native_scan_gallery( "/sdcard/shot.png" );
        for( int i = 0; i < 100 && MediaProvider.scanned == null; i++ )
            Thread.sleep( 10 );
        assertEquals( "scan_file /sdcard/shot.png", MediaProvider.scanned );

        PlatformUtils.from_native_open_gallery( 1 );
        ShadowActivity.IntentForResult pick = shadowOf( game ).getNextStartedActivityForResult();
        assertEquals( Intent.ACTION_GET_CONTENT, ( ( Intent )pick.intent.getParcelableExtra( Intent.EXTRA_INTENT ) ).getAction() );
        Uri image = Uri.parse( "content://media/7" );
        shadowOf( game ).receiveResult( pick.intent, Activity.RESULT_OK, new Intent().setData( image ) );
        Intent share = shadowOf( game ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND, share.getAction() );
        assertEquals( image, share.getParcelableExtra( Intent.EXTRA_STREAM ) );

        PlatformUtils.from_native_open_gallery( 0 );
        Intent view = shadowOf( game ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, view.getAction() );
        assertTrue( ( view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );

        PlatformUtils.OpenBrowserUrl( "http://www.example.com/" );
        assertEquals( "http://www.example.com/", shadowOf( game ).getNextStartedActivity().getDataString() );
    }

    static List<String> social( Runnable call )
    {
        ShadowSocialManager.messages.clear();
        call.run();
        idle( 0 );
        return ShadowSocialManager.messages;
    }

    @Test
    public void facebookSignsInPublishesAndExtendsTheStoredToken()
    {
        SocialManager.SocSetConfigParam( "FBAppID", "app" );
        assertEquals( asList( "FB:AuthComplete", "FB:LoggedIn" ), social( SocialManager::FBLogin ) );
        assertEquals( asList( "FB:LoggedIn" ), social( SocialManager::FBLogin ) );
        SocialManager.SocSetConfigParam( "FBForeceLogin", "1" );
        assertEquals( asList( "FB:AuthComplete", "FB:LoggedIn" ), social( SocialManager::FBLogin ) );
        assertEquals( asList( "FB:PublishUserComplete" ), social( SocialManager::FBPublishUser ) );
        assertEquals( asList( "FB:PublishAppComplete" ), social( SocialManager::FBPublishApp ) );
        assertTrue( SocialManager.SocGetConfigParam( "FBLastError" ).startsWith( "{\"id\":" ) );

        // A new start restores the stored session
        ReflectionHelpers.setStaticField( SocialManager.class, "facebook", null );
        assertEquals( asList( "FB:TokenExtended" ), social( SocialManager::SocInit ) );

        SocialManager.SocSetConfigParam( "enable", "0" );
        assertTrue( social( SocialManager::FBLogin ).isEmpty() );
    }

    @Test
    public void facebookLogoutEndsTheSessionForGood()
    {
        SocialManager.SocSetConfigParam( "FBAppID", "app" );
        social( SocialManager::FBLogin );
        social( SocialManager::FBLogout );
        assertEquals( "", SocialManager.SocGetConfigParam( "FBAccessToken" ) );
        assertEquals( asList( "FB:PublishUserFBError" ), social( SocialManager::FBPublishUser ) );
        ReflectionHelpers.setStaticField( SocialManager.class, "facebook", null );
        assertTrue( social( SocialManager::SocInit ).isEmpty() );
    }
}
