/*
 * Shows the wallpaper's preference screen inside a custom layout, adds entries that open web
 * pages, and locks paid options until the purchase marker exists. onCreate loads the preferences
 * and wires each link entry. onStart reapplies the purchase state through the launcher's
 * checkPurchased, so a purchase made elsewhere shows on the next start. Values saved here go to
 * the default shared preferences, which the wallpaper service listens to.
 */
package com.caltato.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.caltato.wallpaperparallax.R;

import org.libsdl.app.AdManager;

public class wallpaperparallaxSettingsActivity extends PreferenceActivity
{
    /**
     * Holds the activity itself so the anonymous listeners can use it as a Context.
     */
    final Context context = this;
    private FrameLayout  mLayout = null;

    public void OpenBrowserUrl( String targetUrl )
    {
        Intent  intent = new Intent( Intent.ACTION_VIEW );

        Uri     u = Uri.parse( targetUrl );
        intent.setData( u );

        context.startActivity( intent );
    }

    /**
     * getCallingActivity is non-null only when this screen was started for a result. The launcher
     * does that, while the wallpaper's double tap uses plain startActivity, so that path returns
     * false.
     */
    public boolean isCalledFromLauncher()
    {
        ComponentName callingact = getCallingActivity();
        return callingact != null && callingact.getClassName().startsWith( "com.caltato.app" );
    }

    // Detects Amazon devices by their manufacturer name
    public static boolean isAmazon()
    {
        return Build.MANUFACTURER.equals( "Amazon" );
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Enables the preference only when purchased and keeps its title in step. When locked, a space
     * plus the onlyInFullVersion string is appended, and the indexOf check keeps repeated starts
     * from adding it twice; after purchase it is removed. For example, title T becomes "T <note>"
     * when locked and T again when unlocked.
     */
    void setSettingsState( Preference pref, boolean purchased )
    {
        // Disable options for items which require purchase
        if( pref != null )
        {
            String fullversionstring = " " + getResources().getString( R.string.onlyInFullVersion );
            String preftitle    = pref.getTitle().toString();
            pref.setEnabled( purchased );

            if( purchased )
                // Strip the full-version note from the title
                pref.setTitle( preftitle.replace( fullversionstring, "" ) );
            else
            {
                int fvti = preftitle.indexOf( fullversionstring );
                if( fvti < 0 )
                    pref.setTitle( preftitle + fullversionstring );
            }
        }
    }

    protected void onStart()
    {
        super.onStart();

        // mLayout is assigned in onCreate, which always runs before onStart.
        mLayout.setBackgroundColor( Color.BLACK );

        AdManager.initialiseFromJava( this, mLayout );
        AdManager.adSetVisibility( true );

        boolean purchased = wallpaperparallaxLauncherActivity.checkPurchased( this );
        // Only the double-tap option is gated on the purchase.
        setSettingsState( findPreference( "keyDoubleTap" ), purchased );

        Preference pref = findPreference( "keyUnlockCategory" );
        // Removes the unlock category once the item is bought; on later starts findPreference
        // returns null for it, which the null check covers.
        if( purchased && pref != null )
            getPreferenceScreen().removePreference( pref );
    }

    protected void onStop()
    {
        super.onStop();

        AdManager.terminate( this );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        LayoutInflater li = LayoutInflater.from( this );
        // The settings layout's root must be a FrameLayout for this cast, and, as
        // PreferenceActivity requires of a custom layout, it must contain a list with the id
        // android.R.id.list.
        mLayout = ( FrameLayout )li.inflate( R.layout.settings, null );
        setContentView( mLayout );

        // Added after setContentView so the preferences fill the list in that layout.
        addPreferencesFromResource( R.xml.wallpapersettings );

        // Each key used with findPreference must exist in the wallpapersettings resource, and each
        // listener returns true to mark the click handled.
        findPreference( "keyMoreWallpapers" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                OpenBrowserUrl( isAmazon() ? getResources().getString( R.string.urlMoreWallpapersAmazon ) : getResources().getString( R.string.urlMoreWallpapers ) );
                return true;
            }
        } );

        findPreference( "keyMoreGames" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                OpenBrowserUrl( isAmazon() ? getResources().getString( R.string.urlMoreGamesAmazon ) + context.getPackageName() : getResources().getString( R.string.urlMoreGames ) );
                return true;
            }
        } );

        findPreference( "keyWebsite" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                OpenBrowserUrl( getResources().getString( R.string.urlWebsite ) + context.getPackageName() );
                return true;
            }
        } );

        findPreference( "keyFacebook" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                OpenBrowserUrl( getResources().getString( R.string.urlFacebook ) );
                return true;
            }
        } );

        findPreference( "keyTwitter" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                OpenBrowserUrl( getResources().getString( R.string.urlTwitter ) );
                return true;
            }
        } );

        findPreference( "keyRate" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                // The rating link has the package name appended in both cases; only the base link
                // depends on the manufacturer check.
                OpenBrowserUrl( isAmazon() ? getResources().getString( R.string.urlRateAmazon ) + context.getPackageName() : getResources().getString( R.string.urlRate ) + context.getPackageName() );
                return true;
            }
        } );

        findPreference( "keyLauncher" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                if( isCalledFromLauncher() )
                    // Opened from the launcher, simply go back
                    finish();
                else
                {
                    // Reached when opened from the wallpaper's double tap, so a new launcher is
                    // started instead of returning.
                    Intent  intent  = new Intent( context, wallpaperparallaxLauncherActivity.class );

                    try
                    {
                        startActivity( intent );
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        } );

    }

}
