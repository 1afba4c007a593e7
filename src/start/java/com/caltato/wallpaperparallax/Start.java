package com.caltato.wallpaperparallax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltato.app.wallpaperparallaxSettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.nativeengine.ShadowSDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: the launcher that the manifest names, or with -Dstart=settings
 * the settings screen, printing what is on screen and saving it as target/NAME.png; with
 * -Dstart=wallpaper the live wallpaper service, printing the offsets that reach the renderer.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Start
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        String  what    = System.getProperty( "start", "launcher" );
        if( what.equals( "wallpaper" ) )
        {
            wallpaper( context );
            return;
        }

        Intent  intent  = what.equals( "settings" ) ? new Intent( context, wallpaperparallaxSettingsActivity.class )
                : context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        Activity activity = Robolectric.buildActivity( Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class ), intent ).setup().get();
        shadowOf( Looper.getMainLooper() ).idle();

        View    screen  = activity.getWindow().getDecorView();
        print( screen );
        Bitmap  bitmap  = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 );
        screen.draw( new Canvas( bitmap ) );
        File    png     = new File( "target/" + what + ".png" );
        try( FileOutputStream out = new FileOutputStream( png ) )
        {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.out.println( "screen saved to " + png );
    }

    static void print( View view )
    {
        if( !view.isShown() )
            return;
        if( view instanceof TextView && ( ( TextView )view ).getText().length() > 0 )
            System.out.println( ( view instanceof Button ? "button: " : "text: " ) + ( ( TextView )view ).getText() );
        if( view instanceof ViewGroup )
            for( int i = 0; i < ( ( ViewGroup )view ).getChildCount(); i++ )
                print( ( ( ViewGroup )view ).getChildAt( i ) );
    }

    static void wallpaper( Context context ) throws Exception
    {
        Intent  intent  = new Intent( WallpaperService.SERVICE_INTERFACE ).setPackage( context.getPackageName() );
        ResolveInfo info = context.getPackageManager().queryIntentServices( intent, 0 ).get( 0 );
        WallpaperService service = Robolectric.buildService( Class.forName( info.serviceInfo.name ).asSubclass( WallpaperService.class ), intent ).create().bind().get();

        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate( null );
        engine.onSurfaceChanged( null, PixelFormat.RGBX_8888, 1080, 1920 );
        engine.onVisibilityChanged( true );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );

        System.out.println( info.serviceInfo.name + " engine sent " + ShadowSDLActivity.offsets.size() + " offsets to the renderer" );
        for( float[] offset : ShadowSDLActivity.offsets )
            System.out.println( "offset x=" + offset[ 0 ] + " y=" + offset[ 1 ] );
    }
}
