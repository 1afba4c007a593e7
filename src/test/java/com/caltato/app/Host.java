package com.caltato.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.sgiap.BillingService;
import com.android.vending.billing.sgiap.ResponseHandler;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

// What the tests share: the main looper's time, the product file and the billing stand-in's state
final class Host
{
    static final String PRODUCT = "wallpaperparallaxremovewatermark";
    static final File   FILES   = new File( "/data/data/com.caltato.wallpaperparallax/files" );

    static void idle( long ms )
    {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) );
    }

    static void clearPurchase()
    {
        new File( FILES, "product_" + PRODUCT ).delete();
        FILES.delete();
        BillingService.sPaidProducts.clear();
        ( ( List<?> )ReflectionHelpers.getStaticField( ResponseHandler.class, "sObservers" ) ).clear();
    }

    static void writePurchase() throws IOException
    {
        FILES.mkdirs();
        new File( FILES, "product_" + PRODUCT ).createNewFile();
    }
}
